/*
 * Builds display objects for recently installed apps from LastestDataSource records, adding each
 * app's label and icon from PackageManager, and keeps an in-memory list of them. The read and
 * refresh rules are the same as in CachedDownloadSource. A forced, time-bounded or larger request
 * queries the source, otherwise the first count cached items are returned, and updateCache
 * refreshes at least ten items. Two further methods report an app's size from PackageStatsSource.
 */
package com.ixsatro.lastest.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.ixsatro.lastest.common.PackageStatsSource;
import com.ixsatro.lastest.indexer.LastestDataSource;

import java.util.ArrayList;
import java.util.List;

public class CachedInstallSource {
    private List<LastestInstallInformation> mCache;

    /**
     * Smallest number of entries a refresh asks for.
     */
    private final int INITIAL_TIMES_COUNT = 10;

    public static class LastestInstallInformation {
        public Drawable drIcon;
        public String strAppName;
        public String strPackageName;
        public long lTimestamp;
        public long lBytesForSize;
    }

    public static CachedInstallSource getInstance() {
        if (mInstance == null)
            mInstance = new CachedInstallSource();
        return mInstance;
    }

    private CachedInstallSource() {
        mCache = new ArrayList<>();
    }

    public long[] getInstallSourceKeys(Context context, int count, long earliestTimeStamp) {
        return LastestDataSource.getInstance().getLastestInstall(context, count, earliestTimeStamp);
    }

    public List<LastestInstallInformation> getInstallsInf(Context context, int count, long earliestTimeStamp) {
        return getInstallsInf(context, count, earliestTimeStamp, false);
    }

    public synchronized List<LastestInstallInformation> getInstallsInf(Context context, int count,
                                                          long earliestTimeStamp, boolean blForceUpdate) {
        List<LastestInstallInformation> ret;
        // Queries when forced, when earliestTimeStamp is above 0, or when fewer than count items
        // are cached; for example, with 10 cached items and count 12, it queries.
        if (blForceUpdate || earliestTimeStamp > 0 || mCache.size() < count) {
            List<LastestDataSource.LastestInstallData> dataList = LastestDataSource.getInstance().getInstallData(context, count, earliestTimeStamp);
            ret = new ArrayList<>();
            for (LastestDataSource.LastestInstallData data : dataList) {
                ret.add(getInstallsInf(context, data));
            }
            if (ret.size() >= mCache.size()) {
                // Keeps the cache length unchanged by taking only the first mCache.size() fresh
                // items; a shorter result leaves the cache as it was.
                mCache = ret.subList(0, mCache.size());
            }
        } else {
            // A subList view backed by the cache, not a copy.
            ret = mCache.subList(0, count);
        }
        return ret;
    }

    /**
     * Asks for the larger of 10 and the cached size, then stores the full result over the trimmed
     * list that getInstallsInf set.
     */
    public synchronized void updateCache(Context context) {
        int nCount = INITIAL_TIMES_COUNT;
        if (mCache.size() > INITIAL_TIMES_COUNT) {
            nCount = mCache.size();
        }
        mCache = getInstallsInf(context, nCount, -1, true);
    }

    /**
     * Returns at once; the synchronized refresh runs on AsyncTask's background executor.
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
     * Builds one item; if the package is no longer installed, the name and icon stay null while
     * the package name and timestamp are still set.
     */
    private LastestInstallInformation getInstallsInf(Context context, LastestDataSource.LastestInstallData data) {
        LastestInstallInformation ret = new LastestInstallInformation();
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo pi = pm.getApplicationInfo(data.strPackageName,
                    0);
            ret.strAppName = pi.loadLabel(pm).toString();
            ret.drIcon = pi.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ret.strPackageName = data.strPackageName;
        ret.lTimestamp = data.lTimeStamp;
        return ret;
    }


    private static CachedInstallSource mInstance;

    /**
     * Returns null when the data source has no record for the id.
     */
    public LastestInstallInformation getItemInformation(Context context, long id) {
        LastestDataSource.LastestInstallData lid = LastestDataSource.getInstance().getInstallData(context, id);
        if (lid == null)
            return null;
        return getInstallsInf(context, lid);
    }

    /**
     * Sum in bytes of the data, code and cache sizes reported by PackageStatsSource; for example
     * 10 MB data, 40 MB code and 2 MB cache give 52 MB.
     */
    public long getPackageSize(Context context, String strPackageName) {
        PackageStatsSource pss = new PackageStatsSource();
        PackageStats packageStats = pss.getPackageStats(strPackageName, context.getPackageManager());
        return packageStats.dataSize + packageStats.codeSize + packageStats.cacheSize;
    }

    /**
     * Only the cache part of the same stats; a new PackageStatsSource is created on each call.
     */
    public long getPackageCacheSize(Context context, String strPackageName) {
        PackageStatsSource pss = new PackageStatsSource();
        PackageStats packageStats = pss.getPackageStats(strPackageName, context.getPackageManager());
        return packageStats.cacheSize;
    }
}
