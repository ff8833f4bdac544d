/*
 * Listens for two update broadcasts and turns each into a confirmation dialog shown through the
 * owning activity. For a download-and-install notice, the positive button starts Updater.update
 * for the given version and installs the saved file once the download succeeds. For an install
 * notice, it installs the already downloaded file directly. Register the receiver with the filter
 * from getIntentFilter so that these two actions reach it.
 */
package com.ixsatro.lastest.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.ixsatro.lastest.DialogFragmentActivity;
import com.ixsatro.lastest.R;
import com.ixsatro.lastest.Utils;
import com.ixsatro.lastest.common.BroadcastSender;
import com.ixsatro.lastest.common.Updater;

public class UpdaterReceiver extends BroadcastReceiver {
    private static final String TAG = "MainActivityReceiver";
    /**
     * Owner of the dialogs; every prompt is shown through it.
     */
    private DialogFragmentActivity activity;
    public UpdaterReceiver(DialogFragmentActivity act) {
        activity = act;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            final String act = intent.getAction();
            final Bundle bundle = intent.getExtras();
            Log.d(TAG, act);
            // Both actions carry the update text in "desc" and the target version in
            // "versionCode"; any other action is ignored.
            if (act.equals(BroadcastSender.NOTIFY_DOWNLOAD_INSTALL)) {
                String desc = bundle.getString("desc");
                final int versionCode = bundle.getInt("versionCode", 0);
                showDownloadApkNotifiDialog(context, versionCode, desc);
            } else if (act.equals(BroadcastSender.NOTIFY_INSTALL)) {
                String desc = bundle.getString("desc");
                final int versionCode = bundle.getInt("versionCode");
                showInstallApkNotifiDialog(context, versionCode, desc);
            }
        }
    }

    /**
     * Covers the same two actions that onReceive tests for.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastSender.NOTIFY_DOWNLOAD_INSTALL);
        filter.addAction(BroadcastSender.NOTIFY_INSTALL);
        return filter;
    }

    private void showInstallApkNotifiDialog(final Context context, final int versionCode, String desc) {
        activity.showAlertDialog(Utils.getString(context, R.string.update), desc,
                -1, new SimpleDialogFragment.OnButtonClickListener() {

            @Override
            public void onPositiveButtonClick() {
                Updater updater = Updater.getInstance(context);
                // The file to install is found by version code alone, so the version in the
                // broadcast must match the one that was downloaded.
                String fileSuccess = Updater.getUpdateFileSuccessName(versionCode);
                updater.installAPK(fileSuccess);
            }

            @Override
            public void onNegativeButtonClick() {

            }
        });
    }

    private void showDownloadApkNotifiDialog(final Context context, final int versionCode, String desc) {
        activity.showAlertDialog(Utils.getString(context, R.string.update), desc,
                -1, new SimpleDialogFragment.OnButtonClickListener() {

            @Override
            public void onPositiveButtonClick() {
                Updater updater = Updater.getInstance(context);
                // The download result arrives through this listener; only success leads on to
                // installing, and a failed download brings no further prompt.
                updater.update(context, new Updater.OnDownloadListener() {

                    @Override
                    public void onSuccessed() {
                        Updater updater = Updater.getInstance(context);
                        String fileSuccess = Updater.getUpdateFileSuccessName(versionCode);
                        updater.installAPK(fileSuccess);
                    }

                    @Override
                    public void onFailed() {


                    }
                }, versionCode, true);
            }

            // Declining takes no action.
            @Override
            public void onNegativeButtonClick() {

            }
        });
    }
}
