/*
 * Stateless helpers shared across the app. They cover string handling for paths and streams,
 * questions put to the package and activity managers about home apps, installed packages and
 * running services, a scan for writable folders, and two one-way flags kept in the default shared
 * preferences. No method keeps anything between calls, so they can be called from any component in
 * any order.
 */
package com.ixsatro.lastest.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommonStaticMethods {

	
	/**
	 * 截取strPath中的文件名并返回
	 * 
	 * @param strPath
	 *            一个指定的文件路径
	 * @return 文件名，路径中没有"/"时返回null
	 */
	public static String getFileNameFromPath(String strPath) {
		String strFileName = null;
		// Example: "/sdcard/a/b.apk" gives "b.apk", and a path ending in "/" gives an empty
		// string.
		int i = strPath.lastIndexOf("/");
		if (i != -1) {
			strFileName = strPath.substring(i + 1);
		}
		return strFileName;
	}

	public static String getFileSuffix(String strFileName) {
		String strSuffix = null;
		// Takes the text after the last dot: "b.tar.gz" gives "gz", a name with no dot gives null,
		// and a name ending in a dot gives an empty string.
		int i = strFileName.lastIndexOf(".");
		if (i != -1) {
			strSuffix = strFileName.substring(i + 1);
		}
		return strSuffix;
	}
	
	public static String inputStream2String(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = 0;
        try {
            // Reads one byte at a time into memory. On an I/O error the partial data is dropped
            // and null is returned. The stream is not closed here, so the caller still has to
            // close it.
            while ( (i = is.read()) != -1) {
                baos.write(i);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // toString decodes the bytes with the platform's default charset.
        return baos.toString();
    }
	
	public static String getLauncherPackageName(final Context context) {
        // 通过系统Api获取系统Launcher
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
       final ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        // Returns the package that resolves for a home intent, or an empty string when the result
        // carries no activity info.
        return resolveInfo.activityInfo == null ? "" : resolveInfo.activityInfo.packageName;
    }
	
	public static Set<String> getLauncherPackageSet(Context context){
		 Set<String> ret = new HashSet<String>();
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Unlike getLauncherPackageName, this collects every app that can answer the home intent.
		// Duplicates collapse in the set, and an empty set means none was found.
		final List<ResolveInfo> infoList = context.getPackageManager()
				.queryIntentActivities(intent, 0);
		if (infoList != null) {
			for (ResolveInfo info : infoList) {
				ret.add(info.activityInfo.packageName);
			}
		}
		return ret;
	}
	
	/**
	 * 是否首次启动
	 */
	public static boolean isFirstLaunch(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The default is true, so a fresh install reports a first launch until setFirstLaunched
		// stores false.
		return sp.getBoolean("is_first_launch", true);
	}
	
	/**
	 * 设置已启动
	 */
	public static void setFirstLaunched(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean ret = sp.getBoolean("is_first_launch", true);
		// Reads the flag before writing, so the synchronous commit happens only on the first call.
		if (ret) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("is_first_launch", false);
			editor.commit();
		}
	}
	
	/**
	 * 是否创建桌面快捷方式
	 */
	public static boolean existShortcut(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Works like the first-launch flag but with the opposite default: false until setShortcut
		// stores true. Neither flag is reset anywhere in this class.
		return sp.getBoolean("exist_shortcut", false);
	}
	
	/**
	 * 设置创建桌面快捷方式标志
	 */
	public static void setShortcut(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean ret = sp.getBoolean("exist_shortcut", false);
		if(!ret) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("exist_shortcut", true);
			editor.commit();
		}
	}
	
	/**
	 * 
	 * @return 返回sdcard列表
	 */
	public static List<String> getSdcardRoot(){
		List<String> ret = new ArrayList<String>();
		// Only direct children of /mnt are checked, and only writable folders are kept. If /mnt
		// cannot be listed, the result is an empty list.
		File mnt = new File("/mnt");
		
		String [] strFilesList = mnt.list();
		if(strFilesList != null){
			for(String strFileName : strFilesList){
				
				File file = new File(mnt.getPath()+File.separator+strFileName);
				if(file.isDirectory() && file.canWrite()){
					ret.add(file.getPath());
				}
				
			}
		}
		return ret;
	}
	
	/**
	 * 检测strPackageName的应用是否已存在设备中
	 * @param strPackageName 应用包名
	 * @return 已安装返回true，否则返回false
	 */
	public static boolean checkIfPackageAlreadyExists(Context context, String strPackageName){
		boolean ret = false;
		// A null or empty name returns false without asking the package manager. Otherwise a
		// NameNotFoundException means the package is not installed.
		if(strPackageName != null && !strPackageName.equals("")){
			try{
				context.getPackageManager().getApplicationInfo(strPackageName, 0);
				ret = true;
			}catch(PackageManager.NameNotFoundException e){

			}
		}
		return ret;
	}
	
	/**
	 * 判断服务是否后台运行  
	 * 运行返回true,否则返回false 
	 */
	public static boolean isServiceAlive(Context context, String strServiceName) {
		boolean isAlive = false;
		
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);  
		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
			// Compares against the full class name, e.g.
			// "com.ixsatro.lastest.services.ContentService", so passing a short name never
			// matches.
			if (strServiceName.equals(serviceInfo.service.getClassName())) {  
				isAlive = true;  
				break;  
			}  
		}
		
		return isAlive;
	}
	
	
	/**
	 * Needs no Context because the package name is a fixed literal.
	 */
	public static String getSelfPackage() {
		return "com.ixsatro.lastest";
	}
	
}
