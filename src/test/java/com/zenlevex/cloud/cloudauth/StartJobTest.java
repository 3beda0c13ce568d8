package com.zenlevex.cloud.cloudauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.activity.PinAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.StartActivity;
import com.zenlevex.cloud.cloudauth.core.PinStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Job 1: the splash goes on to the main screen, or to the PIN gate when a PIN is set. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest extends AppTestSupport {

    /**
     * Builds a new splash each call and idles 1200 ms so its delayed step runs. The splash must
     * have finished and started exactly the returned screen.
     */
    private Intent leaveSplash() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertTrue(start.isFinishing());
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void splashLeadsToMainScreenOrToPinGate() throws Exception {
        assertEquals(MainActivity.class.getName(), leaveSplash().getComponent().getClassName());
        // An empty file under this name must not count as a set PIN.
        app.openFileOutput("14aa4a7cd863e68c", Context.MODE_PRIVATE).close();  // a PIN save cut off before it wrote
        assertEquals(MainActivity.class.getName(), leaveSplash().getComponent().getClassName());

        PinStore.savePin(app, "2468", 0, 0, 0);
        Intent gate = leaveSplash();
        assertEquals(PinAuthActivity.class.getName(), gate.getComponent().getClassName());
        // The gate gets the PIN in the "pin" extra. The check is contains, so the extra may hold
        // more than the digits.
        assertTrue(gate.getStringExtra("pin").contains("2468"));
    }
}
