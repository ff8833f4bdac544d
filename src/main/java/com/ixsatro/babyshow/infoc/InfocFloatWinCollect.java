/*
 * Times how long a large floating window stays shown and whether the app was opened from it, then
 * reports the result through InfoCUploader. onOpenBigWindow starts a single static Data session,
 * onAppOpen marks it, and onRemoveBigWindow computes the stay time, sends the record and clears
 * the session. onAppOpen and onRemoveBigWindow do nothing when no session is open.
 */
package com.ixsatro.babyshow.infoc;

import android.content.Context;
import android.util.Log;

import com.ixsatro.babyshow.entities.Infoc;
import com.ixsatro.babyshow.entities.Infoc.DataBuild;
import com.ixsatro.babyshow.infoc.uploader.InfoCUploader;
import com.ixsatro.latest.utils.TimeUtils;

public class InfocFloatWinCollect {
	protected static final String TAG = "InfocFloatWinCollect";
	private static final int ID = InfocTypeId.FLOAT_WIN_STAY_TIME;
	/**
	 * Only one window session is tracked; opening again before removal replaces the pending one
	 * without sending it.
	 */
	private static Data data = null;

	public static void onOpenBigWindow(Context context) {
		Infoc baseInfoc = Infoc.getBaseInfoc(context, ID);
		data = new Data();
		data.infoc = baseInfoc;
		data.openTime = System.currentTimeMillis();
		Log.i(TAG, "悬浮窗打开，时间是：" + TimeUtils.getDate(data.openTime, "yyyy-MM-dd HH:mm:ss"));
	}

	public static void onAppOpen(Context context) {
		if (data != null) {
			data.isOpenApp = true;
			Log.i(TAG, "通过悬浮窗打开应用");
		}
	}

	public static void onRemoveBigWindow(Context context) {
		long current = System.currentTimeMillis();
		if (data != null) {
			data.stayTime = current - data.openTime;
			send(context, data);
			Log.i(TAG, "悬浮窗消失,停留时间：" + data.stayTime + "毫秒");
			// Clearing the session stops a later remove or app-open from touching a record that
			// was already sent.
			data = null;
		}
	}

	public static class Data {
		public Infoc infoc;
		public long openTime;
		public long stayTime;
		public boolean isOpenApp = false;
	}

	private static void send(Context context, Data data) {
		Infoc infoc = data.infoc;
		DataBuild dataBuild = new DataBuild();
		dataBuild.addData("open_time", data.openTime + "")
				.addData("stay_time", data.stayTime + "")
				.addData("is_app_open", data.isOpenApp ? "1" : "0");
		String contentStr = dataBuild.toJson();
		infoc.setContentStr(contentStr);
		Log.i(TAG, "悬浮窗运营数据上报");
		InfoCUploader.send(context, infoc);
	}
}
