/*
 * Starts both of the app's background services each time this receiver gets a broadcast. It never
 * reads the intent's action or extras, so any broadcast it is registered for has the same effect.
 */
package com.ixsatro.lastest.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixsatro.lastest.WindowService;
import com.ixsatro.lastest.services.ContentService;

public class AutoRunReceiver extends BroadcastReceiver {

	private final String TAG = "AutoRunReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
			
		//服务启动
		context.startService(new Intent(context, ContentService.class));
		context.startService(new Intent(context, WindowService.class));
		Log.i(TAG, "Services start.");
	}

}
