/*
 * Converts recent picture records from LastestDataSource into display objects with name, path,
 * origin, timestamp and on-disk size. Unlike the download and install classes, it keeps no list.
 * Each getPhotosInf call queries the data source, passing count and nDays straight through, and
 * builds new objects every time.
 */
package com.ixsatro.lastest.cache;

import android.content.Context;

import com.ixsatro.lastest.indexer.LastestDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CachedPictureSource {

    public static CachedPictureSource getInstance() {
        if (mInstance == null) {
            mInstance = new CachedPictureSource();
        }
        return mInstance;
    }

    private CachedPictureSource() {
    }

    /**
     * Returns the data source's keys for the same count and nDays, without building display
     * objects.
     */
    public long[] getPictureSourceKeys(Context context, int count, int nDays) {
        return LastestDataSource.getInstance().getLastestPictures(context, count, nDays);
    }

    /**
     * No caching: every call queries the data source and allocates a fresh list of new objects.
     */
    public List<LastestPhotoInformation> getPhotosInf(Context context, int count, int nDays) {

        List<LastestDataSource.LastestPhotosData> dataList =
                LastestDataSource.getInstance().getLastestPicturesData(context, count, nDays);
        List<LastestPhotoInformation> ret = new ArrayList<>();
        for (LastestDataSource.LastestPhotosData data : dataList) {
            ret.add(getPhotosInf(context, data));
        }
        return ret;
    }

    public static class LastestPhotoInformation {
        public long lTimeStamp;
        public String strFileName;
        public long lBytesForSize;
        public String strFilePath;
        public String strFrom;
    }

    /**
     * Size is read from the file at build time and is 0 if the file no longer exists.
     */
    private LastestPhotoInformation getPhotosInf(Context context, LastestDataSource.LastestPhotosData data) {
        LastestPhotoInformation ret = new LastestPhotoInformation();
        File file = new File(data.strPath);
        ret.lBytesForSize = file.length();
        ret.strFileName = data.strFileName;
        ret.strFilePath = data.strPath;
        ret.strFrom = data.strFrom;
        ret.lTimeStamp = data.lTimeStamp;

        return ret;
    }

    private static CachedPictureSource mInstance;

    /**
     * Returns null when the data source has no record for the id.
     */
    public LastestPhotoInformation getItemInformation(Context context, long id) {
        LastestDataSource.LastestPhotosData lastestPhotosData =
                LastestDataSource.getInstance().getLastestPicturesData(context, id);
        if (lastestPhotosData == null) return null;
        return getPhotosInf(context, lastestPhotosData);
    }

}
