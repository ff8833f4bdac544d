/*
 * Full-screen pager over photos from one LastestPhotosCache entry, opened with the entry key and
 * the path of the photo to show first. onCreate reads the intent and wires the pager, then a
 * background task collects file paths from the cache, adds one lazily built page per path and
 * jumps to the selected photo. Each page loads its bitmap on a thread pool into a zoomable
 * GestureImageView, and a single tap on any page toggles the header. Selecting a page updates the
 * "position/total" title and resets that page's zoom.
 */
package com.ixsatro.lastest.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.polites.android.GestureImageView;
import com.ixsatro.lastest.LastestPhotosActivity;
import com.ixsatro.lastest.R;
import com.ixsatro.lastest.cache.LastestPhotosCache;
import com.ixsatro.lastest.common.AsyncTask;
import com.ixsatro.lastest.loader.ThumbnailLoader;
import com.ixsatro.lastest.utility.BasePagerView;
import com.ixsatro.lastest.utility.MyPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotosDetailActivity extends Activity {
    protected static final String TAG = "BabyRecordDiatil";
    /**
     * Intent extras: KEY_TIME is an int used as the cache key, KEY_IMAGE the file path of the
     * photo to open on.
     */
    public static final String KEY_TIME = "image_time"; 
    public static final String KEY_IMAGE = "image_id";

    private View header;
    private ViewPager mViewPager; // viewpager
    private MyPagerAdapter viewPagerAdaper;
    /**
     * Set only when loading finishes; a page change before that would show a total of 0.
     */
    private int sumNumber = 0;
    private TextView title; // 顶部标题
    private int mSelectImageKey;
    private String mSelectImagePath;
    
    private ArrayList<String> mPhotosList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_show_viewpager);
        init();
        // init must run first: it reads mSelectImageKey and creates the adapter that onPostExecute
        // fills.
        new LoadPhotosTask().execute(mSelectImageKey);
    }
    
    @Override
    protected void onPause() {
        StatService.onPause(this);
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        StatService.onResume(this);
        super.onResume();
    }

    class LoadPhotosTask extends AsyncTask<Integer, Void, List<String>> {

        @Override
        protected List<String> doInBackground(Integer... baby_time) {
            ArrayList<LastestPhotosActivity.ImageInfo> values = LastestPhotosCache.getInstance().get(baby_time[0]);
            for (LastestPhotosActivity.ImageInfo info : values) {
                mPhotosList.add(info.strFilePath);
            }
            return mPhotosList;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            for (String path : result) {
                // Pages are added in list order, so a pager position equals the index of its path
                // in mPhotosList.
                viewPagerAdaper.addView(new PictureView(getBaseContext(), path));
            }
            viewPagerAdaper.notifyDataSetChanged();
            // If the selected path is not in the list, the first photo is shown and the title
            // reads "1/N".
            int index = Math.max(0, mPhotosList.indexOf(mSelectImagePath));
            // smoothScroll false jumps straight to the selected photo without animating through
            // earlier pages.
            mViewPager.setCurrentItem(index , false);
            sumNumber = result.size();
            // For example, the third of five photos gives index 2 and the title "3/5".
            title.setText(String.valueOf(index + 1) + "/" + sumNumber);
        }
    }

    private void init() {
        // A missing time extra gives -1, which is passed as the cache key unchanged.
        mSelectImageKey = getIntent().getIntExtra(KEY_TIME, -1);
        mSelectImagePath = getIntent().getStringExtra(KEY_IMAGE);
        
        title = (TextView) findViewById(R.id.indicator_text);
        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        header = findViewById(R.id.header);
        viewPagerAdaper = new MyPagerAdapter();
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setOnPageChangeListener(new MyPageChangeListener());
        mViewPager.setAdapter(viewPagerAdaper);
        // Keeps one page on each side of the current one alive; others may be destroyed and
        // rebuilt through onCreate.
        mViewPager.setOffscreenPageLimit(1);
    }

    /**
     * Runs when a page becomes current: the title shows the 1-based position, and the zoom is
     * reset so a page zoomed earlier reopens at its initial scale.
     */
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            PictureView pictureView = (PictureView)viewPagerAdaper.getView(position);
            title.setText(String.valueOf(position + 1) + "/" + sumNumber);
            pictureView.reset();
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

    /**
     * Holds only the path until the adapter calls onCreate, which inflates the page and starts its
     * image load.
     */
    class PictureView extends BasePagerView {
        private GestureDetector mGestureDetector;
        private Context mContext;
        private String mImagePath;
        private View contentView;

        public PictureView(Context context, String imagePath) {
            mContext = context;
            mImagePath = imagePath;
            mGestureDetector = new GestureDetector(mContext, new MySimpleGesture());
        }

        @SuppressWarnings("deprecation")
        @Override
        public View onCreate(int id) {
            contentView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.picture_detail_grid_item, null);
            setImageView(mImagePath, (FrameLayout) contentView.findViewById(R.id.picture));
            return contentView;
        }

        private void setImageView(String imagePath, FrameLayout pictureContainer) {
            // With an empty path nothing is added, so the container keeps the layout's content and
            // reset finds no GestureImageView.
            if (!TextUtils.isEmpty(imagePath)) {
                GestureImageView imageview = new GestureImageView(mContext);
                imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Zoom range is 0.1x to 10x of the CENTER_INSIDE fit.
                imageview.setMaxScale(10);
                imageview.setMinScale(0.1f);
                imageview.setRecycle(true);
                imageview.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        mGestureDetector.onTouchEvent(event);
                        // Returning false leaves the event to GestureImageView for pan and zoom;
                        // the detector only watches for single taps.
                        return false;
                    }
                });
                // Clearing first makes the GestureImageView child 0, which reset relies on when it
                // casts getChildAt(0).
                pictureContainer.removeAllViews();
                pictureContainer.addView(imageview);
                // The thread pool executor lets images of neighbouring pages load in parallel
                // instead of one after another.
                new LoadImageTask(PhotosDetailActivity.this.getBaseContext(), imageview).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
            }
        }

        private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                showOrHideStateBar();
                return super.onSingleTapConfirmed(e);
            }

        }

        /**
         * 重置ImageView
         */
        private void reset() {
            // contentView is null until onCreate has run, so resetting a page not yet built does
            // nothing.
            if (contentView != null) {
                FrameLayout pictureContainer = (FrameLayout) contentView.findViewById(R.id.picture);
                if (pictureContainer != null) {
                    GestureImageView imageView = (GestureImageView) pictureContainer.getChildAt(0);
                    if (imageView != null) {
                        imageView.reset();
                    }
                }
            }
        }
    }

    class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private Context mContext;
        private ThumbnailLoader mThumbnailLoader;
        /**
         * Held weakly so a pending load does not keep a destroyed page's view alive; a collected
         * view is skipped in onPostExecute.
         */
        private WeakReference<GestureImageView> mImageViewReference;

        public LoadImageTask(Context context, GestureImageView imageView) {
            mContext = context;
            mImageViewReference = new WeakReference<GestureImageView>(imageView);
            mThumbnailLoader = ThumbnailLoader.getInstance(mContext);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Loads at the loader's LARGE dimensions rather than thumbnail size.
            return mThumbnailLoader.loadBitmap(params[0], ThumbnailLoader.LARGE_WIDTH, ThumbnailLoader.LARGE_HEIGHT, false);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A failed load is only logged; the image view stays empty.
            if (bitmap == null) {
                Log.d(TAG, "bitmap is null");
            }
            if (mImageViewReference != null && bitmap != null) {
                final GestureImageView imageV = mImageViewReference.get();
                if (imageV != null) {
                    imageV.setImageBitmap(bitmap);
                }
            }
        }

    }

    private void showOrHideStateBar() {
        // isShown is also false when an ancestor is hidden; the animation starts before the
        // visibility change so it plays on the view.
        if (header.isShown()) {
            header.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_out));
            header.setVisibility(View.INVISIBLE);
        } else {
            header.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_in));
            header.setVisibility(View.VISIBLE);
        }
    }
}
