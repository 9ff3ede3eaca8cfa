/*
 * Builds and shows a dialog with a title and a body taken from a map, closed by its own close
 * button. Callers go through Builder, since the constructor is private.
 */
package android.tangerine.link.tangerine;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

/**
 * Shows a teaching article: the title and content of the data map of the API's reply.
 */
public class TeachingDialog extends AlertDialog {

    private TeachingDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private Context context;

        /**
         * This is a raw map read by key. The values under "title" and "content" are cast to
         * String, so a value of any other type fails with a ClassCastException when show runs.
         */
        private Map data;

        public Builder(Context context, Map data) {
            this.context = context;
            this.data = data;
        }

        public TeachingDialog show() {
            final TeachingDialog dialog = new TeachingDialog(context);
            View view = View.inflate(context, R.layout.teaching_dialog, null);
            TextView title = view.findViewById(R.id.teaching_title);
            title.setText((String) data.get("title"));
            TextView content = view.findViewById(R.id.teaching_content);
            content.setText((String) data.get("content"));
            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button calls cancel rather than dismiss, so an OnCancelListener
                    // set on the returned dialog also runs.
                    dialog.cancel();
                }
            });
            dialog.setView(view);
            dialog.show();
            return dialog;
        }
    }
}
