package com.zenlevex.cloud.cloudauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.mobile.otp.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 5: token sync, company logo, push id upload, update check with the APK download. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest extends AppTestSupport {

    @Test
    public void nextStartSyncsCompanyUploadsPushIdAndOffersUpdate() throws Exception {
        // Granted up front so the update's download can be queued.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activate(startMain(), server.createActivation("dave", "Acme", 1));
        // The logo is stored in the "Logodata" preferences, one entry for the one company.
        waitUntil(() -> app.getSharedPreferences("Logodata", Context.MODE_PRIVATE).getAll().size() == 1);

        // Changed after activation, so the next start must fetch the new name and update offer.
        server.renameCompany("Acme", "Acme Corp");
        // The APK address is only queued. The test counts the DownloadManager request and does not
        // fetch the file.
        server.setUpdate("4.7.0", "Faster codes", "http://127.0.0.1:9/cloudentify.apk");
        MainActivity main = startMain();
        waitUntil(() -> "Acme Corp".contentEquals(
                ((TextView) row(main, 0).findViewById(R.id.listitem_token_company)).getText()));
        waitUntil(() -> server.pushIds.containsKey(CloudAuthApplication.udid));

        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) update.findViewById(R.id.dialog_title)).getText().toString().contains("4.7.0"));
        assertEquals("Faster codes", ((TextView) update.findViewById(R.id.dialog_content)).getText().toString());
        // Confirms the update dialog, which queues the download.
        answerDialog(main, null);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // the finished download is handed to the installer as a content uri
        long id = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "downloadReceiver"), "downloadId");
        // The private receiver's downloadId is read by reflection so the completion broadcast
        // names the same download.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the broadcast receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(install.getAction())) {  // the scan screen came first
            install = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The provider's authority, then the public Download path, with the file named after the
        // offered version.
        assertEquals("content://com.zenlevex.mobile.otp.activity.provider/external/Download/Cloudentify_4.7.0.apk",
                install.getData().toString());
        // The provider must report the APK type or the installer cannot open the file.
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(install.getData()));
    }
}
