/*
 * Gives the device time shifted by a stored correction in whole minutes. The correction is read
 * once, from the default SharedPreferences key timeCorrectionMinutes, and cached under a lock, so
 * this instance never sees later writes to that preference.
 */
package com.zenlevex.cloud.cloudauth.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ClockSource {
	  private final SharedPreferences preferences;
	  private final Object lock = new Object();
	  private Integer cachedCorrection;

	  public ClockSource(Context context) {
	    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	  }

	  public long getCorrectionMinutes() {
	    synchronized (lock) {
	      if (cachedCorrection == null) {
	        cachedCorrection = preferences.getInt("timeCorrectionMinutes", 0);
	      }
	      return cachedCorrection;
	    }
	  }

	  public long getCorrectedTimeMillis() {
	    long minuteMillis = 60 * 1000;
	    // A correction of -2 subtracts 120000 ms from the system time.
	    return System.currentTimeMillis() + minuteMillis * getCorrectionMinutes();
	  }

	}
