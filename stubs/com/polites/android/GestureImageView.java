// Stand-in for the third-party GestureImageView library (com.polites.android.GestureImageView),
// which is not available here. A small ImageView with pinch and double-tap zoom, as the photo
// detail screen uses it.
package com.polites.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Shows its image fitted by the scale type it was given. A pinch or a double tap switches to an
 * image Matrix and zooms; the zoom is relative to the fitted image and kept within
 * [minScale, maxScale]. reset() goes back to the fitted image.
 */
public class GestureImageView extends ImageView {

	private static final float DOUBLE_TAP_SCALE = 2f;

	private float mMaxScale = 5f;
	private float mMinScale = 0.5f;
	private boolean mRecycle = false;

	/** Zoom relative to the fitted image (1 = fitted). */
	private float mScale = 1f;
	/** The scale type that draws the fitted image; null while not zoomed. */
	private ScaleType mFitScaleType = null;
	private final Matrix mMatrix = new Matrix();

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public GestureImageView(Context context) {
		super(context);
		init(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return startMatrix();
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mFitScaleType == null || Math.abs(mScale - 1f) < 0.01f) {
					if (startMatrix()) {
						zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
					}
				} else {
					reset();
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mFitScaleType == null || mScaleDetector.isInProgress() || mScale <= 1f) {
					return false;
				}
				panBy(-distanceX, -distanceY);
				return true;
			}
		});
	}

	public void setMaxScale(float maxScale) {
		mMaxScale = maxScale;
	}

	public void setMinScale(float minScale) {
		mMinScale = minScale;
	}

	/**
	 * When set, the bitmap shown is recycled once the view leaves the window.
	 */
	public void setRecycle(boolean recycle) {
		mRecycle = recycle;
	}

	/**
	 * Back to the fitted image.
	 */
	public void reset() {
		mScale = 1f;
		if (mFitScaleType != null) {
			ScaleType fit = mFitScaleType;
			mFitScaleType = null;
			setScaleType(fit);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);

		ViewParent parent = getParent();
		if (parent != null) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				// While zoomed in, drags pan the image instead of moving a parent pager.
				parent.requestDisallowInterceptTouchEvent(mFitScaleType != null && mScale > 1f);
			} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mRecycle) {
			Drawable d = getDrawable();
			if (d instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				setImageDrawable(null);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Switches to the image Matrix, starting from the fitted image as the current scale type draws
	 * it. False when there is nothing to zoom yet.
	 */
	private boolean startMatrix() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
				|| getWidth() == 0 || getHeight() == 0) {
			return false;
		}
		if (mFitScaleType == null) {
			mMatrix.set(getImageMatrix());
			mFitScaleType = getScaleType();
			mScale = 1f;
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(mMatrix);
		}
		return true;
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		float s = Math.max(mMinScale, Math.min(scale, mMaxScale));
		mMatrix.postScale(s / mScale, s / mScale, focusX, focusY);
		mScale = s;
		fixPosition();
	}

	private void panBy(float dx, float dy) {
		float left = imageRect().left;
		mMatrix.postTranslate(dx, dy);
		fixPosition();
		if (dx != 0 && imageRect().left == left && getParent() != null) {
			// At the edge: let a parent pager take the drag.
			getParent().requestDisallowInterceptTouchEvent(false);
		}
	}

	/**
	 * Centres the image on an axis where it is smaller than the view, otherwise keeps the view
	 * covered.
	 */
	private void fixPosition() {
		RectF r = imageRect();
		mMatrix.postTranslate(fixDelta(r.left, r.right, getWidth()), fixDelta(r.top, r.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private static float fixDelta(float start, float end, int size) {
		float length = end - start;
		if (length <= size) {
			return (size - length) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	private RectF imageRect() {
		Drawable d = getDrawable();
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		return r;
	}
}
