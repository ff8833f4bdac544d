package com.ixsatro.lastest.scanner;

import android.app.ActivityManager;
import android.content.Context;

import com.ixsatro.lastest.cache.PopularAppList;

import java.util.ArrayList;
import java.util.List;

public class AppAccessInit {
	
	public static List<String> getAppAccessList(Context context) {
		
		List<String> ret = new ArrayList<String>();
		// A normal list which contains app's access info.
		
		// Get popular app list
		List<String> popularAppList = PopularAppList.getInstance()
				.getPopularAppList(context);
		List<String> strBackAppList = new ArrayList<String>();
		
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		
		// Find out important apps.
		List<ActivityManager.RunningAppProcessInfo> runningAppInfo = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo info : runningAppInfo) {
			
			String packageName = info.pkgList[0];
			if (popularAppList.contains(packageName)) {
				ret.add(packageName);
			} else {
				strBackAppList.add(packageName);
			}
		}
		
		// add all left process's package to list, no matter
		// access or not.
		ret.addAll(strBackAppList);
		
		return ret;
	}
}
