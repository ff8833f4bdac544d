package com.ixsatro.lastest.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ixsatro.babyshow.infoc.InfocActiveCollect;
import com.ixsatro.lastest.common.BroadcastSender;
import com.ixsatro.lastest.common.TargetFolderManager;
import com.ixsatro.lastest.common.Updater;
import com.ixsatro.lastest.eventlistener.DownloadFileListener;
import com.ixsatro.lastest.eventlistener.FolderParentChangeListener;
import com.ixsatro.lastest.eventlistener.PhotosTakenListener;
import com.ixsatro.latest.receivers.InfocAlarmReceiver;
import com.ixsatro.latest.utils.TimeUtils;
import com.ixsatro.latest.utils.Utility;

public class ContentService extends Service {
	private final String TAG = "ContentService";

	private InfocAlarmReceiver infocReceiver = new InfocAlarmReceiver();
	private UpdaterDownloadApkReceiver mUpdateReceiver = new UpdaterDownloadApkReceiver();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "service start");

		initDownloadListeners();
		initPhotosListeners();

		initAppMonitor();
		initSdRootListener();

		initUpdateReceiver();
		initActiveCollectReceiver();
		setActiveCollectAlarm();
	}

	private void setActiveCollectAlarm() {
		AlarmManager alarmMgr = (AlarmManager) getBaseContext()
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent();
		intent.setAction(BroadcastSender.NOTIFY_BACKGROUD_ALIVE_UPLOAD);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(getBaseContext(),
				0, intent, 0);
		alarmMgr.cancel(alarmIntent);
		// Inexact repeating alarm, once per hour.
		long startIn = 0L;
		alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				startIn, AlarmManager.INTERVAL_HOUR, alarmIntent);

	}
	
	private void uploadActiveCollect() {
		String curTime = TimeUtils.getDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
		// 网络可用的时候，直接触发传送数据，否则不处理
		if (Utility.isNetworkConnected(getBaseContext())) {
			Log.i("InfocAlarmReceiver", "网络可用，直接触发报活数据上传，时间是："+curTime);
			InfocActiveCollect.collect(getBaseContext());
		}		
	}
	
	private void initActiveCollectReceiver() {
		IntentFilter filter = new IntentFilter();
		// 启动循环的Alarm触发广播消息上传
		filter.addAction(BroadcastSender.NOTIFY_BACKGROUD_ALIVE_UPLOAD);
		registerReceiver(infocReceiver, filter);
	}

	private ScreenBroadcastReceiver mScreenReceiver;

	private void initAppMonitor() {
		
		mScreenReceiver = new ScreenBroadcastReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mScreenReceiver, filter);
	}

	private void stopAppMonitor() {
		unregisterReceiver(mScreenReceiver);
	}

	private void initDownloadListeners() {
		TargetFolderManager tfm = new TargetFolderManager();
		TargetFolderManager.TargetDownloadFolderData[] folderData = tfm
				.getDownloadFolders(getBaseContext());
		if (folderData != null) {
			DownloadFileListener.getInstance().start(getBaseContext());
		}
	}

	private void stopDownloadListeners() {
		DownloadFileListener.getInstance().stop();
	}

	private void initPhotosListeners() {
		PhotosTakenListener.getInstance().start(getBaseContext());
	}

	private void stopPhotosListeners() {
		PhotosTakenListener.getInstance().stop();
	}

	private void initSdRootListener() {
		FolderParentChangeListener.getInstance().start(getBaseContext());
	}

	private void stopSdRootListener() {
		FolderParentChangeListener.getInstance().stop();
	}

	private void initUpdateReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastSender.NOTIFY_BACKGROUD_DOWNLOAD_APK);
		// Only senders holding the app's signature permission reach it.
		registerReceiver(mUpdateReceiver, filter, BroadcastSender.PERMISSION_UPDATE, null);
	}
	
	
	@Override
	public void onDestroy() {
		stopAppMonitor();
		stopDownloadListeners();
		stopPhotosListeners();
		stopSdRootListener();
		unregisterReceiver(mUpdateReceiver);
		unregisterReceiver(infocReceiver);

		// Start service again to make sure the service will run always.
		startService(new Intent(getBaseContext(), ContentService.class));

		super.onDestroy();
	}


	private class ScreenBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();

			if (Intent.ACTION_SCREEN_OFF.equals(strAction)) {
				Log.i(TAG, "Screen off");
			} else if (Intent.ACTION_SCREEN_ON.equals(strAction)) {
				Log.i(TAG, "Screen on");
			}
		}
	}


	private class UpdaterDownloadApkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent != null)
			{
				String act = intent.getAction();
				Bundle extras = intent.getExtras(); 
				Log.d(TAG, act);
				Updater updater = Updater.getInstance(context);
				if (act.equals(BroadcastSender.NOTIFY_BACKGROUD_DOWNLOAD_APK))
				{
					final String describe = extras.getString("desc");
					final int versionCode = extras.getInt("versionCode");

					updater.update(context, new Updater.OnDownloadListener() {
						@Override
						public void onSuccessed() {
							BroadcastSender.sendNotifyNewApkInstall(context, describe, versionCode);
						}

						@Override
						public void onFailed() {
						}
					}, versionCode, false);
				}
			}
		}
	}

}
