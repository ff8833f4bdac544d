/*
 * Creates and opens the app's single SQLite file, storage.db, which holds the downloads, installs,
 * apps and pictures tables. One shared StorageManager from getInstance hands out connections
 * through getStorageDb. Its nested SQLiteOpenHelper builds all four tables and their indexes the
 * first time the file is opened.
 */
package com.ixsatro.lastest.indexer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StorageManager {
	/**
	 * Each status pair starts at 0, the same value the status columns take by default, so a row
	 * inserted without a status counts as normal or not removed.
	 */
	public static final int DOWNLOAD_STATUS_NORMAL = 0;
	public static final int DOWNLOAD_STATUS_DELETED = 1;
	public static final int APP_INSTALL_STATUS_NORMAL = 0;
	public static final int APP_INSTALL_STATUS_REMOVED = 1;
	public static final int PICTURE_STATUS_NORMAL = 0;
	public static final int PICTURE_STATUS_DELETED = 1;

	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file; raising it makes
	 * existing files go through onUpgrade instead of onCreate.
	 */
	private static final int STORAGE_DB_VERSION = 1;
	private static final String STORAGE_DB = "storage.db";

	private static StorageManager mInstance = null;

	private StorageManager() {
	}

	/**
	 * Created lazily on the first call; the instance has no fields of its own, so it only gives
	 * callers one place to reach getStorageDb.
	 */
	public static StorageManager getInstance() {
		if (mInstance == null) {
			mInstance = new StorageManager();
		}
		return mInstance;
	}

	/**
	 * Builds a new helper on every call, so each call opens its own connection; callers own the
	 * returned database and should close it. Opening is serialized so that parallel first opens
	 * don't each run onCreate on the new file.
	 */
	public synchronized SQLiteDatabase getStorageDb(Context context, boolean blWritable) {
		StorageSqliteHelper storageSqliteHelper = new StorageSqliteHelper(
				context, STORAGE_DB, null, STORAGE_DB_VERSION);
		SQLiteDatabase db = null;

		// In either branch the helper creates the file and runs onCreate if storage.db does not
		// exist yet.
		if (blWritable)
			db = storageSqliteHelper.getWritableDatabase();
		else
			db = storageSqliteHelper.getReadableDatabase();
		return db;
	}

	private static class StorageSqliteHelper extends SQLiteOpenHelper {

		public StorageSqliteHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String strSqlTableInit = "CREATE TABLE downloads(_id INTEGER PRIMARY KEY,"
					+ "filename TEXT NOT NULL,"
					+ "path TEXT NOT NULL,"
					+ "source TEXT,"
					+ "status INTEGER DEFAULT 0,"
					+ "timestamp INTEGER DEFAULT 0"
					+ ")";
			db.execSQL(strSqlTableInit);
			strSqlTableInit = "CREATE TABLE installs(_id INTEGER PRIMARY KEY,"
					+ "app_package TEXT NOT NULL,"
					+ "status INTEGER DEFAULT 0,"
					+ "timestamp INTEGER DEFAULT 0"
					+ ")";
			db.execSQL(strSqlTableInit);
			strSqlTableInit = "CREATE TABLE apps(_id INTEGER PRIMARY KEY,"
					+ "package_name TEXT NOT NULL,"
					+ "prev_package_name TEXT DEFAULT '',"
					+ "count INTEGER NOT NULL,"
					+ "status INTEGER DEFAULT 0," + "timestamp INTEGER DEFAULT 0"
					+ ")";
			db.execSQL(strSqlTableInit);
			strSqlTableInit = "CREATE TABLE pictures(_id INTEGER PRIMARY KEY,"
					+ "filename TEXT NOT NULL," + "path TEXT NOT NULL,"
					+ "source TEXT," + "day INTEGER DEFAULT 0,"
					+ "status INTEGER DEFAULT 0,"
					+ "timestamp INTEGER DEFAULT 0" + ")";
			db.execSQL(strSqlTableInit);

			// The indexes on timestamp in each table, and on day in pictures, let SQLite order or
			// filter by those columns without scanning every row.
			strSqlTableInit = "CREATE INDEX downloads_timestamp_index ON downloads(timestamp)";
			db.execSQL(strSqlTableInit);

			strSqlTableInit = "CREATE INDEX installs_timestamp_index ON installs (timestamp)";
			db.execSQL(strSqlTableInit);

			strSqlTableInit = "CREATE INDEX apps_timestamp_index ON apps (timestamp)";
			db.execSQL(strSqlTableInit);

			strSqlTableInit = "CREATE INDEX pictrues_day_index ON pictures (day)";
			db.execSQL(strSqlTableInit);

			strSqlTableInit = "CREATE INDEX pictures_timestamp_index ON pictures (timestamp)";
			db.execSQL(strSqlTableInit);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

}
