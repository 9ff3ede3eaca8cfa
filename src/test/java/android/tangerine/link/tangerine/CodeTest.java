/*
 * Robolectric tests of the discount-code sheet opened from the second bottom tab. The sheet shows
 * the code, description and validity from the launch extras and copies the code. An empty code
 * gives a toast and no dialog at all.
 */
package android.tangerine.link.tangerine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CodeTest {

    // 2024-01-01 and 2024-12-31, at noon UTC so that the date is the same in any time zone here
    private static final String START = "1704110400";
    private static final String END = "1735646400";

    @Test
    public void showsTheCodeAndCopiesIt() throws Exception {
        WebViewActivity activity = Host.start(Host.intent("SAVE10", START, END, "0"));
        select(activity);
        Dialog sheet = ShadowDialog.getLatestDialog();

        assertTrue(sheet.isShowing());
        assertEquals("SAVE10", text(sheet, R.id.code));
        assertEquals("满100减10", text(sheet, R.id.dec));
        // Each time is expected as yyyy.MM.dd, the two joined by " - " after a fixed prefix.
        assertEquals("有效期：2024.01.01 - 2024.12.31", text(sheet, R.id.time));

        sheet.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SAVE10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        // Copying also closes the sheet.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void leavesTheValidityOutWithoutBothTimes() throws Exception {
        // An end time of "0" is enough to keep the validity text empty.
        WebViewActivity activity = Host.start(Host.intent("SAVE10", START, "0", "0"));
        select(activity);
        assertEquals("", text(ShadowDialog.getLatestDialog(), R.id.time));
    }

    @Test
    public void toastsWithoutACode() throws Exception {
        WebViewActivity activity = Host.start(Host.intent("", "0", "0", "0"));
        select(activity);
        assertEquals("暂无可用的折扣码~", ShadowToast.getTextOfLatestToast());
        // Null means no dialog was shown at any point in this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Choosing the tab is what opens the sheet. The callers assert right after, with no waiting,
     * that the sheet is shown.
     */
    private static void select(WebViewActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation2);
    }

    /**
     * Reads the text of a TextView inside the dialog. A missing id or a view that is not a
     * TextView fails the test with an exception.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
