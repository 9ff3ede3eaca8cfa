/*
 * Robolectric test of WebViewActivity's page, link and back handling. It checks the starting title
 * and URL and that JavaScript is on, then drives the chrome client to change the title. The
 * WebViewClient must let the WebView load http links itself but hand tel: links to an ACTION_VIEW
 * intent. The toolbar's navigation button should go back in the WebView's history when it can, and
 * finish the activity otherwise.
 */
package android.tangerine.link.tangerine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void showsThePageAndHandlesLinksAndNavigation() throws Exception {
        WebViewActivity activity = Host.start(Host.intent("", "0", "0", "0"));
        TextView title = activity.findViewById(R.id.tv_title);
        WebView webView = activity.findViewById(R.id.wv_webview);
        ShadowWebView page = shadowOf(webView);

        // The activity's own title is shown before the page reports one.
        assertEquals("橘子官网", title.getText().toString());
        assertEquals("https://www.example.com/", page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Stands in for the page reporting its title, which must replace the toolbar text.
        page.getWebChromeClient().onReceivedTitle(webView, "Example Domain");
        assertEquals("Example Domain", title.getText().toString());

        WebViewClient client = page.getWebViewClient();
        // Returning false leaves the WebView to load the link, so no activity may be started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://www.example.com/about"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Returning true means the activity handled the link itself, here by starting a dial-style
        // view intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        View back = navigationButton(activity.findViewById(R.id.toolbar));
        // The shadow's back-history flag decides which branch the click takes: the first click
        // must call goBack once, and the second must finish the activity.
        page.setCanGoBack(true);
        back.performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page.setCanGoBack(false);
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Toolbar creates its navigation button as an ImageButton child with no id of ours, so the
     * button is found by type; throwing fails the test if the toolbar has no such button.
     */
    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }
}
