package com.zenlevex.cloud.cloudauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.data.Token;
import com.zenlevex.cloud.cloudauth.storage.TokenDao;
import com.zenlevex.cloud.cloudauth.storage.TokenDatabaseHelper;
import com.zenlevex.mobile.otp.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3 and 4: activation by QR, the list's live codes, re-activation, rename and delete. */
@RunWith(RobolectricTestRunner.class)
public class TokenJobsTest extends AppTestSupport {

    /**
     * Text of the view with the given id in the token row at the given position.
     */
    private static String text(MainActivity main, int position, int id) {
        return ((TextView) row(main, position).findViewById(id)).getText().toString();
    }

    @Test
    public void scannedActivationListsTokenWhoseCodesTheServerAccepts() throws Exception {
        MainActivity main = startMain();
        activate(main, server.createActivation("alice", "Acme", 1));

        String sn = server.tokenOf("alice");
        assertEquals("alice", text(main, 0, R.id.listitem_token_username));
        assertEquals("Acme", text(main, 0, R.id.listitem_token_company));
        // The shown code must be valid at the server for this token's current seed.
        assertTrue(server.checkOtp(sn, shownCode(main, 0)));
        assertTrue(row(main, 0).findViewById(R.id.listitem_token_countdown).isShown());
        // The push server setting is written after a reply, so wait for it before comparing.
        waitUntil(() -> AppUtils.getPushServerPref() != null);
        assertEquals(server.address(), AppUtils.getPushServerPref());

        // a new activation of the same token: the list shows the new seed's codes
        activate(main, server.reactivate(sn));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("alice"));
        // Reactivation replaces the token's entry and does not add a second row.
        assertEquals(1, ((ListView) main.findViewById(R.id.token_list)).getCount());
        assertTrue(server.checkOtp(sn, shownCode(main, 0)));
    }

    @Test
    public void sameAccountAgainAsksForAnotherName() throws Exception {
        MainActivity main = startMain();
        activate(main, server.createActivation("bob", "Acme", 1));
        // A second activation of the same account and company asks for a different name in a
        // dialog.
        activate(main, server.createActivation("bob", "Acme", 1));
        answerDialog(main, "bob");  // the same name is refused, the dialog stays
        assertEquals(1, ((ListView) main.findViewById(R.id.token_list)).getCount());
        answerDialog(main, "bob-2");
        assertEquals(2, ((ListView) main.findViewById(R.id.token_list)).getCount());
        assertEquals("bob-2", text(main, 1, R.id.listitem_token_username));
    }

    @Test
    public void renameThenDeleteTellsTheServer() throws Exception {
        MainActivity main = startMain();
        activate(main, server.createActivation("carol", "Acme", 1));
        String sn = server.tokenOf("carol");

        // a left slide across the row, through the activity's window, opens its Rename/Delete buttons
        ListView list = main.findViewById(R.id.token_list);
        // Layout has to run so the row has a size and a window position before the swipe
        // coordinates are taken.
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(0);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float y = at[1] + row.getHeight() / 2f;
        float startX = at[0] + row.getWidth() * 0.6f;  // over the row's text, which takes no touch
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, startX, y, 0));
        // Eight moves of width/16 add up to half the row. With a 480 px row the touch starts at
        // 288, moves 30 px each step and ends at 48, where UP lands too.
        for (int step = 1; step <= 8; step++) {
            main.dispatchTouchEvent(MotionEvent.obtain(0, 10 * step, MotionEvent.ACTION_MOVE, startX - step * row.getWidth() / 16f, y, 0));
        }
        main.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, startX - row.getWidth() / 2f, y, 0));
        // A positive scroll means the row slid left and shows its buttons.
        assertTrue(row.getScrollX() > 0);

        row(main, 0).findViewById(R.id.listitem_token_btn_rename).performClick();
        answerDialog(main, "carol-work");
        assertEquals("carol-work", text(main, 0, R.id.listitem_token_username));
        // The new name must reach the database, not just the list.
        assertEquals("carol-work", TokenDatabaseHelper.getInstance().getAccount(sn));

        row(main, 0).findViewById(R.id.listitem_token_btn_delete).performClick();
        answerDialog(main, null);
        assertEquals(0, ((ListView) main.findViewById(R.id.token_list)).getCount());
        assertFalse(TokenDatabaseHelper.getInstance().containsToken(sn));
        // The server is told of the delete asynchronously, after the local row is gone.
        waitUntil(() -> server.deleted.contains(sn));
    }

    @Test
    public void tapInALongListOpensTheTappedRowAndItsDetailsOutliveARotation() throws Exception {
        activate(startMain(), server.createActivation("dora", "Acme", 1));
        TokenDao dao = TokenDatabaseHelper.getInstance();
        Token token = dao.findToken(server.tokenOf("dora"));
        // Saves 19 more tokens, sn1 to sn19, type 4. With the first that makes 20, more than fit
        // on screen.
        for (int i = 1; i < 20; i++) {  // more (face) tokens than the screen holds
            token.putValue("tokensn", "sn" + i).putValue("account", "dora" + i).putValue("type", 4);
            dao.saveToken(token);
        }
        // Set before the activity is built so its views start in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);  // a phone used by touch
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView list = main.findViewById(R.id.token_list);
        list.performItemClick(row(main, 0), 0, 0);  // shows its code
        row(list, 0);
        // Tapping must not scroll the list away from the tapped first row.
        assertEquals(0, list.getFirstVisiblePosition());

        list.getOnItemLongClickListener().onItemLongClick(list, row(main, 0), 0, 0);
        // Lets the details dialog show before recreate() simulates the rotation. The dialog must
        // be shown again afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
