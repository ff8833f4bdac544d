/*
 * Uploads an activity report at most once per calendar day, sending it straight through
 * HttpUploader rather than through the local store. send moves the work onto a background
 * executor. startUpload is synchronized on the class, so two reports on the same day cannot both
 * pass the date check. The day of the last successful upload is kept in private preferences.
 */
package com.ixsatro.babyshow.infoc.uploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixsatro.babyshow.entities.Infoc;
import com.ixsatro.lastest.common.AsyncTask;
import com.ixsatro.latest.utils.TimeUtils;

public class InfocActiveCollectUploader {
    private final static String TAG = "InfocActiveCollectUploader";

    public static void send(final Context context, final Infoc data) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                InfocActiveCollectUploader.startUpload(context, data);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public static synchronized void startUpload(Context context, Infoc infoc) {
        doUpload(context, infoc);
    }

    private static boolean doUpload(Context context, Infoc infoc) {

        // 报活数据每天只上报一次
        boolean uploadResult = false;
        SharedPreferences sp = context.getSharedPreferences("SP_ACTIVE_COLLECT_STATE",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        // The day key has the form yyyy-MM-dd; when it equals the stored key, today's report has
        // already gone out, and that case counts as success.
        String date = TimeUtils.getDate(System.currentTimeMillis(), "yyyy-MM-dd");
        String dateInSp = sp.getString("upload_flag", "");
        if (date.equals(dateInSp)) {
            Log.i(TAG, "报活数据已经上传");
            uploadResult = true;
        } else {
            HttpUploader uploader = new HttpUploader(context);
            uploadResult = uploader.done(infoc);
            if(uploadResult){
                edit.putString("upload_flag", date);
                // The first-upload marker is written on the first successful report only and stays
                // true after that.
                boolean notNeedPost = sp.getBoolean("is_not_first_upload", false);
                if(!notNeedPost){
                    edit.putBoolean("is_not_first_upload", true);
                }
                edit.commit();
                Log.i(TAG, "报活数据上传成功");
            }
        }
        return uploadResult;
    }
}
