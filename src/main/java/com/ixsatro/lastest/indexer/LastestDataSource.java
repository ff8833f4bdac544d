/*
 * Reads recent downloads, installs, app launches and pictures from the tables of the database that
 * StorageManager opens, and returns them either as row objects or as arrays of row ids. Each
 * public list query takes a row limit and a lower time bound, except the picture query, which
 * takes a day count that getLastAnyDaysTimestamp turns into a time bound. The download, install
 * and picture list queries, and the single download lookup, check that each row's file or package
 * still exists; rows that fail are written back through DownloadsDataWriter, AppInstallWriter or
 * PhotosDataWriter and left out of the result. Every method opens its own database handle and
 * closes it before returning, so calls share no open connection.
 */
package com.ixsatro.lastest.indexer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsatro.lastest.Utils;
import com.ixsatro.lastest.cache.RecentPackageBlackList;
import com.ixsatro.lastest.common.CommonStaticMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LastestDataSource {	
	/**
	 * Row of the installs table, with lKey holding its _id.
	 */
	public static class LastestInstallData {
		public long lKey;
		public long lTimeStamp;
		public String strPackageName;
		public int nStatus;
	}
	
	/**
	 * Row of the apps table or, from the list query, one aggregated row per package, in which case
	 * lKey is the highest _id, lTimeStamp the latest timestamp and nRunTimes the summed count,
	 * while nStatus stays at 0.
	 */
	public static class LastestAppsData {
		public long lKey;
		public long lTimeStamp;
		public String strPackageName;
		public int nRunTimes;
		public int nStatus;
	}
	
	/**
	 * Row of the downloads table, with lKey holding its _id and strFrom the source column.
	 */
	public static class LastestDownloadsData {
		public long lKey;
		public long lTimeStamp;
		public String strFileName;
		public String strPath;
		public String strFrom;
		public int nStatus;
	}
	
	/**
	 * Row of the pictures table, with lKey holding its _id and strFrom the source column.
	 */
	public static class LastestPhotosData {
		public long lKey;
		public long lTimeStamp;
		public String strFileName;
		public String strPath;
		public String strFrom;
		public int nStatus;
	}
	
	private static LastestDataSource mInstance = null;
	
	/**
	 * Lazily creates the one instance on the first call and returns it afterwards; the class keeps
	 * no other state, so the instance only groups the query methods.
	 */
	public static LastestDataSource getInstance() {
		if (null == mInstance) {
			mInstance = new LastestDataSource();
		}
		return mInstance;
	}
	
	private LastestDataSource() {}
	
	/**
	 * Returns the _id values of the downloads list query in the same newest-first order, or null
	 * only when count and earliestTimeStamp are both negative; a count of 0 or less means no row
	 * limit, and a time of 0 or less means no time bound.
	 */
	public long[] getLastestDownloads(Context context, int count, long earliestTimeStamp) {
		long[] ret = null;

		if (0 > count && 0 > earliestTimeStamp)
			return null;

		List<LastestDownloadsData> list = getDownloadsData(context, count, earliestTimeStamp);
		ret = new long[list.size()];
		int nCurrent = 0;
		for (LastestDownloadsData item : list) {
			ret[nCurrent++] = item.lKey;
		}
		
		return ret;
	}
	
	/**
	 * Same key extraction as for downloads, over the install list query.
	 */
	public long[] getLastestInstall(Context context, int count, long earliestTimeStamp) {
		long[] ret = null;
	
		if (0 > count && 0 > earliestTimeStamp)
			return null;
		
		List<LastestInstallData> list = getInstallData(context, count, earliestTimeStamp);
		ret = new long[list.size()];
		int nCurrent = 0;
		for (LastestInstallData item : list) {
			ret[nCurrent++] = item.lKey;
		}
		
		return ret;
	}
	
	/**
	 * Same key extraction over the per-package apps query, so each key is the highest _id of its
	 * package.
	 */
	public long[] getLastestApp(Context context, int count, long earliestTimeStamp) {
		long[] ret = null;
	
		if (0 > count && 0 > earliestTimeStamp)
			return null;
		
		List<LastestAppsData> list = getAppsData(context, count, earliestTimeStamp);
		ret = new long[list.size()];
		int nCurrent = 0;
		for (LastestAppsData item : list) {
			ret[nCurrent++] = item.lKey;
		}
		
		return ret;
	}
	
	/**
	 * Same key extraction over the picture query, where nDays replaces the time bound.
	 */
	public long[] getLastestPictures(Context context, int count, int nDays) {
		long[] ret = null;
	
		if (0 > count && 0 > nDays)
			return null;
		
		List<LastestPhotosData> list = getLastestPicturesData(context, count, nDays);
		ret = new long[list.size()];
		int nCurrent = 0;
		for (LastestPhotosData item : list) {
			ret[nCurrent++] = item.lKey;
		}
		
		return ret;
	}

	// Earliest timestamp among the last nDays days that have pictures
	private long getLastAnyDaysTimestamp(Context context, int nDays) {
		long lRet = 0;
		
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(context, false);
		// MIN(timestamp) per group gives the first picture time of each day.
		String[] strColumns = {"MIN(timestamp) AS time"};
		String strLimit = String.format(Locale.US, "0,%d", nDays);
		// one group per day (milliseconds per day)
		String strGroupBy = "timestamp / 86400000";
		String strOrderBy = "time DESC";
		// The query has no status filter, so days that hold only deleted pictures still count
		// toward the nDays chosen.
		Cursor cursor = db.query(
				"pictures",
				strColumns,
				null,
				null,
				strGroupBy,
				null,
				strOrderBy,
				strLimit);
		// Rows come newest day first, at most nDays of them, so the last row holds the start of
		// the oldest day kept; e.g. with pictures on days 10, 12, 15 and 16 and nDays 3, the rows
		// are days 16, 15 and 12, and the result is the first timestamp of day 12. With no
		// pictures the cursor is empty and 0 is returned.
		if (cursor.moveToLast()) {
			lRet = cursor.getLong(0);
		}
		
		cursor.close();
		db.close();
		
		return lRet;
	}
	
	/**
	 * Looks up one download by _id, of any status, and returns null both when no row has that id
	 * and when the file at its path is gone, the latter after updating the row.
	 */
	public LastestDownloadsData getDownloadsData(Context context, long id) {
		LastestDownloadsData ret = null;

		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(context, false);
		String[] strColumns = {
				"filename",
				"path",
				"source",
				"status",
				"timestamp"
		};
		String strSelection = "_id" + "=?";
		String[] strSelectionArgs = {String.format(Locale.US, "%d", id)};
		Cursor cursor = db.query(
				"downloads",
				strColumns,
				strSelection,
				strSelectionArgs,
				null,
				null,
				null);
		if (cursor.moveToFirst()) {
			if (!Utils.isExistFile(cursor.getString(cursor.getColumnIndex("path")))) {
				// file is gone, mark the record with status 1
				DownloadsDataWriter writer = new DownloadsDataWriter(context);
				writer.updateRecord(id, null, null,
						StorageManager.DOWNLOAD_STATUS_DELETED, -1);
			} else {
				ret = new LastestDownloadsData();
				ret.lKey = id;
				ret.strFileName = cursor.getString(cursor.getColumnIndex("filename"));
				ret.strPath = cursor.getString(cursor.getColumnIndex("path"));
				ret.strFrom = cursor.getString(cursor.getColumnIndex("source"));
				ret.lTimeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				ret.nStatus = cursor.getInt(cursor.getColumnIndex("status"));
			}
		}
		
		cursor.close();
		db.close();
		
		return ret;
	}
	
	/**
	 * Returns live downloads newest first: status is always matched to DOWNLOAD_STATUS_NORMAL,
	 * timestamp >= earliestTimeStamp is added only when that is positive, and count becomes LIMIT
	 * 0,count only when positive.
	 */
	public List<LastestDownloadsData> getDownloadsData(Context context, int count, long earliestTimeStamp) {
		List<LastestDownloadsData> ret = null;

		if (0 > count && 0 > earliestTimeStamp)
			return null;

		ret = new ArrayList<LastestDownloadsData>();
		
		
		String strLimit = null;
		String strSelection = null;
		String[] strSelectionArgs = null;
		
		
		if (0 < count) {
			strLimit = String.format(Locale.US, "0,%d", count);
		}
		if (0 < earliestTimeStamp) {
			strSelection = "timestamp" + ">=?"
					+ " AND " + "status" +"=?";
			strSelectionArgs = new String[]{
					String.valueOf(earliestTimeStamp),
					String.valueOf(StorageManager.DOWNLOAD_STATUS_NORMAL)
			};
		} else {
			strSelection = "status" +"=?";
			strSelectionArgs = new String[]{String.valueOf(StorageManager.DOWNLOAD_STATUS_NORMAL)};
		}
		
		
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(context, false);
		String[] strColumns = {
				"_id",
				"filename",
				"path",
				"source",
				"timestamp",
				"status"
		};
		Cursor cursor = db.query(
				"downloads",
				strColumns,
				strSelection,
				strSelectionArgs,
				null,
				null,
				"timestamp" + " DESC",
				strLimit);
		// The LIMIT is applied in SQL before the file check below, so rows dropped here shorten
		// the list; e.g. with count 10 and 3 missing files, 7 items come back.
		if (cursor.moveToFirst()) {
			do {
				long lItemId = cursor.getLong(cursor.getColumnIndex("_id"));
				String strPath = cursor.getString(cursor.getColumnIndex("path"));
				if (null == strPath || !new File(strPath).exists()) {
					// file is gone, mark the record with status 1
					DownloadsDataWriter writer = new DownloadsDataWriter(context);
					writer.updateRecord(lItemId, null, null,
							StorageManager.DOWNLOAD_STATUS_DELETED, -1);
					continue;
				}
				
				LastestDownloadsData item = new LastestDownloadsData();
				item.lKey = lItemId;
				item.strFileName = cursor.getString(cursor.getColumnIndex("filename"));
				item.strPath = cursor.getString(cursor.getColumnIndex("path"));
				item.strFrom = cursor.getString(cursor.getColumnIndex("source"));
				item.lTimeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				item.nStatus = cursor.getInt(cursor.getColumnIndex("status"));
				
				ret.add(item);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return ret;
	}
	
	/**
	 * Looks up one install by _id with no status or package check, returning null when the id has
	 * no row.
	 */
	public LastestInstallData getInstallData(Context context, long id) {
			LastestInstallData ret = null;
		
			SQLiteDatabase db = StorageManager.getInstance().getStorageDb(context, false);
			String[] strColumns = {
					"app_package",
					"status",
					"timestamp"
			};
			String strSelection = "_id" + "=?";
			String[] strSelectionArgs = {String.valueOf(id)};
			Cursor cursor = db.query(
					"installs",
					strColumns,
					strSelection,
					strSelectionArgs,
					null,
					null,
					null);
			if (cursor.moveToFirst()) {
				ret = new LastestInstallData();
				ret.lKey = id;
				ret.strPackageName = cursor.getString(cursor.getColumnIndex("app_package"));
				ret.nStatus = cursor.getInt(cursor.getColumnIndex("status"));
				ret.lTimeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
			}
			
			cursor.close();
			db.close();
			
			return ret;
	}
	
	/**
	 * Returns installs in APP_INSTALL_STATUS_NORMAL newest first, optionally bounded by time and
	 * limited by count as in the downloads query, with black-listed packages left out.
	 */
	public List<LastestInstallData> getInstallData(Context context, int count, long earliestTimeStamp) {
		List<LastestInstallData> ret = null;

		if (0 > count && 0 > earliestTimeStamp)
			return null;

		String strLimit = null;
		String strSelection = null;
		String[] strSelectionArgs = null;
		
		
		if (0 < count) {
			strLimit = String.format(Locale.US, "0,%d", count);
		}
		// The status clause always comes first, so the bound arguments stay in the same order as
		// the clauses appended after it.
		List<String> selectionArgsList = new ArrayList<String>();
		strSelection = "status" + "=?";
		selectionArgsList.add(String.valueOf(StorageManager.APP_INSTALL_STATUS_NORMAL));
		if (0 < earliestTimeStamp) {	
			strSelection += " AND " + "timestamp" + ">=?";
			selectionArgsList.add(String.valueOf(earliestTimeStamp));
		}
		// The black list is inlined into the SQL as quoted literals rather than bound as
		// arguments; a null result leaves the NOT IN clause out entirely.
		String strIngorePackages = getIngorePackageSql(context);
		if (null != strIngorePackages) {
			strSelection += " AND " + "app_package" + " NOT IN " + strIngorePackages;
		}
		strSelectionArgs = new String[selectionArgsList.size()];
		selectionArgsList.toArray(strSelectionArgs);
		
		
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(context, false);
		String[] strColumns = {
				"_id",
				"app_package",
				"status",
				"timestamp"
		};
		Cursor cursor = db.query(
				"installs",
				strColumns,
				strSelection,
				strSelectionArgs,
				null,
				null,
				"timestamp" + " DESC",
				strLimit);
		
		ret = new ArrayList<LastestInstallData>();
		// As with downloads, LIMIT counts rows before uninstalled packages are dropped, so fewer
		// than count items can come back.
		if (cursor.moveToFirst()) {
			do {
				long lItemId = cursor.getLong(cursor.getColumnIndex("_id"));
				String strPackageName = cursor.getString(cursor.getColumnIndex("app_package"));
				
				if (!CommonStaticMethods.checkIfPackageAlreadyExists(context, strPackageName)) {
					// package no longer installed, mark the record with status 1
					AppInstallWriter writer = new AppInstallWriter(context);
					writer.updateRecord(lItemId, null, StorageManager.APP_INSTALL_STATUS_REMOVED, -1);
					continue;
				}
				
				LastestInstallData item = new LastestInstallData();
				item.lKey = lItemId;
				item.strPackageName = strPackageName;
				item.nStatus = cursor.getInt(cursor.getColumnIndex("status"));
				item.lTimeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				
				ret.add(item);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return ret;
	}
	
	// Builds the "('pkg1','pkg2',...)" list for a NOT IN clause, or null if the black list is empty
	// or can't be loaded
	private String getIngorePackageSql(Context context) {
		String ret = "(";

		List<String> blackList = null;
		
		try {
			blackList = RecentPackageBlackList.getInstance(context).getDataSet();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		// An empty list returns null, because "()" would not form a usable NOT IN list.
		int nCount = blackList.size();
		if (0 == nCount) {
			return null;
		}
		
		for (int i = 0; i < nCount; ++i) {
			// Each single quote is doubled so it stays inside its SQL string literal; e.g. the
			// items com.a and it's produce ('com.a','it''s').
			String strBlackListItem = "'" + String.valueOf(blackList.get(i)).replace("'", "''") + "'";
			ret += (i > 0 ? "," : "") + strBlackListItem;
		}
		
		ret += ")";
		
		return ret;
	}
	
	/**
	 * Reads one apps row by _id, then sums count over every apps row with the same package_name,
	 * of any status or time, into nRunTimes; the second query runs only when the row was found,
	 * and the database is closed only after both queries.
	 */
	public LastestAppsData getAppsData(Context context, long id) {
		LastestAppsData ret = null;
		
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(context, false);
		String[] strColumns = {
				"package_name",
				"status",
				"timestamp"
		};
		String strSelection = "_id" + "=?";
		String[] strSelectionArgs = {String.valueOf(id)};
		Cursor cursor = db.query(
				"apps",
				strColumns,
				strSelection,
				strSelectionArgs,
				null,
				null,
				null);
		
		if (cursor.moveToFirst()) {
			ret = new LastestAppsData();
			ret.lKey = id;
			ret.strPackageName = cursor.getString(cursor.getColumnIndex("package_name"));
			ret.lTimeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
			ret.nStatus = cursor.getInt(cursor.getColumnIndex("status"));
		}
		
		// The first cursor is closed before the variable is reused for the sum query.
		cursor.close();
		
		if (null != ret) {
			strColumns = new String[]{"SUM(" + "count" + ")"};
			strSelection = "package_name" + "=?";
			strSelectionArgs = new String[]{ret.strPackageName};
			cursor = db.query(
					"apps",
					strColumns,
					strSelection,
					strSelectionArgs,
					null,
					null,
					null);
			if (cursor.moveToFirst()) {
				ret.nRunTimes = cursor.getInt(0);
			}
			
			cursor.close();
		}
		db.close();
		
		return ret;
	}
	
	/**
	 * Groups apps rows by package_name, leaving out the launcher package, and returns for each
	 * package its highest _id, latest timestamp and total count. The time bound is applied before
	 * grouping, so run_times counts only rows at or after earliestTimeStamp, and LIMIT counts
	 * packages, not rows.
	 */
	public List<LastestAppsData> getAppsData(Context context, int count, long earliestTimeStamp) {
		List<LastestAppsData> ret = null;

		if (0 > count && 0 > earliestTimeStamp)
			return null;
		
		String strLauncherName = CommonStaticMethods.getLauncherPackageName(context);

		String strLimit = null;
		String strGroupBy = "package_name";
		String strOrderBy = "timestamp" + " DESC";
		String strSelection = "package_name" + "!=?";
		String[] strSelectionArgs = null;
		
		if (0 < count) {
			strLimit = String.format(Locale.US, "0,%d", count);
		}
		if (0 < earliestTimeStamp) {
			strSelection += " AND " + "timestamp" + ">=?";
			strSelectionArgs = new String[]{strLauncherName, String.valueOf(earliestTimeStamp)};			
		} else {
			strSelectionArgs = new String[]{strLauncherName};
		}
		
		String[] strColumns = {
				"MAX(" + "_id" + ") AS id",
				"package_name",
				"MAX(" + "timestamp" + ") AS latest_time",
				"SUM(" + "count" + ") AS run_times"
		};
		
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(context, false);
		Cursor cursor = db.query(
				"apps",
				strColumns,
				strSelection,
				strSelectionArgs,
				strGroupBy,
				null,
				strOrderBy,
				strLimit);
		
		ret = new ArrayList<LastestAppsData>();
		if (cursor.moveToFirst()) {
			do {
				String strPackageName = cursor.getString(cursor.getColumnIndex("package_name"));
				// Packages that are no longer installed are skipped without writing anything back,
				// so they are read again on every call and still use up a slot under the LIMIT.
				if (null == strPackageName || !CommonStaticMethods.checkIfPackageAlreadyExists(context, strPackageName))
					continue;
				
				LastestAppsData item = new LastestAppsData();
				item.lKey = cursor.getLong(cursor.getColumnIndex("id"));
				item.strPackageName = strPackageName;
				item.lTimeStamp = cursor.getLong(cursor.getColumnIndex("latest_time"));
				item.nRunTimes = cursor.getInt(cursor.getColumnIndex("run_times"));
				
				ret.add(item);				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return ret;		
	}
	
	/**
	 * Looks up one picture by _id with no status or file check, returning null when the id has no
	 * row.
	 */
	public LastestPhotosData getLastestPicturesData(Context context, long id) {		
		LastestPhotosData ret = null;

		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(context, false);
		String[] strColumns = {
				"filename",
				"path",
				"source",
				"status",
				"timestamp"
		};
		String strSelection = "_id" + "=?";
		String[] strSelectionArgs = {String.format(Locale.US, "%d", id)};
		Cursor cursor = db.query(
				"pictures",
				strColumns,
				strSelection,
				strSelectionArgs,
				null,
				null,
				null);
		if (cursor.moveToFirst()) {
			ret = new LastestPhotosData();
			ret.lKey = id;
			ret.strFileName = cursor.getString(cursor.getColumnIndex("filename"));
			ret.strPath = cursor.getString(cursor.getColumnIndex("path"));
			ret.strFrom = cursor.getString(cursor.getColumnIndex("source"));
			ret.lTimeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
			ret.nStatus = cursor.getInt(cursor.getColumnIndex("status"));
			
		}
		
		cursor.close();
		db.close();
		
		return ret;
	}
	
	/**
	 * Returns live pictures newest first from the nDays most recent days that have pictures; an
	 * nDays of 0 or less drops the time bound, and count limits rows as in the downloads query.
	 */
	public List<LastestPhotosData> getLastestPicturesData(Context context, int count, int nDays) {
		List<LastestPhotosData> ret = null;

		if (0 > count && 0 > nDays)
			return null;
		
		String strLimit = null;
		String strSelection = null;
		String[] strSelectionArgs = null;
		
		if (0 < count) {
			strLimit = String.format(Locale.US, "0,%d", count);
		}
		if (0 < nDays) {
			// When the pictures table is empty this is 0, and timestamp >= 0 then keeps every row
			// with a non-negative timestamp.
			long earliestTimeStamp = getLastAnyDaysTimestamp(context, nDays);
			strSelection = "timestamp" + ">=?"
					+ " AND " + "status" + "=?";
			strSelectionArgs = new String[]{
				String.valueOf(earliestTimeStamp),
				String.valueOf(StorageManager.PICTURE_STATUS_NORMAL)
			};
		} else {
			strSelection = "status" + "=?";
			strSelectionArgs = new String[]{String.valueOf(StorageManager.PICTURE_STATUS_NORMAL)};
		}
		
		
		String[] strColumns = {
				"_id",
				"filename",
				"path",
				"source",
				"status",
				"timestamp"
		};
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(context, false);
		Cursor cursor = db.query(
				"pictures",
				strColumns,
				strSelection,
				strSelectionArgs,
				null,
				null,
				"timestamp" + " DESC",
				strLimit);
		
		ret = new ArrayList<LastestDataSource.LastestPhotosData>();
		if (cursor.moveToFirst()) {
			do {
				long lItemId = cursor.getLong(cursor.getColumnIndex("_id"));
				String strPath = cursor.getString(cursor.getColumnIndex("path"));
				// The LIMIT is applied before this file check, so missing files shorten the
				// returned list.
				if (null == strPath || !new File(strPath).exists()) {
					// file is gone, mark the record with status 1
					PhotosDataWriter writer = new PhotosDataWriter(context);
					writer.updateRecord(lItemId, null, null,
							StorageManager.PICTURE_STATUS_DELETED, -1);
					continue;
				}
				
				LastestPhotosData item = new LastestPhotosData();
				item.lKey = lItemId;
				item.strFileName = cursor.getString(cursor.getColumnIndex("filename"));
				item.strPath = strPath;
				item.strFrom = cursor.getString(cursor.getColumnIndex("source"));
				item.lTimeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				item.nStatus = cursor.getInt(cursor.getColumnIndex("status"));
				
				ret.add(item);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return ret;
	}
}
