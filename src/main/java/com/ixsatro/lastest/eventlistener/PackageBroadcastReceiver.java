/*
 * Records app installs and removals in the app install store and refreshes CachedInstallSource
 * after each change. A fresh install inserts a new record stamped with the current time. A removal
 * looks up the record by package name and marks it as removed. Broadcasts flagged EXTRA_REPLACING
 * are logged and skipped on both the add side and the remove side, so replacing an installed
 * package leaves its record unchanged.
 */
package com.ixsatro.lastest.eventlistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixsatro.lastest.cache.CachedInstallSource;
import com.ixsatro.lastest.indexer.AppInstallWriter;
import com.ixsatro.lastest.indexer.StorageManager;

public class PackageBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "PackageBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// strip the "package:" prefix
		String strPackageName = intent.getDataString().substring(8);
		AppInstallWriter appInstallWriter = new AppInstallWriter(context);
		// Both branches below read EXTRA_REPLACING from this bundle.
		Bundle extras = intent.getExtras();
		
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// A replacing install arrives as a removed broadcast followed by an added one, both
			// flagged this way; skipping both keeps the existing record.
			if(extras.getBoolean(Intent.EXTRA_REPLACING)) {
				Log.i(TAG, "Package added, package name=" + strPackageName + " but it is a replacing installation, skip it.");
			} else {
				Log.i(TAG, "Package added, package name=" + strPackageName);
				appInstallWriter.insertNewRecord(strPackageName, System.currentTimeMillis(), true);
				CachedInstallSource.getInstance().asyncUpdateCache(context);
			}
		} else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			if(extras.getBoolean(Intent.EXTRA_REPLACING)) {
				Log.i(TAG, "Package removed, package name=" + strPackageName + " but it is a replacing installation, skip it.");
			} else {
				Log.i(TAG, "Package removed, package name=" + strPackageName);
				
				// The id is found by package name, which is the same key used by insertNewRecord.
				long lItemId = appInstallWriter.getItemId(strPackageName);
				// mark the record as deleted
				appInstallWriter.updateRecord(lItemId, null, StorageManager.APP_INSTALL_STATUS_REMOVED, -1L);
				CachedInstallSource.getInstance().asyncUpdateCache(context);
			}
		}
	}
	
}
