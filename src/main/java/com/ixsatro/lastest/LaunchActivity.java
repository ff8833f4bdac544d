/*
 * Acts as the entry screen, either showing three guide pages or going straight to MainActivity,
 * depending on the start-mode extra and the first-launch flag. In default mode on a first launch
 * it inflates the guide layout, runs three scanners on a background task and adds a launcher
 * shortcut; the pages load only after the scan finishes. In default mode on later launches it
 * starts MainActivity and finishes without inflating any layout. Manual mode shows the pages at
 * once, and the last page's close button simply finishes instead of starting MainActivity and
 * marking the first launch as done.
 */
package com.ixsatro.lastest;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixsatro.lastest.common.AsyncTask;
import com.ixsatro.lastest.common.CommonStaticMethods;
import com.ixsatro.lastest.common.TimeCostAnalyzer;
import com.ixsatro.lastest.scanner.AppInstalledScanner;
import com.ixsatro.lastest.scanner.FileDownloadScanner;
import com.ixsatro.lastest.scanner.PhotosScaner;
import com.ixsatro.lastest.ui.CustomFragmentPagerAdapter;
import com.ixsatro.lastest.ui.GuideFragment;

public class LaunchActivity extends FragmentActivity { 
	public static final String START_MODE_KEY = "start_mode";
    public static final int START_MODE_DEFAULT = 0;
    public static final int START_MODE_MANUAL_LAUNCH = 1;
    
    /**
     * Pages are created for indexes 0 to 2, and only the last one gets the close listener.
     */
    private static final int GUIDE_COUNT = 3;
    
    private ViewPager mViewPager;
    private CustomFragmentPagerAdapter mAdapter;
    
    private View mGuideView; 
    private int mStartMode = START_MODE_DEFAULT;
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        if( null != b ) {
        	// Bundle.getInt returns 0 when the key is absent, which equals START_MODE_DEFAULT.
        	mStartMode = b.getInt( START_MODE_KEY );
        }
        
        // A mode value that matches neither case sets no content view and loads nothing.
        switch( mStartMode ) {
        case START_MODE_DEFAULT:
        	if(CommonStaticMethods.isFirstLaunch(getBaseContext())) {
        		setContentView(R.layout.activity_launch);
        		init();
             
                // start scanner
                new ScannerTask().execute();
                // The scan runs on its own task, so the shortcut is added while scanning is still
                // going on.
                addShortCut();
        	}
        	else {
        		startMainActivity();
        		finish();
        	}
        	break;
        case START_MODE_MANUAL_LAUNCH:
    		setContentView(R.layout.activity_launch);
    		init();
            // Manual mode loads the pages right away and does no scan and no shortcut.
            loadPages();
        	break;
        }        
    }
    
    /*
     * init
     */
    private void init() {
        mGuideView = findViewById(R.id.guide_view);
        
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mAdapter = new CustomFragmentPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);  
    }
    
    private void loadPages () {
        for(int i = 0 ; i < GUIDE_COUNT; ++i) {
            GuideFragment f = GuideFragment.newInstance(i);
            mAdapter.addItem(f);
    
            // With GUIDE_COUNT 3 this is true only at i = 2, the last page.
            if(GUIDE_COUNT == i + 1)  {
                f.setCloseButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch( mStartMode ) {
						case START_MODE_DEFAULT:
							startMainActivity();
			                // The first-launch flag is set only when the user closes the last page
			                // in default mode, so leaving the guide earlier means the guide and
			                // the scan run again on the next launch.
			                CommonStaticMethods.setFirstLaunched(getBaseContext());
							break;
						case START_MODE_MANUAL_LAUNCH:
							finish();
							break;
						}
					}
				});
            }
        }
        // Notified once after all pages are added, and the guide view is made visible only after
        // that.
        mAdapter.notifyDataSetChanged(); 
        mGuideView.setVisibility(View.VISIBLE);
    }
    
    private void startMainActivity() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }

    /**
     * 添加快捷方式
     */
    public void addShortCut() {
        // The shortcut is added at most once: the stored flag is set before the broadcast is sent,
        // so it is not retried even if the launcher ignores the request.
        if( !CommonStaticMethods.existShortcut(getBaseContext()) ) {
	        CommonStaticMethods.setShortcut(getBaseContext());
	        ComponentName comp = new ComponentName(getPackageName(), "com.ixsatro.lastest.ui.OneKeyActivity");  
	        
	        Intent shortCutIntent = new Intent(Intent.ACTION_MAIN).setComponent(comp);  
	        shortCutIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
	        shortCutIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);  
	        
	        Intent addIntent = new Intent(Intent.ACTION_MAIN);  
	        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);  
	        // Asks the launcher not to add a second copy of a shortcut it already has.
	        addIntent.putExtra("duplicate", false); //非重复添加
	        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.one_key_open));  
	        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(  
	                        getBaseContext(), R.drawable.ic_launcher));  
	        // Replaces the ACTION_MAIN given in the constructor with the launcher's
	        // install-shortcut broadcast action.
	        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");  
	        sendBroadcast(addIntent);
        }
    }  

    
    /*
     * Scanner Task
     */
    
    class ScannerTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Each complete call records one stage after its scanner returns, and total runs after
            // all three stages.
            TimeCostAnalyzer tca = new TimeCostAnalyzer("system init");
            tca.start();

            FileDownloadScanner fds = new FileDownloadScanner();
            fds.startScan(getBaseContext());
            tca.complete("file download scan");
            
            // app install scanner
            AppInstalledScanner ais = new AppInstalledScanner();
            ais.startScan(getBaseContext());
            tca.complete("install scan");
            
            // photos scanner
            PhotosScaner ps = new PhotosScaner();
            ps.startScan(getBaseContext());
            
            tca.complete("photos scan");
            tca.total();
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Pages load only after all three scans return, so the guide stays hidden while
            // scanning.
            loadPages();            
        }
        
    }
    
}
