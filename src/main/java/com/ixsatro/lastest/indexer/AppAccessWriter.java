/*
 * Records app-switch rows in the "apps" table and reports whether that table has any rows. Each
 * call takes its own database handle from the StorageManager singleton and closes it before it
 * returns.
 */
package com.ixsatro.lastest.indexer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AppAccessWriter {

	private Context mContext;

	@SuppressWarnings("unused")
	private AppAccessWriter() {
		;
	}

	public AppAccessWriter(Context context) {
		this.mContext = context;
	}

	public void insertNewRecord(String strPackageName, String strPrevPackageName, long lTimeStamp, int nCount) {
		// Rows with a null package or a count below 1 are silently dropped. For example, nCount 0
		// inserts nothing.
		if (strPackageName != null && nCount >= 1) {
			SQLiteDatabase db = StorageManager.getInstance().getStorageDb(this.mContext, true);
			ContentValues cv = new ContentValues();
			cv.put("package_name", strPackageName);
			cv.put("prev_package_name", strPrevPackageName);
			cv.put("count", nCount);
			cv.put("timestamp", lTimeStamp);
			db.insert("apps", null, cv);
			db.close();
		}
	}

	public boolean checkIsEmpty() {
		int nCount = 0;

		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(this.mContext, false);
		String[] strColumn = { "COUNT(*)" };
		Cursor cursor = db.query("apps", strColumn, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			nCount = cursor.getInt(0);
		}
		cursor.close();
		db.close();

		// nCount stays 0 if the cursor yields no row, and that case also reads as empty.
		return nCount == 0;
	}

}
