/*
 * A full-screen activity that shows a pie view with an opening scale animation and closes with a
 * reverse animation before finishing. On create it starts a loader thread whose completion is
 * posted back to the main thread to tell the pie view its data is ready, and it starts two
 * services. Tapping the background, the pie view's cancel callback and the back key all go through
 * closeView, which the isShowingAnimation flag guards. onStart and onStop send a broadcast pair
 * marking the large window as open and then closed.
 */
package com.ixsatro.lastest.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;

import com.ixsatro.lastest.R;
import com.ixsatro.lastest.Utils;
import com.ixsatro.lastest.WindowService;
import com.ixsatro.lastest.common.BroadcastSender;
import com.ixsatro.lastest.loader.PieLoaderThread;
import com.ixsatro.lastest.services.ContentService;
import com.ixsatro.lastest.utility.AnimUtils;

public class OneKeyActivity extends Activity {

    private PieViewGroup pie_view ;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from an animation's start to its end; closeView checks it so a close request during the
     * open or close animation is dropped rather than starting a second animation.
     */
    private boolean isShowingAnimation = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shortcut_onekey);
        View background = findViewById(R.id.background);
        background.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                closeView();
            }
        });
        pie_view = (PieViewGroup)findViewById(R.id.pie_view);
        pie_view.setOnCancleListener( new PieViewGroup.OnCancleListener() {
            
            @Override
            public void OnCancle() {
                closeView();
            }
        });
        // Starts the open animation before data arrives; the pie view is told about data later
        // through notifyDataAvaliable.
        startSmallToBigAnimation( -1, -1);
        startLoadData();
        Context c = getBaseContext();
        c.startService( new Intent( c, ContentService.class));
        c.startService( new Intent( c, WindowService.class));
    }

    private void closeView() {
        if ( !isShowingAnimation) {
            startBigToSmallAnimation( -1, -1);
        }
    }
    
    /**
     * The completion callback is posted to the main looper so pie_view is only touched on the UI
     * thread, whichever thread calls onLoadDataFinish.
     */
    private void startLoadData() {
        new PieLoaderThread(getApplicationContext()) {

            @Override
            protected void onLoadDataFinish() {
                mMainHandler.post( new Runnable() {

                    @Override
                    public void run() {
                        pie_view.notifyDataAvaliable();
                    }
                });
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        closeView();
    }
    
    /**
     * The click coordinates are not used; AnimUtils always receives -1, -1 here and in the close
     * animation.
     */
    private void startSmallToBigAnimation( int clickX, int clickY) {
        AnimUtils.smallToBigAnim(getBaseContext(), pie_view, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if ( pie_view != null) {
                    // A layer change brackets each animation: setLayerToHW at start, setLayerToSW
                    // at end, in both animation methods.
                    Utils.setLayerToHW(pie_view);
                }
                isShowingAnimation = true;
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                if ( pie_view != null) {
                    Utils.setLayerToSW(pie_view);
                }
                isShowingAnimation = false;
            }
        }, -1, -1);
    }
    
    private void startBigToSmallAnimation( int clickX, int clickY) {
        AnimUtils.bigToSmallAnim(getBaseContext(), pie_view, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if ( pie_view != null) {
                    Utils.setLayerToHW(pie_view);
                }
                isShowingAnimation = true;
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                if ( pie_view != null) {
                    Utils.setLayerToSW(pie_view);
                }
                isShowingAnimation = false;
                // The view is hidden and the activity finished only when the close animation ends,
                // so back or an outside tap never skips the animation.
                pie_view.setVisibility( View.INVISIBLE);
                finish();
            }
        }, -1, -1);
    }
    
    @Override
    protected void onStart() {
        // Any floating window is removed while this activity is in front; the opened=true
        // broadcast here is paired with opened=false in onStop.
        SuspendWindowManager.removeWindow( getBaseContext(), -1, -1);
        BroadcastSender.sendBigWindowOpened( getBaseContext(), true);
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        BroadcastSender.sendBigWindowOpened( getBaseContext(), false);
        super.onStop();
    }
}
