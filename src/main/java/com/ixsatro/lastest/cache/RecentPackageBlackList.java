/*
 * Keeps a list of package names across restarts by writing it with Java serialization to
 * black_list.data in the app's files directory. The singleton loads the file on first access, each
 * change rewrites the whole file, and the public methods are synchronized.
 */
package com.ixsatro.lastest.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class RecentPackageBlackList {
	
	private static final String STORAGE_FILE_NAME = "black_list.data";
	
	private static RecentPackageBlackList gInstance = null;
	
	private Context mContext = null;
	
	private List<String> mBlackSet = null;
	
	private RecentPackageBlackList() {
	}
	
	/**
	 * 
	 * @return RecentPackageBlackList
	 * @throws StreamCorruptedException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public synchronized static RecentPackageBlackList getInstance(Context context)
			throws StreamCorruptedException, IOException, ClassNotFoundException {
		
		if(gInstance == null) {
			gInstance = new RecentPackageBlackList();
		}
		
		// Only the first non-null context is kept, as its application context. A null context on
		// the first call leaves mContext null, and getDataFile then has nothing to build the path
		// from.
		if(gInstance.mContext == null && context != null) {
			gInstance.mContext  = context.getApplicationContext();
		}
		
		// Loads only while the list is null. If reading throws, the list stays null and the next
		// call tries again. With no file, the list starts empty.
		if(gInstance.mBlackSet == null) {
			File dataFile = gInstance.getDataFile();
			if (dataFile.exists()) {
				InputStream is = new FileInputStream(dataFile);
				try {
					ObjectInputStream ois = new ObjectInputStream(is);

					gInstance.mBlackSet = (ArrayList<String>) ois.readObject();
				} finally {
					is.close();
				}
			} else {
				gInstance.mBlackSet = new ArrayList<String>();
			}
		}
		
		return gInstance;
	}
	
	public final synchronized List<String> getDataSet() {
		// Returns the live list, so changes made through it are not written to the file until a
		// later mutating call.
		return mBlackSet;
	}
	
	public synchronized void addData(String strPackageName) throws IOException {
		// Duplicates are kept. removeData drops only the first match, and removeAll drops every
		// match.
		mBlackSet.add(strPackageName);
		flushToFile();
	}

	public synchronized void addAll(List<String> strPackageName) throws IOException {
		mBlackSet.addAll(strPackageName);
		flushToFile();
	}

	public synchronized void removeData(String strPackageName) throws IOException {
		mBlackSet.remove(strPackageName);
		flushToFile();
	}
	
	public synchronized void removeAll(List<String> strPackageName) throws IOException {
		mBlackSet.removeAll(strPackageName);
		flushToFile();
	}
	
	private void flushToFile() throws IOException {
			File dataFile = getDataFile();
			// Creates the parent directories and the file before opening it for writing.
			if (!dataFile.exists()) {
				if (!dataFile.getParentFile().exists()) {
					dataFile.getParentFile().mkdirs();
				}
				
				dataFile.createNewFile();
			}
			
			FileOutputStream fos = new FileOutputStream(dataFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mBlackSet);
			oos.close();
	}
	
	private File getDataFile() {
		String strDataFilePath = mContext.getFilesDir() + File.separator + STORAGE_FILE_NAME;
		return new File(strDataFilePath);
	}
}
