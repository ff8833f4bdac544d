/*
 * Keeps lists of image info in one process-wide map keyed by an integer position, so a list built
 * once can be fetched again by its position.
 */
package com.ixsatro.lastest.cache;

import com.ixsatro.lastest.LastestPhotosActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LastestPhotosCache {

	
	private Map<Integer, ArrayList<LastestPhotosActivity.ImageInfo>> mPhotosCache = new HashMap<Integer, ArrayList<LastestPhotosActivity.ImageInfo>>();
	
	private static LastestPhotosCache mInstance = null;
	
	public static LastestPhotosCache getInstance() {
		if(mInstance == null) {
			mInstance = new LastestPhotosCache();
		}
		
		return mInstance;
	}
	
	public void add(Integer iPosition, ArrayList<LastestPhotosActivity.ImageInfo> imageInfoList) {
		// Stores the caller's own list, replacing any list already held for that position.
		mPhotosCache.put(iPosition, imageInfoList);
	}
	
	public ArrayList<LastestPhotosActivity.ImageInfo> get(Integer iPosition) {
		
		// Returns null for a position that has no list.
		return mPhotosCache.get(iPosition);
	}
	
	public void remove(Integer iPosition) {
		mPhotosCache.remove(iPosition);
	}

	public void clear() {
		mPhotosCache.clear();
	}
}
