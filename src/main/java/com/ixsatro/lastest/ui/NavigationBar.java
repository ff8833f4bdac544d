/*
 * A custom title bar that inflates its own layout and configures itself from XML attributes: a
 * title text, an optional left icon, and an optional right image button. Clicks on the back area
 * and on the right button go to listener objects held in fields. The constructor wires both click
 * handlers once, and the handlers read the fields at click time, so the listeners can be set or
 * replaced at any point after inflation. A separate indicator text can be shown, hidden or changed
 * later through setStateText.
 */
package com.ixsatro.lastest.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatro.lastest.R;

public class NavigationBar extends RelativeLayout {
    /**
     * Callbacks are abstract classes rather than interfaces, so callers subclass them, usually
     * anonymously.
     */
    public abstract static class OnBackButtonClickListener {
        abstract public void onBackButtonClicked();
    }
    
    public abstract static class OnRightButtonClickListener {
        abstract public void onRightButtonClicked();
    }

    private OnBackButtonClickListener mBackButtonClickListener;
    private OnRightButtonClickListener mRightButtonClickListener;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Attaching to this view (attachToRoot true) makes the layout's children direct
        // descendants, so the findViewById calls below resolve against it.
        LayoutInflater.from(context).inflate(R.layout.layout_navigation_bar, this, true);
        
        // The TypedArray is used only to read the three attributes and is recycled once the right
        // button is configured.
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NavigationBar);
        final CharSequence strTitle = ta.getText(R.styleable.NavigationBar_android_text);
        final Drawable icon = ta.getDrawable(R.styleable.NavigationBar_android_icon);
        final Drawable rButton = ta.getDrawable(R.styleable.NavigationBar_right_icon);

        TextView titleText = (TextView) findViewById(R.id.id_nvavigation_title);
        if (strTitle != null) {
            titleText.setText(strTitle);
        }

        ImageView titleIcon = (ImageView) findViewById(R.id.id_navigation_icon);
        if (icon != null) {
            titleIcon.setImageDrawable(icon);
        } else {
            // Without an icon attribute the icon takes no space (GONE), so the title shifts into
            // its place.
            titleIcon.setVisibility(View.GONE);
        }
        
        ImageView rightButton = (ImageView) findViewById(R.id.all_selected);
        // The right button is styled and made visible only when right_icon is given; otherwise its
        // visibility stays whatever the layout sets.
        if ( rButton != null) {
            rightButton.setBackgroundResource(R.drawable.button_bg);
            rightButton.setImageDrawable(rButton);
            rightButton.setVisibility(View.VISIBLE);
        }
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mRightButtonClickListener != null) {
                    mRightButtonClickListener.onRightButtonClicked();
                }
            }
        });

        ta.recycle();

        LinearLayout backButton = (LinearLayout) findViewById(R.id.id_back_button);
        backButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mBackButtonClickListener != null) {
                    mBackButtonClickListener.onBackButtonClicked();
                }
            }
        });
    }
    
    /**
     * Visibility is always applied, but a null strText keeps the previous text, so
     * setStateText(false, null) just hides the indicator.
     */
    public void setStateText( boolean blShow, String strText) {
        TextView tv = (TextView)findViewById(R.id.indicator);
        tv.setVisibility(blShow?View.VISIBLE:View.GONE);
        if ( strText != null) {
            tv.setText(strText);
        }
    }

    public void setOnBackButtonClickListener( OnBackButtonClickListener listener) {
        mBackButtonClickListener = listener;
    }
    
    public void setOnRightButtonClickListener( OnRightButtonClickListener listener) {
        mRightButtonClickListener = listener;
    }

    /**
     * Unlike the attribute constructor, this one and the one below only call the superclass, so no
     * child views are inflated and no attributes are read.
     */
    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NavigationBar(Context context) {
        super(context);
    }
}
