/*
 * A pie item view with an image and a title inflated from its own layout. Image loading is posted
 * to the main thread and handed to a LastestDownloadLoader with the file path from the base view
 * and a drawable. setAlpha fades both the image drawable and the title text.
 */
package com.ixsatro.lastest.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatro.lastest.R;
import com.ixsatro.lastest.loader.LastestDownloadLoader;

public class PieAppView extends PieBaseView {
    private static final String TAG = "PieAppView";
    private ImageView mImage;
    private TextView mText;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private LastestDownloadLoader mLoader;

    public PieAppView(Context context) {
        super(context);
        // Inflating with this as root attaches the layout directly, so its children are found
        // through the returned view.
        View view = LayoutInflater.from(context).inflate(R.layout.pie_app_layout, this);
        mImage = (ImageView) view.findViewById(R.id.image);
        mText = (TextView) view.findViewById(R.id.title);
        mLoader = new LastestDownloadLoader(context);
    }

    /**
     * alpha uses the 0–255 drawable range; a missing drawable is skipped, while the title's color
     * list always gets the new alpha.
     */
    public void setAlpha(int alpha) {
        if (mImage.getDrawable() != null) {
            mImage.getDrawable().setAlpha(alpha);
        }
        mText.setTextColor(mText.getTextColors().withAlpha(alpha));
    }

    public void setImage(final Drawable d) {
        // Posted to the main looper so setImage can be called from any thread; getFilePath is read
        // when the post runs, not when setImage is called.
        mMainHandler.post(new Runnable() {
            public void run() {
                mLoader.loadImage(getFilePath(), d, mImage);
            }
        });
    }

    @Override
    public void setTitle(String title) {
        if (mText != null) {
            mText.setText(title);
        }
    }

    public void setTextVisiable(boolean visiable) {
        if (mText != null) {
            mText.setVisibility(visiable ? View.VISIBLE : View.GONE);
        }
    }

    public Drawable getImageDrawable() {
        return mImage.getDrawable();
    }

}
