/*
 * Builds the multi-line detail texts shown for a download, an installed package and a photo.
 * Labels are held in public static fields that init fills from string resources. Each text method
 * calls init with the context stored by getInstance, then joins label, ": " and value into lines.
 * The single instance keeps the context from its first getInstance call, so that context must stay
 * usable for later calls.
 */
package com.ixsatro.lastest.ui;

import android.content.Context;
import android.text.TextUtils;

import com.ixsatro.lastest.R;
import com.ixsatro.lastest.Utils;

public class DialogTextFormater {

	/**
	 * Separator between a label and its value. For example, label Size with value 2 MB gives the
	 * line Size: 2 MB.
	 */
	public static final String TEXT_DIVISION = ": ";
	public static String mFileType;
	public static String mSize;
	public static String mCreateTime;
	public static String mStorageLocation;
	
	public static String mIfReadable;
	public static String mIfWritable;
	public static String mIfHide;
	
	public static String mPacName;
	public static String mUseCount;
	public static String mUseTime;
	public static String mCacheSize;
	
	public static String mlatitude;
	public static String mlongitude;
	public static String mlocation;
	public static String mwidth_and_height;
	public static String mrotate_angle;
	public static String mmanufacturer;
	public static String mmodel;
	public static String mfocal_length;
	public static String mwhite_balance;
	public static String mflashlight;
	public static String mexposure_time;
	public static String maperture;
	public static String miso;
	/**
	 * Label that handleNull uses for photo values that are null or empty.
	 */
	public static String no;
	
	private static DialogTextFormater mInstance;
	private static Context mContext;
	
	/**
	 * Lazily creates the shared instance. Only the first call stores its context; later calls
	 * ignore theirs.
	 */
	public static DialogTextFormater getInstance(Context context){
		if(mInstance==null)
		{
			mInstance = new DialogTextFormater();
			mContext = context;
		}
		return mInstance;
	}
	
	/**
	 * Reloads every label from resources each time it runs, so the labels follow the current
	 * resources of the given context. Until it runs, the fields are null.
	 */
	public static void init(Context context) {
		mFileType = Utils.getString(context, R.string.file_type);
		mSize = Utils.getString(context, R.string.size);
		mCreateTime = Utils.getString(context, R.string.create_time);
		mStorageLocation = Utils.getString(context, R.string.storage_location);
		mIfReadable = Utils.getString(context, R.string.if_readable);
		mIfWritable = Utils.getString(context, R.string.if_writable);
		mIfHide = Utils.getString(context, R.string.if_hide);
		mPacName = Utils.getString(context, R.string.pac_name);
		mUseCount = Utils.getString(context, R.string.use_count);
		mUseTime = Utils.getString(context, R.string.lastest_use_count);
		mCacheSize = Utils.getString(context, R.string.cache_size);
		mlatitude = Utils.getString(context, R.string.latitude);
		mlongitude = Utils.getString(context, R.string.longitude);
		mlocation = Utils.getString(context, R.string.location);
		mwidth_and_height = Utils.getString(context, R.string.width_and_height);
		mrotate_angle = Utils.getString(context, R.string.rotate_angle);
		mmanufacturer = Utils.getString(context, R.string.manufacturer);
		mmodel = Utils.getString(context, R.string.model);
		mfocal_length = Utils.getString(context, R.string.focal_length);
		mwhite_balance = Utils.getString(context, R.string.white_balance);
		mflashlight = Utils.getString(context, R.string.flashlight);
		mexposure_time = Utils.getString(context, R.string.exposure_time);
		maperture = Utils.getString(context, R.string.aperture);
		miso = Utils.getString(context, R.string.iso);
		no = Utils.getString(context, R.string.no);
	}
	
	public String getLastestDownloadText(String fileType,
									String size,
									String time,
									String path,
									String readable,
									String writable,
									String hide) {
		// Builds three lines, file type, size and storage location, each ending in a newline.
		// Values are appended as given, so a null value shows as the text null.
		init(mContext);
		
		String tip = mFileType + TEXT_DIVISION + fileType	+ "\n"
				+ mSize + TEXT_DIVISION + size 		+ "\n"
				+ mStorageLocation + TEXT_DIVISION + path 	+ "\n"
				;
		
		return tip;
	}
	
	public String getLastestInstallText(String pacName,
									String size,
									String useCount,
									String useTime,
									String cacheSize
									) {
		// Lists package name, size and cache size in that order, one per line, with values
		// appended as given.
		init(mContext);
		
		String tip = mPacName + TEXT_DIVISION + pacName 		+ "\n"
				+ mSize + TEXT_DIVISION + size 			+ "\n"
				+ mCacheSize + TEXT_DIVISION + cacheSize 	+ "\n"
				;
		
		return tip;
	}
	
	public String getLastestPhotosText(String size,
			String time,
			String path,
			String latitude,
			String longitude,
			String location,
			String width_and_height,
			String rotate_angle,
			String manufacturer,
			String model,
			String focal_length,
			String white_balance,
			String flashlight,
			String exposure_time,
			String aperture,
			String iso) {
		
		init(mContext);
		// Unlike the other builders, every value here passes through handleNull, and a blank line
		// separates the file fields from the photo metadata. For example, a null latitude gives
		// the latitude label, ": " and the no label.
		String tip = mSize + TEXT_DIVISION + handleNull(size)			+ "\n"
				+ mCreateTime + TEXT_DIVISION + handleNull(time) 	+ "\n"
				+ mStorageLocation + TEXT_DIVISION + handleNull(path) + "\n\n"
				+ mlatitude + TEXT_DIVISION + handleNull(latitude) 	+ "\n"
				+ mlongitude + TEXT_DIVISION + handleNull(longitude) 	+ "\n"
				+ mlocation + TEXT_DIVISION + handleNull(location) 	+ "\n"
				+ mwidth_and_height + TEXT_DIVISION + handleNull(width_and_height) 	+ "\n"
				+ mrotate_angle + TEXT_DIVISION + handleNull(rotate_angle) 	+ "\n"
				+ mmanufacturer + TEXT_DIVISION + handleNull(manufacturer) + "\n"
				+ mmodel + TEXT_DIVISION + handleNull(model) 	+ "\n"
				+ mfocal_length + TEXT_DIVISION + handleNull(focal_length) 	+ "\n"
				+ mwhite_balance + TEXT_DIVISION + handleNull(white_balance) + "\n"
				+ mflashlight + TEXT_DIVISION + handleNull(flashlight) 	+ "\n"
				+ mexposure_time + TEXT_DIVISION + handleNull(exposure_time) 	+ "\n"
				+ maperture + TEXT_DIVISION + handleNull(aperture) 	+ "\n"
				+ miso + TEXT_DIVISION + handleNull(iso) 	+ "\n";
		return tip;
	}

	/**
	 * Both null and "" map to the "no" label.
	 */
	private String handleNull(String value) {
		return TextUtils.isEmpty(value) ? no : value;
	}
	
}
