/*
 * Robolectric tests of VersionHelper's update path. The helper checks storage and phone
 * permissions, then whether installs from unknown sources are allowed, then starts DownloadService
 * with the URL in the "ApkUrl" extra. It shows a progress dialog fed by local VERSION_MESSAGE
 * broadcasts carrying a Download. When the download finishes, the APK is opened for install only
 * if its signature matches the app's, and is deleted otherwise. Tests must call allow and archive
 * before checkVersion, and runService after it, because the helper reads those settings as soon as
 * checkVersion runs.
 */
package android.tangerine.link.tangerine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.tangerine.link.tangerine.helper.VersionHelper;
import android.tangerine.link.tangerine.service.Download;
import android.tangerine.link.tangerine.service.DownloadService;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VersionHelperTest {

    /**
     * These are the permissions the helper must request, in this order;
     * refusedPermissionsEndWithFalse compares the exact list.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every boolean the helper passes to the callback given to setVersionInfo, so tests
     * can assert the whole sequence, such as [true] or [true, false].
     */
    private final List<Boolean> callbacks = new ArrayList<>();
    /**
     * The downloaded APK is expected at this path; archive registers package info for it, and
     * tests check its length or that it no longer exists.
     */
    private final File apk = new File(Environment.getExternalStorageDirectory(), "tangerine/tangerine.apk");
    /**
     * Set by checkVersion, so it is null until a test has called that.
     */
    private WebViewActivity host;

    @Test
    public void downloadsTheApkAndOpensItWhenSignedAlike() throws Exception {
        allow(true);
        archive(app.getPackageName(), "0a0b");
        VersionHelper helper = checkVersion(apkUrl());

        // The callback must have reported true exactly once before any progress arrives.
        assertEquals(Arrays.asList(true), callbacks);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ProgressBar bar = progress.findViewById(R.id.version_update_progress_progressbar);
        TextView text = progress.findViewById(R.id.version_update_progress_txt_text);
        Download half = new Download();
        half.setProgress(50);
        half.setCurrentFileSize(512);
        half.setTotalFileSize(2048);
        // Sends a half-done Download in a VERSION_MESSAGE broadcast. 512 of 2048 bytes should show
        // as "512B/2.00KB": 512 stays in bytes, and 2048 / 1024 = 2 is shown in KB with two
        // decimals.
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent(VersionHelper.VERSION_MESSAGE).putExtra("download", half));
        // The broadcast is handled on the main looper, so it must idle before the bar and text are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, bar.getProgress());
        assertEquals("512B/2.00KB", text.getText().toString());

        // Runs the real service, which downloads files/tangerine.apk from the local API server.
        runService();

        assertFalse(progress.isShowing());
        assertEquals(100, bar.getProgress());
        assertEquals("下载完成", text.getText().toString());
        // The saved file must be as long as the file the server serves from stubs/api/files, which
        // shows the download was complete.
        assertEquals(new File("stubs/api/files/tangerine.apk").length(), apk.length());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The URI uses the app's fileprovider authority with the same tangerine/tangerine.apk path
        // as the apk field.
        assertEquals("content://android.tangerine.link.tangerine.fileprovider/tangerine/tangerine.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Without this flag, the installer could not read the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        helper.onDestroy();
    }

    @Test
    public void deletesAnApkNotSignedAlike() throws Exception {
        allow(true);
        // "0c0d" differs from the app's "0a0b", so the file must be deleted and no installer
        // started.
        archive(app.getPackageName(), "0c0d");
        checkVersion(apkUrl());

        runService();

        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void asksToAllowInstallsAndDownloadsOnceAllowed() throws Exception {
        allow(false);
        VersionHelper helper = checkVersion(apkUrl());

        ShadowActivity.IntentForResult settings = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The helper must ask for this permission with request code 90001; onActivityResult below
        // replays that code.
        assertEquals(90001, settings.requestCode);
        // No download may start while installs are not allowed.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Result code 0 is passed, yet a download is still expected, so the helper must go by the
        // package manager's new setting rather than by the result code.
        helper.onActivityResult(90001, 0, null);
        assertEquals(apkUrl(), shadowOf(app).getNextStartedService().getStringExtra("ApkUrl"));
    }

    @Test
    public void refusedPermissionsEndWithFalse() throws Exception {
        // Permissions are not granted here, only installs, so the helper has to request the
        // permissions.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        checkVersion(apkUrl());

        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        host.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The refusal is handled on the main looper, and idling lets the follow-up AlertDialog
        // appear.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The refused path reports false after the earlier true.
        assertEquals(Arrays.asList(true, false), callbacks);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anEmptyUrlStartsNothing() throws Exception {
        allow(true);
        // An empty URL must produce neither a download nor a dialog, even with everything allowed.
        checkVersion("");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private String apkUrl() throws Exception {
        // ApiServer serves this path from the files folder under its root.
        return Host.api().url() + "files/tangerine.apk";
    }

    private void allow(boolean installs) {
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(installs);
    }

    /** This app is signed with 0a0b; the downloaded file is reported as packageName signed with signature. */
    private void archive(String packageName, String signature) {
        // The app's own package info gets the reference signature that the downloaded archive is
        // compared against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[]{new Signature(signature)};
        // The archive info is registered under the apk field's absolute path, so it applies only
        // to a file saved exactly there.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    private VersionHelper checkVersion(String apkUrl) throws Exception {
        // Each call starts a fresh activity, so a test never reuses an earlier test's host.
        host = Host.start(Host.intent("", "0", "0", "0"));
        VersionHelper helper = new VersionHelper(host);
        helper.setVersionInfo(apkUrl, callbacks::add);
        helper.checkVersion();
        return helper;
    }

    /** Runs DownloadService with the intent the helper started, until it stops itself. */
    private void runService() throws Exception {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(apkUrl(), start.getStringExtra("ApkUrl"));
        // startCommand(0, 1) gives the service start id 1, which is the id the next line waits to
        // see passed to stopSelf.
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
        Host.idleUntil(() -> shadowOf(service).getStopSelfId() == 1);
        // A last idle delivers whatever the service posted just before stopping, such as the final
        // progress broadcast and the dialog dismissal.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
