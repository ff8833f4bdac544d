/*
 * Keeps a background service running that drives the floating-window features. On creation it
 * registers one receiver for six broadcast actions, calls BroadcastSender.sendUpdateFloatIcon, and
 * applies the saved notification and gesture settings. Each update method reads a flag from
 * SpConfig and turns its feature on or off, so the same method serves both initial setup and later
 * settings broadcasts. While the big window is open, the small window and the gesture handler are
 * stopped, and when it closes both are restored from settings. A triggered gesture opens the big
 * window at the touch point and loads its data.
 */
package com.ixsatro.lastest;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.IBinder;

import com.ixsatro.lastest.common.BroadcastSender;
import com.ixsatro.lastest.ui.GestureTouchHandler;
import com.ixsatro.lastest.ui.NotificationNotifier;
import com.ixsatro.lastest.ui.SuspendWindowManager;
import com.ixsatro.latest.utils.SpConfig;

public class WindowService extends Service {
    private static final String TAG = "WindowService";
    private WindowReceiver mWindowReceiver;
    /**
     * Created with the service and reused for every start or stop; stop is reached from several
     * paths, including when gestures were never started.
     */
    private MyGestureTouchHandler mGestureTouchHandler = new MyGestureTouchHandler();

    public final static String EXTRA_START_BY_WIDGET = "extra_widget";

    public WindowService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver must exist before registration below, and the same instance is needed later
        // for unregisterReceiver in onDestroy.
        mWindowReceiver = new WindowReceiver();
        Context context = getBaseContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastSender.NOTIFY_UPDATE_FLOAT_ICON_SHOW);
        filter.addAction(BroadcastSender.NOTIFY_BIG_WINDOW_OPEN);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(BroadcastSender.NOTIFY_OPEN_GESTURE);
        filter.addAction(BroadcastSender.NOTIFY_SHOW_NOTIFICATION_BAR);
        filter.addAction(BroadcastSender.NOTIFY_RUNNING_FOREGROUND);
        // Registered here and unregistered in onDestroy; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two calls must
        // stay paired.
        registerReceiver(mWindowReceiver,filter);

        // The float icon is set up through this broadcast call rather than a direct
        // updateFloatIconState call, unlike the notification and gesture states set just below.
        BroadcastSender.sendUpdateFloatIcon(getBaseContext());

        updateNotificationState(context);
        updateGestureState(context);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Defers to the superclass, so the return value is the platform default for a started
        // service.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mWindowReceiver);
        // Tears down what the service showed or started, so no small window or gesture listener
        // outlives the service object.
        SuspendWindowManager.removeSmallWindow(getBaseContext());
        mGestureTouchHandler.stop();
        // Restart the service so the floating window keeps running
        startService(new Intent(getBaseContext(), WindowService.class));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called on every float-icon update broadcast and whenever the big window reports it has
     * closed, so it always re-reads the saved flag rather than tracking state itself.
     */
    private void updateFloatIconState(Context context) {
        if (SpConfig.isShowFloatIcon(context)) {
            SuspendWindowManager.createSmallWindow(context);
        } else {
            SuspendWindowManager.removeSmallWindow(context);
        }
    }

    /**
     * Also called at creation and when the big window closes, so gesture detection follows the
     * saved setting whenever no big window is open.
     */
    private void updateGestureState(Context context) {
        if (SpConfig.isOpenGesture(context)) {
            mGestureTouchHandler.start(context);
        } else {
            mGestureTouchHandler.stop();
        }
    }

    private void updateNotificationState(Context context) {
        if (SpConfig.isShowNotificationBar(context)) {
            NotificationNotifier.getInstance().showNotification(context);
        } else {
            NotificationNotifier.getInstance().removeNotification(context);
        }
    }

    /**
     * Dispatches on the intent action; each action matches one of the filter entries added in
     * onCreate, and any other action is ignored.
     */
    class WindowReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastSender.NOTIFY_RUNNING_FOREGROUND.equals(action)) {
                // Senders must attach an extras bundle, because getExtras() is dereferenced
                // directly; a missing home_foreground key reads as false.
                SuspendWindowManager.setViewVisible(intent.getExtras().getBoolean("home_foreground"));
            } else if (BroadcastSender.NOTIFY_UPDATE_FLOAT_ICON_SHOW.equals(action)) {
                updateFloatIconState(getBaseContext());
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Passes -1.0f for both coordinates rather than a touch point.
                SuspendWindowManager.removeWindow(context, -1.0f, -1.0f);
            } else if (BroadcastSender.NOTIFY_BIG_WINDOW_OPEN.equals(action)) {
                // A missing flag counts as closed, so the else branch restores the icon and
                // gestures from settings.
                boolean isOpen = intent.getBooleanExtra(BroadcastSender.BIG_WINDOW_OPEN_FLAG, false);
                if (isOpen) {
                    // Stopping the handler here means a gesture cannot reach createBigWindow again
                    // while the big window is open.
                    SuspendWindowManager.removeSmallWindow(context);
                    mGestureTouchHandler.stop();
                } else {
                    updateFloatIconState(getBaseContext());
                    updateGestureState(getBaseContext());
                }
            } else if (BroadcastSender.NOTIFY_OPEN_GESTURE.equals(action)) {
                updateGestureState(getBaseContext());
            } else if (BroadcastSender.NOTIFY_SHOW_NOTIFICATION_BAR.equals(action)) {
                updateNotificationState(getBaseContext());
            }
        }
    }

    /**
     * Gesture callback: creates the big window at the point's x and y, then calls loadData, always
     * on the service's base context rather than a caller's context.
     */
    private class MyGestureTouchHandler extends GestureTouchHandler {

        @Override
        protected void onGestureTriggered(PointF point) {
            SuspendWindowManager.createBigWindow(WindowService.this.getBaseContext(), point.x, point.y);
            SuspendWindowManager.loadData(WindowService.this.getBaseContext());
        }
    }
}
