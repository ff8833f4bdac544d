/*
 * Opens the infoc.db database and creates its one table the first time it is opened. Callers use
 * the static getReadableDB and getWritableDB, each of which builds a new helper and returns its
 * database; InfocDao closes that database after each operation. DB_LOCK is a shared monitor for
 * code that needs to serialize access.
 */
package com.ixsatro.babyshow.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixsatro.babyshow.entities.Infoc;

public class InfocDBHelper extends SQLiteOpenHelper {

	/**
	 * id is INTEGER PRIMARY KEY, so SQLite fills it in when an insert omits it; read_time defaults
	 * to -1, and client_id and cnid may be null.
	 */
	private static final String SQL_CREATE = "create table " + Infoc.DB.TABLE_NAME + "("
			+ Infoc.DB.ID + " INTEGER PRIMARY KEY," + Infoc.DB.CONTENT + " TEXT NOT NULL,"
			+ Infoc.DB.APK_VERSION + " TEXT NOT NULL," + Infoc.DB.CLIENT_TIME
			+ " INTEGER NOT NULL," + Infoc.DB.READ_TIME + " INTEGER DEFAULT -1,"
			+ Infoc.DB.INFOC_TYPE_ID + " INTEGER NOT NULL," + Infoc.DB.CLIENT_ID + " TEXT,"
			+ Infoc.DB.CNID + " TEXT" + ");";
	private static final String DATABASE_NAME = "infoc.db";
	/**
	 * Schema version handed to SQLiteOpenHelper; onUpgrade does nothing, so raising it alters no
	 * tables.
	 */
	private static final int VERSION = 1;

	public static final Object DB_LOCK = new Object();

	public static SQLiteDatabase getReadableDB(Context context) {
		InfocDBHelper helper = new InfocDBHelper(context);
		return helper.getReadableDatabase();

	}

	public static SQLiteDatabase getWritableDB(Context context) {
		InfocDBHelper helper = new InfocDBHelper(context);
		return helper.getWritableDatabase();
	}

	/**
	 * Lets another file name be used with the same schema.
	 */
	public InfocDBHelper(Context context, String dbName) {
		super(context, dbName, null, VERSION);
	}

	public InfocDBHelper(Context context) {
		this(context, DATABASE_NAME);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}



}
