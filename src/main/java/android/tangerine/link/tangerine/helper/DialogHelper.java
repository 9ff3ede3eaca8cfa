package android.tangerine.link.tangerine.helper;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class DialogHelper {

    private AlertDialog mAlertDialog;

    /**
     * Shows a dialog holding the view. context must be an Activity with an AppCompat theme.
     */
    public void customAlert(Context context, View view) {
        mAlertDialog = new AlertDialog.Builder(context).setView(view).create();
        mAlertDialog.show();
    }

    public void closeCustomAlert() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }
}
