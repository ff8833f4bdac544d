/*
 * Builds the pie views for four kinds of recent items on a background thread and hands each list
 * to the shared PieDataBucket. Photos come first, then downloads, opened apps and installs. Each
 * item is read from its cached source and turned into a PieBaseView with an image, title and item
 * tag, then spread evenly around the circle by angle. Once all four lists are stored, the
 * subclass's onLoadDataFinish is called, and a TimeCostAnalyzer records how long each step took.
 */
package com.ixsatro.lastest.loader;

import android.content.Context;

import com.ixsatro.lastest.Constants;
import com.ixsatro.lastest.Utils;
import com.ixsatro.lastest.cache.CachedAppAccessSource;
import com.ixsatro.lastest.cache.CachedDownloadSource;
import com.ixsatro.lastest.cache.CachedInstallSource;
import com.ixsatro.lastest.cache.CachedPictureSource;
import com.ixsatro.lastest.common.TimeCostAnalyzer;
import com.ixsatro.lastest.common.TimeFormater;
import com.ixsatro.lastest.ui.PieAppView;
import com.ixsatro.lastest.ui.PieBaseView;
import com.ixsatro.lastest.ui.PieDataBucket;
import com.ixsatro.lastest.ui.PiePhotoView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Subclasses supply only onLoadDataFinish, which runs on this loader thread once all four lists
 * are in PieDataBucket.
 */
public abstract class PieLoaderThread extends Thread {

	private Context mContext;
	private final String TAG = "PieLoaderThread";

	public PieLoaderThread(Context c) {
		mContext = c;
	}

	// Item tags: 0 = installs, 1 = downloads, 2 = opened apps, 3 = photos
	@Override
	public void run() {
		super.run();
		TimeCostAnalyzer tca = new TimeCostAnalyzer(TAG);
		ArrayList<PieBaseView> photosList = new ArrayList<PieBaseView>();
		// Keys are compared in reverse, so iteration yields the largest key first and that photo
		// gets angle 0.
		Map<Integer, CachedPictureSource.LastestPhotoInformation> mPhotosMap = new TreeMap<Integer, CachedPictureSource.LastestPhotoInformation>(
				new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return rhs.compareTo(lhs);
					}
				});
		List<CachedPictureSource.LastestPhotoInformation> allPhotosInf = CachedPictureSource
				.getInstance().getPhotosInf(mContext, -1, Constants.LASTEST_DAY_MAX);
		tca.complete("GET PHOTOS INFORMATION FROM CACHE MODULE");
		for (CachedPictureSource.LastestPhotoInformation photoInfo : allPhotosInf) {
			// Entries that are null, are not images, or are no longer on disk are dropped before
			// they can take a slot.
			if (photoInfo == null
					|| !Utils.isImage(photoInfo.strFilePath)
					|| !Utils.isExistFile(photoInfo.strFilePath))
				continue;
			// Photos are grouped by this value: only the first photo listed for each value is
			// kept, and gathering stops once MAX_PIE_VIEW_NUM distinct values are held.
			int time = (int) TimeFormater.millis2LongDate(photoInfo.lTimeStamp);
			if (mPhotosMap.containsKey(time))
				continue;
			mPhotosMap.put(time, photoInfo);

			if (mPhotosMap.size() >= Constants.MAX_PIE_VIEW_NUM)
				break;
		}
		int angle = 0;
		for (Integer key : mPhotosMap.keySet()) {
			CachedPictureSource.LastestPhotoInformation photoInfo = mPhotosMap.get(key);
			PieBaseView view = new PiePhotoView(mContext);
			((PiePhotoView) view).setImage(photoInfo.strFilePath);
			// The grouping key travels with the view as its extra int.
			view.setExtraInt(key);
			view.setFilePath(photoInfo.strFilePath);
			view.setTitle(photoInfo.strFileName);
			view.setItemTag(3);
			view.setAngle(angle);
			// The step is 360 divided by the number of photos, in integer math. With 5 photos the
			// angles are 0, 72, 144, 216 and 288; with 7 the step is 51, which leaves a 54-degree
			// gap before the start. The size is at least 1 here, because the loop runs only when
			// the map has entries.
			angle += 360 / mPhotosMap.size();
			photosList.add(view);
		}
		PieDataBucket.getInstance().addItem(3, photosList);
		tca.complete("DRAW PHOTOS ON THE PIE");

		ArrayList<PieBaseView> downloadList = new ArrayList<PieBaseView>();
		List<CachedDownloadSource.LastestDownloadFileInformation> downloadFileInfsList = CachedDownloadSource
				.getInstance().getDownloadsInf(mContext, Constants.MAX_PIE_VIEW_NUM, -1L);
		tca.complete("GET DOWNLOAD LIST FROM CACHE MODULE");
		angle = 0;
		for (CachedDownloadSource.LastestDownloadFileInformation downloadInfo : downloadFileInfsList) {
			if (downloadInfo == null)
				continue;
			PieBaseView view = new PieAppView(mContext);
			((PieAppView) view).setImage(downloadInfo.drIcon);
			view.setFilePath(downloadInfo.strFilePath);
			view.setTitle(downloadInfo.strFileName);
			view.setItemTag(1);
			view.setAngle(angle);
			// The step uses the full list size, so a null entry skipped above still takes up a
			// slot in the spacing.
			angle += 360 / downloadFileInfsList.size();
			downloadList.add(view);
		}
		PieDataBucket.getInstance().addItem(1, downloadList);
		tca.complete("DRAW DOWNLOAD ITEMS ON THE PIE");
		
		ArrayList<PieBaseView> openList = new ArrayList<PieBaseView>();
		List<CachedAppAccessSource.LastestAppAccessInformation> appInfList = CachedAppAccessSource
				.getInstance().getAppAccessInf(mContext, Constants.MAX_PIE_VIEW_NUM, -1L);
		tca.complete("GET APP ACCESS LIST FROM CACHE MODULE");
		angle = 0;
		for (CachedAppAccessSource.LastestAppAccessInformation laai : appInfList) {
			if (laai == null)
				continue;
			PieBaseView view = new PieAppView(mContext);
			((PieAppView) view).setImage(laai.drIcon);
			view.setPacName(laai.strPackageName);
			view.setTitle(laai.strAppName);
			view.setItemTag(2);
			view.setAngle(angle);
			angle += 360 / appInfList.size();
			openList.add(view);
		}
		PieDataBucket.getInstance().addItem(2, openList);
		tca.complete("DRAW APP ACCESS ITEMS ON THE PIE");
		
		ArrayList<PieBaseView> installList = new ArrayList<PieBaseView>();
		List<CachedInstallSource.LastestInstallInformation> allInstallInfs = CachedInstallSource
				.getInstance().getInstallsInf(mContext, Constants.MAX_PIE_VIEW_NUM, -1L);
		tca.complete("GET APP INSTALL LIST FROM CACHE MODULE");
		angle = 0;
		for (CachedInstallSource.LastestInstallInformation installInfo : allInstallInfs) {
			if (installInfo == null)
				continue;
			PieBaseView view = new PieAppView(mContext);
			((PieAppView) view).setImage(installInfo.drIcon);
			view.setPacName(installInfo.strPackageName);
			view.setTitle(installInfo.strAppName);
			view.setItemTag(0);
			view.setAngle(angle);
			angle += 360 / allInstallInfs.size();
			installList.add(view);
		}
		PieDataBucket.getInstance().addItem(0, installList);
		tca.complete("DRAW APP INSTALL ITEMS ON THE PIE");
		// Runs only after all four addItem calls, so the callback can rely on every list being in
		// PieDataBucket.
		onLoadDataFinish();
		tca.complete("COMPLETE");
		tca.total();
	}

	protected abstract void onLoadDataFinish();

}
