/*
 * Robolectric tests of the teaching dialog that opens when the fourth bottom-navigation item is
 * selected. With "12,15" as the fourth Host.intent argument, the test waits for a TeachingDialog,
 * checks its title and content, and closes it. With "0" or "" it expects a toast, no dialog and no
 * article request to the server.
 */
package android.tangerine.link.tangerine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TeachingTest {

    @Test
    public void showsTheFirstArticle() throws Exception {
        select(Host.start(Host.intent("", "0", "0", "12,15")));
        // The dialog need not exist straight after selection, so the test waits on this condition
        // instead of asserting at once.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TeachingDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("如何在官网下单", ((TextView) dialog.findViewById(R.id.teaching_title)).getText().toString());
        assertEquals("1. 选择商品加入购物车\n2. 结账时填写折扣码\n3. 选择支付方式完成付款",
                ((TextView) dialog.findViewById(R.id.teaching_content)).getText().toString());
        // The close button is expected to dismiss the dialog.
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void toastsWithoutATeachingId() throws Exception {
        // The server's call log may already hold entries from earlier work, so the test compares
        // counts before and after instead of expecting zero.
        long fetched = articleFetches();
        // Both an id of "0" and an empty id must count as having no teaching id.
        for (String teachingId : new String[]{"0", ""}) {
            select(Host.start(Host.intent("", "0", "0", teachingId)));
            assertEquals("该商家的官网教学正在制作中", ShadowToast.getTextOfLatestToast());
        }
        // Gives a request that was wrongly started time to arrive and its reply time to run on the
        // main looper, so the null-dialog and unchanged-count checks mean something.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(fetched, articleFetches());
    }

    private static long articleFetches() throws Exception {
        // ApiServer logs each article/get request as "get <id>", so only article fetches are
        // counted here.
        return Host.api().calls.stream().filter(call -> call.startsWith("get ")).count();
    }

    private static void select(WebViewActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation4);
    }
}
