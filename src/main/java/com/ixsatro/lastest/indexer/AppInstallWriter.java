/*
 * Writes install records, keyed by package name, into the "installs" table. A row counts as live
 * when its status equals APP_INSTALL_STATUS_NORMAL. With a duplicate check, single inserts use
 * getItemId to find a live row and rewrite it through updateRecord instead of adding another.
 * Arrays longer than BATCH_PROCESSING_THRESHOLD run in one transaction: the live packages are
 * fetched once up front instead of being looked up per item, and the timing is logged with
 * TimeCostAnalyzer.
 */
package com.ixsatro.lastest.indexer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsatro.lastest.common.TimeCostAnalyzer;

import java.util.HashSet;
import java.util.Set;

public class AppInstallWriter {

	final private String TAG = "AppInstallWriter";

	/**
	 * Arrays of up to 3 items are inserted one record at a time, and 4 or more take the
	 * transactional path.
	 */
	final private long BATCH_PROCESSING_THRESHOLD = 3;

	private Context mContext = null;

	public static class AppInstallsRecordData {
		public String strPackageName;
		public long lTimestamp;
	}

	@SuppressWarnings("unused")
	private AppInstallWriter() {
		;
	}

	public AppInstallWriter(Context context) {
		this.mContext = context;
	}

	public void insertNewRecord(String strPackageName, long lTimeStamp, boolean duplicateCheck) {
		long lUpdateItemIndex = 0;

		// The write handle is opened before getItemId and updateRecord, which open and close their
		// own handles while this one is still held.
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(this.mContext, true);

		if (duplicateCheck)
			lUpdateItemIndex = this.getItemId(strPackageName);

		// getItemId returns 0 when no live row exists, and 0 is also the value left when
		// duplicateCheck is false, so both cases insert a new row.
		if (lUpdateItemIndex > 0) {
			this.updateRecord(lUpdateItemIndex, strPackageName, StorageManager.APP_INSTALL_STATUS_NORMAL, lTimeStamp);
		} else {
			ContentValues contentValues = new ContentValues();
			contentValues.put("app_package", strPackageName);
			contentValues.put("timestamp", lTimeStamp);
			db.insert("installs", null, contentValues);
		}

		db.close();
	}

	public void insertNewRecord(final AppInstallsRecordData[] recordDatas, boolean duplicateCheck) {
		if (recordDatas.length <= BATCH_PROCESSING_THRESHOLD) {
			for (AppInstallsRecordData item : recordDatas)
				this.insertNewRecord(item.strPackageName, item.lTimestamp, duplicateCheck);
		} else {
			TimeCostAnalyzer tca = new TimeCostAnalyzer(TAG);

			// Stays null without duplicateCheck, and the loop reads null as "insert everything".
			Set<String> packagesSet = null;
			if (duplicateCheck) {
				packagesSet = this.getAllPackages();
				tca.complete("GET PACKAGES SET");
			}

			SQLiteDatabase db = StorageManager.getInstance().getStorageDb(this.mContext, true);
			db.beginTransaction();

			for (AppInstallsRecordData item : recordDatas) {
				String strPackageName = item.strPackageName;
				// Unlike the single-record path, a package that already has a live row is skipped
				// rather than updated. The set is not extended during the loop, so repeats inside
				// the array are all inserted.
				if (packagesSet == null || !packagesSet.contains(strPackageName)) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("app_package", strPackageName);
					contentValues.put("timestamp", item.lTimestamp);
					db.insert("installs", null, contentValues);
				}
			}

			// Marked successful just before endTransaction so that all the inserts commit as one
			// unit.
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();

			tca.complete("INSERT DATAS");
		}
	}

	/**
	 * Collects the distinct non-null package names of live rows, and an empty table yields an
	 * empty set.
	 */
	private Set<String> getAllPackages() {
		Set<String> ret = new HashSet<String>();
		String[] strQueryColumns = { "app_package" };

		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(this.mContext, false);

		Cursor cursor = db.query("installs", strQueryColumns, "status=?", new String[] { String.valueOf(StorageManager.APP_INSTALL_STATUS_NORMAL) }, null,
				null, null);

		if (cursor.moveToFirst()) {
			do {
				String strItem = cursor.getString(0);
				if (strItem != null) {
					ret.add(strItem);
				}
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return ret;
	}

	/**
	 * Builds a partial update in which a null package, status -1 or a timestamp of 0 or less
	 * leaves that column untouched. For example, (5, null, -1, 1000) changes only the timestamp of
	 * row 5.
	 */
	public void updateRecord(long lIndex, String strPackageName, int nStatus, long lTimeStamp) {
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(this.mContext, true);

		ContentValues contentValues = new ContentValues();
		if (strPackageName != null)
			contentValues.put("app_package", strPackageName);
		if (-1 != nStatus)
			contentValues.put("status", nStatus);
		if (0 < lTimeStamp)
			contentValues.put("timestamp", lTimeStamp);

		db.update("installs", contentValues, "_id=?", new String[] { String.valueOf(lIndex) });
		db.close();
	}

	/**
	 * Returns the _id of the first live row whose package matches, or 0 if there is none. The
	 * query has no ordering, so with several matches any one of them may come back.
	 */
	public long getItemId(String strPackageName) {
		long ret = 0;

		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(this.mContext, false);

		String[] strColumns = new String[] { "_id" };

		String strSelection = "app_package=? AND status=?";
		String[] strSelectionArgs = new String[] { strPackageName, String.valueOf(StorageManager.APP_INSTALL_STATUS_NORMAL) };

		Cursor cursor = db.query("installs", strColumns, strSelection, strSelectionArgs, null, null, null);
		if (cursor.moveToFirst()) {
			ret = cursor.getLong(cursor.getColumnIndex("_id"));
		}
		db.close();
		cursor.close();

		return ret;
	}

}
