package com.ixsatro.lastest.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ixsatro.lastest.R;
import com.ixsatro.lastest.Utils;

/**
 * Full-screen backdrop that holds the pie view. A tap on the background or the Back key closes the
 * big window.
 */
public class WindowBigView extends FrameLayout {
    private Context mContext;
    private SharedPreferences mSp;
    public static int viewWidth;
    public static int viewHeight;

    public WindowBigView(Context context) {
        super(context);
        mContext = context;
        mSp = PreferenceManager.getDefaultSharedPreferences(context);
        LayoutInflater.from(context).inflate(R.layout.window_big_background, this);
        View view = findViewById(R.id.window_background);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onfingerDown();
            }
        });
        // Focusable so the window receives key events and can intercept Back below.
        setFocusable(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Back is consumed and closes the overlay; every other key falls through to the normal
        // dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onfingerDown();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    private void onfingerDown() {
        int x = 0;
        int y = 0;
        if (mSp != null) {
            // The fallback position is the right edge at half screen height. The keys are shared
            // with WindowSmallView, but the small icon's position is read through SpConfig, so the
            // two stores may not match.
            x = mSp.getInt(WindowSmallView.SP_KEY_POSITION_X, Utils.getScreenWidth(mContext));
            y = mSp.getInt(WindowSmallView.SP_KEY_POSITION_Y, Utils.getScreenHight(mContext) / 2);
        }
        SuspendWindowManager.removeWindow(this.getContext(), x, y);
    }
}
