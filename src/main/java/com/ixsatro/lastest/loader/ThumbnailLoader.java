/*
 * Returns a scaled, rotation-corrected bitmap for an image path by checking the memory cache, then
 * the disk cache, and finally decoding the file. Freshly decoded bitmaps are written back through
 * ThumbnailCache, so later calls stop at a cache.
 */
package com.ixsatro.lastest.loader;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixsatro.lastest.cache.ThumbnailCache;
import com.ixsatro.lastest.common.PictureUtils;

public class ThumbnailLoader {
	private static ThumbnailLoader mInstance;
	private ThumbnailCache mThumbnailCache;
	public static final int LARGE_WIDTH = 480;
	public static final int LARGE_HEIGHT = 480;
	public static final int MICRO_WIDTH = 120;
	public static final int MICRO_HEIGHT = 120;

	public ThumbnailLoader(Context context) {
		mThumbnailCache = ThumbnailCache.getInstance(context);
	}

	/**
	 * Created on the first call with that call's context; contexts passed on later calls are
	 * ignored.
	 */
	public static ThumbnailLoader getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ThumbnailLoader(context);
		}
		return mInstance;
	}

	public Bitmap loadBitmap(String url, int targetWidth, int targetHeight,
			boolean toMemCache) {
		Bitmap bm = null;
		// With toMemCache false the memory lookup is skipped, and the same flag is passed on when
		// a decoded bitmap is stored.
		if (toMemCache) {
			bm = mThumbnailCache.getBitmapFromMemCache(url);
		}
		if (bm == null) {
			bm = mThumbnailCache.getBitmapFromDiskCache(url, targetWidth,
					targetHeight);
		}
		if (bm == null) {
			bm = compressImage(url, targetWidth, targetHeight);
			if (bm != null)
				addBitmapToCache(url, bm, targetWidth, targetHeight, toMemCache);
		}
		return bm;
	}

	public void addBitmapToCache(String key, Bitmap bitmap, int targetWidth,
			int targetHeight, boolean toMemCache) {
		mThumbnailCache.addBitmapToCache(key, bitmap, targetWidth, targetHeight,
				toMemCache);
	}

	public Bitmap compressImage(String url, int targetWidth, int targetHeight) {
		Bitmap bm = null;
		bm = PictureUtils.getSmallBitmap(url, targetWidth, targetHeight);
		// The picture's recorded angle is applied after scaling, so the rotation works on the
		// smaller bitmap; an angle of 0 returns the decoded bitmap unchanged.
		int angle = PictureUtils.readPictureAngle(url);
		if (angle != 0) {
			bm = PictureUtils.rotateImage(bm, angle);
		}
		return bm;
	}
}
