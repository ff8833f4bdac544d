/*
 * Builds an activation record of device details (phone model, network type, internal and SD
 * storage sizes, system version) plus a first-upload flag, and hands it to
 * InfocActiveCollectUploader.
 */
package com.ixsatro.babyshow.infoc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixsatro.babyshow.entities.Infoc;
import com.ixsatro.babyshow.entities.Infoc.DataBuild;
import com.ixsatro.babyshow.infoc.uploader.InfocActiveCollectUploader;
import com.ixsatro.latest.utils.MobileInfoUtils;

/**
 * 类描述：上传激活数据
 */
public class InfocActiveCollect {

	protected static final String TAG = "InfocActiveCollect";

	private static final int ID = InfocTypeId.ACTIVE_COLLECT;

	public static void collect(Context context) {
		Infoc baseInfoc = Infoc.getBaseInfoc(context, ID);
		DataBuild dataBuild = new DataBuild();
		// Sizes are turned into strings because DataBuild only holds string values.
		dataBuild.addData("phone_model", MobileInfoUtils.getPhoneModel())
				.addData("network_type", MobileInfoUtils.getNetWorkType(context))
				.addData("rom_ava_size", MobileInfoUtils.getRomAvailableSize(context) + "")
				.addData("rom_total_size", MobileInfoUtils.getRomTotalSize(context) + "")
				.addData("sd_ava_size", MobileInfoUtils.getSDAvailableSize(context) + "")
				.addData("sd_total_size", MobileInfoUtils.getSDTotalSize(context) + "")
				.addData("sys_version", MobileInfoUtils.getSysVersion());

		// 是否是第一次上传数据
		SharedPreferences share = context.getSharedPreferences("SP_ACTIVE_COLLECT_STATE",
				Context.MODE_PRIVATE);
		// The flag defaults to false, so a device with no stored value counts as a first upload;
		// this method never writes the flag back.
		boolean notFirst = share.getBoolean("is_not_first_upload", false);
		if (!notFirst) {
			Log.i(TAG, "报活数据第一次上传");
		}
		// "1" marks a first upload and "0" any later one.
		dataBuild.addData("is_first_upload", notFirst ? "0" : "1");

		String contentStr = dataBuild.toJson();
		baseInfoc.setContentStr(contentStr);
		InfocActiveCollectUploader.send(context, baseInfoc);
	}

}
