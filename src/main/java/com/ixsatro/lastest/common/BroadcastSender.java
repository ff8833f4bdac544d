/*
 * Holds the action strings and extra keys for the app's own broadcasts, with one static helper per
 * broadcast that builds the intent and sends it through the given context. Update notices carry a
 * description in "desc" and a target version in "versionCode"; other helpers carry a single
 * boolean or nothing at all. The action prefixes are spelled in two ways ("lastest" and "latest"),
 * so a receiver has to register the exact constant rather than rebuild the string.
 */
package com.ixsatro.lastest.common;

import android.content.Context;
import android.content.Intent;

public class BroadcastSender {
	
	/** 安装失败，请重试或卸载重装 **/
	public static final String 	NOTIFY_UPDATE_ERROR = "com.ixsatro.lastest.LastestSettingActivity.updateError";

	/** 暂无需要升级版本 **/
	public static final String 	NOTIFY_NO_NEED_UPDATE = "com.ixsatro.lastest.LastestSettingActivity.noNeedUpdate";
	
	/** 打开运行于前台开关 **/
	public static final String 	NOTIFY_RUNNING_FOREGROUND = "com.ixsatro.lastest.running_foreground";

	/** 手动下载安装 **/
	public static final String	NOTIFY_DOWNLOAD_INSTALL = "com.ixsatro.latest.notifyDownloadInstall";

	/** 自动下载安装 **/
	public static final String	NOTIFY_INSTALL = "com.ixsatro.latest.notifyInstall";

	/** 更新悬浮窗显示数据 **/
	public static final String 	NOTIFY_UPDATE_FLOAT_ICON_SHOW  = "com.ixsatro.lastest.UpdateFloatIconShow";
	
	/** 后台自动下载 **/
	public static final String	NOTIFY_BACKGROUD_DOWNLOAD_APK = "com.ixsatro.latest.notifyBackgroudDownloadApk";

	public static final String	NOTIFY_BACKGROUD_ALIVE_UPLOAD = "com.ixsatro.latest.notifyBackgroudAliveUpload";
	
	/** The app's own signature permission, which a sender of the background download needs. */
	public static final String	PERMISSION_UPDATE = "com.ixsatro.lastest.permission.UPDATE";
	
	/** 大窗口是否打开，type:BOOLEAN **/
	public static final String 	BIG_WINDOW_OPEN_FLAG = "big_window_open_flag";
	/** 打开大悬浮窗 **/
	public static final String 	NOTIFY_BIG_WINDOW_OPEN = "com.ixsatro.lastest.BigWindowOpen";
	
	/** 打开推荐应用的通知栏 **/
	public static final String NOTIFY_SHOW_NOTIFICATION_BAR = "com.ixsatro.lastest.ShowNotificationBar";
	
	/** 开启Lastest手势 **/
	public static final String NOTIFY_OPEN_GESTURE = "com.ixsatro.lastest.OpenGesture";
	
	/**
	 * Manual download-and-install notice. Receivers read the text from the string extra "desc" and
	 * the version from the int extra "versionCode".
	 */
	public static final void sendNotifyDownloadAndUpdate(Context context, String desc, int versionCode) {
		Intent intent = new Intent(NOTIFY_DOWNLOAD_INSTALL);
		intent.putExtra("desc", desc);
		intent.putExtra("versionCode", versionCode);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Carries the same extras as the manual notice under a different action, so a receiver can
	 * tell the manual and automatic cases apart only by the action.
	 */
	public static final void sendNotifyNewApkInstall(Context context, String desc, int versionCode) {
		Intent intent = new Intent(NOTIFY_INSTALL);
		intent.putExtra("desc", desc);
		intent.putExtra("versionCode", versionCode);
		context.sendBroadcast(intent);
	}
	
	/**
	 * "manual" tells the receiver whether the user started the download; desc and versionCode pass
	 * through unchanged.
	 */
	public static final void sendNotifyBackgroudDownloadApk(Context context, boolean blManual, String desc, int versionCode) {
		Intent first = new Intent(NOTIFY_BACKGROUD_DOWNLOAD_APK);
		first.putExtra("manual", blManual);
		first.putExtra("desc", desc);
		first.putExtra("versionCode", versionCode);
		context.sendBroadcast(first);
	}
	
	/**
	 * The extra key "home_foreground" is a literal here, not a constant, so a receiver must read
	 * it with the same literal.
	 */
	public static final void sendNotifyHomeForeground(Context context, boolean homeForeground) {
		Intent intent = new Intent(NOTIFY_RUNNING_FOREGROUND);
		intent.putExtra("home_foreground", homeForeground);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Sends no extras; the action alone carries the meaning.
	 */
	public static final void sendNotifyNoNeedUpdate(Context context) {
		Intent intent = new Intent(NOTIFY_NO_NEED_UPDATE);
		context.sendBroadcast(intent);
	}
	
	public static final void sendNotifyUpdateError(Context context) {
		Intent intent = new Intent(NOTIFY_UPDATE_ERROR);
		context.sendBroadcast(intent);
	}
	
	public static final void sendUpdateFloatIcon(Context context) {
		Intent intent = new Intent(NOTIFY_UPDATE_FLOAT_ICON_SHOW);
		context.sendBroadcast(intent);
	}
	
	public static final void sendOpenGesture(Context context) {
		Intent intent = new Intent(NOTIFY_OPEN_GESTURE);
		context.sendBroadcast(intent);
	}
	
	/**
	 * The key is the public constant, so a receiver can read the value with
	 * getBooleanExtra(BIG_WINDOW_OPEN_FLAG, default).
	 */
	public static final void sendBigWindowOpened(Context context, boolean isOpened) {
		Intent intent = new Intent(NOTIFY_BIG_WINDOW_OPEN);
		intent.putExtra(BIG_WINDOW_OPEN_FLAG, isOpened);
		context.sendBroadcast(intent);
	}
	
	public static final void sendShowNotificationBar(Context context) {
		Intent intent = new Intent(NOTIFY_SHOW_NOTIFICATION_BAR);
		context.sendBroadcast(intent);
	}
}
