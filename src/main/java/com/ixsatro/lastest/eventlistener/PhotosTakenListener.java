/*
 * A single shared instance installs one FileObserver per photo folder reported by
 * TargetFolderManager. Each observer marks a photo record as deleted when a file is deleted or
 * moved out, and inserts a record stamped with the current time when a file is created or moved
 * in. Unlike the download listener, it refreshes no cache. A new directory makes the observer call
 * start() again, which stops every observer and rebuilds the set from the current folder list.
 */
package com.ixsatro.lastest.eventlistener;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.ixsatro.lastest.common.TargetFolderManager;
import com.ixsatro.lastest.indexer.PhotosDataWriter;
import com.ixsatro.lastest.indexer.StorageManager;

import java.io.File;
import java.util.ArrayList;

public class PhotosTakenListener {
private static final String TAG = "PhotosTakenListener";
	
	/**
	 * Created lazily on the first getInstance() call and shared by the observers and by other
	 * listeners that restart it.
	 */
	private static PhotosTakenListener mInstance = null;
	
	private ArrayList<TargetFileObserver> mObservers = 
			new ArrayList<PhotosTakenListener.TargetFileObserver>();
	
	public static PhotosTakenListener getInstance() {
		
		if(null == mInstance) {
			mInstance = new PhotosTakenListener();
		}
		
		return mInstance;
	}
	
	private PhotosTakenListener() {
		
	}
	
	/**
	 * Synchronized with stop() so rebuilding and clearing the observer list do not interleave. A
	 * null context leaves the current observers untouched.
	 */
	public synchronized void start(Context context) {
		if(null != context) {
			TargetFolderManager targetFolderManager = new TargetFolderManager();
			TargetFolderManager.TargetPhotosFolderData[] targetFolderList = targetFolderManager.getPhotosFolders(context);
			
			// Called after the folder list is read and before any new observer is added, so
			// repeated starts do not leave duplicate watchers.
			stop();
			for(TargetFolderManager.TargetPhotosFolderData data : targetFolderList) {
				TargetFileObserver observer = 
						new TargetFileObserver(context, data.strDescription, data.strPath);
				observer.startWatching();
				mObservers.add(observer);
				Log.i(TAG, "Add folder to PHOTOS TAKEN LISTENER: " + data.strPath);
			}
		}
	}
	
	public synchronized void stop() {
		for(TargetFileObserver f : mObservers) {
			f.stopWatching();
		}
		mObservers.clear();
	}
	
	private static class TargetFileObserver extends FileObserver {

		private String mFolderDescription = null;
		private Context mContext = null;
		private PhotosDataWriter mPhotosDataWriter = null;
		private String mParentPath = null;
		
		public TargetFileObserver(Context c, String strFolderDescriptionIn, String path) {
			super(path);
			mFolderDescription = strFolderDescriptionIn;
			mContext = c;
			mPhotosDataWriter = new PhotosDataWriter(c);
			mParentPath = path;
		}
		
		public TargetFileObserver(Context c, String strFolderDescriptionIn, String path, int mask) {
			super(path, mask);
			mFolderDescription = strFolderDescriptionIn;
			mContext = c;
			mPhotosDataWriter = new PhotosDataWriter(c);
			mParentPath = path;
		}
		
		@Override
		public void onEvent(int event, String path) {
			// Get all parameters.
			String strFullPath = mParentPath + File.separator + path;
			File file = new File(strFullPath);
			// Drops bits outside ALL_EVENTS so that extra flag bits do not stop the cases from
			// matching.
			int nRealEvent = event & FileObserver.ALL_EVENTS;
			
			switch(nRealEvent) {
			case FileObserver.MOVED_FROM:
			case FileObserver.DELETE:
				Log.i(TAG, "event=delete, path=" + strFullPath);
				// Looked up by full path, the same value insertNewRecord stores.
				long lUpdateId = mPhotosDataWriter.getItemId(strFullPath);
				// mark the record as deleted
				mPhotosDataWriter.updateRecord(lUpdateId, null, null, 
						StorageManager.PICTURE_STATUS_DELETED, -1L);
				break;
				
			case FileObserver.CREATE:
			case FileObserver.MOVED_TO:
				Log.i(TAG, "event=create, path=" + strFullPath);
				// An entry that has already vanished is neither a file nor a directory, so nothing
				// is recorded.
				if(file.isFile()) {
					mPhotosDataWriter.insertNewRecord(strFullPath, mFolderDescription, System.currentTimeMillis(), true);
				} else if(file.isDirectory()) {
					// Rebuilds all photo observers, this one included, from the current folder
					// list.
					PhotosTakenListener.getInstance().start(mContext);
				}
				break;
			}
		}
		
	}
}
