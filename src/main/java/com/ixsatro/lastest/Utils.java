package com.ixsatro.lastest;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixsatro.lastest.common.CommonStaticMethods;
import com.ixsatro.lastest.common.Updater;
import com.ixsatro.latest.utils.TimeUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens, caches and services.
 */
public class Utils {

	/**
	 * Binary units: 1 KB is 1024 bytes, 1 MB is 1024 KB.
	 */
	private static final long KB = 1024L;
	private static final long MB = KB * 1024;
	private static final long GB = MB * 1024;

	/** Two taps closer than this count as one double click. */
	private static final long FAST_DOUBLE_CLICK_INTERVAL = 500L;
	private static long sLastClickTime = 0L;

	public static String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	/**
	 * Human readable size, e.g. "512 B", "1.5 KB", "2 MB", "1.23 GB".
	 */
	public static String formatFileSize(long size) {
		// Up to two decimals with trailing zeros dropped: 1536 gives "1.5 KB" and 2097152 gives "2
		// MB".
		DecimalFormat df = new DecimalFormat("0.##");
		// A negative size also falls into this branch and prints as bytes.
		if (size < KB) {
			return size + " B";
		} else if (size < MB) {
			return df.format((double) size / KB) + " KB";
		} else if (size < GB) {
			return df.format((double) size / MB) + " MB";
		}
		return df.format((double) size / GB) + " GB";
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("deprecation")
	public static void setImageViewBackground(ImageView imageView, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			imageView.setBackground(drawable);
		} else {
			imageView.setBackgroundDrawable(drawable);
		}
	}

	public static boolean isExistFile(String path) {
		return new File(path).exists();
	}

	/**
	 * Cache folder of the app: the external cache when external storage is mounted (or cannot be
	 * removed), else the internal cache. uniqueName is appended to it, e.g. "/update/".
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		// Built-in (non-removable) external storage is tried even when its state is not
		// MEDIA_MOUNTED.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			cacheDir = context.getExternalCacheDir();
		}
		// getExternalCacheDir can still return null, so the internal cache is the fallback.
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		// A uniqueName with its own leading slash gives a doubled separator, which File collapses.
		return new File(cacheDir.getPath() + File.separator + uniqueName);
	}

	public static void CreateAnCacheDir(Context context, String uniqueName) {
		// The result of mkdirs is ignored; it is also false when the folder already exists.
		getDiskCacheDir(context, uniqueName).mkdirs();
	}

	public static void setLayerToSW(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public static void setLayerToHW(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Judged by the file suffix, ignoring case.
	 */
	public static boolean isImage(String path) {
		String suffix = CommonStaticMethods.getFileSuffix(path);
		if (suffix == null) {
			return false;
		}
		suffix = suffix.toLowerCase(Locale.US);
		// Only these six suffixes count as images; other picture formats return false.
		return suffix.equals("jpg") || suffix.equals("jpeg") || suffix.equals("png")
				|| suffix.equals("gif") || suffix.equals("bmp") || suffix.equals("webp");
	}

	/**
	 * Height of the system status bar in pixels, 0 when the system does not define it.
	 */
	public static int getStatusBarHeight(Context context) {
		int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the system defines no such dimension.
		return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
	}

	/**
	 * Asks the system to uninstall the package; the result comes back to the activity's
	 * onActivityResult with Constants.REQUEST_CODE_UNINSTALL.
	 */
	public static void uninstallAPK(Activity activity, String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		activity.startActivityForResult(intent, Constants.REQUEST_CODE_UNINSTALL);
	}

	/**
	 * Launches the launcher activity of the package; does nothing when it has none.
	 */
	public static void startActivityByComponentName(Context context, String packageName) {
		Intent query = new Intent(Intent.ACTION_MAIN);
		query.addCategory(Intent.CATEGORY_LAUNCHER);
		query.setPackage(packageName);
		List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(query, 0);
		if (infos == null || infos.isEmpty()) {
			return;
		}
		// When the package has several launcher activities, only the first one returned is
		// started.
		ResolveInfo info = infos.get(0);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		// NEW_TASK is required because the context may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(intent);
	}

	/**
	 * e.g. "2014-05-20 13:45:09".
	 */
	public static String millis2StringDate(long millis) {
		return TimeUtils.getDate(millis, "yyyy-MM-dd HH:mm:ss");
	}

	public static void copyToClipboard(String text, Context context) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	public static Uri pathParseUri(String path) {
		return Uri.fromFile(new File(path));
	}

	/**
	 * True when the active network is a connected Wi-Fi network.
	 */
	public static boolean isWifiEnabled(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when called again within FAST_DOUBLE_CLICK_INTERVAL of the previous accepted click.
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		// A rejected click leaves sLastClickTime unchanged. With taps every 300 ms, the taps at 0,
		// 600 and 1200 ms are accepted.
		if (now - sLastClickTime < FAST_DOUBLE_CLICK_INTERVAL) {
			return true;
		}
		sLastClickTime = now;
		return false;
	}

	/**
	 * Whether the finished update package "&lt;versionCode&gt;.apk" that Updater downloads is in the
	 * update cache folder.
	 */
	public static boolean isExistApk(Context context, int versionCode) {
		// This uses the same "/update/" cache folder and file name scheme as Updater, so a rename
		// must change both.
		File apk = new File(getDiskCacheDir(context, "/update/"), Updater.getUpdateFileSuccessName(versionCode));
		return apk.exists();
	}

	public static int getVersionCode(Context context) {
		// The result stays 0 when the package lookup fails.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * MD5 of the key as lower-case hex, used as a file name in the disk cache.
	 */
	public static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so a non-ASCII key hashes as those
			// encoded bytes.
			digest.update(key.getBytes());
			byte[] bytes = digest.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// 0xFF & b turns the signed byte into 0..255. A single digit such as "a" is padded
				// to "0a", so the result is always 32 characters.
				String hex = Integer.toHexString(0xFF & b);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The fallback name is decimal and can be negative, e.g. "-1234", so it never looks
			// like the hex names.
			return String.valueOf(key.hashCode());
		}
	}

	public static String getAppPackageName(Context context) {
		return context.getPackageName();
	}
}
