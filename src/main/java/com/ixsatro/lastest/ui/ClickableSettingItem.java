/*
 * A settings row view that inflates its own layout and fills a title line and a content line from
 * the title and content XML attributes.
 */
package com.ixsatro.lastest.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatro.lastest.R;

public class ClickableSettingItem extends RelativeLayout {
    
    public ClickableSettingItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public ClickableSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater.from(context).inflate(R.layout.clickable_setting_item, this, true);

        // Reads the ClickableSettingItem styleable from the XML attributes. The array must be
        // recycled once read, as done at the end.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ClickableSettingItem);
            	
        CharSequence strTitle = ta.getText(R.styleable.ClickableSettingItem_title);
    	CharSequence strContent = ta.getText(R.styleable.ClickableSettingItem_content);
        
        // Each text view is made visible only when its attribute is present, so an omitted title
        // or content keeps the layout's own visibility.
        if (strTitle != null) {
        	TextView titleText = (TextView) findViewById(R.id.clickable_setting_item_title);
        	titleText.setText(strTitle);
			titleText.setVisibility(View.VISIBLE);
        }
        
        if (strContent != null) {
        	TextView contentText = (TextView) findViewById(R.id.clickable_setting_item_content);
        	contentText.setText(strContent);
        	contentText.setVisibility(View.VISIBLE);
        }
        
        ta.recycle();
    }
}
