package android.tangerine.link.tangerine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.tangerine.link.tangerine.helper.RetrofitUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import stub.ApiServer;

/**
 * The host's part for the tests: one API replacement on a free loopback port for the whole run, and
 * WebViewActivity started with the host's extras.
 */
final class Host {

    private static ApiServer api;

    static synchronized ApiServer api() throws Exception {
        if (api == null) {
            api = new ApiServer(new File("stubs/api"));
            System.setProperty(RetrofitUtil.BASE_URL_SETTING, api.url());
        }
        return api;
    }

    static Intent intent(String code, String codeStartTime, String codeEndTime, String teachingId) {
        return new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "橘子官网")
                .putExtra("id", "3")
                .putExtra("url", "https://www.example.com/")
                .putExtra("code", code)
                .putExtra("codeStartTime", codeStartTime)
                .putExtra("codeEndTime", codeEndTime)
                .putExtra("codeDesc", "满100减10")
                .putExtra("teachingId", teachingId);
    }

    static WebViewActivity start(Intent intent) throws Exception {
        api();
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** Runs the main looper until done, for at most about 10 s, as results of the io thread reach the screen there. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; !done.getAsBoolean(); wait++) {
            if (wait == 500) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
