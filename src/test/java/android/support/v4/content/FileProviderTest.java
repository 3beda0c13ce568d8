package android.support.v4.content;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** The update APK that ApkDownloadReceiver hands to the installer goes out as a content uri the installer can resolve. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileProviderTest {

    @Test
    public void downloadedApkIsSharedAsReadableContentUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = Environment.getExternalStoragePublicDirectory("Cloudentify");
        dir.mkdirs();
        File apk = new File(dir, "update 1.apk");
        byte[] bytes = {'P', 'K', 3, 4, 9};
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }

        Uri uri = FileProvider.getUriForFile(context, "com.zenlevex.mobile.otp.activity.provider", apk);

        assertEquals("content://com.zenlevex.mobile.otp.activity.provider/external/Cloudentify/update%201.apk",
                uri.toString());
        assertEquals("application/vnd.android.package-archive", context.getContentResolver().getType(uri));
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("update 1.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
