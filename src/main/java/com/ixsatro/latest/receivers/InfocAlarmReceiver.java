/*
 * Handles an alarm broadcast. When the action is NOTIFY_BACKGROUD_ALIVE_UPLOAD and the network is
 * connected, it runs InfocActiveCollect.collect; otherwise it only logs that the upload was
 * skipped, along with the current time.
 */
package com.ixsatro.latest.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.ixsatro.babyshow.infoc.InfocActiveCollect;
import com.ixsatro.lastest.common.BroadcastSender;
import com.ixsatro.latest.utils.TimeUtils;
import com.ixsatro.latest.utils.Utility;

public class InfocAlarmReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = "InfocAlarmReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "InfocAlarmReceiver收到广播");
		// equals is called on the constant, so an intent with no action gives false instead of
		// throwing.
		boolean check = BroadcastSender.NOTIFY_BACKGROUD_ALIVE_UPLOAD.equals(intent.getAction());

		// The formatted time is used only in the log lines.
		String curTime = TimeUtils.getDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
		if (check && Utility.isNetworkConnected(context)) {
			Log.i(TAG, "网络可用，报活数据上传，时间是：" + curTime);
			InfocActiveCollect.collect(context);
		} else {
			Log.i(TAG, "网络不可用或者action不匹配，时间是：" + curTime);
		}
	}

}
