package com.ixsatro.lastest.scanner;

import android.content.Context;
import android.util.Log;

import com.ixsatro.lastest.common.TargetFolderManager;
import com.ixsatro.lastest.common.TimeCostAnalyzer;
import com.ixsatro.lastest.indexer.PhotosDataWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Scan files in the photos folder list.
 * 
 * Warning: the scanning process may take time.
 * 
 */

public class PhotosScaner {

	private final String TAG = "PhotosScaner";

	/**
	 * Start to scan files in photos folder list.
	 * 
	 * @param context
	 *            The operation context.
	 */
	public void startScan(Context context) {

		TargetFolderManager tfm = new TargetFolderManager();
		TargetFolderManager.TargetPhotosFolderData[] photosFolderData = tfm
				.getPhotosFolders(context);

		PhotosDataWriter photosDataWriter = new PhotosDataWriter(context);

		// To analyze cost time
		TimeCostAnalyzer tca = new TimeCostAnalyzer("PhotosScaner");

		for (TargetFolderManager.TargetPhotosFolderData folderData : photosFolderData) {

			File fFolder = new File(folderData.strPath);
			if (fFolder.exists() && fFolder.isDirectory()) {

				File[] allFiles = fFolder.listFiles();
				tca.complete("LIST FILES FROM FOLDER " + fFolder.getPath());

				if (allFiles != null) {
					List<PhotosDataWriter.PhotosRecordData> fileList = new ArrayList<PhotosDataWriter.PhotosRecordData>();
					for (File file : allFiles) {

						if (!(file.isDirectory())) {
							PhotosDataWriter.PhotosRecordData data = new PhotosDataWriter.PhotosRecordData();
							data.strFilePath = file.getPath();
							data.strFrom = folderData.strDescription;
							data.lTimestamp = file.lastModified();
							fileList.add(data);
						}
					}
					tca.complete("LIST FILES INTO ARRAY FROM FOLDER "
							+ fFolder.getPath());

					PhotosDataWriter.PhotosRecordData allDatas[] = new PhotosDataWriter.PhotosRecordData[fileList
							.size()];
					fileList.toArray(allDatas);
					photosDataWriter.insertNewRecord(allDatas, true);
					tca.complete("ADD FILES TO DATABASE WITH FOLDER "
							+ fFolder.getPath());
				}
			}
		}
		tca.total();
	}

	/**
	 * Recursion scan the given path to find all files.
	 * 
	 * Warning: the scanning process may take time.
	 * 
	 * Note: This may block current running thread.
	 * 
	 * @param context
	 *            The operation context.
	 * @param strFullPath
	 *            the full path.
	 * @param strSubPath
	 *            the sub path, e.g. Telegram/Telegram Images, to find the
	 *            corresponding database setting.
	 */
	public void recursionScan(Context context, String strFullPath,
			String strSubPath) {

		// Input checks
		if (context == null || strFullPath == null || strSubPath == null) {
			return;
		}

		Log.i(TAG, "Start recursion scan, path='" + strFullPath + "'");

		// Get save subpaths
		TargetFolderManager tfm = new TargetFolderManager();
		Map<String, TargetFolderManager.TargetPhotosSubpathData> photosSubpathData = tfm
				.getPhotosSubpaths(context);
		PhotosDataWriter photosDataWriter = new PhotosDataWriter(context);

		File pathFile = new File(strFullPath);
		File[] allFiles = pathFile.listFiles();
		if (allFiles == null)
			return;

		for (File file : allFiles) {

			// Scan all file and folders
			Log.i(TAG, "Access file: " + file.getPath());

			if (file.isFile()) {

				// This is a file, try to find corresponding path in map
				if (photosSubpathData.containsKey(strSubPath)) {

					Log.i(TAG, "File '" + file.getPath() + "' get.");

					TargetFolderManager.TargetPhotosSubpathData subpathData = photosSubpathData
							.get(strSubPath);
					photosDataWriter.insertNewRecord(file.getPath(),
							subpathData.strDescription, file.lastModified(),
							true);
				}

			} else if (file.isDirectory()) {

				// This is folder, recursion to check all child files
				String strPath = file.getPath();
				String strRelativePath = strSubPath + File.separator
						+ file.getName();
				recursionScan(context, strPath, strRelativePath);
			}

		}
	}

}
