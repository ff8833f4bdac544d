/*
 * Reads string meta-data entries declared in the app manifest for an activity, the application, a
 * service or a receiver. The single instance is created when the class loads. Each getter asks the
 * package manager for the component's info with GET_META_DATA and returns the string stored under
 * the key. A component the package manager cannot find is logged and gives null, as does a key
 * missing from the meta-data.
 */
package com.ixsatro.lastest.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

/**
 * read meta data configured in manifest
 *
 */
public class ReadManifest {

	private static final ReadManifest inst = new ReadManifest();

	public static ReadManifest getInstance() {
		return inst;
	}

	private ReadManifest() {
	}

	public String getMetaActivity(Activity context, String key) {
		String value = null;
		try {
			// Uses the calling activity's own component name, so it can only read that activity's
			// entries.
			ComponentName componentName = context.getComponentName();
			ActivityInfo info = context.getPackageManager().getActivityInfo(
					componentName, PackageManager.GET_META_DATA);
			value = info.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	public String getMetaApplication(final Context context, final String key) {
		String value = null;
		try {
			// Application-level entries are looked up through the context's own package name.
			final String packageName = context.getPackageName();
			// get application info
			final ApplicationInfo appInfo = context
					.getPackageManager().getApplicationInfo(packageName,
							PackageManager.GET_META_DATA);
			value = appInfo.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public String getMetaService(final Context context,final Class<?> cls,final String key){
		String value = null;
		try{
			// The ComponentName pairs cls with the context's package, so cls must be declared in
			// this app.
			final ComponentName cn = new ComponentName(context, cls);
			final ServiceInfo si = context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
			value = si.metaData.getString(key);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		return value;
	}

	public String getMetaReceiver(final Context context,final Class<?> cls, final String key){
		String value = null;
		try {
			final ComponentName cn = new ComponentName(context,cls);
			// Receiver info comes back as ActivityInfo, the same type the platform uses for
			// activities.
			final ActivityInfo ai = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
			value = ai.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}


}
