/*
 * Watches each SD card root, and each parent folder of the target folders that exists under a
 * root, for newly created directories. A new directory is handled on a background task after a
 * half-second pause. Depending on the observer's flag bits, the task restarts the download
 * listener, the photo listener or both, and scans the new folder recursively. It then refreshes
 * the download cache and restarts this listener, so parents that did not exist before are now
 * watched. start() calls stop() first, so each restart replaces every observer.
 */
package com.ixsatro.lastest.eventlistener;

import android.content.Context;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.util.Log;

import com.ixsatro.lastest.cache.CachedDownloadSource;
import com.ixsatro.lastest.common.CommonStaticMethods;
import com.ixsatro.lastest.common.TargetFolderManager;
import com.ixsatro.lastest.scanner.FileDownloadScanner;
import com.ixsatro.lastest.scanner.PhotosScaner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FolderParentChangeListener {
	private static FolderParentChangeListener mInstance = null;

	/**
	 * Bit flags combined with OR: a parent may carry either one, and root observers carry both
	 * (0x3).
	 */
	private final int FLAG_DOWNLOADS = 0x1;
	private final int FLAG_PHOTOS = 0x2;
	
	private final String TAG = "FolderParentChangeListener";
	/**
	 * Set in start() and read later by the observers' background tasks; TargetFileObserver is an
	 * inner class so it can reach this field and the flags.
	 */
	private Context mContext = null;
	
	private List<TargetFileObserver> mObservers = 
			new ArrayList<FolderParentChangeListener.TargetFileObserver>();

	private FolderParentChangeListener() {

	}

	public static FolderParentChangeListener getInstance() {
		if(null == mInstance) {
			mInstance = new FolderParentChangeListener();
		}
		
		return mInstance;
	}
	
	public void start(Context context) {
		if(null != context) {
			List<String> sdcardRoot = CommonStaticMethods.getSdcardRoot();
			TargetFolderManager targetFolderManager = new TargetFolderManager();
			Map<String, TargetFolderManager.TargetFolderParentData> targetFolderParents = targetFolderManager.getFolderParents(context);
			Set<String> tergetFolderParentsSet = targetFolderParents.keySet();
			
			mContext = context;
			
			// Stops the previous observers only after the roots and parents have been collected.
			stop();
			for(String strFilePath : sdcardRoot) {
				for(String key : tergetFolderParentsSet) {
					TargetFolderManager.TargetFolderParentData data = targetFolderParents.get(key);
					// For example, root "/sdcard" and parent path "DCIM" give "/sdcard/DCIM".
					String strFullPath = strFilePath + File.separator + data.strPath;
					String strRelativePath = data.strPath; 
					int nFlag = data.nFlag;
					// Parents that do not exist yet are skipped. Once such a parent is created
					// under a watched root, the restart at the end of the background task starts
					// watching it.
					if(new File(strFullPath).exists()) {
						TargetFileObserver observer = new TargetFileObserver(strFullPath, strRelativePath, nFlag);
						observer.startWatching();
						mObservers.add(observer);
						Log.i(TAG, "ADD FOLDER TO PARENT CHANGE LISTENER: " + strFullPath);
					}
				}
				// The root observer has no relative path, so a new folder directly under the root
				// is scanned with just its own name as the sub path.
				TargetFileObserver observer = new TargetFileObserver(strFilePath, null,
						FLAG_DOWNLOADS | FLAG_PHOTOS);
				observer.startWatching();
				mObservers.add(observer);
				Log.i(TAG, "ADD FOLDER TO PARENT CHANGE LISTENER: " + strFilePath);
			}
		}
	}
	
	public void stop() {
		for(TargetFileObserver f : mObservers) {
			f.stopWatching();
		}
		mObservers.clear();
	}

	private class TargetFileObserver extends FileObserver {

		private String mCurrentPath = null;
		private String mSelfRelativePath = null;
		private int mFlag = 0;
		
		public TargetFileObserver(String strPathIn, String stSelfRelativePathIn, int nFlagIn) {
			super(strPathIn);
			mCurrentPath = strPathIn;
			mSelfRelativePath = stSelfRelativePathIn;
			mFlag = nFlagIn;
		}
		
		public TargetFileObserver(String strPathIn, String stSelfRelativePathIn, int nFlagIn, int mask) {
			super(strPathIn, mask);
			mCurrentPath = strPathIn;
			mSelfRelativePath = stSelfRelativePathIn;
			mFlag = nFlagIn;
		}

		@Override
		public void onEvent(int event, String path) {
			String strFullPath = mCurrentPath + File.separator + path;
			File file = new File(strFullPath);
			int nRealEvent = event & FileObserver.ALL_EVENTS;
			
			switch(nRealEvent) {
			case FileObserver.CREATE:
				// Folder create
				if(file.isDirectory()) {
					final String fFullPath = file.getPath();
					// Builds the folder's path relative to the root. For example, parent "DCIM"
					// with new folder "Camera" gives "DCIM/Camera"; at a root it is just "Camera".
					final String fSubPath = (null == mSelfRelativePath) ?
							path : mSelfRelativePath + File.separator + path;
					// The restarts and recursive scans run off the thread that delivers file
					// events.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							try {
								// Waits half a second before acting; if interrupted, it only
								// prints the stack trace and carries on.
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							// Each flag is tested on its own, so a root observer (both bits set)
							// triggers both the download work and the photo work.
							if((mFlag & FLAG_DOWNLOADS) == FLAG_DOWNLOADS) {
								// add file observer
								DownloadFileListener.getInstance().start(mContext);
								new FileDownloadScanner().recursionScan(mContext, fFullPath, fSubPath);
							}
							if((mFlag & FLAG_PHOTOS) == FLAG_PHOTOS) {
								PhotosTakenListener.getInstance().start(mContext);
								new PhotosScaner().recursionScan(mContext, fFullPath, fSubPath);
							}
							
							CachedDownloadSource.getInstance().updateCache(mContext);
							
							// restart the parent change observers
							FolderParentChangeListener.getInstance().start(mContext);
							return null;
						}
						
					}.execute();
					
					Log.i(TAG, "Folder create: " + strFullPath);
				}
				break;
			}
		}
		
	}
}
