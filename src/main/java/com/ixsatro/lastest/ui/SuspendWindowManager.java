/*
 * Shows and hides two overlay windows held in static, process-wide state: a small draggable icon
 * and a full-screen pie panel that grows out of it. A tap on the icon calls createBigWindow, which
 * inflates WindowBigView, starts the grow animation and adds the panel to the WindowManager.
 * removeWindow later plays the shrink animation and detaches the panel, while mRunning and
 * showingAnim stop overlapping calls. Opening and closing are both broadcast through
 * BroadcastSender. loadData fills the pie in the background and only runs while the panel is up,
 * so it must come after createBigWindow.
 */
package com.ixsatro.lastest.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ixsatro.babyshow.infoc.InfocFloatWinCollect;
import com.ixsatro.lastest.R;
import com.ixsatro.lastest.Utils;
import com.ixsatro.lastest.common.BroadcastSender;
import com.ixsatro.lastest.loader.PieLoaderThread;
import com.ixsatro.lastest.utility.AnimUtils;
import com.ixsatro.latest.utils.SpConfig;

public class SuspendWindowManager extends BaseWindowManager {
    private static final String TAG = "SuspendWindowManager";
    private static WindowSmallView smallWindow;
    private static WindowManager.LayoutParams smallWindowParams;
    static PieViewGroup bigWindow;
    private static WindowManager.LayoutParams bigWindowParams;
    private static WindowBigView backView;
    /**
     * True from createBigWindow until the shrink animation ends; loadData and removeWindow do
     * nothing while it is false.
     */
    private static boolean mRunning = false;
    /**
     * Set only while the shrink animation plays, so a second removeWindow during it is ignored.
     */
    private static boolean showingAnim = false;

    public static void createSmallWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        // At most one icon exists; a call while it is attached does nothing.
        if (smallWindow == null) {
            Log.d(TAG, "create small window");
            smallWindow = new WindowSmallView(context);
            // The view must be built first, because its constructor fills
            // WindowSmallView.viewWidth and viewHeight, which are read below. The field is cleared
            // after each add, so fresh params are built on each creation.
            if (smallWindowParams == null) {
                smallWindowParams = new WindowManager.LayoutParams();
                smallWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                smallWindowParams.format = PixelFormat.RGBA_8888;
                // Not touch-modal and not focusable: touches outside the icon go to the windows
                // behind it, and the icon never takes key focus.
                smallWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                smallWindowParams.width = WindowSmallView.viewWidth;
                smallWindowParams.height = WindowSmallView.viewHeight;
            }
            // Restores the last saved icon position, which WindowSmallView saves after each edge
            // snap.
            PointF pos = SpConfig.getFloatIconPosition(context);
            smallWindowParams.x = (int) pos.x;
            smallWindowParams.y = (int) pos.y;
            // The icon keeps this params object so it can move itself with updateViewLayout while
            // dragged.
            smallWindow.setParams(smallWindowParams);

            windowManager.addView(smallWindow, smallWindowParams);
            setViewVisible(true);
            smallWindowParams = null;
        }
    }

    public static void setViewVisible(boolean visible) {
        if (smallWindow != null) {
            smallWindow.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static void removeSmallWindow(Context context) {
        if (smallWindow != null) {
            Log.d(TAG, "remove small window");
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(smallWindow);
            smallWindow = null;
        }
    }

    @SuppressWarnings("deprecation")
    public static void createBigWindow(final Context context, float startX, float startY) {
        WindowManager windowManager = getWindowManager(context);
        // backView is the guard: only one panel exists at a time, and backView is cleared only at
        // the end of the shrink animation.
        if (backView == null) {
            Log.d(TAG, "create big window");
            backView = new WindowBigView(context);
            backView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            bigWindow = (PieViewGroup) backView.findViewById(R.id.pie_view);
            mRunning = true;
            // The pie's own cancel shrinks the panel back toward the saved icon position.
            bigWindow.setOnCancleListener(new PieViewGroup.OnCancleListener() {
                @Override
                public void OnCancle() {
                    PointF pos = SpConfig.getFloatIconPosition(context);
                    removeWindow(context, pos.x, pos.y);
                }
            });
            startSmallToBigAnimation(context, startX, startY);
            // Unlike the icon, this window is focusable, so Back reaches
            // WindowBigView.dispatchKeyEvent; FLAG_LAYOUT_IN_SCREEN places the full-size window
            // within the entire screen.
            if (bigWindowParams == null) {
                bigWindowParams = new WindowManager.LayoutParams();
                bigWindowParams.x = 0;
                bigWindowParams.y = 0;
                bigWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                bigWindowParams.format = PixelFormat.RGBA_8888;
                bigWindowParams.gravity = Gravity.CENTER;
                bigWindowParams.width = WindowManager.LayoutParams.FILL_PARENT;
                bigWindowParams.height = WindowManager.LayoutParams.FILL_PARENT;
                bigWindowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            }
            windowManager.addView(backView, bigWindowParams);
            bigWindowParams = null;
            BroadcastSender.sendBigWindowOpened(context, true);
        }
    }

    private static void startSmallToBigAnimation(Context context, float startX, float startY) {
        AnimUtils.smallToBigAnim(context, bigWindow, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                // Uses a hardware layer only while animating and goes back to software at the end.
                if (bigWindow != null) {
                    Utils.setLayerToHW(bigWindow);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (bigWindow != null) {
                    Utils.setLayerToSW(bigWindow);
                }
            }
        }, startX, startY);
    }

    public static void removeWindow(final Context context, float startX, float startY) {
        // Reported before the guard, so it runs even when the call is ignored.
        InfocFloatWinCollect.onRemoveBigWindow(context);
        // Ignored while a shrink is already playing or when no panel is open, for example on
        // repeated Back presses.
        if (showingAnim || !mRunning)
            return;
        AnimUtils.bigToSmallAnim(context, bigWindow, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                showingAnim = true;
                if (mRunning) {
                    Utils.setLayerToHW(bigWindow);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showingAnim = false;
                if (mRunning) {
                    Utils.setLayerToSW(bigWindow);
                    mRunning = false;
                }
                // The panel is detached only after the animation, so the animation plays on
                // screen; clearing backView lets createBigWindow build a new panel.
                if (backView != null) {
                    WindowManager windowManager = getWindowManager(context);
                    windowManager.removeView(backView);
                    backView = null;
                }
                BroadcastSender.sendBigWindowOpened(context, false);
            }

        }, startX, startY);
    }


    public static void loadData(final Context context) {
        if (!mRunning) {
            return;
        }
        // The Handler is bound to the main looper, so the pie is notified on the UI thread
        // whatever thread calls onLoadDataFinish.
        final Handler handler = new Handler(Looper.getMainLooper());
        PieLoaderThread loader = new PieLoaderThread(context) {

            @Override
            protected void onLoadDataFinish() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (bigWindow != null) {
                            bigWindow.notifyDataAvaliable();
                        }
                    }
                });
            }
        };
        loader.start();
    }

}
