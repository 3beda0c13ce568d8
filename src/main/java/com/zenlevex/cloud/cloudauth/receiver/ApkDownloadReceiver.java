/*
 * Starts the system package installer when the download whose id was passed to setDownloadId
 * completes. The broadcast's download id is compared with the stored one, and the APK is located
 * by the constructor's file name in the public Downloads directory. setDownloadId must run before
 * the completion broadcast arrives; until then the field holds 0.
 */
package com.zenlevex.cloud.cloudauth.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.zenlevex.mobile.otp.activity.R;

import java.io.File;

public class ApkDownloadReceiver extends BroadcastReceiver {
    private long downloadId;
    String fileName;

    public ApkDownloadReceiver(String fileName) {
        this.fileName = fileName;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra yields -1.
        long downloadCompletedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        try {
            if (downloadId == downloadCompletedId) {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri apkUri = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    apkUri = Uri.fromFile(file);
                } else {
                    apkUri = FileProvider.getUriForFile(context, "com.zenlevex.mobile.otp.activity.provider", file);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.update_error, Toast.LENGTH_SHORT).show();
        }
    }
}
