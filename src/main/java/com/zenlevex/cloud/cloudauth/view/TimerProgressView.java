package com.zenlevex.cloud.cloudauth.view;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * Horizontal bar counting the wait for a result, out of 10000.
 */
public class TimerProgressView extends ProgressBar {

    public TimerProgressView(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 10000 lets progress move in hundredths of a percent.
        setMax(10000);
    }
}
