/*
 * Caches decoded thumbnails in two places: an in-memory LRU cache sized to a tenth of the heap
 * limit, and JPEG files in an "images" disk cache directory. Disk file names are hashed from the
 * source's base name, suffix and the requested width and height, so each size of an image gets its
 * own file. addBitmapToCache writes to memory on request and to disk when no readable file exists
 * yet. Memory and disk are looked up separately.
 */
package com.ixsatro.lastest.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.ixsatro.lastest.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailCache {
	
	private final static String TAG = "ThumbnailCache";
	
    private LruCache<String, Bitmap> mMemoryCache;
    private Context mContext;
    
    private static ThumbnailCache mInstance = null;
    
    public ThumbnailCache(Context context) {
    	mContext = context;
    	
    	init();
	}
    
    /**
     * Only the first call creates the cache and runs init; the context passed on later calls is
     * ignored.
     */
    public static ThumbnailCache getInstance(Context context) {
    	if(mInstance == null) {
    		mInstance = new ThumbnailCache(context);
    	}
    	
    	return mInstance;
    }
	

    /**
     * 这个 Cache 可以缓存一部分到 Disk，一部份到 Memory，通过参数 blCacheToMemory 控制
     */
    private static final String DISK_CACHE_DIR = "images";
    
    @SuppressLint("NewApi") 
    private void init() {
    	// Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/10th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 10;

        // The budget and the entry sizes are both in kilobytes. With a 64 MB heap limit, maxMemory
        // is 65536 and cacheSize is 6553, so entries are evicted once their summed sizes pass 6553
        // KB.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) { 
        	@Override
        	protected int sizeOf(String key, Bitmap bitmap) {
        		// getByteCount exists only from API 12, so older versions use rowBytes times
        		// height. A 100x100 ARGB_8888 bitmap gives 40000 bytes, counted as 39 KB, and
        		// integer division counts bitmaps under 1 KB as 0.
        		int iBitmapSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount(): bitmap.getRowBytes() * bitmap.getHeight();
        		return iBitmapSize / 1024;
        	}
        };

        // Initialize disk cache directory
        if(!Utils.isExistFile(Utils.getDiskCacheDir(mContext.getApplicationContext(), DISK_CACHE_DIR).getPath())) {
        	// Creates the directory once so that later FileOutputStream calls for files inside it
        	// can open.
        	Utils.CreateAnCacheDir(mContext.getApplicationContext(), DISK_CACHE_DIR);
        }
    }
    
    public void addBitmapToCache(String key, Bitmap bitmap, int width, int height, boolean blCacheToMemory) {
        // Puts only when asked and the key is absent, so an existing memory entry is not replaced.
        if(blCacheToMemory && getBitmapFromMemCache(key) == null) {
        	mMemoryCache.put(key, bitmap);
        }

        // The existence check decodes the whole file. A file that exists but fails to decode also
        // counts as missing and is rewritten.
        if(getBitmapFromDiskCache(key, width, height) == null) {
        	addBitmapToDisk(key, bitmap, width, height);
        }
    }
    
    public void addBitmapToDisk(String key, Bitmap bitmap, int width, int height) {
        // Built the same way as in getBitmapFromDiskCache, so a written file is found again with
        // the same key, width and height.
        String path = Utils.getDiskCacheDir(mContext, DISK_CACHE_DIR).getPath() + File.separator 
        		+ getAlterFileName(key, width, height);
        
        Log.d(TAG, path);
        
        try {
			FileOutputStream fos = new FileOutputStream(path);
			
			// Quality 100 JPEG drops alpha; the stream is always closed, and a failed write leaves
			// no partial file.
			try {
				if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
					fos.flush();
				} else {
					new File(path).delete();
				}
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public Bitmap getBitmapFromDiskCache(String key, int width, int height) {
        FileInputStream inputStream = null;
        Bitmap bitmap = null;
        
        String path = Utils.getDiskCacheDir(mContext, DISK_CACHE_DIR).getPath() + File.separator 
        		+ getAlterFileName(key, width, height);
        
        try {
			// A missing file is the normal miss case and returns null; the opened stream is closed
			// once decoded.
			inputStream = new FileInputStream(path);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        
        if(inputStream != null) {
        	// decodeStream returns null for data it cannot decode, which callers handle as a miss.
        	bitmap = BitmapFactory.decodeStream(inputStream);
        	try {
        		inputStream.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        
        return bitmap;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    
    
    
    /**
     * For "/sdcard/DCIM/photo.jpg" at 200 by 100, the parts are "photo.jpg", "jpg" and "photo",
     * and the hash input is "photo_200_100.jpg". Only the file name enters the hash, not its
     * directory.
     */
    public static String getAlterFileName(String path, int width, int height) {
    	
    	String sourceAllName = getFileAllName(path);
    	String suffix = getFileSuffix(sourceAllName);
    	String sourceName = getFileName(sourceAllName);
    	
    	String hashedName = Utils.hashKeyForDisk(sourceName + "_" + width + "_" + height + "." + suffix);
    	
    	Log.d(TAG, hashedName);
    	
    	return hashedName;
    }
    
    
    /**
     *
     * <p>Description: 获取文件名字全名</p>
     *
     * @param strFileName
     * @return 如果找不到则返回 null
     */
    public static String getFileAllName(String strFileName) {
    	// Takes everything after the last slash; a string with no slash gives null.
    	int start = strFileName.lastIndexOf("/");

		return (start != -1) ? strFileName.substring(start + 1) : null;
    }

    /**
     *
     * <p>Description: 获取文件名，去掉扩展名</p>
     *
     * @param strFileName
     * @return 如果找不到则返回 null
     */
    public static String getFileName(String strFileName) {
    	// Cuts at the last dot, so "a.tar.gz" gives "a.tar".
    	int start = strFileName.lastIndexOf(".");

    	return (start != -1) ? strFileName.substring(0, start) : null;
    }
    
    /**
     *
     * <p>Description: 获取文件后缀名</p>
     *
     * @param strFileName
     * @return 如果找不到则返回 null
     */
    public static String getFileSuffix(String strFileName) {
    	// "a.tar.gz" gives "gz"; a name with no dot gives null.
    	int start = strFileName.lastIndexOf(".");
    	
    	return (start != -1) ? strFileName.substring(start + 1) : null;
    }
    
}
