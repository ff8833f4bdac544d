/*
 * Reads EXIF metadata from an image file into a map keyed by this class's integer constants.
 * Callers share one instance, and each getImageDetails call builds a fresh map, so values are
 * looked up with constants such as MAKE or FLASH.
 */
package com.ixsatro.lastest.common;

import android.media.ExifInterface;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class FileDetailsProvider {
	
	private static FileDetailsProvider mInstance = null;
	
	public static FileDetailsProvider getInstance(){
		
		// The instance is created on the first call, and later calls return that same object.
		if(null == mInstance){
			mInstance = new FileDetailsProvider();
		}
		return mInstance;
				
	}
	
	/**
	 * These are the integer keys of the details map; each one is paired with one EXIF attribute
	 * below.
	 */
	public static int LATITUDE = 1;
	public static int LONGITUDE = 2;
	public static int IMAGE_WIDTH = 3;
	public static int IMAGE_LENGTH = 4;
	public static int ORIENTATION = 5;
	public static int MAKE = 6;
	public static int MODEL = 7;
	public static int FOCAL_LENGTH = 8;
	public static int WHITE_BALANCE = 9;
	public static int FLASH = 16;
	public static int EXPOSURE_TIME = 17;
	public static int TAG_ISO = 18;
	
	
	public Map<Integer, String> getImageDetails(String filePath){
		
		
		Map<Integer, String> details = new HashMap<Integer, String>();
		
		try {

			// Any failure, such as a missing or unreadable file, is caught below. The map then
			// comes back with only the keys stored before the failure, often none.
			ExifInterface exifInterface = new ExifInterface(filePath);
			// getAttribute returns null for a tag the image lacks, so a key can be present with a
			// null value.
			details.put(LATITUDE, exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
			details.put(LONGITUDE, exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
			details.put(IMAGE_WIDTH, exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
			details.put(IMAGE_LENGTH, exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
			details.put(ORIENTATION, exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
			details.put(MAKE, exifInterface.getAttribute(ExifInterface.TAG_MAKE));
			details.put(MODEL, exifInterface.getAttribute(ExifInterface.TAG_MODEL));
			details.put(FOCAL_LENGTH, exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
			details.put(WHITE_BALANCE, exifInterface.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
			details.put(FLASH, exifInterface.getAttribute(ExifInterface.TAG_FLASH));
			
			// Exposure time and ISO are read only on API 11 and above; on older releases those two
			// keys are absent from the map.
			if (Build.VERSION.SDK_INT >= 11) {
				details.put(EXPOSURE_TIME, exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
				details.put(TAG_ISO, exifInterface.getAttribute(ExifInterface.TAG_ISO));
				
			}
 			

		} catch (Exception e) {

			e.printStackTrace();
		}
		return details;
	}
}
