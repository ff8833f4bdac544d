package com.ixsatro.lastest.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * One item of the pie. It carries what PieViewGroup needs to place it (angle) and to open it
 * (group tag and the file path, package name or day key of the item).
 */
public abstract class PieBaseView extends FrameLayout {
    // Item tags: 0 = installs, 1 = downloads, 2 = opened apps, 3 = photos
    private int mItemTag;
    // Position on the ring in degrees, 0 at the top, clockwise.
    private int mAngle;
    /**
     * Read when a download item (tag 1) is opened.
     */
    private String mFilePath;
    /**
     * Read when an install (tag 0) or opened-app (tag 2) item is opened.
     */
    private String mPacName;
    /**
     * Sent as LastestPhotosActivity.KEY_CHOICE_TAG when a photo item (tag 3) is opened.
     */
    private int mExtraInt;

    public PieBaseView(Context context) {
        super(context);
    }

    public abstract void setTitle(String title);

    public void setItemTag(int tag) {
        mItemTag = tag;
    }

    public int getItemTag() {
        return mItemTag;
    }

    /**
     * Used by onLayout and the fly-out animation through sin and cos, so 360 lands where 0 does.
     */
    public void setAngle(int angle) {
        mAngle = angle;
    }

    public int getAngle() {
        return mAngle;
    }

    public void setFilePath(String path) {
        mFilePath = path;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setPacName(String pacName) {
        mPacName = pacName;
    }

    public String getPacName() {
        return mPacName;
    }

    public void setExtraInt(int extra) {
        mExtraInt = extra;
    }

    public int getExtraInt() {
        return mExtraInt;
    }
}
