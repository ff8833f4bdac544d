package com.ixsatro.lastest;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.ixsatro.lastest.common.CommonStaticMethods;

import java.io.File;
import java.util.Locale;

/**
 * Opening and deleting the files the download and photo screens list.
 */
public class FileHelper {

	/**
	 * A view intent for the file with its MIME type, or null when the file is missing or its
	 * type is unknown.
	 */
	public static Intent openFile(String filePath) {
		// A directory or a missing path gives null here, before any MIME lookup.
		File file = new File(filePath);
		if (!file.isFile()) {
			return null;
		}
		// The suffix is lowered with Locale.US so that "JPG" and "jpg" map to the same type under
		// every device locale.
		String suffix = CommonStaticMethods.getFileSuffix(file.getName());
		String mimeType = suffix == null ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.toLowerCase(Locale.US));
		if (mimeType == null) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the caller start this intent from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		return intent;
	}

	public static boolean deleteFile(File file) {
		return file.delete();
	}
}
