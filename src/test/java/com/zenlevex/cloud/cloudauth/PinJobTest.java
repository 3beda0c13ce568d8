package com.zenlevex.cloud.cloudauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.activity.PinActivity;
import com.zenlevex.cloud.cloudauth.activity.PinAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.SettingsActivity;
import com.zenlevex.cloud.cloudauth.core.PinStore;
import com.zenlevex.mobile.otp.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 6: set, change and clear the PIN in the settings; the PIN gate at start. */
@RunWith(RobolectricTestRunner.class)
public class PinJobTest extends AppTestSupport {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens PinActivity from the settings' PIN row and enters the PINs; returns it. */
    private static PinActivity pinScreen(SettingsActivity settings, String old, String pin) {
        ListView list = settings.findViewById(R.id.settings_list);
        // Row 0 of the settings list is the PIN row.
        list.performItemClick(row(list, 0), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        PinActivity screen = Robolectric.buildActivity(PinActivity.class, started.intent).setup().get();
        type(screen, R.id.pin_old, old);
        type(screen, R.id.pin_new, pin);
        screen.onAction(null);
        // Only a finishing screen hands its result back. A wrong old PIN leaves it open, and the
        // settings get nothing.
        if (screen.isFinishing()) {
            shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        }
        return screen;
    }

    @Test
    public void pinIsSetChangedAndClearedFromSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // An empty old PIN is what works while no PIN is set.
        assertTrue(pinScreen(settings, "", "1357").isFinishing());
        assertEquals("1357", PinStore.getPin(app));

        assertFalse(pinScreen(settings, "0000", "8642").isFinishing());  // wrong old PIN
        assertTrue(pinScreen(settings, "1357", "8642").isFinishing());
        assertEquals("8642", PinStore.getPin(app));

        // Clearing asks for the current PIN in a dialog. A wrong one, 1111 here, leaves the PIN in
        // place.
        row(settings.findViewById(R.id.settings_list), 0).findViewById(R.id.settings_status).performClick();
        answerDialog(settings, "1111");
        assertEquals("8642", PinStore.getPin(app));
        answerDialog(settings, "8642");
        assertNull(PinStore.getPin(app));
    }

    @Test
    public void gateRefusesWrongPinAndOpensMainOnTheRightOne() {
        PinStore.savePin(app, "2468", 0, 0, 0);
        // The gate gets the stored PIN data as JSON, and it passes the reqid on to MainActivity.
        Intent start = new Intent().putExtra("pin", PinStore.loadPinData(app).toString()).putExtra("reqid", "r1");
        PinAuthActivity gate = Robolectric.buildActivity(PinAuthActivity.class, start).setup().get();
        type(gate, R.id.pinauth_input, "1111");
        gate.onAction(null);
        assertFalse(gate.isFinishing());
        // Each wrong try is counted in the stored PIN data.
        assertEquals(1, PinStore.loadPinData(app).getIntOrDefault("errorcount", 0));

        type(gate, R.id.pinauth_input, "2468");
        gate.onAction(null);
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("r1", next.getStringExtra("reqid"));
        // The default of -1 makes a missing errorcount fail the assert, so a reset to 0 is proven.
        assertEquals(0, PinStore.loadPinData(app).getIntOrDefault("errorcount", -1));
    }
}
