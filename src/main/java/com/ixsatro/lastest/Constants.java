package com.ixsatro.lastest;

/**
 * 本地常量定义
 */
public class Constants {
    /** 申请卸载请求码 */
    public static final int REQUEST_CODE_UNINSTALL = 1;

    /** 最大显示最近访问天数 */
    public static final int LASTEST_DAY_MAX = 7;

    /** 一周对应的毫秒数 */
    public static final long ONE_WEEK_MILLISECOND = (1000L * 60 * 60 * 24 * 7);

    /** 饼图控件最大显示等分数 */
    public static final int MAX_PIE_VIEW_NUM = 8;

    /** 应用列表界面，一次从后台取的数据量 */
    public static final int APP_LOAD_DATA_NUM = 20;

}
