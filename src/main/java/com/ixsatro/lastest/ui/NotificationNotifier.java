/*
 * Posts and removes one persistent status bar notification with a custom RemoteViews layout whose
 * tap opens OneKeyActivity. A single lazily created instance is shared, and both methods use the
 * same fixed id, so a second show replaces the first and remove cancels it.
 */
package com.ixsatro.lastest.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ixsatro.lastest.R;

public class NotificationNotifier {
    
    /**
     * The same id is passed to notify and cancel; changing it in only one place would leave the
     * notification impossible to remove.
     */
    private static final int NOTIFICATION_NUMBER = 0x2333;
    private static NotificationNotifier gInstance = null;
    
    private NotificationNotifier() {
    }
    
    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized NotificationNotifier getInstance() {
        if (null == gInstance) {
            gInstance = new NotificationNotifier();
        }

        return gInstance;
    }
    
    public void showNotification( Context context) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.notification_bar_view);
        Notification notification = new Notification();
        notification.contentView = view;
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = context.getString(R.string.notification_bar_content);
        Intent intent = new Intent(context, OneKeyActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls instead of
        // creating a new one each time.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;
        // FLAG_NO_CLEAR keeps the notification through a user's clear-all, so removeNotification
        // is the way it goes away.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_NUMBER, notification);
    }
    
    public void removeNotification(Context context) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_NUMBER);
    }
}
