package com.zenlevex.cloud.cloudauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.activity.AboutActivity;
import com.zenlevex.cloud.cloudauth.activity.FeedbackActivity;
import com.zenlevex.cloud.cloudauth.activity.HelperActivity;
import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.activity.SettingsActivity;
import com.zenlevex.cloud.cloudauth.activity.TimeActivity;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.view.MainSlidingMenu;
import com.zenlevex.mobile.otp.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: settings toggles, feedback, time check, about and help screens, the side menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends AppTestSupport {

    /**
     * Returns the status checkbox in the settings row at the given list position. Rows 2 and 3
     * hold the location and shake switches checked below.
     */
    private static CheckBox toggle(SettingsActivity settings, int position) {
        return row(settings.findViewById(R.id.settings_list), position).findViewById(R.id.settings_status);
    }

    @Test
    public void locationAndShakeTogglesAreKept() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settings_list);
        // Row 2 is switched by clicking the row and row 3 by clicking its checkbox, so both paths
        // must write the preference.
        list.performItemClick(row(list, 2), 2, 2);
        toggle(settings, 3).performClick();
        // The default is true, so only a stored false passes. A preference that was never written
        // fails here.
        assertFalse(AppUtils.getBooleanPref("location", true));
        assertFalse(AppUtils.getBooleanPref("allowShark", true));

        // A new activity has to read the stored values back. This shows the switches were saved
        // and not just left in the old views.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(toggle(again, 2).isChecked());
        assertFalse(toggle(again, 3).isChecked());
    }

    @Test
    public void feedbackIsSentAndTimeChecked() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The later get(0) equal to the typed text shows that this empty send never reached the
        // server.
        feedback.onAction(null);  // empty: refused
        assertEquals(feedback.getString(R.string.suggestion_error_empty),
                ((EditText) feedback.findViewById(R.id.feedback_input)).getError().toString());
        ((EditText) feedback.findViewById(R.id.feedback_input)).setText("Codes are great");
        feedback.onAction(null);
        // The send finishes asynchronously, so the reply must arrive before the server's list and
        // the finishing state are checked.
        waitForReply(feedback);
        assertEquals("Codes are great", server.feedback.get(0));
        assertTrue(feedback.isFinishing());

        TimeActivity time = Robolectric.buildActivity(TimeActivity.class).setup().get();
        time.syncTime(null);
        waitForReply(time);
        assertEquals(time.getString(R.string.sync_msg_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensAndLeadsToAboutAndHelp() {
        MainActivity main = startMain();
        // The side menu is held in the private field "menu" and read by reflection, so renaming
        // that field breaks this test.
        main.onReturn(null);
        assertTrue(ReflectionHelpers.<MainSlidingMenu>getField(main, "menu").isMenuShowing());
        ListView menuList = main.findViewById(R.id.menulist);
        // Menu position 4 must lead to the About screen.
        menuList.performItemClick(row(menuList, 4), 4, 4);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String udid = ((TextView) about.findViewById(R.id.app_about_udid)).getText().toString();
        // Spaces are removed because the shown id may be split into groups.
        assertTrue(udid.replace(" ", "").contains(CloudAuthApplication.udid));
        HelperActivity helper = Robolectric.buildActivity(HelperActivity.class).setup().get();
        assertTrue(helper.findViewById(R.id.webview).isShown());
    }
}
