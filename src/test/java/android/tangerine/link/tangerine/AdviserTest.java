/*
 * Robolectric tests of the adviser dialog opened from the third bottom tab. Without storage
 * permission, pressing its save button requests the permission and saves nothing. With the
 * permission granted, a JPEG lands in the pictures folder. Each test also waits until a new
 * adviser log call reaches the API replacement.
 */
package android.tangerine.link.tangerine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.widget.ImageView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdviserTest {

    @Test
    public void withoutStoragePermissionAsksForItAndOpensWechatDialog() throws Exception {
        WebViewActivity activity = openAdviserDialog();
        int logs = adviserLogs();

        ShadowDialog.getLatestDialog().findViewById(R.id.saveQRcode).performClick();

        // In this test the request is only recorded, never answered, so nothing can be saved.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, pictures().length);
        // The log call is counted against its value from before the click, polling until it grows.
        Host.idleUntil(() -> adviserLogs() > logs);
        assertTrue(Host.api().calls.contains("add_adviser_log 7"));

        // By now a newer dialog is the latest. It has its own saveQRcode button, and pressing that
        // button here gives only a failure toast.
        Dialog wechat = ShadowDialog.getLatestDialog();
        assertTrue(wechat.isShowing());
        wechat.findViewById(R.id.saveQRcode).performClick();
        assertEquals("打开失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withStoragePermissionSavesTheQrCode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openAdviserDialog();
        Dialog adviser = ShadowDialog.getLatestDialog();
        ImageView qrCode = adviser.findViewById(R.id.QRcodeIV);
        // The test waits for the QR image to load, so the click comes after the image is in the
        // view.
        Host.idleUntil(() -> qrCode.getDrawable() != null);
        int logs = adviserLogs();

        adviser.findViewById(R.id.saveQRcode).performClick();

        assertEquals("保存图片成功", ShadowToast.getTextOfLatestToast());
        File[] saved = pictures();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".JPEG"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // Every JPEG file starts with the bytes 0xFF 0xD8, so this checks the content as well as
        // the name.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Host.idleUntil(() -> adviserLogs() > logs);
        assertNotSame(adviser, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static WebViewActivity openAdviserDialog() throws Exception {
        WebViewActivity activity = Host.start(Host.intent("", "0", "0", "0"));
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation3);
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.QRcodeIV) != null);
        return activity;
    }

    private static int adviserLogs() {
        try {
            // Host.api() declares a checked exception, which the BooleanSupplier lambdas given to
            // idleUntil cannot throw, so it is rethrown as an AssertionError.
            return (int) Host.api().calls.stream().filter(call -> call.startsWith("add_adviser_log")).count();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static File[] pictures() {
        // listFiles gives null when the folder does not exist yet, and that counts as no files.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        return files == null ? new File[0] : files;
    }
}
