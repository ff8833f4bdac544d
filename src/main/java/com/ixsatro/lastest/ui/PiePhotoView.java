package com.ixsatro.lastest.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatro.lastest.R;
import com.ixsatro.lastest.loader.ThumbnailLoader;

/**
 * Pie item for a photo: a thumbnail with a title under it.
 */
public class PiePhotoView extends PieBaseView {
    private static final String TAG = "PiePhotoView";
    private ImageView mImage;
    private TextView mText;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public PiePhotoView(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.pie_photo_layout, this);
        mImage = (ImageView) view.findViewById(R.id.image);
        mText = (TextView) view.findViewById(R.id.title);
    }

    /**
     * Decodes the thumbnail on the calling (worker) thread and sets it on the main thread. The
     * small pie thumbnail is kept out of the memory cache, which is keyed by path only, so the
     * photo screen does not get it in place of its larger one.
     */
    public void setImage(String path) {
        // The decode blocks, so this must not be called on the main thread.
        final Bitmap bm = ThumbnailLoader.getInstance(getContext()).loadBitmap(path,
                ThumbnailLoader.MICRO_WIDTH, ThumbnailLoader.MICRO_HEIGHT, false);
        // On a failed decode the view keeps whatever image it had.
        if (bm == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            public void run() {
                // The ImageView is only touched on the main thread.
                mImage.setImageBitmap(bm);
            }
        });
    }

    @Override
    public void setTitle(String title) {
        // Guarded because the inflated layout may have no title view.
        if (mText != null) {
            mText.setText(title);
        }
    }

}
