package android.tangerine.link.tangerine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): the host's part. Starts the API replacement and launches WebViewActivity
 * under Robolectric with the extras given as -D options, then prints what the screen shows. Its name
 * keeps it out of the test run; -Dtest=Start runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        for (String extra : new String[]{"title", "id", "url", "code", "codeDesc", "teachingId"}) {
            intent.putExtra(extra, System.getProperty(extra, ""));
        }
        intent.putExtra("codeStartTime", System.getProperty("codeStartTime", "0"));
        intent.putExtra("codeEndTime", System.getProperty("codeEndTime", "0"));

        WebViewActivity activity = Host.start(intent);

        System.out.println("API replacement: " + Host.api().url());
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.tv_title)).getText());
        System.out.println("page: " + shadowOf((WebView) activity.findViewById(R.id.wv_webview)).getLastLoadedUrl());
    }
}
