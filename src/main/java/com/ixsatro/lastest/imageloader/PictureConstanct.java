/*
 * Four int size codes, ascending from MICRO_PIC at 1 to BIG_PIC at 4.
 */
package com.ixsatro.lastest.imageloader;

public class PictureConstanct {
	/* for imageLoader */
	public static final int MICRO_PIC = 1;
	public static final int SMALL_PIC = 2;
	public static final int MEDIUM_PIC = 3;
	public static final int BIG_PIC = 4;
}
