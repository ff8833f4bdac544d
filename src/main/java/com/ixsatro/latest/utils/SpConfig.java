/*
 * Reads and writes user settings in the app's default SharedPreferences: whether the floating icon
 * shows and where it sits, the gesture switch, the notification bar and the permission to upload
 * infoc data. Each getter gives a default when a key is unset: true for the icon, the gesture and
 * the upload, and false for the notification bar. Each setter writes through commit, which
 * finishes the disk write before it returns.
 */
package com.ixsatro.latest.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.preference.PreferenceManager;

/**
 * SharePreference操作集合类
 *
 */
public class SpConfig {

	/**
	 * These strings are the stored key names, so renaming one drops the values already saved under
	 * it.
	 */
	public static final String SHOW_FLOAT_ICON = "show_window";
	public static final String FLOAT_ICON_X = "float_position_x";
	public static final String FLOAT_ICON_Y = "float_position_y";
	public static final String OPEN_GESTURE = "open_gesture";  //打开快捷功能手势
	public static final String SHOW_NOTIFICATION = "show_notification"; //是否显示通知栏
	public final static String ALLOW_INFOC_UPLOAD = "allow_infoc_upload";  //是否允许infoc数据上传

	public static boolean isShowFloatIcon(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(SHOW_FLOAT_ICON, true);
	}

	public static void setFloatIconShowState(Context context, boolean isShow) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SHOW_FLOAT_ICON, isShow).commit();
	}

	public static PointF getFloatIconPosition(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// By default the icon sits at the right screen edge, halfway down. On a 1080x1920 screen
		// that is (1080, 960).
		float x = sp.getFloat(FLOAT_ICON_X, com.ixsatro.lastest.Utils.getScreenWidth(context));
		float y = sp.getFloat(FLOAT_ICON_Y, com.ixsatro.lastest.Utils.getScreenHight(context)/2);
		return new PointF(x, y);
	}

	public static void setFloatIconPosition(Context context, float x, float y) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Both coordinates go into one edit, so they are committed together.
		sp.edit().putFloat(FLOAT_ICON_X, x).putFloat(FLOAT_ICON_Y, y).commit();
	}

	public static boolean isOpenGesture(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(OPEN_GESTURE, true);
	}

	public static void setOpenGesture(Context context, boolean open) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(OPEN_GESTURE, open).commit();
	}
	
	public static boolean isShowNotificationBar(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(SHOW_NOTIFICATION, false);
	}

	public static void setShowNotificationBar(Context context, boolean show) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SHOW_NOTIFICATION, show).commit();
	}
	
	public static boolean allowInfocUpload(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		//默认上传
		return sp.getBoolean(ALLOW_INFOC_UPLOAD, true);
	}

	/**
	 * Despite its name, the show parameter holds the upload permission flag.
	 */
	public static void setAllowInfocUpload(Context context, boolean show) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(ALLOW_INFOC_UPLOAD, show).commit();
	}
}
