/*
 * Shows text in a toast of the long duration on the given context.
 */
package android.tangerine.link.tangerine.helper;

import android.content.Context;
import android.widget.Toast;

public class UIHelper {

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
