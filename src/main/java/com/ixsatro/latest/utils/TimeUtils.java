/*
 * Formats a millisecond timestamp with the given SimpleDateFormat pattern, using the default time
 * zone and locale.
 */
package com.ixsatro.latest.utils;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class TimeUtils {

	public static String getDate(long timeStamp, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date(timeStamp));
	}
	
	
}
