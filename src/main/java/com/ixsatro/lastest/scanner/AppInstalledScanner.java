package com.ixsatro.lastest.scanner;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.ixsatro.lastest.Utils;
import com.ixsatro.lastest.common.TimeCostAnalyzer;
import com.ixsatro.lastest.indexer.AppInstallWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * App list scanner, scan the app installed on device and add such into Apps
 * database table.
 */

public class AppInstalledScanner {

	public void startScan(Context context) {

		// To analyze cost time
		TimeCostAnalyzer tca = new TimeCostAnalyzer("AppInstalledScanner");

		// Load installed packages
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);

		AppInstallWriter aiw = new AppInstallWriter(context);
		tca.complete("LIST ALL PACKAGES");

		String strSelfPackageName = Utils.getAppPackageName(context);

		// First to collect all info into a list
		List<AppInstallWriter.AppInstallsRecordData> appsList = new ArrayList<AppInstallWriter.AppInstallsRecordData>();
		for (PackageInfo packageInfo : packages) {

			if (!packageInfo.packageName.equals(strSelfPackageName)) {
				AppInstallWriter.AppInstallsRecordData data = new AppInstallWriter.AppInstallsRecordData();
				data.strPackageName = packageInfo.packageName;

				// Collect the last update timestamp of the package.
				data.lTimestamp = packageInfo.lastUpdateTime;
				appsList.add(data);
			}
		}
		tca.complete("LIST APPS INTO ARRAY");

		AppInstallWriter.AppInstallsRecordData allDatas[] = new AppInstallWriter.AppInstallsRecordData[appsList
				.size()];
		appsList.toArray(allDatas);
		aiw.insertNewRecord(allDatas, true);
		tca.complete("ADD PACKAGES INFO TO DATABASE");

		tca.total();
	}
}
