// Stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat.StatService), which is not
// available here. It only logs the page start and end that the screens report; nothing is sent.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {

	private static final String TAG = "StatService";

	public static void onResume(Context context) {
		Log.d(TAG, "page start: " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "page end: " + context.getClass().getName());
	}
}
