/*
 * When the media-mounted broadcast arrives, it runs the download and photo scanners on a
 * background task and then restarts both file listeners. Any broadcast that comes within three
 * seconds of the last one handled is dropped before its action is checked.
 */
package com.ixsatro.lastest.eventlistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.ixsatro.lastest.scanner.FileDownloadScanner;
import com.ixsatro.lastest.scanner.PhotosScaner;

public class SdcardMountReceiver extends BroadcastReceiver {

	/**
	 * For example, with the last scan at 10000 ms, a broadcast at 12000 ms gives a 2000 ms gap,
	 * which is under 3000, so it is ignored.
	 */
	private final long MIN_INTERVAL = 3000l;
	/**
	 * Static, so the timestamp is shared across receiver instances.
	 */
	private static long mLastScanTimestamp = 0l;
	
	private final String TAG = "SdcardMountReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if(System.currentTimeMillis() - mLastScanTimestamp < MIN_INTERVAL) {
			// ignore this broadcast message.
			return;
		}
		
		// Updated for any action that passes the interval check, not only media mounts.
		mLastScanTimestamp = System.currentTimeMillis();
		
		if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			final Context fContext = context;
			
			Log.i(TAG, "SD Card mounted");
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					FileDownloadScanner fds = new FileDownloadScanner();
					fds.startScan(fContext);
					
					PhotosScaner ps = new PhotosScaner();
					ps.startScan(fContext);
					
					// The listeners are restarted only after both scans finish; each start()
					// replaces its previous observers.
					DownloadFileListener.getInstance().start(fContext);
					PhotosTakenListener.getInstance().start(fContext);
					return null;
				}
				
			}.execute();
		}
	}

}
