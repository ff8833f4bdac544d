/*
 * Measures how long each named activity stays in the foreground and reports it as a
 * STAY_TIME_COLLECT record. onResume stores a pending record with the open time in a static map
 * keyed by activity name. onPause takes it out, computes the stay time, builds the JSON content
 * and hands the record to InfoCUploader. An onPause with no matching onResume sends nothing, and
 * the map is a plain HashMap with no locking.
 */
package com.ixsatro.babyshow.infoc;

import android.content.Context;
import android.util.Log;

import com.ixsatro.babyshow.entities.Infoc;
import com.ixsatro.babyshow.entities.Infoc.DataBuild;
import com.ixsatro.babyshow.infoc.uploader.InfoCUploader;
import com.ixsatro.latest.utils.TimeUtils;

import java.util.HashMap;

public class InfoCAppStartUp {
	protected static final String TAG = "InfoCAppStartUp";

	/**
	 * Keyed by activity name, so a second onResume for the same name before onPause replaces the
	 * pending entry.
	 */
	private static HashMap<String, Data> cache = new HashMap<String, InfoCAppStartUp.Data>();

	private static final int ID = InfocTypeId.STAY_TIME_COLLECT;

	public static void onResume(Context context, String actiName) {
		Infoc baseInfoc = Infoc.getBaseInfoc(context, ID);
		Data data = new Data();
		data.infoc = baseInfoc;
		data.openTime = System.currentTimeMillis();
		data.activity = actiName;
		cache.put(actiName, data);
		Log.i(TAG, actiName + "打开，时间是：" + TimeUtils.getDate(data.openTime, "yyyy-MM-dd HH:mm:ss"));
	}

	public static void onPause(Context context, String actiName) {
		long current = System.currentTimeMillis();
		Data data = cache.get(actiName);
		if (data != null) {
			// Example: opened at 1000 ms and paused at 4500 ms gives a stay time of 3500 ms.
			data.stayTime = current - data.openTime;
			send(context, data);
			// Removing the entry means a repeated onPause for this name sends nothing more.
			cache.remove(actiName);
			Log.i(TAG,"离开" + actiName + ",停留时间是：" + data.stayTime + "毫秒");
		}
	}

	public static class Data {
		public Infoc infoc;
		public String activity;
		public long openTime;
		public long stayTime;
	}

	/**
	 * The content holds the activity name, open time and stay time, all as strings.
	 */
	private static void send(Context context, Data data) {
		Infoc infoc = data.infoc;
		DataBuild dataBuild = new DataBuild();
		dataBuild.addData("activity_name", data.activity)
				.addData("open_time", data.openTime + "")
				.addData("stay_time", data.stayTime + "");
		String contentStr = dataBuild.toJson();
		infoc.setContentStr(contentStr);
		Log.i(TAG, data.activity + "停留时间上报");
		InfoCUploader.send(context, infoc);
	}
}
