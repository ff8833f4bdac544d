/*
 * Lists folder paths kept in a bundled SQLite database and, for the download and photo tables,
 * turns them into existing directories under each storage root. On first use the database file is
 * copied from the app's assets into the app's database directory. It is then opened read-only for
 * each query, and each query closes its cursor and the database before returning.
 * getDownloadFolders and getPhotosFolders first read their table through the matching subpath
 * method. They then join every subpath to every root from CommonStaticMethods.getSdcardRoot and
 * keep only the joined paths that are existing directories.
 */
package com.ixsatro.lastest.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsatro.lastest.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TargetFolderManager {

    //内置数据库名称
    private final String DATABASE_NAME = "paths.db";
    private final String EXTERNAL_DATA_BASE_NAME = "paths.db";

    /**
     * One download directory found on disk. strPath is the storage root, a separator and
     * strRelativePath joined together.
     */
    public static class TargetDownloadFolderData {
        //绝对路径
        public String strPath;
        //相对路径
        public String strRelativePath;
        /**
         * Copied unchanged from the subpath row's description.
         */
        public String strDescription;
    }

    /**
     * One row of the "downloads" table, where strSubPath is relative to a storage root.
     */
    public static class TargetDownloadSubpathData {
        public String strSubPath;
        public String strDescription;
    }

    /**
     * One photo directory found on disk, built the same way as TargetDownloadFolderData.
     */
    public static class TargetPhotosFolderData {
        public String strPath;
        public String strRelativePath;
        public String strDescription;
    }

    /**
     * One row of the "photos" table.
     */
    public static class TargetPhotosSubpathData {
        public String strSubPath;
        public String strDescription;
    }

    /**
     * One row of the "folder_parent" table, with nFlag read from its integer "flag" column.
     */
    public static class TargetFolderParentData {
        public String strPath;
        public int nFlag;
    }

    /**
     * Returns null when context is null, because the subpath map is then null, and otherwise an
     * array that may be empty. One subpath can yield several entries: with roots "/a" and "/b" and
     * subpath "Download" present under both, the result holds "/a/Download" and "/b/Download".
     * Entries follow HashMap key order, not table order.
     */
    public TargetDownloadFolderData[] getDownloadFolders(Context context) {
        TargetDownloadFolderData[] ret = null;
        List<String> strSdcardRootList = CommonStaticMethods.getSdcardRoot();
        Map<String, TargetDownloadSubpathData> subpathDatas = getDownloadSubpaths(context);
        if (subpathDatas != null) {
            List<TargetDownloadFolderData> folderDataList = new ArrayList<TargetFolderManager.TargetDownloadFolderData>();
            Set<String> keySet = subpathDatas.keySet();
            for (String key : keySet) {
                TargetDownloadSubpathData subpathData = subpathDatas.get(key);
                for (String strSdcardRoot : strSdcardRootList) {
                    String strFilePath = strSdcardRoot + File.separator + subpathData.strSubPath;
                    File fTarget = new File(strFilePath);
                    // Both checks are needed so that a plain file with the folder's name is not
                    // listed.
                    if (fTarget.exists() && fTarget.isDirectory()) {
                        TargetDownloadFolderData item = new TargetDownloadFolderData();
                        item.strPath = strFilePath;
                        item.strRelativePath = subpathData.strSubPath;
                        item.strDescription = subpathData.strDescription;
                        folderDataList.add(item);
                    }
                }
            }
            // An array of the exact size is passed, so toArray fills this same array rather than
            // allocating another.
            ret = new TargetDownloadFolderData[folderDataList.size()];
            folderDataList.toArray(ret);
        }
        return ret;
    }

    /**
     * Reads every row of "downloads" into a map keyed by path, so a path that appears twice keeps
     * only the last row read. Returns null only for a null context. The description column name
     * comes from the R.string.description resource, so the column queried is whatever that
     * resource resolves to.
     */
    public Map<String, TargetDownloadSubpathData> getDownloadSubpaths(Context context) {
        Map<String, TargetDownloadSubpathData> ret = null;
        if (context != null) {
            ret = new HashMap<String, TargetFolderManager.TargetDownloadSubpathData>();
            SQLiteDatabase db = getDatabase(context, false);
            String strDescriptionColumn = context.getString(R.string.description);
            String[] strColumns = new String[]{"path", strDescriptionColumn};
            // All selection, grouping and order arguments are null, so every row is returned in no
            // set order.
            Cursor cursor = db.query("downloads", strColumns, null, null, null, null, null);
            // moveToFirst is false for an empty table, which leaves the map empty but non-null.
            if (cursor.moveToFirst()) {
                do {
                    TargetDownloadSubpathData data = new TargetDownloadSubpathData();
                    data.strDescription = cursor.getString(cursor.getColumnIndex(strDescriptionColumn));
                    data.strSubPath = cursor.getString(cursor.getColumnIndex("path"));
                    ret.put(data.strSubPath, data);
                } while (cursor.moveToNext());
            }
            // The cursor is closed before the database that backs it.
            cursor.close();
            db.close();
        }
        return ret;
    }

    /**
     * Same join as getDownloadFolders, using the "photos" table instead.
     */
    public TargetPhotosFolderData[] getPhotosFolders(Context context) {
        TargetPhotosFolderData[] ret = null;
        List<String> strSdcardRootList = CommonStaticMethods.getSdcardRoot();
        Map<String, TargetPhotosSubpathData> subPathMap = getPhotosSubpaths(context);
        if (subPathMap != null) {
            List<TargetPhotosFolderData> folderDataList = new ArrayList<TargetFolderManager.TargetPhotosFolderData>();
            Set<String> keys = subPathMap.keySet();
            for (String key : keys) {
                TargetPhotosSubpathData subPathData = subPathMap.get(key);
                for (String strSdcardRoot : strSdcardRootList) {
                    String strFilePath = strSdcardRoot + File.separator + subPathData.strSubPath;
                    File fTarget = new File(strFilePath);
                    if (fTarget.exists() && fTarget.isDirectory()) {
                        TargetPhotosFolderData item = new TargetPhotosFolderData();
                        item.strPath = strFilePath;
                        item.strRelativePath = subPathData.strSubPath;
                        item.strDescription = subPathData.strDescription;
                        folderDataList.add(item);
                    }
                }
            }
            ret = new TargetPhotosFolderData[folderDataList.size()];
            folderDataList.toArray(ret);
        }
        return ret;
    }

    /**
     * Unlike getDownloadSubpaths, the description column here is always the literal "description".
     * Duplicate paths keep the last row read.
     */
    public Map<String, TargetPhotosSubpathData> getPhotosSubpaths(Context context) {
        Map<String, TargetPhotosSubpathData> ret = null;
        if (context != null) {
            ret = new HashMap<String, TargetFolderManager.TargetPhotosSubpathData>();
            SQLiteDatabase db = getDatabase(context, false);
            String[] strColumns = new String[]{"path", "description"};
            Cursor cursor = db.query("photos", strColumns, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    TargetPhotosSubpathData subpathData = new TargetPhotosSubpathData();
                    subpathData.strSubPath = cursor.getString(cursor.getColumnIndex("path"));
                    subpathData.strDescription = cursor.getString(cursor.getColumnIndex("description"));
                    ret.put(subpathData.strSubPath, subpathData);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        return ret;
    }

    /**
     * Map of every "folder_parent" row keyed by path. Returns null for a null context.
     */
    public Map<String, TargetFolderParentData> getFolderParents(Context context) {
        Map<String, TargetFolderParentData> ret = null;
        if (context != null) {
            ret = new HashMap<String, TargetFolderManager.TargetFolderParentData>();
            SQLiteDatabase db = getDatabase(context, false);
            String[] strColumns = new String[]{"path", "flag"};
            Cursor cursor = db.query("folder_parent", strColumns, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    TargetFolderParentData folderParentData = new TargetFolderParentData();
                    folderParentData.strPath = cursor.getString(cursor.getColumnIndex("path"));
                    folderParentData.nFlag = cursor.getInt(cursor.getColumnIndex("flag"));
                    ret.put(folderParentData.strPath, folderParentData);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        return ret;
    }

    /**
     * writeable picks OPEN_READWRITE over OPEN_READONLY, and every caller shown passes false.
     * Neither flag asks SQLite to create the file, so initDatabase has to run first to put the
     * file in place.
     */
    private SQLiteDatabase getDatabase(Context context, boolean writeable) {
        //判断/data/data/package目录下是否此数据库，如没有，则复制asset目录的数据库
        File fDatabase = context.getDatabasePath(DATABASE_NAME);
        initDatabase(context, fDatabase);
        return SQLiteDatabase.openDatabase(fDatabase.getPath(), null, writeable ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Does nothing when the file already exists, so an existing copy is never refreshed from the
     * asset. Otherwise it streams the asset "paths.db" into the target in 1024-byte chunks.
     */
    private void initDatabase(Context context, File fTargetFile) {
        if (!fTargetFile.exists()) {
            File fParent = fTargetFile.getParentFile();
            // Creates the missing parent directories so that FileOutputStream can create the file
            // inside them.
            if (!fParent.exists()) {
                fParent.mkdirs();
            }
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = context.getAssets().open(DATABASE_NAME);
                fos = new FileOutputStream(fTargetFile.getPath());
                byte[] buffer = new byte[1024];
                int count = 0;
                // read returns -1 at end of stream, which ends the loop, and a non-empty buffer
                // gets at least one byte per read until then.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                is.close();
                fos.close();
            } catch (IOException e) {
                // The error is logged, the streams are closed and the partial copy is removed, so
                // the next open copies the asset again.
                e.printStackTrace();
                try {
                    if (is != null) is.close();
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
                fTargetFile.delete();
            }
        }
    }

}
