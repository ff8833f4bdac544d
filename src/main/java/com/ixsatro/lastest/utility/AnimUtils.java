/*
 * Builds and starts short animations on a view: a shrink-and-fade out, a grow-and-fade in, a scale
 * loaded from a resource, and a slide back into place. Each method wraps its parts in an
 * AnimationSet and puts the caller's listener on the set, so the callbacks cover the whole
 * combined animation.
 */
package com.ixsatro.lastest.utility;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.ixsatro.lastest.R;
import com.ixsatro.lastest.Utils;

public class AnimUtils {
	public static void bigToSmallAnim(Context context, final View root, Animation.AnimationListener Listener, float x, float y) {
		// x, y: screen position used as pivot; -1 means the middle of the view.
		float pivotX, pivotY;
		// A value of -1 in either coordinate is enough to fall back to the view's centre.
		if (x == -1f || y == -1f) {
			pivotX = 0.5f;
			pivotY = 0.5f;
		} else {
			// The screen position becomes a fraction of the view's own size. For example, x = 540
			// on a 1080-wide screen gives 0.5, which lands on the touch point only when the view
			// spans the whole screen.
			pivotX = x / Utils.getScreenWidth(context);
			pivotY = y / Utils.getScreenHight(context);
		}

		ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0f, 1f, 0f,
				Animation.RELATIVE_TO_SELF, pivotX,
				Animation.RELATIVE_TO_SELF, pivotY);
		scaleAnim.setDuration(300);
		scaleAnim.setInterpolator(new AccelerateInterpolator());

		AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
		alphaAnim.setDuration(300);
		// Scale and fade both last 300 ms and run together, so onAnimationEnd fires once, after
		// the view has shrunk and faded fully.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(scaleAnim);
		set.addAnimation(alphaAnim);
		set.setAnimationListener(Listener);
		root.startAnimation(set);
	}

	public static void smallToBigAnim(Context context, final View root, Animation.AnimationListener Listener,
			float x, float y) {
		float pivotX, pivotY;
		if (x == -1f || y == -1f) {
			pivotX = 0.5f;
			pivotY = 0.5f;
		} else {
			pivotX = x / Utils.getScreenWidth(context);
			pivotY = y / Utils.getScreenHight(context);
		}

		// Initialization
		ScaleAnimation scaleAnim = new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, pivotX,
				Animation.RELATIVE_TO_SELF, pivotY);
		scaleAnim.setDuration(300);
		scaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());

		AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
		// The fade-in finishes at 200 ms, ahead of the 300 ms scale, so the view is fully opaque
		// while it is still growing.
		alphaAnim.setDuration(200);

		AnimationSet set = new AnimationSet(true);
		set.addAnimation(scaleAnim);
		set.addAnimation(alphaAnim);
		set.setAnimationListener(Listener);
		// The set is attached with setAnimation rather than startAnimation, so it plays when the
		// view is next drawn instead of being started here.
		root.setAnimation(set);
	}

	public static void scaleBigAnim(Context context, final View root,
			Animation.AnimationListener Listener) {
		AnimationSet set = new AnimationSet(true);
		// The scale comes from the resource R.anim.pie_scale_big, so its timing is set there, not
		// in code.
		set.addAnimation(AnimationUtils.loadAnimation(context,
				R.anim.pie_scale_big));
		set.setAnimationListener(Listener);
		root.setAnimation(set);
	}

	/**
	 * Slides the view from the offset (fromX, fromY) back to its laid-out position over time
	 * milliseconds, using the given interpolator.
	 */
	public static void translateAnim(View root, int fromX, int fromY, Animation.AnimationListener Listener,
			Interpolator interpolator, long time) {
		// Initialization
		TranslateAnimation anim = new TranslateAnimation(fromX, 0f, fromY, 0f);
		anim.setInterpolator(interpolator);
		anim.setDuration(time);

		AnimationSet set = new AnimationSet(true);
		set.addAnimation(anim);
		set.setAnimationListener(Listener);
		root.startAnimation(set);
	}
}
