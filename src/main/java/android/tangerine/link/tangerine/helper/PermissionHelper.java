/*
 * Checks and requests runtime permissions for one Activity. A request loops through the refusal
 * dialog until the user grants every permission or presses the negative button. Both listeners are
 * read only when an answer arrives, so they may be set after getPermission has been called.
 */
package android.tangerine.link.tangerine.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * Runtime permissions. getPermission asks the user through the Activity's result registry, so the
 * answer arrives later, through the listeners: granted once all are granted; when the user
 * refuses, a dialog says the permissions are needed, and its negative button ends the request.
 */
public class PermissionHelper {

    /**
     * This context serves for the permission checks and, once cast, as the ComponentActivity that
     * owns the request and hosts the refusal dialog.
     */
    private Context mContext;

    private OnPermissionGrantedListener mOnPermissionGrantedListener;

    private OnNegativeButtonClickListener mOnNegativeButtonClickListener;

    public PermissionHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Returns true when the permission is not granted at this moment; it never asks the user.
     */
    public boolean lacksPermission(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * mContext must be a ComponentActivity, such as an AppCompatActivity.
     */
    public void getPermission(final String... permissions) {
        ((ComponentActivity) mContext).getActivityResultRegistry()
                .register("PermissionHelper", new ActivityResultContracts.RequestMultiplePermissions(),
                        new ActivityResultCallback<Map<String, Boolean>>() {
                            @Override
                            public void onActivityResult(Map<String, Boolean> result) {
                                // Every requested permission must map to true. For example,
                                // {CAMERA=true, RECORD_AUDIO=false} contains false and leads to
                                // the dialog. An empty map also counts as refused.
                                if (!result.isEmpty() && !result.containsValue(false)) {
                                    if (mOnPermissionGrantedListener != null) {
                                        mOnPermissionGrantedListener.onPermissionGranted();
                                    }
                                } else {
                                    showRefusedDialog(permissions);
                                }
                            }
                        })
                .launch(permissions);
    }

    /**
     * The positive button starts the same request again with the same permissions. The negative
     * button ends the loop and calls its listener if one is set.
     */
    private void showRefusedDialog(final String... permissions) {
        new AlertDialog.Builder(mContext)
                .setMessage("缺少必要的权限，请授予后继续")
                .setPositiveButton("授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This registers and launches the request again, so a further refusal
                        // brings this dialog back.
                        getPermission(permissions);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnNegativeButtonClickListener != null) {
                            mOnNegativeButtonClickListener.onNegativeButtonClick();
                        }
                    }
                })
                .show();
    }

    public void setOnPermissionGrantedListener(OnPermissionGrantedListener onPermissionGrantedListener) {
        this.mOnPermissionGrantedListener = onPermissionGrantedListener;
    }

    public void setOnNegativeButtonClickListener(OnNegativeButtonClickListener onNegativeButtonClickListener) {
        this.mOnNegativeButtonClickListener = onNegativeButtonClickListener;
    }

    public interface OnPermissionGrantedListener {

        void onPermissionGranted();
    }

    public interface OnNegativeButtonClickListener {

        void onNegativeButtonClick();
    }
}
