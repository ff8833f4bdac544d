/*
 * Builds a list of recently used launchable apps for display and keeps it in a file between calls.
 * getAppAccessInf first reloads the saved list, then fills up to count entries from three sources
 * in priority order: the system's recent tasks, the saved list, then a popular-app list from
 * AppAccessInit. Only packages allowed by getWatchPackages are kept, and each package appears at
 * most once. The result replaces the in-memory list and is written back with Java serialization;
 * icons are transient, so restoreCache reloads them from PackageManager. One shared instance holds
 * the list.
 */
package com.ixsatro.lastest.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.ixsatro.lastest.common.CommonStaticMethods;
import com.ixsatro.lastest.scanner.AppAccessInit;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CachedAppAccessSource {
    /**
     * Holds either the last list built by getAppAccessInf or the list read back by restoreCache,
     * in the priority order of that build.
     */
    private List<LastestAppAccessInformation> mCache;
    private static final String CACHE_FILE_NAME = "app_cache";
    /**
     * Used whenever a caller passes a count of zero or less.
     */
    private final int DEFAULT_COUNT = 20;

    /**
     * Serialized into the cache file; serialVersionUID must stay fixed or readObject throws
     * InvalidClassException, which is caught as an IOException and leaves the previous in-memory
     * list in place.
     */
    public static class LastestAppAccessInformation implements Serializable {
        private static final long serialVersionUID = -990520294031398280L;

        /**
         * Set to 1 for entries from recent tasks and to 0 for popular-list entries; entries taken
         * from the saved list keep their stored value.
         */
        public int nAccessCount;
        public String strPackageName;
        public long lTimestamp;
        public String strAppName;
        /**
         * Not written to the file, so it is null after deserialization until restoreCache reloads
         * it.
         */
        public transient Drawable drIcon;

    }

    /**
     * Created lazily on first call; mInstance is declared near the end of the class.
     */
    public static CachedAppAccessSource getInstance() {
        if (mInstance == null) {
            mInstance = new CachedAppAccessSource();
        }
        return mInstance;
    }

    private CachedAppAccessSource() {
        mCache = new ArrayList<>();
    }

    public List<LastestAppAccessInformation> getAppAccessInf(Context context, int count,
                                                             long earliestTimeStamp) {
        return getAppAccessInf(context, count, earliestTimeStamp, false);
    }

    /**
     * Returns at most count entries with no repeated package. Example with count 3: recent tasks
     * give watched A and B, and the saved list gives B again and then C, so the result is A, B, C
     * and the popular list is not consulted.
     */
    public List<LastestAppAccessInformation> getAppAccessInf(Context context, int count,
                                                             long earliestTimeStamp, boolean blForceUpdate) {
        // The file is re-read on every call, so a fresh process still starts from the last stored
        // build.
        restoreCache(context);
        List<LastestAppAccessInformation> ret = new ArrayList<>();

        if (count <= 0) {
            count = DEFAULT_COUNT;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        // Asks for count recent tasks; unresolvable or unwatched tasks are dropped, so this pass
        // can yield fewer than count entries, which the later passes fill.
        List<ActivityManager.RecentTaskInfo> rti = am.getRecentTasks(count, 0);

        Set<String> watchPackages = getWatchPackages(context);
        Set<String> packageNameSet = new HashSet<>();

        for (ActivityManager.RecentTaskInfo taskInfo : rti) {
            // Resolves the task's base intent to find its owning package; tasks with no matching
            // activity are skipped.
            ResolveInfo ri = pm.resolveActivity(taskInfo.baseIntent, 0);

            if (ri == null) {
                continue;
            }

            String strPackageName = ri.activityInfo.packageName;

            // Several tasks can belong to one package, so packageNameSet keeps only the first,
            // which is the highest in the recent list.
            if (watchPackages.contains(strPackageName) && !packageNameSet.contains(strPackageName)) {
                LastestAppAccessInformation laai = new LastestAppAccessInformation();
                laai.strAppName = ri.activityInfo.applicationInfo.loadLabel(pm).toString();
                laai.strPackageName = strPackageName;
                laai.drIcon = ri.activityInfo.applicationInfo.loadIcon(pm);
                laai.nAccessCount = 1;
                laai.lTimestamp = 0;

                ret.add(laai);
                packageNameSet.add(strPackageName);
            }
        }

        if (ret.size() < count) {
            for (LastestAppAccessInformation cacheInfo : mCache) {
                String strPackageName = cacheInfo.strPackageName;
                if (!packageNameSet.contains(strPackageName) && watchPackages.contains(strPackageName)) {
                    packageNameSet.add(strPackageName);
                    // Saved entries are reused as they are, with the icons restoreCache reloaded
                    // and their stored counts.
                    ret.add(cacheInfo);
                }
                // Checked after each saved entry, so the pass stops as soon as the list reaches
                // count.
                if (ret.size() >= count)
                    break;
            }
        }

        if (ret.size() < count) {
            List<String> popularPackageList = AppAccessInit.getAppAccessList(context);
            for (String strPackage : popularPackageList) {
                if (watchPackages.contains(strPackage) && !packageNameSet.contains(strPackage)) {
                    try {
                        // A package that is not installed throws NameNotFoundException and is
                        // skipped without adding an entry.
                        ApplicationInfo ai = pm.getApplicationInfo(strPackage, PackageManager.GET_META_DATA);
                        LastestAppAccessInformation popularInfo = new LastestAppAccessInformation();

                        popularInfo.strPackageName = strPackage;
                        popularInfo.strAppName = ai.loadLabel(pm).toString();
                        popularInfo.nAccessCount = 0;
                        popularInfo.lTimestamp = 0;
                        popularInfo.drIcon = ai.loadIcon(pm);

                        ret.add(popularInfo);
                        packageNameSet.add(strPackage);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                if (ret.size() >= count)
                    break;
            }
        }

        // The new list replaces the cache and is written to disk on every call, even when it
        // matches the previous one.
        mCache = ret;
        storeCache(context);
        return ret;
    }

    /**
     * Wraps the list in CacheData and serializes it to app_cache in the app's files directory,
     * overwriting the previous file; errors are printed and otherwise ignored.
     */
    private void storeCache(Context context) {
        CacheData cacheData = new CacheData();
        cacheData.mLastestAppAccessInformation = mCache;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(context.getFilesDir() + File.separator + CACHE_FILE_NAME);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(cacheData);
            // Closing the object stream flushes its buffer; closeQuietly then closes fos again,
            // which has no effect on an already closed FileOutputStream.
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * If the file does not exist, mCache is left as it is; if reading fails, the exception is
     * printed and mCache keeps its previous contents.
     */
    private void restoreCache(Context context) {
        File cacheFile = new File(context.getFilesDir() + File.separator + CACHE_FILE_NAME);
        if (cacheFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(cacheFile);
                ObjectInputStream ois = new ObjectInputStream(fis);
                CacheData cacheData = (CacheData) ois.readObject();
                mCache = cacheData.mLastestAppAccessInformation;
                ois.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(fis);
            }

            // Icons are transient and must be reloaded after deserialization
            PackageManager pm = context.getPackageManager();

            // Runs over whatever list mCache holds after the read attempt; a package that is no
            // longer installed keeps a null icon.
            for (LastestAppAccessInformation laai : mCache) {
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(laai.strPackageName, PackageManager.GET_META_DATA);
                    laai.drIcon = ai.loadIcon(pm);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Collects packages that have a launcher activity, excluding this app, any package in the
     * launcher set, and any package on the recent-package blacklist. A HashSet is used, so each
     * package appears once even if it has several launcher activities.
     */
    public static Set<String> getWatchPackages(Context context) {
        Set<String> ret = new HashSet<>();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
        Set<String> launcherAppSet = CommonStaticMethods.getLauncherPackageSet(context);
        // Stays null if the blacklist cannot be loaded; the test below treats null as an empty
        // blacklist.
        List<String> blackList = null;

        try {
            blackList = RecentPackageBlackList.getInstance(context).getDataSet();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (infoList != null) {
            for (ResolveInfo info : infoList) {
                String strPackageName = info.activityInfo.packageName;

                if (!CommonStaticMethods.getSelfPackage().equals(strPackageName) &&
                        !launcherAppSet.contains(strPackageName) &&
                        (blackList == null || !blackList.contains(strPackageName))) {
                    ret.add(strPackageName);
                }
            }
        }

        return ret;
    }

    /**
     * Used in finally blocks so a failed close only prints its exception and never replaces an
     * exception from the read or write.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static CachedAppAccessSource mInstance;

    /**
     * Top-level object written to the cache file; like the element class, its serialVersionUID
     * must stay fixed for saved files to remain readable.
     */
    public static class CacheData implements Serializable {
        private static final long serialVersionUID = 2717669384443703046L;
        List<LastestAppAccessInformation> mLastestAppAccessInformation;
    }
}
