/*
 * Shows a download-progress notification with a custom layout and updates it in place. initial
 * must run first; until then setProgress returns without showing anything. Every instance posts
 * under the same static id, 3000, so updates replace one notification, and cancleNotify removes it
 * no matter which instance posted it.
 */
package com.ixsatro.lastest.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.ixsatro.lastest.MainActivity;
import com.ixsatro.lastest.R;

public class ProgressNotification {

	private static int downloadNotificationID = 3000;

	private Context mContext;
	private NotificationManager mNotifyManager;
	private Notification notification;
	private RemoteViews rv;

	public ProgressNotification(Context context) {
		mContext = context;
	}

	public void initial(String title, String downloadingText, int iconId) {

		mNotifyManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the older Notification constructor, with the title as the ticker text and the
		// current time as the timestamp.
		notification = new Notification(iconId, title,
				System.currentTimeMillis());

		// 这里设置自定义头部
		rv = new RemoteViews(mContext.getPackageName(),
				R.layout.download_notify_layout);
		rv.setTextViewText(R.id.title_text,
				mContext.getResources().getString(R.string.app_name));
		notification.contentView = rv;

		Intent intent = new Intent(mContext.getApplicationContext(),
				MainActivity.class);
		// Tapping the notification opens MainActivity; CLEAR_TOP drops the activities above an
		// existing MainActivity instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
		stackBuilder.addNextIntent(intent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras on each call.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = resultPendingIntent;

	}

	public void setProgress(int progress, String contentText) {
		if (notification == null || mNotifyManager == null) {

			return;
		}
		notification.contentView.setTextViewText(R.id.content_text,
				contentText);
		// The maximum is 100, so progress is a percentage: 45 fills the bar 45%, and false keeps
		// the bar determinate.
		notification.contentView.setProgressBar(R.id.progress_bar, 100, progress,
				false);
		mNotifyManager.notify(downloadNotificationID, notification);
	}

	public void cancleNotify() {
		if (mNotifyManager == null) {

			return;
		}
		mNotifyManager.cancel(downloadNotificationID);
	}

}
