/*
 * Supplies package names read from the bundled most_popular.json asset, a JSON array of strings,
 * and keeps them in a singleton that loads them on the first request.
 */
package com.ixsatro.lastest.cache;

import android.content.Context;

import com.ixsatro.lastest.common.CommonStaticMethods;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PopularAppList {

	private static PopularAppList mInstance = null;
	
	private List<String> mAppsList = new ArrayList<String>();
	
	public static PopularAppList getInstance() {
		if(mInstance == null) {
			mInstance = new PopularAppList();
		}
		
		return mInstance;
	}
	
	public List<String> getPopularAppList(Context ctx) {
		// An empty list, whether never loaded or loaded from an empty or unreadable asset,
		// triggers another load. Callers get the live list, not a copy.
		if(mAppsList.isEmpty()) {
			init(ctx);
		}
		
		return mAppsList;
	}
	
	private void init(Context ctx) {
		// 从资源文件取出内容，然后转换成 string
		InputStream is = null;

		String jsonStr;

		try {
			is = ctx.getAssets().open("most_popular.json");
			jsonStr = CommonStaticMethods.inputStream2String(is);

			if (jsonStr == null) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// Cleared before parsing so that a reload does not duplicate names. On a parse error the
		// names read so far are kept.
		mAppsList.clear();
		
		try {
			JSONArray array = new JSONArray(jsonStr);

			for (int i = 0; i < array.length(); i++) {
				String packageName = array.getString(i);
				
				mAppsList.add(packageName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
