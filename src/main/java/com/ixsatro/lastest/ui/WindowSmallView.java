/*
 * Floating icon that the user drags around the screen. Releasing it snaps it to the nearer side
 * edge and saves that position, while a short tap opens the pie panel in its place. Touch events
 * drive everything: ACTION_DOWN records the start point, ACTION_MOVE moves the window through its
 * LayoutParams, and ACTION_UP either snaps or opens. A Scroller paced by a CountDownTimer animates
 * the snap, and a Stopwatch dims the icon when it is left untouched.
 */
package com.ixsatro.lastest.ui;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.ixsatro.babyshow.infoc.InfocFloatWinCollect;
import com.ixsatro.lastest.R;
import com.ixsatro.lastest.Utils;
import com.ixsatro.lastest.common.TimeCostAnalyzer;
import com.ixsatro.latest.utils.SpConfig;
import com.ixsatro.latest.utils.Stopwatch;

public class WindowSmallView extends LinearLayout {

    private static final String TAG = "WindowSmallView";
    public static final String SP_KEY_POSITION_X = "position_x";
    public static final String SP_KEY_POSITION_Y = "position_y";
    /**
     * 记录小悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录小悬浮窗的高度
     */
    public static int viewHeight;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;

    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams mParams;

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float xInScreen;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float yInScreen;

    /**
     * 记录手指按下时在屏幕上的横坐标的值
     */
    private float xDownInScreen;

    /**
     * 记录手指按下时在屏幕上的纵坐标的值
     */
    private float yDownInScreen;

    /**
     * 记录手指按下时在小悬浮窗的View上的横坐标的值
     */
    private float xInView;

    /**
     * 记录手指按下时在小悬浮窗的View上的纵坐标的值
     */
    private float yInView;

    /**
     * 记录屏幕宽度
     */
    private static int screenWidth;

    /**
     * Computes the x positions of the edge snap; they are read on each timer tick.
     */
    private Scroller mScroller;

    /**
     * False while a snap runs, so a release during it does not start a second snap.
     */
    private boolean isAnimFinish = true;
    /**
     * Set once the icon is removed for the panel; it stops pending snap timers from updating a
     * detached window, which WindowManager rejects.
     */
    private boolean isViewRemove = false;
    private GestureDetector mGestureDetector;

    private final static int TRANSPARENT_DELAY = 3000;

    private ImageView mImageView;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * timeIsUp swaps in the translucent icon. reset is called on construction and on every touch,
     * and each touch also restores the opaque icon.
     */
    private Stopwatch mStopwatch = new Stopwatch(TRANSPARENT_DELAY) {

        @Override
        public void timeIsUp() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Log.d(TAG, "SET ALPHA");
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.small_window_icon_trans));
            }
        }
    };

    @SuppressWarnings("deprecation")
    public WindowSmallView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.window_small, this);
        View view = findViewById(R.id.small_window_layout);
        // Static size read by SuspendWindowManager to size the window, so it is only valid after a
        // view has been constructed.
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        mGestureDetector = new GestureDetector(context, new MySimpleGesture());
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Screen width is captured once here and used as the right-hand snap target.
        screenWidth = metrics.widthPixels;
        mScroller = new Scroller(getContext(), new AccelerateInterpolator());
        mImageView = (ImageView) findViewById(R.id.image);
        mStopwatch.reset();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        mStopwatch.reset();
        mImageView.setImageDrawable(getResources().getDrawable(R.drawable.small_window_icon));
        // The detector is fed every event, but its result does not change the handling below.
        mGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "ACTION_DOWN, x=" + x + " y=" + y);
                xInView = x;
                yInView = y;
                xDownInScreen = event.getRawX();
                // Raw Y is reduced by the status bar height so it can be compared with, and
                // written into, mParams.y.
                yDownInScreen = event.getRawY() - Utils.getStatusBarHeight(getContext());
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - Utils.getStatusBarHeight(getContext());
                break;
            case MotionEvent.ACTION_MOVE:
                Log.i(TAG, "ACTION_MOVE, x=" + x + " y=" + y);
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - Utils.getStatusBarHeight(getContext());
                // Movement under the tap threshold leaves the window still, so a slightly shaky
                // tap does not nudge the icon.
                if (!isViewCanNotMove())
                    updateViewPosition(xInScreen, yInScreen);
                break;
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "ACTION_UP, x=" + x + " y=" + y);
                if (isViewCanNotMove()) {
                    // Within the threshold the release counts as a tap; isFastDoubleClick filters
                    // out a quick repeat.
                    if (!Utils.isFastDoubleClick()) {
                        openBigWindow();
                        startLoadData();
                    }
                } else {
                    // Otherwise the drag ends with a snap to the nearer edge.
                    resetPosition((int) x, (int) y);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private void startLoadData() {
        // Must follow openBigWindow, since loadData returns early until createBigWindow has set
        // the panel running.
        SuspendWindowManager.loadData(getContext());
        setClickable(false);
    }

    /**
     * True when the finger ended less than 30 pixels from where it went down. A move of 10 and 20
     * gives a distance of about 22.4, which is a tap; a move of 18 and 24 gives exactly 30, which
     * is a drag.
     */
    private boolean isViewCanNotMove() {
        float xDistance = xInScreen - xDownInScreen;
        float yDistance = yInScreen - yDownInScreen;
        if ((float) Math.sqrt(xDistance * xDistance + yDistance * yDistance) < 30.0f) {
            return true;
        }
        return false;
    }

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    private void updateViewPosition(float xInScreen, float yInScreen) {
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }

    private void resetPosition(int startX, int startY) {
        // Compares the icon's center with the screen's. With a screen 1080 wide and an icon 100
        // wide, x 500 gives a center of 550, which is not below 540, so the icon goes right; x 480
        // gives 530 and goes left.
        if (mParams.x + WindowSmallView.viewWidth / 2 >= screenWidth / 2) {
            if (isAnimFinish)
                moveToRight();
        } else {
            if (isAnimFinish)
                moveToLeft();
        }
    }

    private void moveToRight() {
        // Scrolls only x, by the distance from the current position to screenWidth; y stays put.
        mScroller.startScroll(mParams.x, mParams.y, screenWidth - mParams.x, 0);
        isAnimFinish = false;
        if (!mScroller.isFinished()) {
            // Ticks every 10 ms for the scroller's duration, stepping the window to the scroller's
            // current x.
            CountDownTimer timer = new CountDownTimer(mScroller.getDuration(), 10) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (!isViewRemove) {
                        mScroller.computeScrollOffset();
                        mParams.x = mScroller.getCurrX();
                        windowManager.updateViewLayout(WindowSmallView.this, mParams);
                    }
                }

                @Override
                public void onFinish() {
                    if (!isViewRemove) {
                        // The last tick can stop short of the target, so the end position is set
                        // exactly. It is then saved, to place the next icon and to anchor the
                        // panel's grow and shrink.
                        mParams.x = screenWidth;
                        windowManager.updateViewLayout(WindowSmallView.this, mParams);
                        recordCurrntPosition();
                        SpConfig.setFloatIconPosition(getContext(), screenWidth, mParams.y);
                        isAnimFinish = true;
                    }
                }
            };
            timer.start();
        }
    }

    private void moveToLeft() {
        // Mirror of moveToRight, with the left edge at x 0 as the target.
        mScroller.startScroll(mParams.x, mParams.y, -mParams.x, 0);
        isAnimFinish = false;
        if (!mScroller.isFinished()) {
            CountDownTimer timer = new CountDownTimer(mScroller.getDuration(), 10) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (!isViewRemove) {
                        mScroller.computeScrollOffset();
                        mParams.x = mScroller.getCurrX();
                        windowManager.updateViewLayout(WindowSmallView.this, mParams);
                    }
                }

                @Override
                public void onFinish() {
                    if (!isViewRemove) {
                        mParams.x = 0;
                        windowManager.updateViewLayout(WindowSmallView.this, mParams);
                        recordCurrntPosition();
                        SpConfig.setFloatIconPosition(getContext(), 0, mParams.y);
                        isAnimFinish = true;
                    }
                }
            };
            timer.start();
        }
    }

    private void recordCurrntPosition() {
        SpConfig.setFloatIconPosition(getContext(), mParams.x, mParams.y);
    }

    private void openBigWindow() {
        InfocFloatWinCollect.onOpenBigWindow(getContext());
        TimeCostAnalyzer tca = new TimeCostAnalyzer(TAG);
        // The icon is detached before the panel is added, and the panel grows out of the saved
        // position rather than the icon's current one.
        SuspendWindowManager.removeSmallWindow(getContext());
        tca.complete("REMOVE SMALL WINDOW");
        PointF pos = SpConfig.getFloatIconPosition(getContext());
        SuspendWindowManager.createBigWindow(getContext(), (int) pos.x, (int) pos.y);
        tca.complete("CREATE BIG WINDOW");
        // Stops any snap timer still running from touching the now detached window.
        isViewRemove = true;
        tca.total();
    }


    /**
     * Only logs a long press; tap confirmation keeps the default behaviour.
     */
    private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }


        @Override
        public void onLongPress(MotionEvent e) {
            Log.i(TAG, "onLongPress");
            super.onLongPress(e);
        }
    }
}
