package com.ixsatro.latest.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import com.ixsatro.lastest.common.Config;
import com.ixsatro.lastest.common.ReadManifest;

/**
 * Facts about the app and the device, for the update check and the reports.
 */
public class MobileInfoUtils {

	/**
	 * The app's versionName, "" when it can't be read.
	 */
	public static String getAppVersion(Context context) {
		String version = "";
		try {
			// Flag 0 asks for the basic package info, which already holds versionName.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * The device's ANDROID_ID.
	 */
	public static String getClientId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The channel code: the application meta-data Config.UPDATE_CHANNELCODE of the manifest.
	 */
	public static String getCnid(Context context) {
		return ReadManifest.getInstance().getMetaApplication(context, Config.UPDATE_CHANNELCODE);
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	public static String getSysVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Type name of the active network ("WIFI", "MOBILE", ...), "" when there is none.
	 */
	public static String getNetWorkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, which is returned as "".
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null ? "" : info.getTypeName();
	}

	/**
	 * Size of the internal data partition, in bytes.
	 */
	public static long getRomTotalSize(Context context) {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Cast to long before multiplying, since the int product overflows past 2 GiB: 4096-byte
		// blocks × 1,000,000 blocks = 4,096,000,000, above Integer.MAX_VALUE 2,147,483,647.
		return (long) stat.getBlockSize() * stat.getBlockCount();
	}

	/**
	 * Free bytes of the internal data partition.
	 */
	public static long getRomAvailableSize(Context context) {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// getAvailableBlocks counts the blocks free to apps, which leaves out those reserved for
		// root.
		return (long) stat.getBlockSize() * stat.getAvailableBlocks();
	}

	/**
	 * Size of the external storage in bytes, 0 when it is not mounted.
	 */
	public static long getSDTotalSize(Context context) {
		// Without a mounted card the path is not statted; 0 means no usable card.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Same long cast as for the internal partition.
		return (long) stat.getBlockSize() * stat.getBlockCount();
	}

	/**
	 * Free bytes of the external storage, 0 when it is not mounted.
	 */
	public static long getSDAvailableSize(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Same long cast as for the internal partition.
		return (long) stat.getBlockSize() * stat.getAvailableBlocks();
	}
}
