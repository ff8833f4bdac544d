/*
 * Full-screen backdrop around the pie panel. A tap on the backdrop or a Back press closes the
 * panel by shrinking it toward the saved icon position.
 */
package com.ixsatro.lastest.ui;

import android.content.Context;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ixsatro.lastest.R;
import com.ixsatro.latest.utils.SpConfig;

public class WindowBigView extends FrameLayout {
    private Context mContext;
    public static int viewWidth;
    public static int viewHeight;

    public WindowBigView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.window_big_background, this);
        View view = findViewById(R.id.window_background);
        // Taps on the backdrop close the panel.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onfingerDown();
            }
        });
        // Focus is needed for key events, Back included, to reach dispatchKeyEvent.
        setFocusable(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Back is consumed here rather than passed on, so the panel closes; other keys keep their
        // normal handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onfingerDown();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    private void onfingerDown() {
        // Shrinks towards the icon's position, stored by WindowSmallView through SpConfig.
        PointF pos = SpConfig.getFloatIconPosition(mContext);
        SuspendWindowManager.removeWindow(this.getContext(), pos.x, pos.y);
    }
}
