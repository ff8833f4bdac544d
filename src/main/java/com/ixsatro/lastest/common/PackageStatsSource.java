/*
 * Gets a package's size statistics from the package manager's asynchronous size query and turns
 * that into a blocking call. getPackageStats starts the query with an observer and then waits on
 * this object's monitor. The observer replaces mStats and wakes the waiter when the matching
 * result arrives.
 */
package com.ixsatro.lastest.common;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import java.lang.reflect.Method;

public class PackageStatsSource {


	private PackageStats mStats;

	
	public PackageStats getPackageStats(String pkg, PackageManager pm){
		mStats = new PackageStats(pkg);
		try{
			// getPackageSizeInfo is hidden, so it is called through reflection
			Method m = pm.getClass().getMethod("getPackageSizeInfo",	new Class[] { String.class, IPackageStatsObserver.class });
			m.invoke(pm, new Object[] { pkg, new PkgSizeObserver() });
			
			waitResult();
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Holds the observer's result, or the empty stats made for pkg after a timeout or any
		// exception.
		return mStats;
	}
	
	protected synchronized void waitResult() {
		try {
			// Only wait up to 500 milliseconds for the size result.
			wait(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected synchronized void notifyResult() {
		notifyAll();

	}
	

	class PkgSizeObserver extends IPackageStatsObserver.Stub {
		public PkgSizeObserver(){

		}


		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
			// Only a result for the requested package replaces mStats and wakes the waiting call.
			if(mStats.packageName.equals(pStats.packageName)){
				mStats = pStats;
				notifyResult();
			}
		}
		
	}
}
