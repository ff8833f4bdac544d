/*
 * Keeps the "downloads" table of file paths with their source and timestamp, and derives the
 * filename column from each path through CommonStaticMethods. A row counts as live when its status
 * is DOWNLOAD_STATUS_NORMAL, and duplicate checks look only at live rows. A single record either
 * updates the live row found by getItemId or inserts a new one. Arrays above
 * BATCH_PROCESSING_THRESHOLD run in one transaction, load the live paths once with getAllPaths,
 * and update matching rows by path and status instead of by _id.
 */
package com.ixsatro.lastest.indexer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsatro.lastest.common.CommonStaticMethods;
import com.ixsatro.lastest.common.TimeCostAnalyzer;

import java.util.HashSet;
import java.util.Set;

public class DownloadsDataWriter {
	
	final private String TAG = "DownloadDataWriter";

	/**
	 * Up to 3 records go one by one through the single-record method, and 4 or more use one
	 * transaction.
	 */
	final private long BATCH_PROCESSING_THRESHOLD = 3;
	
	private Context mContext = null;
	
	public static class DownloadsRecordData {
		public String strFilePath;
		public String strFrom;
		public long lTimestamp;
	}
	
	@SuppressWarnings("unused")
	private DownloadsDataWriter(){
		
	}
	
	public DownloadsDataWriter(Context context){
		this.mContext = context;
	}
	
	public void insertNewRecord(String filePath, String strFrom, long timestamp, boolean duplicateCheck) {
		long lUpdateItemIndex = 0;
		
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(this.mContext, true);
		
		// Without duplicateCheck the index stays 0, so a new row is always inserted.
		if (duplicateCheck)
			lUpdateItemIndex = this.getItemId(filePath);
		
		if(lUpdateItemIndex > 0) {
			// Because strFrom is passed through, a null source leaves the stored source unchanged
			// on update, while on insert the null is written.
			this.updateRecord(lUpdateItemIndex, filePath, strFrom, StorageManager.DOWNLOAD_STATUS_NORMAL, timestamp);
		} else {
			ContentValues contentValues = new ContentValues();
			contentValues.put("filename", CommonStaticMethods.getFileNameFromPath(filePath));
			contentValues.put("path", filePath);
			contentValues.put("source", strFrom);
			contentValues.put("timestamp", timestamp);
			db.insert("downloads", null, contentValues);
		}
		db.close();
	}
	
	public void insertNewRecord(final DownloadsRecordData[] recordDatas, boolean duplicateCheck) {
		if (recordDatas.length <= BATCH_PROCESSING_THRESHOLD) {
			for(DownloadsRecordData item : recordDatas)
				this.insertNewRecord(item.strFilePath, item.strFrom, item.lTimestamp, duplicateCheck);
		} else {
			TimeCostAnalyzer tca = new TimeCostAnalyzer(TAG);

			Set<String> pathSet = null;
			if(duplicateCheck) {
				pathSet = this.getAllPaths();
				tca.complete("GET PATHS SET");
			}

			SQLiteDatabase db = StorageManager.getInstance().getStorageDb(this.mContext, true);
			db.beginTransaction();
			
			for(DownloadsRecordData item : recordDatas) {
				String strPath = item.strFilePath;
				// Paths already active have their row updated, as a single record does, and
				// duplicates inside the array itself are all inserted.
				ContentValues cv = new ContentValues();
				cv.put("filename", CommonStaticMethods.getFileNameFromPath(strPath));
				cv.put("path", strPath);
				cv.put("source", item.strFrom);
				cv.put("timestamp", item.lTimestamp);
				if (pathSet == null || !pathSet.contains(strPath)) {
					db.insert("downloads", null, cv);
				} else {
					// The where clause has no _id, so this rewrites every live row with this path,
					// not just one.
					db.update("downloads", cv, "path=? AND status=?", new String[]{strPath, String.valueOf(StorageManager.DOWNLOAD_STATUS_NORMAL)});
				}

			}
			
			// Commits all the inserts and updates of the batch together.
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();

			tca.complete("INSERT DATAS");
		}
	}
	
	/**
	 * Returns the distinct non-null paths of live rows, used by the batch path as an in-memory
	 * lookup.
	 */
	private Set<String> getAllPaths() {
		Set<String> ret = new HashSet<String>();
		String[] strQueryColumns = {"path"};
		
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(this.mContext, false);
		
		Cursor cursor = db.query("downloads", strQueryColumns, "status=?", 
				new String[] {String.valueOf(StorageManager.DOWNLOAD_STATUS_NORMAL)}, null, null, null);
		
		if(cursor.moveToFirst()) {
			do {
				String strItem = cursor.getString(0);
				if (strItem != null)
					ret.add(strItem);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return ret;
	}
	
	/**
	 * A null path or source, status -1 and a timestamp of 0 or less each leave their column as it
	 * is. The path and filename are always written together, so they stay in step.
	 */
	public void updateRecord(long lIndex, String strFilePath, String strFrom, int nStatus, long lTimestamp) {
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(this.mContext, true);

		ContentValues contentValues = new ContentValues();
		if(strFilePath != null) {
			contentValues.put("filename", CommonStaticMethods.getFileNameFromPath(strFilePath));
			contentValues.put("path", strFilePath);
		}
		
		if(strFrom != null) {
			contentValues.put("source", strFrom);
		}
		
		if(nStatus != -1)
			contentValues.put("status", nStatus);
		
		if(lTimestamp > 0)
			contentValues.put("timestamp", lTimestamp);
		
		db.update("downloads", contentValues, "_id=?", new String[]{String.valueOf(lIndex)});
		db.close();
	}
	
	/**
	 * Returns the _id of a live row for this exact path, or 0 when none matches. A path stored
	 * only with a non-normal status counts as absent.
	 */
	public long getItemId(String path) {
		long ret = 0;
		
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(this.mContext, false);
		
		String[] strColumns = new String[]{"_id"};
		
		String strSelection = "path=? AND status=?";
		String[] strSelectionArgs = new String[] {path, String.valueOf(StorageManager.DOWNLOAD_STATUS_NORMAL)};

		Cursor cursor = db.query("downloads", strColumns, strSelection, strSelectionArgs, null, null, null);
		if(cursor.moveToFirst()) {
			ret = cursor.getLong(cursor.getColumnIndex("_id"));
		}

		cursor.close();
		db.close();
		
		return ret;
	}
	
}
