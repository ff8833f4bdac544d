/*
 * Turns download records from LastestDataSource into display objects holding name, path, origin,
 * on-disk size and a type icon, and keeps an in-memory list of recent ones. getDownloadsInf either
 * queries the data source and builds fresh objects, or serves the first count entries of the
 * cached list. updateCache refreshes the list with a forced query, and asyncUpdateCache runs that
 * refresh on an AsyncTask background thread. The reading and refresh methods are synchronized on
 * the shared instance, so a background refresh and a read never run at the same time.
 */
package com.ixsatro.lastest.cache;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.ixsatro.lastest.indexer.LastestDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CachedDownloadSource {
    private List<LastestDownloadFileInformation> mCache;

    /**
     * Smallest number of entries a refresh asks for.
     */
    private final int INITIAL_TIMES_COUNT = 10;

    public static class LastestDownloadFileInformation {
        public long lTimeStamp;
        public String strFileName;
        /**
         * Left null when FileIconManager returns no type data for the path.
         */
        public Drawable drIcon;
        public long lBytesForSize;
        public String strFilePath;
        public String strFrom;
    }

    public static CachedDownloadSource getInstance() {
        if (mInstance == null) {
            mInstance = new CachedDownloadSource();
        }
        return mInstance;
    }

    private CachedDownloadSource() {
        mCache = new ArrayList<>();
    }

    public long[] getDownloadSourceKeys(Context context, int count, long earliestTimeStamp) {
        return LastestDataSource.getInstance().getLastestDownloads(context, count, earliestTimeStamp);
    }

    public List<LastestDownloadFileInformation> getDownloadsInf(Context context, int count, long earliestTimeStamp) {
        return getDownloadsInf(context, count, earliestTimeStamp, false);
    }

    /**
     * Queries the source when forced, when earliestTimeStamp is above 0, or when the cache holds
     * fewer than count items; otherwise it answers from the cache. Example: with 10 cached items,
     * count 5 and earliestTimeStamp -1, it returns the first five cached items without a query.
     */
    public synchronized List<LastestDownloadFileInformation> getDownloadsInf(Context context, int count,
                                                                long earliestTimeStamp, boolean blForceUpdate) {
        List<LastestDownloadFileInformation> ret;
        if (blForceUpdate || earliestTimeStamp > 0 || mCache.size() < count) {
            List<LastestDataSource.LastestDownloadsData> dataList = LastestDataSource.getInstance().getDownloadsData(context, count, earliestTimeStamp);
            ret = new ArrayList<>();
            for (LastestDataSource.LastestDownloadsData data : dataList) {
                ret.add(getDownloadFileInformation(context, data));
            }
            if (ret.size() >= mCache.size()) {
                // After a query the cache becomes the first mCache.size() entries of the new list,
                // so its length stays the same; if the query returned fewer items, the cache is
                // left unchanged.
                mCache = ret.subList(0, mCache.size());
            }
        } else {
            // Returns a subList view backed by the cache list, not a copy.
            ret = mCache.subList(0, count);
        }
        return ret;
    }

    /**
     * Requests the larger of 10 and the cached size, forced and with no time bound; for example,
     * 15 cached items lead to a request for 15. The assignment replaces the trimmed list stored by
     * getDownloadsInf with the full result.
     */
    public synchronized void updateCache(Context context) {
        int nCount = INITIAL_TIMES_COUNT;
        if (mCache.size() > INITIAL_TIMES_COUNT) {
            nCount = mCache.size();
        }
        mCache = getDownloadsInf(context, nCount, -1, true);
    }

    /**
     * Returns at once; the refresh runs on AsyncTask's background executor and holds the context
     * until it finishes.
     */
    public void asyncUpdateCache(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                updateCache(context);
                return null;
            }
        }
        .execute();
    }

    /**
     * The File is used only to read the current length, which is 0 if the file no longer exists.
     */
    private LastestDownloadFileInformation getDownloadFileInformation(Context context, LastestDataSource.LastestDownloadsData data) {
        LastestDownloadFileInformation ret = new LastestDownloadFileInformation();
        File file = new File(data.strPath);
        FileIconManager fileIconManager = FileIconManager.getInstance();
        FileIconManager.FileTypeData fileTypeData = fileIconManager.getFileTypeData(context, data.strPath);
        ret.strFileName = data.strFileName;
        ret.strFilePath = data.strPath;
        ret.strFrom = data.strFrom;
        ret.lBytesForSize = file.length();
        ret.lTimeStamp = data.lTimeStamp;
        if (fileTypeData != null)
            ret.drIcon = fileTypeData.dIcon;
        return ret;
    }

    private static CachedDownloadSource mInstance;

    /**
     * Returns null when the data source has no record for the id.
     */
    public LastestDownloadFileInformation getItemInformation(Context context, long id) {
        LastestDataSource.LastestDownloadsData data = LastestDataSource.getInstance().getDownloadsData(context, id);
        if (data == null)
            return null;
        return getDownloadFileInformation(context, data);
    }

}
