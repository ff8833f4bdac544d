/*
 * Logs wall-clock milliseconds between checkpoints under the tag "TimeCostAnalyzer-" plus the
 * suffix. Timing starts at construction.
 */
package com.ixsatro.lastest.common;

import android.util.Log;

public class TimeCostAnalyzer {
    private final String TAG = "TimeCostAnalyzer";
    private String mTagSuffix = "";
    private long mTimeFlag = 0;
    private long mTimeCostTotal = 0;

    public TimeCostAnalyzer(String strTagSuffix) {
        mTagSuffix = strTagSuffix;
        start();
    }

    /**
     * 开始计时
     */
    public void start() {
        // Resets the running total, so a restart drops any steps already counted.
        mTimeCostTotal = 0;
        mTimeFlag = System.currentTimeMillis();
    }

    /**
     * 大步骤完成
     */
    public void complete(String strStep) {
        long lCurrentTime = System.currentTimeMillis();
        // Each step is measured from the last complete call or start. Starting at 1000 and
        // completing at 1250 and then 1400 logs 250ms and 150ms, which total 400.
        long lTimeCost = lCurrentTime - mTimeFlag;
        mTimeCostTotal += lTimeCost;
        Log.i(TAG + "-" + mTagSuffix, String.format("[step:%s]%dms", strStep, lTimeCost));
        mTimeFlag = lCurrentTime;
    }

    /**
     * 全部完成
     */
    public void total() {
        Log.i(TAG + "-" + mTagSuffix, String.format("[total]%dms", mTimeCostTotal));
    }

}
