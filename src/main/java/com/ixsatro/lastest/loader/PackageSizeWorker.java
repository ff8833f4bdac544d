/*
 * Shows an installed package's size and its install time in a TextView, reading the size in the
 * background and remembering it per package. loadPackageSize uses the view's tag to tell a new or
 * recycled view from one already showing that package. It answers from the in-memory cache when it
 * can and otherwise starts a task. The task stores the size in the cache and drops the package
 * from the loading set, then writes the text only if the view still carries the same tag.
 */
package com.ixsatro.lastest.loader;

import android.content.Context;
import android.widget.TextView;

import com.ixsatro.lastest.Utils;
import com.ixsatro.lastest.cache.CachedInstallSource;
import com.ixsatro.lastest.common.AsyncTask;
import com.ixsatro.lastest.common.TimeFormater;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PackageSizeWorker {

	/**
	 * Every access synchronizes on the map itself, because background tasks write to it while the
	 * UI thread reads it.
	 */
	private Map<String, Long> mPackageSizeCache = new HashMap<String, Long>();
	// Packages whose size is being read; a package leaves it once its size is in the cache.
	private Set<String> mLoadingPackages = Collections.synchronizedSet(new HashSet<String>());
	
	public void loadPackageSize(Context context, TextView textView,
			String packageName, long installTime) {
		// The tag records which package the view last showed; a mismatch means a new or recycled
		// view whose old text must be replaced.
		if (!packageName.equals(textView.getTag())) {
			textView.setTag(packageName);
			if (hasCache(packageName)) {
				Long size = getSizeFromCache(packageName);
				setText(context, textView, size, installTime);
			} else {
				mLoadingPackages.add(packageName);
				new PackageSizeWorkerTask(context, textView, installTime)
						.execute(packageName);
			}
		} else if (hasCache(packageName)) {
			Long size = getSizeFromCache(packageName);
			setText(context, textView, size, installTime);
		} else if (mLoadingPackages.add(packageName)) {
			// The cache was cleared since this view was filled, and no load is running: load again.
			new PackageSizeWorkerTask(context, textView, installTime)
					.execute(packageName);
		}
	}

	private void setText(Context mContext, TextView textView, Long size,
			Long time) {
		String string = new StringBuilder(Utils.formatFileSize(size))
				.append(" ").append(TimeFormater.format(mContext, time))
				.toString();
		textView.setText(string);
	}

	/**
	 * Keeps the first size stored for a package and returns false without overwriting when one is
	 * already there, for example when two views of the same package each started a task. The
	 * nested hasCache call takes the same monitor again, which Java's reentrant locks allow.
	 */
	private boolean addSizeToCache(String packageName, Long size) {
		synchronized (mPackageSizeCache) {
			boolean result = false;
			if (!hasCache(packageName)) {
				mPackageSizeCache.put(packageName, size);
				result = true;
			}
			return result;
		}
	}

	public Long getSizeFromCache(String packageName) {
		synchronized (mPackageSizeCache) {
			return mPackageSizeCache.get(packageName);
		}
	}

	private boolean hasCache(String packageName) {
		synchronized (mPackageSizeCache) {
			return mPackageSizeCache.containsKey(packageName);
		}
	}

	public void clearCache() {
		synchronized (mPackageSizeCache) {
			mPackageSizeCache.clear();
		}
	}

	private class PackageSizeWorkerTask extends AsyncTask<String, Void, Long> {

		private WeakReference<TextView> textViewReference;
		private Context mContext;
		private long mInstallTime;
		private String mPackageName;

		public PackageSizeWorkerTask(Context context, TextView textView,
				long installTime) {
			mContext = context;
			mInstallTime = installTime;
			textViewReference = new WeakReference<TextView>(textView);
		}

		@Override
		protected Long doInBackground(String... params) {
			mPackageName = params[0];
			long size = CachedInstallSource.getInstance().getPackageSize(
					mContext, params[0]);
			// The cache is filled before the package leaves the loading set. A concurrent
			// loadPackageSize therefore finds the package either cached or loading, and its last
			// branch never starts a second task for it.
			addSizeToCache(params[0], size);
			mLoadingPackages.remove(params[0]);
			return size;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// A view recycled to another package since the task started keeps its own text.
			if (textViewReference != null && result != null) {
				final TextView textView = textViewReference.get();
				if (textView != null && mPackageName.equals(textView.getTag())) {
					setText(mContext, textView, result, mInstallTime);
				}
			}
		}
	}

}
