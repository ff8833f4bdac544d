/*
 * Integer event type ids stored in each record's infoc_type_id column, one for each collector.
 */
package com.ixsatro.babyshow.infoc;

public class InfocTypeId {
	private static final boolean IS_DEBUG = false;
	public static final int STAY_TIME_COLLECT = 24;

	public static final int ACTIVE_COLLECT = 25;
	public static final int FLOAT_WIN_STAY_TIME = 26;
}
