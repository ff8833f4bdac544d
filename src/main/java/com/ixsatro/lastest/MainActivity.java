/*
 * Home screen with four category buttons and a settings button, each opening its own activity,
 * plus four labels that show counts. On creation it wires the buttons, refreshes the download and
 * install caches on a separate thread, starts WindowService and ContentService, and runs an
 * automatic update check unless a download is in progress. Counts come from one task per label on
 * the thread pool, keyed by the label's view id, both from eventInit and on every onStart. The
 * UpdaterReceiver is registered in onResume and unregistered in onPause, next to the analytics
 * resume and pause calls.
 */
package com.ixsatro.lastest;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.ixsatro.babyshow.infoc.InfoCAppStartUp;
import com.ixsatro.lastest.cache.CachedAppAccessSource;
import com.ixsatro.lastest.cache.CachedDownloadSource;
import com.ixsatro.lastest.cache.CachedInstallSource;
import com.ixsatro.lastest.cache.CachedPictureSource;
import com.ixsatro.lastest.common.AsyncTask;
import com.ixsatro.lastest.common.Updater;
import com.ixsatro.lastest.services.ContentService;
import com.ixsatro.lastest.ui.UpdaterReceiver;

import java.lang.ref.WeakReference;
import java.util.List;

public class MainActivity extends DialogFragmentActivity {
	
	private static final String TAG = "MainActivity";

	/**
	 * Holds the photos, downloads, installs and apps labels in that order; each element's view id
	 * chooses the branch that LoadLastestCountTask runs.
	 */
	private TextView[] textViewArray;
    
	private UpdaterReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
  
        // eventInit already calls updateLastestCount and onStart calls it again, so on first
        // creation every count loads twice.
        eventInit();
        startUpdateCache();

        startService( new Intent(this, WindowService.class) );
        startService( new Intent(this, ContentService.class) );
        
        // Must exist before onResume, because registerBroadcast reads its intent filter.
        receiver = new UpdaterReceiver(this);

        final Updater updater = Updater.getInstance(getBaseContext());
        if(!updater.isDownloading()) {
        	// auto check
        	updater.check(getBaseContext(), false);
        }
    }

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		updateLastestCount();
	}

    /*
     * (non-Javadoc)
     * @see com.ixsatro.lastest.DialogFragmentActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        registerBroadcast();

        debugAlert();
        
		InfoCAppStartUp.onResume(getBaseContext(), "MainAtivity");
		StatService.onResume(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Unregistered before super.onPause; a failure is caught inside unRegisterBroadcast.
        unRegisterBroadcast();
        super.onPause();
        
		InfoCAppStartUp.onPause(getBaseContext(), "MainAtivity");
		StatService.onPause(this);
    }

    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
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
     * Event Init
     */
    private void startUpdateCache() {
    	// A plain thread refreshes the download cache and then the install cache; the count tasks
    	// started in eventInit run at the same time, so nothing orders them relative to this
    	// refresh.
    	new Thread( new Runnable() {

			@Override
			public void run() {
				CachedDownloadSource.getInstance().updateCache( getBaseContext() );
				CachedInstallSource.getInstance().updateCache( getBaseContext() );
			}
    		
    	}).start();
    }
    
    private void eventInit() { 
        LinearLayout photosButton = (LinearLayout) findViewById(R.id.id_activity_main_photos_btn);
        photosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(getBaseContext(), LastestPhotosActivity.class);
                startActivity(intent);
            }
        });
        
        LinearLayout downloadButton = (LinearLayout) findViewById(R.id.id_activity_main_downloads_btn);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(getBaseContext(), LastestDownloadActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout installButton = (LinearLayout) findViewById(R.id.id_activity_main_installs_btn);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(getBaseContext(), LastestInstallActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout openButton = (LinearLayout) findViewById(R.id.id_activity_main_apps_btn);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(getBaseContext(), LastestOpenActivity.class);
                startActivity(intent);
            }
        });
                
        View settingButton = findViewById(R.id.setting_btn);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(getBaseContext(), LastestSettingActivity.class);
                startActivity(intent);
            }
        });
        
        textViewArray = new TextView[] { (TextView) findViewById(R.id.photos_text),
            									(TextView) findViewById(R.id.downloads_text),
            									(TextView) findViewById(R.id.installs_text),
            									(TextView) findViewById(R.id.apps_text) };
        
    	updateLastestCount();
    }

    private void updateLastestCount() {
    	for(int i = 0; i < textViewArray.length; ++i) {
    		// Each label gets its own task on the shared thread-pool executor.
    		new LoadLastestCountTask(getBaseContext(), textViewArray[i]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
    }
    
    /**
     * Counts the non-null entries from one cached source, chosen by the label's id, and writes
     * "label(count)" into the label, which it holds only through a weak reference.
     */
    class LoadLastestCountTask extends AsyncTask<Void, Void, Integer> {
    	
    	private WeakReference<TextView> mTextViewReference;
    	private Context mContext;
    	
    	private String mContentText;
    	private int mCount;
    	private int resId;
    	
    	public LoadLastestCountTask( Context context , TextView textView) {
    		mCount = 0;
    		mContentText = "";
    		mContext = context;
    		
    		mTextViewReference = new WeakReference<TextView>(textView);
    		// The id is read here, on the calling thread, so doInBackground never has to touch the
    		// view.
    		resId = textView.getId();
    	}
    	
    	@Override
    	protected Integer doInBackground(Void... params) {
    		// An id that matches no case leaves an empty label and a count of 0, which displays as
    		// "(0)".
    		switch (resId) {
    		case R.id.installs_text:
    			mContentText = Utils.getString(mContext, R.string.btn_installs);
    			List<CachedInstallSource.LastestInstallInformation> allInstallInfs = 
    								CachedInstallSource.getInstance().getInstallsInf(getBaseContext(), Constants.APP_LOAD_DATA_NUM, -1L);
    			for(CachedInstallSource.LastestInstallInformation installInfo : allInstallInfs) {
    				if( null != installInfo ) {
    					mCount++;
    				}
    			}
    			break;
    		case R.id.downloads_text:
    			mContentText = Utils.getString(mContext, R.string.btn_downloads);
    			List<CachedDownloadSource.LastestDownloadFileInformation> downloadFileInfsList  = 
    									CachedDownloadSource.getInstance().getDownloadsInf(getApplicationContext(), Constants.APP_LOAD_DATA_NUM, -1L, true);
    			for( CachedDownloadSource.LastestDownloadFileInformation info : downloadFileInfsList ) {
    				if ( null != info ) {
    					mCount++;
    				}
    			}
    			break;
    		case R.id.photos_text:
    			mContentText = Utils.getString(mContext, R.string.btn_photos);
    			List<CachedPictureSource.LastestPhotoInformation> allPhotosInf = 
    									CachedPictureSource.getInstance().getPhotosInf(mContext, -1, Constants.LASTEST_DAY_MAX);
    			// Unlike the other categories, a photo counts only if its path is an image and the
    			// file still exists; photos are read with LASTEST_DAY_MAX rather than
    			// APP_LOAD_DATA_NUM.
    			for( CachedPictureSource.LastestPhotoInformation ldpi : allPhotosInf ) {
    				if( null != ldpi
    					&& Utils.isImage(ldpi.strFilePath) 
    					&& Utils.isExistFile(ldpi.strFilePath)) {
    					mCount++;
    				}
    			}
    			break;
    		case R.id.apps_text:
    			mContentText = Utils.getString(mContext, R.string.btn_apps);
    			List<CachedAppAccessSource.LastestAppAccessInformation> accessDatas = 
    					CachedAppAccessSource.getInstance().getAppAccessInf(getBaseContext(), Constants.APP_LOAD_DATA_NUM, -1L );
    			for( CachedAppAccessSource.LastestAppAccessInformation laai : accessDatas ) {
    				if ( null != laai ) {
    					mCount++;
    				}
    			}
    			break;
    		}
    		return mCount;
    	}
    	
    	@Override
    	protected void onPostExecute(Integer result) {
    		super.onPostExecute(result);
    		if ( null != mTextViewReference ) {
    			// The view may have been collected by the time the task finishes, in which case no
    			// text is set.
    			TextView textView = mTextViewReference.get();
    		
    			if ( null != textView ) {
    				// For example, a downloads result of 5 shows the btn_downloads string followed
    				// by "(5)".
    				textView.setText( mContentText + "(" + result + ")" );
    			}
    		}
    	}
    }
    
    /*
     * Broadcast
     */
    
    protected void registerBroadcast() {
        IntentFilter filter = receiver.getIntentFilter();
        registerReceiver(receiver, filter);
    }

    protected void unRegisterBroadcast() {
        try {
        	// If unregistering throws, for example because Android rejects a receiver that is not
        	// registered, the stack trace is printed and the pause continues.
        	unregisterReceiver(receiver);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    
    /*
     * Debug
     */
    
    private void debugAlert() {
    }
    
}
