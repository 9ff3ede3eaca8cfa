/*
 * Drives an in-app update by making sure the storage and phone-state permissions and, on Android O
 * and later, the install-unknown-apps permission are granted, then showing a progress dialog and
 * starting DownloadService with the APK URL. setVersionInfo has to be called before checkVersion,
 * because an empty URL ends the flow without showing anything. Progress comes back as local
 * broadcasts with the VERSION_MESSAGE action, and the receiver registered in the constructor turns
 * them into progress bar and text updates. The host has to forward onActivityResult and call
 * onDestroy so the receiver is unregistered.
 */
package android.tangerine.link.tangerine.helper;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.tangerine.link.tangerine.R;
import android.tangerine.link.tangerine.service.Download;
import android.tangerine.link.tangerine.service.DownloadService;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.growingio.android.sdk.autoburry.VdsAgent;

public class VersionHelper {

    /**
     * Used as a Context, and in checkAndroidSystem also cast to Activity to open the settings
     * screen for a result, so it has to be an Activity whenever that branch runs.
     */
    private Context mContext;

    private OnCheckVersionListener mOnCheckVersionListener;

    private String mDownLoadUrl;

    private PermissionHelper mPermissionHelper;

    private DialogHelper mDialogHelper;

    private View mVersionUpdateProgress;
    private ProgressBar mProgressBar;
    private TextView mProgressText;

    /**
     * Marks the return from the unknown-sources settings screen, so onActivityResult can tell it
     * apart from the host's other request codes.
     */
    private static final int REQUEST_CODE_APP_INSTALL = 90001;

    public VersionHelper(Context context) {
        this.mContext = context;
        this.mPermissionHelper = new PermissionHelper(mContext);
        this.mDialogHelper = new DialogHelper();

        // The receiver is registered at construction, so progress broadcasts reach this instance
        // until onDestroy unregisters it.
        registerReceiver();
    }

    public void setVersionInfo(String downLoadUrl, OnCheckVersionListener onCheckVersionListener) {

        this.mDownLoadUrl = downLoadUrl;
        this.mOnCheckVersionListener = onCheckVersionListener;
    }

    public void checkVersion() {

        showVersionUpdataView();

        // The listener hears true as soon as the flow has started, not when the download ends. If
        // the user later refuses the permission prompt, it also hears false.
        if (mOnCheckVersionListener != null) {
            mOnCheckVersionListener.onCallback(true);
        }
    }

    private void initProgressView(Context context) {

        // A new view is inflated on every download start, so the three view fields always point at
        // the dialog shown last. They stay null until the first download begins.
        this.mVersionUpdateProgress = LayoutInflater.from(context).inflate(R.layout.version_update_progress, null);
        this.mProgressBar = mVersionUpdateProgress.findViewById(R.id.version_update_progress_progressbar);
        this.mProgressText = mVersionUpdateProgress.findViewById(R.id.version_update_progress_txt_text);
    }

    private void showVersionUpdataView() {

        // Below Android M, permissions are granted at install time, so the runtime check is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!mPermissionHelper.lacksPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && !mPermissionHelper.lacksPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && !mPermissionHelper.lacksPermission(Manifest.permission.READ_PHONE_STATE)) {

                checkAndroidSystem();
            } else {

                mPermissionHelper.getPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE);

                // Once the user grants the permissions, the flow goes on to the same
                // install-permission check as the already-granted path.
                mPermissionHelper.setOnPermissionGrantedListener(new PermissionHelper.OnPermissionGrantedListener() {
                    @Override
                    public void onPermissionGranted() {

                        checkAndroidSystem();
                    }
                });

                mPermissionHelper.setOnNegativeButtonClickListener(new PermissionHelper.OnNegativeButtonClickListener() {
                    @Override
                    public void onNegativeButtonClick() {

                        if (mOnCheckVersionListener != null) {
                            mOnCheckVersionListener.onCallback(false);
                        }
                    }
                });
            }
        } else {
            checkAndroidSystem();
        }
    }

    /**
     * 处理 requestCode
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the unknown-sources request is handled. resultCode and data are not read, and the
        // outcome is decided by asking the package manager again.
        switch (requestCode) {
            case REQUEST_CODE_APP_INSTALL:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    if (!mContext.getPackageManager().canRequestPackageInstalls()) {
                        // While installs are still not allowed, the whole flow is restarted, which
                        // sends the user back to the settings screen, and a toast says why.
                        showVersionUpdataView();

                        UIHelper.showLongToast(mContext, "同意安装权限，才能安装" + mContext.getString(R.string.app_name));
                    } else {
                        openDownLoadService();
                    }
                } else {
                    openDownLoadService();
                }

                break;
        }
    }

    /**
     * 根据不同系统的版本号选择更新进程
     */
    private void checkAndroidSystem() {

        // 处理安装未知应用问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (!mContext.getPackageManager().canRequestPackageInstalls()) {
                // Opens the system page where the user allows this package to install apps. The
                // answer arrives in onActivityResult under REQUEST_CODE_APP_INSTALL.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_APP_INSTALL);
            } else {
                openDownLoadService();
            }
        } else {
            openDownLoadService();
        }
    }

    private void openDownLoadService() {

        // Without a URL, no dialog is shown, no service is started and the listener is not told
        // anything more.
        if (TextUtils.isEmpty(mDownLoadUrl))
            return;

        initProgressView(mContext);
        mDialogHelper.customAlert(mContext, mVersionUpdateProgress);

        Intent intent = new Intent(mContext, DownloadService.class);
        // The URL travels under the ApkUrl extra, which is the key DownloadService reads in
        // onHandleIntent.
        intent.putExtra("ApkUrl", mDownLoadUrl);

        // 开启后台服务，更新新版本
        mContext.startService(intent);
    }

    private LocalBroadcastManager mManager;
    public static final String VERSION_MESSAGE = "version_message";

    private void registerReceiver() {

        this.mManager = LocalBroadcastManager.getInstance(mContext);
        IntentFilter intentFilter = new IntentFilter();
        // This is the same action string DownloadService uses when it broadcasts progress.
        intentFilter.addAction(VERSION_MESSAGE);

        mManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            VdsAgent.onBroadcastReceiver(this, context, intent);

            if( intent.getAction() != null && intent.getAction().equals(VERSION_MESSAGE) ){

                Download download = intent.getParcelableExtra("download");

                // Broadcasts that arrive before openDownLoadService has inflated the progress view
                // are dropped.
                if (mProgressBar == null)
                    return;

                mProgressBar.setProgress(download.getProgress());

                // DownloadService sends 100 when the download ends, whether it succeeded or
                // failed, so this branch closes the dialog in both cases.
                if (download.getProgress() == 100) {
                    mProgressText.setText("下载完成");
                    mDialogHelper.closeCustomAlert();

                } else {

                    String dataStr = StringHelper.getDataStr(download.getCurrentFileSize(),download.getTotalFileSize());
                    mProgressText.setText(dataStr);
                }
            }
        }
    };

    public void onDestroy() {

        // After this call, progress broadcasts no longer reach the dialog.
        if (mManager != null)
            mManager.unregisterReceiver(broadcastReceiver);
    }

    public interface OnCheckVersionListener {

        /**
         * status is true when the update flow starts and false when the permission prompt is
         * refused.
         */
        void onCallback(boolean status);
    }
}
