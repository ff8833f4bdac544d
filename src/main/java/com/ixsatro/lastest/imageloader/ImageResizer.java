package com.ixsatro.lastest.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ixsatro.lastest.cache.ThumbnailCache;
import com.ixsatro.lastest.loader.ThumbnailLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads picture thumbnails of a set size into ImageViews off the main thread, through
 * ThumbnailLoader (memory cache, disk cache, then decode). loadImage is called on the main
 * thread.
 */
public class ImageResizer {
	private static final String TAG = "ImageResizer";
	private static final int FADE_IN_TIME = 200;

	private Context mContext;
	private int mImageSize;
	private boolean mFadeIn = false;
	private boolean mExitTasksEarly = false;
	private final Object mLock = new Object();
	// Loads that came up while tasks exit early, run again when that ends.
	private List<Runnable> mPending = new ArrayList<Runnable>();
	/**
	 * Two worker threads per instance, ended only by closeCache.
	 */
	private ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	// The path each ImageView shows last; written on the main thread, read by the workers too.
	private Map<ImageView, String> mViewPaths = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * @param picType one of PictureConstanct; MICRO_PIC starts with the micro thumbnail size,
	 *                the others with the large one
	 */
	public ImageResizer(Context context, int picType) {
		// The application context keeps the loader from holding on to the activity.
		mContext = context.getApplicationContext();
		mImageSize = picType == PictureConstanct.MICRO_PIC ? ThumbnailLoader.MICRO_WIDTH
				: ThumbnailLoader.LARGE_WIDTH;
	}

	/**
	 * Width and height in pixels of the thumbnails decoded from now on.
	 */
	public void setImageSize(int size) {
		mImageSize = size;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeIn = fadeIn;
	}

	/**
	 * true holds back the loads not yet started (onPause); false runs them (onResume).
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		synchronized (mLock) {
			mExitTasksEarly = exitTasksEarly;
			if (!exitTasksEarly) {
				for (Runnable r : mPending) {
					mExecutor.execute(r);
				}
				mPending.clear();
			}
		}
	}

	public void loadImage(final String path, final ImageView imageView) {
		// The path is recorded before the cache hit, so a load still queued for the view's
		// previous path is dropped.
		mViewPaths.put(imageView, path);
		Bitmap cached = ThumbnailCache.getInstance(mContext).getBitmapFromMemCache(path);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Cleared so a recycled view does not show its old picture while the new one loads.
		imageView.setImageDrawable(null);
		// The size is read now, so a later setImageSize does not change loads already queued.
		final int size = mImageSize;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (mLock) {
					// The check and the add happen under one lock with setExitTasksEarly, so a
					// resume cannot slip between them and strand the load.
					if (mExitTasksEarly) {
						mPending.add(this);
						return;
					}
				}
				// A view that was given another path meanwhile needs no decode for this one.
				if (!path.equals(mViewPaths.get(imageView))) {
					return;
				}
				final Bitmap bm = ThumbnailLoader.getInstance(mContext).loadBitmap(path, size,
						size, true);
				if (bm == null) {
					return;
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread because the view may have been given
						// another path while the decode ran.
						if (path.equals(mViewPaths.get(imageView))) {
							setImageBitmap(imageView, bm);
						}
					}
				});
			}
		});
	}

	private void setImageBitmap(ImageView imageView, Bitmap bm) {
		if (mFadeIn) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(mContext.getResources(), bm) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bm);
		}
	}

	/**
	 * Thumbnails go to the disk cache as soon as they are decoded, so nothing is left to write.
	 */
	public void flushCache() {
	}

	/**
	 * Drops the loads not yet run and ends the worker threads; the shared ThumbnailCache stays.
	 */
	public void closeCache() {
		synchronized (mLock) {
			mPending.clear();
		}
		// Running decodes are interrupted. A loadImage call after this throws
		// RejectedExecutionException from the shut-down executor.
		mExecutor.shutdownNow();
	}
}
