package com.ixsatro.lastest.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ixsatro.lastest.Utils;
import com.ixsatro.lastest.cache.ThumbnailCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows the icon of a downloaded file at once and, for an image file, replaces it with a
 * thumbnail decoded off the main thread. loadImage is called on the main thread.
 */
public class LastestDownloadLoader {
	private static final String TAG = "LastestDownloadLoader";
	// Shared by all loaders: the pie makes one loader per item.
	private static ExecutorService sExecutor;

	private Context mContext;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	// The path each ImageView shows last; main thread only. A finished load whose view has moved
	// on to another path is dropped.
	private Map<ImageView, String> mViewPaths = new WeakHashMap<ImageView, String>();
	private final Object mPauseLock = new Object();
	private boolean mPause = false;
	// Loads that came up while paused, run again on resume.
	private List<Runnable> mPending = new ArrayList<Runnable>();

	public LastestDownloadLoader(Context context) {
		mContext = context;
	}

	/**
	 * Created lazily under the class lock, so all loaders share one pool. The pool is never shut
	 * down; its threads are daemons.
	 */
	private static synchronized ExecutorService getExecutor() {
		if (sExecutor == null) {
			sExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, TAG);
					t.setDaemon(true);
					return t;
				}
			});
		}
		return sExecutor;
	}

	public void loadImage(final String path, Drawable icon, final ImageView imageView) {
		// Recorded even for a non-image, so an image load started earlier for this view is dropped
		// when it finishes.
		mViewPaths.put(imageView, path);
		if (path == null || !Utils.isImage(path)) {
			imageView.setImageDrawable(icon);
			return;
		}
		Bitmap cached = ThumbnailCache.getInstance(mContext).getBitmapFromMemCache(path);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// The icon stays until the thumbnail arrives; if the decode yields null, it stays for
		// good.
		imageView.setImageDrawable(icon);
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The check and the add share a lock with cancleLoadData, so a resume cannot run
				// between them and miss this load.
				synchronized (mPauseLock) {
					if (mPause) {
						mPending.add(this);
						return;
					}
				}
				final Bitmap bm = ThumbnailLoader.getInstance(mContext).loadBitmap(path,
						ThumbnailLoader.MICRO_WIDTH, ThumbnailLoader.MICRO_HEIGHT, true);
				if (bm == null) {
					return;
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// mViewPaths is only touched on the main thread, which is why a plain
						// WeakHashMap is enough here.
						if (path.equals(mViewPaths.get(imageView))) {
							imageView.setImageBitmap(bm);
						}
					}
				});
			}
		});
	}

	/**
	 * true holds back the loads not yet started (onPause); false runs them (onResume).
	 */
	public void cancleLoadData(boolean cancle) {
		synchronized (mPauseLock) {
			mPause = cancle;
			if (!cancle) {
				// Only this loader's parked loads resume, even though the executor is shared with
				// other loaders.
				for (Runnable r : mPending) {
					getExecutor().execute(r);
				}
				mPending.clear();
			}
		}
	}
}
