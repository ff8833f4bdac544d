/*
 * Shows an animated hint for a touch gesture and closes as soon as it leaves the foreground or a
 * big-window-open broadcast arrives. onCreate starts separate animations on the finger, touch-zone
 * and arrow views. onStart registers a single receiver and onStop unregisters it, so the two calls
 * form a pair.
 */
package com.ixsatro.lastest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixsatro.lastest.common.BroadcastSender;

public class GestureUsageActivity extends Activity {

	private BroadReceiver receiver = new BroadReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_usage);

		View viewFinger = findViewById(R.id.gasture_finger);

		Animation animation = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.gesture_usage_finger_move);
		viewFinger.startAnimation(animation);

		View viewTouchZone = findViewById(R.id.gasture_usage_touch_zone);
		animation = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.gasture_usage_touch_zone);
		viewTouchZone.startAnimation(animation);
		View viewArrow = findViewById(R.id.gasture_arrow);
		animation = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.gasture_usage_arrow);
		viewArrow.startAnimation(animation);

	}

	@Override
	protected void onPause() {
		// Finishing on pause means the hint never survives being covered or sent to the
		// background.
		finish();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Must stay paired with the registration in onStart, because unregistering a receiver that
		// is not registered throws.
		unregisterReceiver(receiver);
		super.onStop();
	}

	@Override
	protected void onStart() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BroadcastSender.NOTIFY_BIG_WINDOW_OPEN);
		registerReceiver(receiver, intentFilter);
		super.onStart();
	}

	class BroadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter holds only this action, so the check matches every broadcast this
			// receiver gets and closes the hint.
			if (intent.getAction().equals(BroadcastSender.NOTIFY_BIG_WINDOW_OPEN)) {
				finish();
			}
		}

	}
}
