/*
 * Resolves an icon and a display description for a file path. A singleton holds a table from
 * extension to icon resource name and description, filled from a bundled JSON asset the first time
 * a lookup finds it empty. An APK whose archive can be parsed shows its own application icon. A
 * file with no extension, or with an extension missing from the table, gets the default icon and a
 * generic description.
 */
package com.ixsatro.lastest.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.ixsatro.lastest.R;
import com.ixsatro.lastest.Utils;
import com.ixsatro.lastest.common.CommonStaticMethods;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileIconManager {

	// 图标缓存根据 JSON 文件初始化
	private HashMap<String, FileTypeNode> mFileTypeCache = new HashMap<String, FileTypeNode>();
	
	private static FileIconManager mInstance = null;
	
	private FileIconManager() {
		
	}
	
	/**
	 * Creates the single instance lazily, with no locking.
	 */
	public static FileIconManager getInstance() {
		if(mInstance == null) {
			mInstance = new FileIconManager();
		}
		
		return mInstance;
	}
	
	public static class FileTypeData {
		public Drawable dIcon;
		public String strDescription;
	}
	
	public FileTypeData getFileTypeData(Context ctx, String strFilePath) {

		// 如果记录为空，重新初始化
		if(mFileTypeCache.size() == 0) {
			initFileTypeData(ctx);
		}
		
		FileTypeData ret = null;
		// The suffix is lower-cased below, so "PHOTO.JPG" and "photo.jpg" reach the same table
		// entry.
		final String strFileName = CommonStaticMethods.getFileNameFromPath(strFilePath);
		String strFileType = CommonStaticMethods.getFileSuffix(strFileName);
		
		if(strFileType != null) {
			strFileType = strFileType.toLowerCase();
		}
		
		// A path that yields no file name returns null rather than default data.
		if(strFileName == null) {
			return ret;
		}

		boolean blApkProcessed = false;
		// 如果文件为空或者扩展名为null，均给以默认的图标信息
		if(strFileType == null) {
			blApkProcessed = true;
			ret = new FileTypeData();
			ret.dIcon = ctx.getResources().getDrawable(R.drawable.file_default);
			// Formatting with an empty string and trimming gives the generic description with no
			// extension in it.
			ret.strDescription = String.format(ctx.getString(R.string.x_file), "").trim();
		} else if(strFileType.equals("apk")) {
			// 如果是 APK 文件的话，用 API 获取其图标
			PackageManager pm = ctx.getPackageManager();
			PackageInfo packageInfo = pm.getPackageArchiveInfo(strFilePath,
					PackageManager.GET_ACTIVITIES);
			// If the archive can't be parsed, blApkProcessed stays false and "apk" falls through
			// to the table lookup below.
			if (packageInfo != null) {
				ApplicationInfo ai = packageInfo.applicationInfo;
				// Pointing both source directories at the archive lets getApplicationIcon load the
				// icon from the uninstalled APK's resources.
				ai.sourceDir = strFilePath;
				ai.publicSourceDir = strFilePath;

				ret = new FileTypeData();
				ret.strDescription = Utils.getString(ctx, R.string.apk);
				ret.dIcon = pm.getApplicationIcon(ai);
				blApkProcessed = true;
			}
		}

		// 没有被处理过，说明是普通文件
		if(!blApkProcessed) {
			ret = new FileTypeData();
			FileTypeNode fileTypeNode = mFileTypeCache.get(strFileType);
			Resources resources = ctx.getResources();
			
			int iDrawableId;
			if(fileTypeNode != null) {
				// The icon is resolved by name at run time in a fixed package, so each JSON icon
				// name must match a drawable there.
				iDrawableId = resources.getIdentifier(fileTypeNode.strIconName, "drawable", "com.ixsatro.lastest");
				ret.strDescription = fileTypeNode.strDescription;
			} else {
				// An unknown extension uses the default icon; for example "xyz" gives the x_file
				// string formatted with "XYZ".
				iDrawableId = R.drawable.file_default;
				ret.strDescription = String.format(ctx.getString(R.string.x_file),
						strFileType.toUpperCase());
			}
			ret.dIcon = resources.getDrawable(iDrawableId);
		}
		
		return ret;
	}
	
	/**
	 * Parses the asset as a JSON array of objects and stores one node per object. A read failure
	 * or null text leaves the map untouched, and a parse error keeps the entries added before it.
	 */
	private void initFileTypeData(Context ctx) {
		// 从资源文件取出内容，然后转换成 string
		InputStream is = null;
		
		String jsonStr;
		
		try {
			is = ctx.getAssets().open("file_type_inf.json");
			jsonStr = CommonStaticMethods.inputStream2String(is);
			
			if(jsonStr == null) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			JSONArray array = new JSONArray(jsonStr);
			
			for(int i=0; i<array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				FileTypeNode ftd = new FileTypeNode();
				
				ftd.strIconName = item.getString("icon");
				// The key of the description field comes from a string resource, so the field that
				// is read can differ by locale.
				ftd.strDescription = item.getString(Utils.getString(ctx, R.string.description));
				
				// A repeated type overwrites the earlier entry.
				mFileTypeCache.put(item.getString("type"), ftd);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private static class FileTypeNode {
		public String strIconName;
		public String strDescription;
	}
	
}
