/*
 * Runs one APK download per start intent on the IntentService worker thread, saves it to a fixed
 * file under external storage and shows progress in notification 0. Each progress step from the
 * download listener goes both onto that notification and out as a local broadcast with
 * VersionHelper.VERSION_MESSAGE, which VersionHelper turns into dialog updates. When the download
 * completes or fails, a final 100% broadcast closes that dialog and the notification shows the
 * outcome. The file is handed to the system installer only if its package name and signature set
 * match this app; otherwise it is deleted.
 */
package android.tangerine.link.tangerine.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.tangerine.link.tangerine.R;
import android.tangerine.link.tangerine.helper.StringHelper;
import android.tangerine.link.tangerine.helper.VersionHelper;
import android.tangerine.link.tangerine.service.download.DownloadAPI;
import android.tangerine.link.tangerine.service.download.DownloadProgressListener;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.growingio.android.sdk.autoburry.VdsAgent;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import rx.Subscriber;

public class DownloadService extends IntentService {

    private String apkUrl;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private File outputFile;
    /**
     * The threshold each computed percentage is compared with before an update is sent.
     */
    private int downloadCount = 0;

    public DownloadService() {
        // The name labels the worker thread that IntentService creates.
        super("DownloadService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        VdsAgent.onServiceStart(this, intent, startId);
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The URL is kept in a field, and download() reads it from there. It is taken from the
        // intent being handled, on the worker, so a later queued request cannot overwrite it.
        apkUrl = intent.getStringExtra("ApkUrl");

        // The builder is created per request and reused by later progress and completion updates,
        // which all post under notification id 0 and replace one another.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("版本更新")
                .setAutoCancel(true);

        Notification notification = notificationBuilder.build();
        notificationManager.notify(0, notification);
        VdsAgent.onNotify(notificationManager, 0, notification);

        download();
    }

    private void download() {

        DownloadProgressListener downloadProgressListener = new DownloadProgressListener() {

            @Override
            public void update(long bytesRead, long contentLength, boolean done) {

                // Multiplying before dividing keeps whole-percent precision, and long arithmetic
                // keeps large sizes from overflowing. For example, 5,000,000 of 20,000,000 bytes
                // gives 500,000,000 / 20,000,000 = 25.
                int progress = (int) ((bytesRead * 100) / contentLength);

                if (downloadCount == 0 || progress > downloadCount) {

                    Download download = new Download();
                    download.setProgress(progress);
                    download.setCurrentFileSize(bytesRead);
                    download.setTotalFileSize(contentLength);

                    sendNotification(download);
                }
            }
        };

        // Every download writes to the same path, so a file left by an earlier run is removed
        // first.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tangerine/";
        outputFile = new File(path, "tangerine.apk");
        if (outputFile.exists()) {
            outputFile.delete();
        }

        // DownloadAPI takes the base URL separately from the full APK URL, so the host part is
        // extracted here.
        String hostUrl = StringHelper.getHostName(apkUrl);

        DownloadAPI downloadAPI = new DownloadAPI(hostUrl, downloadProgressListener);
        // downloadAPK reports the end through this subscriber. onNext does nothing because
        // progress arrives through the listener.
        downloadAPI.downloadAPK(apkUrl, outputFile, new Subscriber() {

            @Override
            public void onCompleted() {

                downloadCompleted(true);
            }

            // Errors take the same completion path, but the notification says the update failed.
            // The signature check then decides whether the possibly partial file is installed.
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();

                downloadCompleted(false);
            }

            @Override
            public void onNext(Object o) {
            }
        });
    }

    private void downloadCompleted(boolean succeeded) {

        // Progress 100 is sent for both outcomes, and VersionHelper's receiver treats 100 as the
        // end and closes its dialog.
        Download download = new Download();
        download.setProgress(100);
        sendIntent(download);

        // Cancelling and then re-posting with a cleared progress bar replaces the progress display
        // with the final status text.
        notificationManager.cancel(0);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText(succeeded ? "更新成功" : "更新失败");
        Notification notification = notificationBuilder.build();
        notificationManager.notify(0, notification);
        VdsAgent.onNotify(notificationManager, 0, notification);

        // A missing file, an unreadable archive, a different package name or different signatures
        // all end here, and the file is removed instead of installed.
        if (!isSignedLikeThisApp(this.outputFile)) {
            if (this.outputFile != null && this.outputFile.exists()) {
                this.outputFile.delete();
            }
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the installer is started from a service, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // From Android N a file URI may not be shared with another app, so the file is exposed
        // through the app's FileProvider authority with temporary read permission. Older versions
        // take the plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            Uri uri = FileProvider.getUriForFile(
                    this, getApplicationInfo().packageName + ".fileprovider", this.outputFile);

            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {

            intent.setDataAndType(Uri.fromFile(this.outputFile), "application/vnd.android.package-archive");
        }

        startActivity(intent);
    }

    private boolean isSignedLikeThisApp(File apk) {

        if (apk == null || !apk.isFile())
            return false;

        PackageManager pm = getPackageManager();
        // Reads the package name and signing certificates from the downloaded archive without
        // installing it.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0)
            return false;
        if (!getPackageName().equals(archive.packageName))
            return false;

        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (own.signatures == null || own.signatures.length == 0)
                return false;
            // Comparing sets ignores order but requires exactly the same certificates, so an
            // archive with one extra or one missing signature fails.
            Set<Signature> expected = new HashSet<>(Arrays.asList(own.signatures));
            return expected.equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package info can't be read, the file is treated as not matching.
            return false;
        }
    }

    private void sendNotification(Download download) {

        sendIntent(download);

        // The bar has a maximum of 100 and shows the computed percentage, not an indeterminate
        // state. The text shows the current and total sizes separated by a slash.
        notificationBuilder.setProgress(100, download.getProgress(), false);
        notificationBuilder.setContentText(
                StringHelper.getDataSize(download.getCurrentFileSize()) + "/" +
                        StringHelper.getDataSize(download.getTotalFileSize()));
        Notification notification = notificationBuilder.build();
        notificationManager.notify(0, notification);
        VdsAgent.onNotify(notificationManager, 0, notification);
    }

    private void sendIntent(Download download) {

        // A local broadcast reaches only receivers in this process, such as VersionHelper's.
        Intent intent = new Intent(VersionHelper.VERSION_MESSAGE);
        intent.putExtra("download", download);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removes the notification when the app's task is removed from recents.
        notificationManager.cancel(0);
    }
}
