/*
 * Writes the pictures table: it inserts picture rows, updates chosen columns of a row by _id, and
 * looks up rows in PICTURE_STATUS_NORMAL by path. With duplicate checking on, a path that already
 * has such a row gets that row updated instead of a second row inserted. Batches larger than
 * BATCH_PROCESSING_THRESHOLD are written in one transaction after one read of all live paths,
 * while smaller ones go through the single-record insert, each call opening and closing the
 * database.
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

public class PhotosDataWriter {
	public static class PhotosRecordData {
		public String strFilePath;
		public String strFrom;
		public long lTimestamp;
	}
	
	private final String TAG = "PhotosDataWriter";
	
	/**
	 * Batches of this many records or fewer skip the transaction path; e.g. 3 records are inserted
	 * one by one, while 4 go through a single transaction.
	 */
	private final long BATCH_PROCESSING_THRESHOLD = 3;
	
	private Context mContext;
	
	@SuppressWarnings("unused")
	private PhotosDataWriter() {}
	
	public PhotosDataWriter(Context context) {
		mContext = context;
	}
	
	/**
	 * getItemId returns 0 when no live row has the path, and that 0 selects the insert; inserted
	 * rows set no status column, so their status is the table's column default.
	 */
	public void insertNewRecord(String filePath, String strFrom, long timestamp, boolean duplicateCheck) {
		SQLiteDatabase db = null;
		
		long lUpdateItemIndex = 0;
		db = StorageManager.getInstance().getStorageDb(mContext, true);
		if (duplicateCheck) {
			lUpdateItemIndex = getItemId(filePath);
		}
		// The update restores PICTURE_STATUS_NORMAL and, when timestamp is positive, replaces the
		// stored time.
		if (0 < lUpdateItemIndex) {
			updateRecord(lUpdateItemIndex, filePath, strFrom,
					StorageManager.PICTURE_STATUS_NORMAL, timestamp);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("filename", CommonStaticMethods.getFileNameFromPath(filePath));
			cv.put("path", filePath);
			cv.put("source", strFrom);
			cv.put("timestamp", timestamp);
			db.insert("pictures", null, cv);
		}
		
		db.close();
	}
	
	public void insertNewRecord(PhotosRecordData[] recordDatas, boolean duplicateCheck) {			
		// small batches are inserted one by one
		if (recordDatas.length <= BATCH_PROCESSING_THRESHOLD) {
			for (PhotosRecordData data : recordDatas) {
				insertNewRecord(data.strFilePath, data.strFrom, data.lTimestamp, duplicateCheck);
			}
			return;
		}
		
		TimeCostAnalyzer tca = new TimeCostAnalyzer(TAG);
		
		Set<String> pathSet = null;
		if (duplicateCheck) {
			// One read of all live paths replaces a query per record. Paths repeated inside the
			// batch itself are not caught and are all inserted; a live path has its row updated.
			pathSet = getAllPaths();
			tca.complete("GET PATHS SET");
		}		
		
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(mContext, true);
		db.beginTransaction();
		
		for (PhotosRecordData data : recordDatas) {
			String strPath = data.strFilePath;
			ContentValues cv = new ContentValues();
			cv.put("filename", CommonStaticMethods.getFileNameFromPath(strPath));
			cv.put("path", strPath);
			cv.put("source", data.strFrom);
			cv.put("timestamp", data.lTimestamp);
			// The update matches by path rather than _id, so every live row with that path
			// receives the new values.
			if (null != pathSet && pathSet.contains(strPath))
				db.update("pictures", cv, "path=? AND status=?", new String[]{strPath, String.valueOf(StorageManager.PICTURE_STATUS_NORMAL)});
			else
				db.insert("pictures", null, cv);
		}
		
		// Marking the transaction successful makes endTransaction commit all inserts and updates
		// together.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		
		tca.complete("INSERT DATAS");
	}
	
	/**
	 * Collects the non-null paths of rows in PICTURE_STATUS_NORMAL for the membership test in the
	 * batch insert.
	 */
	private Set<String> getAllPaths() {
		Set<String> ret = new HashSet<String>();
		
		String[] strQueryColumns = {"path"};
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(mContext, false);
		Cursor cursor = db.query(
				"pictures",
				strQueryColumns,
				"status" + "=?",
				new String[]{String.valueOf(StorageManager.PICTURE_STATUS_NORMAL)},
				null,
				null,
				null);
		
		if (cursor.moveToFirst()) {
			do {
				String strItem = cursor.getString(0);
				if (null != strItem)
					ret.add(strItem);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return ret;
	}
	
	/**
	 * Builds a partial update: a null path or source, a status of -1 and a timestamp of 0 or less
	 * each leave that column unchanged, and setting the path also rewrites filename from it.
	 */
	public void updateRecord(long lIndex, String strFilePath, String strFrom,
			int nStatus, long lTimestamp) {
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(mContext, true);
		
		ContentValues cv = new ContentValues();
		if (null != strFilePath){
			cv.put("filename", CommonStaticMethods.getFileNameFromPath(strFilePath));
			cv.put("path", strFilePath);
		}
		if (null != strFrom) {
			cv.put("source", strFrom);
		}
		if (-1 != nStatus) {
			cv.put("status", nStatus);
		}
		if (0 < lTimestamp) {
			cv.put("timestamp", lTimestamp);
		}
		
		db.update("pictures",
				cv,
				"_id" + "=?",
				new String[]{String.valueOf(lIndex)});
		
		db.close();		
	}
	
	/**
	 * Returns the _id of a live row with this path, or 0 when there is none; when several rows
	 * match, the first one the cursor yields is used.
	 */
	public long getItemId(String path) {
		long ret = 0;
		
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(mContext, false);
		String[] strColumns = {"_id"};
		String strSelection = "path" + "=?"
				+ " AND " + "status" + "=?";
		String[] strSelectionArgs = {
				path,
				String.valueOf(StorageManager.PICTURE_STATUS_NORMAL)
				};
		Cursor cursor = db.query(
				"pictures",
				strColumns,
				strSelection,
				strSelectionArgs,
				null,
				null,
				null);
		
		if (cursor.moveToFirst()) {
			ret = cursor.getLong(cursor.getColumnIndex("_id"));
		}
		
		cursor.close();
		db.close();
		
		return ret;		
	}
}
