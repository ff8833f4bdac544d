/*
 * Small helpers that read the cursor's current row by column name, and add text to ContentValues
 * only when it is non-empty.
 */
package com.ixsatro.babyshow.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

public class DBUtils {

	/**
	 * getColumnIndex gives -1 for an unknown name, and that index goes straight to the cursor
	 * getter.
	 */
	public static long getLong(Cursor c, String columnName){
		int columnIndex = c.getColumnIndex(columnName);
		return c.getLong(columnIndex);
	}
	
	public static String getString(Cursor c, String columnName){
		int columnIndex = c.getColumnIndex(columnName);
		return c.getString(columnIndex);
	}
	
	public static int getInt(Cursor c, String columnName){
		int columnIndex = c.getColumnIndex(columnName);
		return c.getInt(columnIndex);
	}
	
	/**
	 * Null and empty strings are skipped, so the key is left out of the values instead of being
	 * stored empty.
	 */
	public static void putTextValue(ContentValues cv, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			cv.put(key, value);
		}
	}
	
}
