/*
 * Stores and reads telemetry records in the infoc table. Each public method opens its own database
 * through InfocDBHelper, runs one query, insert or delete, and then closes the database and any
 * cursor in a finally block, so no connection is held between calls. Rows read back become Infoc
 * objects through getInfocFromCursor, which reads columns by name via DBUtils. Insert writes the
 * same fields except id, which SQLite assigns. Only hasData holds InfocDBHelper.DB_LOCK while it
 * works.
 */
package com.ixsatro.babyshow.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsatro.babyshow.db.DBUtils;
import com.ixsatro.babyshow.db.InfocDBHelper;
import com.ixsatro.babyshow.entities.Infoc;
import com.ixsatro.babyshow.entities.Infoc.DB;

import java.util.ArrayList;
import java.util.List;

public class InfocDao {

	protected static final String TAG = "InfocDao";
	/**
	 * Used to build a fresh helper and database on every call.
	 */
	private Context context;

	public InfocDao(Context context) {
		this.context = context;
	}

	/**
	 * Returns at most size rows in whatever order SQLite scans them, since no orderBy is given;
	 * the limit goes in as text, so size 10 becomes "10".
	 */
	public List<Infoc> getInfocs(int size) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = InfocDBHelper.getReadableDB(context);
			List<Infoc> infocs = new ArrayList<Infoc>();
			// Keeps only rows whose id is positive.
			String whereClause = DB.ID + "> ?";
			String[] whereArgs = {"0"};
			String limit = size + "";

			cursor = db.query(DB.TABLE_NAME, null, whereClause, whereArgs, null, null,
					null, limit);
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// never runs and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Infoc item = getInfocFromCursor(cursor);
				infocs.add(item);
				cursor.moveToNext();
			}
			return infocs;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 if the insert fails; content, apk
	 * version, client time and type id are NOT NULL columns in the table.
	 */
	public long insert(Infoc infoc) {
		long id = 0;
		SQLiteDatabase db = null;
		try {
			db = InfocDBHelper.getWritableDB(context);
			ContentValues cv = new ContentValues();
			cv.put(DB.APK_VERSION, infoc.getApkVersion());
			cv.put(DB.CLIENT_ID, infoc.getClientId());
			cv.put(DB.CLIENT_TIME, infoc.getClientTime());
			cv.put(DB.CONTENT, infoc.getContentStr());
			cv.put(DB.INFOC_TYPE_ID, infoc.getInfocTypeId());
			cv.put(DB.CNID, infoc.getCnid());
			id = db.insert(DB.TABLE_NAME, null, cv);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return id;
	}

	/**
	 * The deleted-row count is checked after the finally block has closed the database; true means
	 * at least one row with this id was removed.
	 */
	public boolean delete(long id) {
		boolean ret = false;
		SQLiteDatabase db = null;
		int nRet = 0;
		try {
			db = InfocDBHelper.getWritableDB(context);
			nRet = db.delete(DB.TABLE_NAME, DB.ID + "=?",
					new String[]{String.valueOf(id)});
		} finally {
			if (db != null) {
				db.close();
			}
		}

		if (nRet != 0) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Counts all rows with COUNT(*) and returns true when there is at least one.
	 */
	public boolean hasData() {
		synchronized (InfocDBHelper.DB_LOCK) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = InfocDBHelper.getReadableDB(context);
				cursor = db.query(DB.TABLE_NAME,
						new String[]{"COUNT(*) AS total"}, null, null, null,
						null, null);
				// Guards the case where the aggregate query yields no row.
				if (!cursor.moveToFirst()) {
					return (false);
				}
				// Looks up the alias given in the projection above.
				long count = cursor.getLong(cursor.getColumnIndex("total"));

				return count != 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * Reads each column by name, so column order in the table does not matter; read_time is not
	 * copied into the object.
	 */
	private Infoc getInfocFromCursor(Cursor c) {
		Infoc infoc = new Infoc();
		infoc.setId(DBUtils.getLong(c, DB.ID));
		infoc.setApkVersion(DBUtils.getString(c, DB.APK_VERSION));
		infoc.setClientId(DBUtils.getString(c, DB.CLIENT_ID));
		infoc.setClientTime(DBUtils.getLong(c, DB.CLIENT_TIME));
		infoc.setInfocTypeId(DBUtils.getLong(c, DB.INFOC_TYPE_ID));
		infoc.setContentStr(DBUtils.getString(c, DB.CONTENT));
		infoc.setCnid(DBUtils.getString(c, DB.CNID));
		return infoc;
	}

}
