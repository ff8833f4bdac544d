package com.ixsatro.lastest.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ixsatro.lastest.R;

/**
 * A helper class for handling swipe gestures. It adds a small overlay touch view at the top right of the screen
 * and reports when a swipe on it is long enough.
 */
public abstract class GestureTouchHandler {
	/**
	 * This is the minimum straight-line distance between touch down and touch up. For example, dx
	 * 60 and dy 80 give 100, which triggers.
	 */
	private static final float TRIG_VECTOR_LENGTH = 100;
	private static final String TAG = "GestureTouchHandler";
	private View mView = null;
	private WindowManager mWindowManager = null;
	private PointF mStartingPoint = new PointF();

	/**
	 * Repeated calls while the view is shown add nothing. Calling stop then start adds a fresh
	 * view.
	 */
	public void start(Context context) {
		if (mView == null) {
			mView = LayoutInflater.from(context).inflate(R.layout.gesture_touch_view, null);
			mView.setOnTouchListener(new ViewOnTouchListener());
			// The system error window type lays the view over other apps. Not focusable lets key
			// input reach the windows beneath.
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSPARENT);
			layoutParams.gravity = Gravity.RIGHT|Gravity.TOP;
			mWindowManager = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
			mWindowManager.addView(mView, layoutParams);
		}
	}

	public void stop() {
		// Does nothing if start was never called or stop already ran.
		if (mView != null) {
			mWindowManager.removeView(mView);
			mView = null;
		}
	}

	/**
	 * On gesture triggered, will be called when the gesture conditions are satisfied
	 * @param releasePoint location of the touch view on screen
	 */
	protected abstract void onGestureTriggered(PointF releasePoint);

	private class ViewOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartingPoint.x = event.getX();
					mStartingPoint.y = event.getY();
					Log.d(TAG, "ACTION DOWN");
					break;
				case MotionEvent.ACTION_UP:
					// Only the length of the swipe counts, not its direction.
					float xVector = mStartingPoint.x - event.getX();
					float yVector = mStartingPoint.y - event.getY();
					float vectorLength = (float) Math.sqrt(xVector*xVector+yVector*yVector);
					int[] nLocation = new int[2];
					// The reported point is the view's position on screen, not where the finger
					// was lifted.
					v.getLocationOnScreen(nLocation);
					PointF rawPoint = new PointF(nLocation[0], nLocation[1]);
					if (vectorLength >= TRIG_VECTOR_LENGTH){
						onGestureTriggered(rawPoint);
						Log.d(TAG, "ESTURE TRIGGERED");
					}
					Log.d(TAG, "ACTION_UP, x="+rawPoint.x+"y="+rawPoint.y);
					break;
			}
			Log.d(TAG, "Action "+event.getAction());

			// Returning false leaves the event to the view itself. ACTION_UP reaches this listener
			// only if the view consumes ACTION_DOWN.
			return false;
		}
	}
}
