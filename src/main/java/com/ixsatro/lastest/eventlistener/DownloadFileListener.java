/*
 * A single shared instance installs one FileObserver per download folder reported by
 * TargetFolderManager and keeps those observers in a list. Each observer marks the stored record
 * as deleted when a file is deleted or moved out, and inserts a new record when a file is created
 * or moved in; both cases refresh CachedDownloadSource. When a new directory appears, the observer
 * calls start() again, which re-reads the folder list. start() always calls stop() before adding
 * observers, so repeated calls replace the observers instead of stacking them.
 */
package com.ixsatro.lastest.eventlistener;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.ixsatro.lastest.cache.CachedDownloadSource;
import com.ixsatro.lastest.common.TargetFolderManager;
import com.ixsatro.lastest.indexer.DownloadsDataWriter;
import com.ixsatro.lastest.indexer.StorageManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Monitors file changes in download folders.
 *
 */
public class DownloadFileListener {
	
	private static final String TAG = "DownloadFileListener";
	/**
	 * Created lazily on the first getInstance() call and then reused by every caller, including
	 * the observers themselves.
	 */
	private static DownloadFileListener mInstance = null;
	
	private ArrayList<TargetFileObserver> mObservers = 
			new ArrayList<DownloadFileListener.TargetFileObserver>();
	
	public static DownloadFileListener getInstance() {
		
		if(null == mInstance) {
			mInstance = new DownloadFileListener();
		}
		
		return mInstance;
	}
	
	private DownloadFileListener() {

	}
	
	/**
	 * Synchronized together with stop(), so the observer list is never rebuilt and cleared at the
	 * same moment. A null context changes nothing, and any current observers keep running.
	 */
	public synchronized void start(Context context) {
		if(null != context) {
			TargetFolderManager targetFolderManager = new TargetFolderManager();
			TargetFolderManager.TargetDownloadFolderData[] targetFolderList = targetFolderManager.getDownloadFolders(context);
			
			// Runs after the folder list has been built but before any new observer is added, so
			// only the new set is left watching.
			stop();
			for(TargetFolderManager.TargetDownloadFolderData data : targetFolderList) {
				TargetFileObserver observer = 
						new TargetFileObserver(context, data.strDescription, data.strPath);
				observer.startWatching();
				mObservers.add(observer);
				Log.i(TAG, "Add folder to DOWNLOAD LISTENER: " + data.strPath);
			}
		}
	}
	
	public synchronized void stop() {
		for(TargetFileObserver f : mObservers) {
			f.stopWatching();
		}
		mObservers.clear();
	}
	
	/**
	 * Static nested class: it carries its own context and writer, and reaches the listener only
	 * through getInstance().
	 */
	private static class TargetFileObserver extends FileObserver {

		private String mFolderDescription = null;
		private Context mContext = null;
		private DownloadsDataWriter mDownloadsDataWriter = null;
		private String mParentPath = null;
		
		public TargetFileObserver(Context c, String strFolderDescriptionIn, String path) {
			super(path);
			mFolderDescription = strFolderDescriptionIn;
			mContext = c;
			mDownloadsDataWriter = new DownloadsDataWriter(c);
			mParentPath = path;
		}
		
		public TargetFileObserver(Context c, String strFolderDescriptionIn, String path, int mask) {
			super(path, mask);
			mFolderDescription = strFolderDescriptionIn;
			mContext = c;
			mDownloadsDataWriter = new DownloadsDataWriter(c);
			mParentPath = path;
		}
		
		@Override
		public void onEvent(int event, String path) {
			// Get all parameters.
			String strFullPath = mParentPath + File.separator + path;
			File file = new File(strFullPath);
			// Drops any bits outside ALL_EVENTS, so an event that carries extra flag bits still
			// matches the cases below.
			int nRealEvent = event & FileObserver.ALL_EVENTS;
			
			switch(nRealEvent) {
			case FileObserver.MOVED_FROM:
			case FileObserver.DELETE:
				Log.i(TAG, "event=delete, path=" + strFullPath);
				// The record is found by full path, which is the same key that insertNewRecord
				// stores on creation.
				long lUpdateId = mDownloadsDataWriter.getItemId(strFullPath);
				// mark the record as deleted
				mDownloadsDataWriter.updateRecord(lUpdateId, null, null, 
						StorageManager.DOWNLOAD_STATUS_DELETED, -1L);
				// Deletion refreshes the cache asynchronously, while creation below refreshes it
				// in the calling thread.
				CachedDownloadSource.getInstance().asyncUpdateCache(mContext);
				break;
				
			case FileObserver.CREATE:
			case FileObserver.MOVED_TO:
				Log.i(TAG, "event=create, path=" + strFullPath);
				// If the entry is gone by the time the event is handled, it is neither a file nor
				// a directory and the event is ignored.
				if(file.isFile()) {
					mDownloadsDataWriter.insertNewRecord(strFullPath, mFolderDescription, System.currentTimeMillis(), true);
					CachedDownloadSource.getInstance().updateCache(mContext);
				} else if(file.isDirectory()) {
					// Restarting re-reads the configured folders and replaces every observer,
					// including this one.
					DownloadFileListener.getInstance().start(mContext);
				}
				break;
			}
		}
		
	}
	
}
