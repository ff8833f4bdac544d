/*
 * Builds a settings screen out of switch rows and open rows bound to views in activity_setting.
 * Each switch reads its starting state from SpConfig and writes the new value back on click, and
 * most of them then broadcast so other components can react. The open rows launch other screens,
 * or start an update check through the shared Updater while a progress dialog is shown. Two
 * receivers are registered in onResume and unregistered in onPause: the UpdaterReceiver, and an
 * inner receiver that dismisses the progress dialog on any of four update actions.
 */
package com.ixsatro.lastest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ixsatro.lastest.common.BroadcastSender;
import com.ixsatro.lastest.common.Updater;
import com.ixsatro.lastest.ui.AboutActivity;
import com.ixsatro.lastest.ui.BlackListActivity;
import com.ixsatro.lastest.ui.NavigationBar;
import com.ixsatro.lastest.ui.PrivacyActivity;
import com.ixsatro.lastest.ui.ProgressDialogFragment;
import com.ixsatro.lastest.ui.SettingOpenItem;
import com.ixsatro.lastest.ui.SettingSwitchItem;
import com.ixsatro.lastest.ui.UpdaterReceiver;
import com.ixsatro.latest.utils.MobileInfoUtils;
import com.ixsatro.latest.utils.SpConfig;

public class LastestSettingActivity extends DialogFragmentActivity {
    
	private static final String TAG = "LastestSettingActivity";
	
	private SettingSwitchItem openFloatingIcon;
    private SettingSwitchItem openGesture;
    private SettingSwitchItem openNotificationBar;
    private SettingSwitchItem allowInfocUpload;
    private SettingOpenItem showWalkthrough;
    private SettingOpenItem showUpdate;
    private SettingOpenItem showAbout;

    /**
     * Progress dialog of the most recent update check started from this screen; null until the
     * first check, and afterwards it keeps pointing at the last dialog so the inner receiver can
     * dismiss it.
     */
    private ProgressDialogFragment dialog = null;
    /**
     * Created once in init but registered only while the activity is resumed.
     */
    private UpdaterReceiver receiver;
	/**
	 * Built in init so it already exists when onResume registers it.
	 */
	private MyBroadcastReceiver mReceiver;
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Must follow setContentView, because every item binds to views looked up by id in the
        // inflated layout.
        init();
    }
    
    /*
     * init
     */
    private void init() {
    	mReceiver = new MyBroadcastReceiver();
        NavigationBar navigationBar = (NavigationBar) findViewById(R.id.id_navigation_bar);
        navigationBar.setOnBackButtonClickListener(new NavigationBar.OnBackButtonClickListener() {
            @Override
            public void onBackButtonClicked() {
                finish();
            }
        });
        
        // Each switch row is an inner subclass whose isEnable and onClick overrides tie it to one
        // SpConfig preference.
        openFloatingIcon = new OpenFloatingIcon();
        initSwitchItem(openFloatingIcon, R.id.open_floating_icon, R.string.setting_floating_icon);
        
        openGesture = new OpenGesture();
        initSwitchItem(openGesture, R.id.open_gesture, R.string.setting_gesture);
        
    	openNotificationBar = new OpenNotificationBar();
        initSwitchItem(openNotificationBar, R.id.open_notification_bar, R.string.Setting_notification);
        
        allowInfocUpload = new AllowInfocSwitchBar();
        initSwitchItem(allowInfocUpload, R.id.allow_infoc_upload, R.string.allow_infoc_upload);
        
        showWalkthrough = new ShowWalkthrough();
        initOpenItem(showWalkthrough, R.id.show_walkthrough, R.string.setting_walkthrough, R.drawable.list_corner_round_top);

        showUpdate = new ShowUpdate();
        initOpenItem(showUpdate, R.id.show_update, R.string.setting_update, R.drawable.list_corner_shape);
        // Replaces the plain title that initOpenItem just set with the setting_update string
        // followed by " v" and the version that MobileInfoUtils reports.
        showUpdate.updateTitle(getString(R.string.setting_update) + " v" + 
        		MobileInfoUtils.getAppVersion(getBaseContext()));

        showAbout = new ShowAbout();
        initOpenItem(showAbout, R.id.show_about, R.string.setting_about, R.drawable.list_corner_shape);
        
        // Registered in onResume, not here, so it only receives broadcasts while this screen is in
        // the foreground.
        receiver = new UpdaterReceiver(this);
        
        View vBlackListItem = findViewById(R.id.setting_item_black_list);
        vBlackListItem.setOnClickListener(new BlackListItemOnClickListener());
    }
    
    private void initSwitchItem(SettingSwitchItem item, int viewResId, int titleResId) {
        // Binds the row to its container view and that container's title and checkbox children,
        // then sets the title and both icons before show() is called at the end of the chain.
        item.create(findViewById(viewResId), R.id.title, R.id.checkbox);
        item.setTitle(titleResId)
            .setCheckedIcon(R.drawable.checked_icon)
            .setUncheckedIcon(R.drawable.unchecked_icon)
            .show();
    }
    
    private void initOpenItem(SettingOpenItem item, int viewResId, int titleResId, int backgroundResId) {
        // Open rows bind only a title view and, unlike switch rows, get a background drawable and
        // no show() call.
        item.create(findViewById(viewResId), R.id.title);
        item.setTitle(titleResId)
            .setBackground(backgroundResId);
    }

    /*
     * (non-Javadoc)
     * @see com.ixsatro.lastest.DialogFragmentActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = receiver.getIntentFilter();
        registerReceiver(receiver, filter);

    	// Any of these four BroadcastSender actions makes mReceiver dismiss the current progress
    	// dialog.
    	IntentFilter mFilter = new IntentFilter();
    	mFilter.addAction(BroadcastSender.NOTIFY_NO_NEED_UPDATE);
    	mFilter.addAction(BroadcastSender.NOTIFY_DOWNLOAD_INSTALL);
    	mFilter.addAction(BroadcastSender.NOTIFY_INSTALL);
    	mFilter.addAction(BroadcastSender.NOTIFY_UPDATE_ERROR);
		registerReceiver(mReceiver, mFilter);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
		// Not guarded, so it relies on onResume having registered mReceiver before every pause.
		unregisterReceiver(mReceiver);

        // If unregistering UpdaterReceiver throws, for example because Android rejects an
        // unregistered receiver, the stack trace is printed and the pause continues.
        try {
        	unregisterReceiver(receiver);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    

    /*
     * SettingItem
     */
    
    private void showGestureUsage () {
    	// The usage screen opens only if the gesture preference is on at the moment of the call.
    	if( SpConfig.isOpenGesture( getBaseContext() ) ) {
    		Intent it = new Intent(getBaseContext(), GestureUsageActivity.class);
    		startActivity(it);
    	}
    }

    /**
     * Saves the floating-icon preference and broadcasts the change; turning the icon off also
     * offers the gesture usage screen, which opens only when gestures are enabled.
     */
    class OpenFloatingIcon extends SettingSwitchItem {
        
        @Override
        protected boolean isEnable() {
            return SpConfig.isShowFloatIcon(getBaseContext());
        }

        @Override
        protected void onClick(boolean isEnable) {
            Context context = getBaseContext();
            SpConfig.setFloatIconShowState(context, isEnable);
            BroadcastSender.sendUpdateFloatIcon(context);
            if(!isEnable) showGestureUsage();
        }
    }
    
    /**
     * Turning gestures on saves the preference before showGestureUsage runs, so that method's
     * isOpenGesture check sees true and opens the usage screen; turning them off never opens it.
     */
    class OpenGesture extends SettingSwitchItem {
        
        @Override
        protected boolean isEnable() {
            return SpConfig.isOpenGesture(getBaseContext());
        }

        @Override
        protected void onClick(boolean isEnable) {
            Context context = getBaseContext();
            SpConfig.setOpenGesture(context, isEnable);
            BroadcastSender.sendOpenGesture(context);
            if(isEnable) showGestureUsage();
        }
    }
    
    /**
     * Only saves the notification-bar preference and broadcasts it; there is no other side effect.
     */
    class OpenNotificationBar extends SettingSwitchItem {
        
        @Override
        protected boolean isEnable() {
            return SpConfig.isShowNotificationBar(getBaseContext());
        }

        @Override
        protected void onClick(boolean isEnable) {
            Context context = getBaseContext();
            SpConfig.setShowNotificationBar(context, isEnable);
            BroadcastSender.sendShowNotificationBar(context);
        }
    }
    
    /**
     * Toggling only stores the upload preference, with no broadcast, while the row's title becomes
     * an underlined link to PrivacyActivity.
     */
    class AllowInfocSwitchBar extends SettingSwitchItem {
    	@Override
    	public void show () {
    		super.show();
    		// The listener is attached after super.show(), so it is set on the title after the
    		// base row has been shown.
    		title.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				Log.d( TAG, "ALLOW INFOC TITLE CLICKED" );
    				Intent it = new Intent(getBaseContext(), PrivacyActivity.class);
    		        startActivity(it);
    			}
    		});
    		
    		// ORs the underline bit into the existing paint flags, so any flags already set on the
    		// title are kept.
    		int flag = title.getPaint().getFlags();
    		title.getPaint().setFlags(flag | Paint.UNDERLINE_TEXT_FLAG);
    	}
    	
        @Override
        protected boolean isEnable() {
            return SpConfig.allowInfocUpload(getBaseContext());
        }

        @Override
        protected void onClick(boolean isEnable) {
            Context context = getBaseContext();
            SpConfig.setAllowInfocUpload(context, isEnable);
        }
    }
    
    class ShowWalkthrough extends SettingOpenItem {
        @Override
        protected void onClick() {
        	Intent it = new Intent(getBaseContext(), LaunchActivity.class);
        	// Manual mode makes LaunchActivity show the guide pages at once, skipping its
        	// first-launch check, the scan and the shortcut, and its last page then just closes.
        	it.putExtra( LaunchActivity.START_MODE_KEY, LaunchActivity.START_MODE_MANUAL_LAUNCH );
        	startActivity(it);
        }
    }

    class ShowUpdate extends SettingOpenItem {
        @Override
        protected void onClick() {
        	startCheckUpdate();
        }
    }
    
    /**
     * Does nothing while the Updater reports a download in progress; otherwise it shows a
     * cancelable dialog whose cancel calls updater.cancle, then starts a check with true, where
     * MainActivity's automatic check passes false.
     */
    private void startCheckUpdate() {
        final Updater updater = Updater.getInstance(getBaseContext());
        if(!updater.isDownloading()) {
        	dialog = showProgressDialog(Utils.getString(getBaseContext(), R.string.check_updating), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    updater.cancle();
                } 
            });
        	// The dialog field is assigned before check starts, so a result broadcast that arrives
        	// afterwards finds a dialog to dismiss.
        	updater.check(getBaseContext(), true);
        }
    }
    
    class ShowAbout extends SettingOpenItem {
        @Override
        protected void onClick() {
        	Intent it = new Intent(getBaseContext(), AboutActivity.class);
		    startActivity(it);
        }
    }
    
    class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The null check covers broadcasts that arrive before any check was started here;
			// after a dismissal the field still holds the old dialog, so later broadcasts call
			// dismiss on it again.
			if(dialog != null) {
				dialog.dismiss();
			}
		}
    }
    
    private class BlackListItemOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent( getBaseContext(), BlackListActivity.class);
			startActivity(intent);
		}
    	
    }
    
}
