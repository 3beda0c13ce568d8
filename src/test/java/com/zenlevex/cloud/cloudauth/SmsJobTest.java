package com.zenlevex.cloud.cloudauth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.activity.SmsActivity;
import com.zenlevex.cloud.cloudauth.storage.TokenDatabaseHelper;
import com.zenlevex.mobile.otp.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8: an SMS link http://cloudentify.&lt;domain&gt;:&lt;port&gt;/01/&lt;reqid&gt; activates a token. The
 * test JVM resolves cloudentify.test to loopback (src/test/resources/cloudentify-hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class SmsJobTest extends AppTestSupport {

    @Test
    public void smsLinkActivatesToken() throws Exception {
        String qr = server.createActivation("erin", "Acme", 1);
        // address() is host:port, so index 1 is the port.
        String port = server.address().split(":")[1];
        // The request id is the last path segment of the activation content.
        String reqid = qr.substring(qr.lastIndexOf('/') + 1);
        // The link ends with a period, as a sentence in an SMS may. Activation must still read the
        // id correctly.
        Uri link = Uri.parse("http://cloudentify.test:" + port + "/01/" + reqid + ".");
        SmsActivity sms = Robolectric.buildActivity(SmsActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Intent next = shadowOf(sms).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The activation itself runs in the main screen, started from the intent the SMS screen
        // sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitForReply(main);
        assertEquals(1, ((ListView) main.findViewById(R.id.token_list)).getCount());
        String sn = server.tokenOf("erin");
        // The token's server is the host and port taken from the link.
        assertEquals("cloudentify.test:" + port, TokenDatabaseHelper.getInstance().getServer(sn));
    }
}
