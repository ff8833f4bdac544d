/*
 * Keeps Infoc records in a local store and drains them to the server on one long-lived background
 * thread. send inserts a record away from the calling thread and then calls startUpload, which
 * starts the UploadTask thread on first use and afterwards only wakes it. Each pass uploads up to
 * ten stored records through HttpUploader and deletes those that were accepted. The thread sleeps
 * ten seconds between passes while data remains, and otherwise blocks in idleWait until
 * notifyStartUpload signals it through lockObj and uploadRequested.
 */
package com.ixsatro.babyshow.infoc.uploader;

import android.content.Context;
import android.util.Log;

import com.ixsatro.babyshow.dao.InfocDao;
import com.ixsatro.babyshow.entities.Infoc;
import com.ixsatro.lastest.common.AsyncTask;
import com.ixsatro.latest.utils.SpConfig;
import com.ixsatro.latest.utils.Utility;

import java.util.List;

public class InfoCUploader {
    private final static String TAG = "infoc";

    private static final int ONCE_UPLOAD_MAX_NUM = 10;

    public static void send(final Context context, final Infoc data) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                InfocDao dao = new InfocDao(context);
                // An upload is triggered only when the insert returns a positive value; a failed
                // insert leaves the worker untouched.
                if (dao.insert(data) > 0) {
                    Log.i(TAG, "触发数据上报");
                    InfoCUploader.startUpload(context);

                } else {
                    Log.d(TAG, "insert infoc failed");

                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * The single worker thread is created once by startUpload and never cleared, so every later
     * request reuses it.
     */
    private static UploadTask task = null;
    private static Object lockObj = new Object();
    /** Set by a notify that came while the worker was not waiting, so that it is not lost. */
    private static boolean uploadRequested = false;

    static class UploadTask extends Thread {
        private Context context;

        public UploadTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // After a bad-network wait the loop still tries an upload; a failed pass waits again
            // and restarts, so records stay stored until a pass succeeds.
            while (true) {
                Log.d(TAG, "start upload...");
                if (!Utility.isNetworkConnected(context)) {
                    Log.w(TAG, "net bad");
                    idleWait();
                }

                boolean uploadResult = doUpload(context);
                if (!uploadResult) {
                    Log.e(TAG, "upload failed, ilde wait.");
                    idleWait();
                    continue;
                }

                if (isFinish(context)) {
                    Log.d(TAG, "all info is upload finish, ilde wait.");
                    idleWait();

                } else {
                    Log.d(TAG, "upload finish, wait 10s");
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * synchronized on the class so two callers cannot both see task as null and start two threads;
     * the method returns early when the user setting forbids upload.
     */
    public static synchronized void startUpload(Context context) {

        if (!SpConfig.allowInfocUpload(context)) {
            Log.d(TAG, "INFOC UPLOAD CANCELED BECAUSE USER FORBID.");
            return;
        }

        if (task == null) {
            task = new UploadTask(context);
            task.start();
        } else {
            notifyStartUpload();
        }
    }

    /**
     * Skips the wait when a request arrived while the worker was busy, then clears the flag so the
     * next idle period blocks again.
     */
    private static void idleWait() {
        synchronized (lockObj) {
            try {
                if (!uploadRequested) {
                    lockObj.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            uploadRequested = false;
        }
    }

    private static void notifyStartUpload() {
        synchronized (lockObj) {
            uploadRequested = true;
            lockObj.notifyAll();
        }
    }

    /**
     * Returns true for an empty store or when at least one of the fetched records was accepted.
     * For example, if 10 are fetched and 3 are accepted, those 3 are deleted, 7 stay stored and
     * the result is true.
     */
    private static boolean doUpload(Context context) {
        InfocDao dao = new InfocDao(context);
        List<Infoc> infocs = dao.getInfocs(ONCE_UPLOAD_MAX_NUM);
        HttpUploader uploader;

        boolean allSuccess;

        if (infocs.isEmpty()) {
            return true;
        }
        allSuccess = false;
        uploader = new HttpUploader(context);

        for (Infoc infoc : infocs) {
            boolean done = uploader.done(infoc);
            if (done) {
                dao.delete(infoc.getId());
                allSuccess = true;
            }
        }

        return allSuccess;
    }

    private static boolean isFinish(Context context) {
        InfocDao dao = new InfocDao(context);
        return !dao.hasData();
    }
}
