package com.ixsatro.lastest.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.ixsatro.babyshow.infoc.InfocFloatWinCollect;
import com.ixsatro.lastest.Constants;
import com.ixsatro.lastest.DialogFragmentActivity;
import com.ixsatro.lastest.LastestDownloadActivity;
import com.ixsatro.lastest.LastestInstallActivity;
import com.ixsatro.lastest.LastestOpenActivity;
import com.ixsatro.lastest.LastestPhotosActivity;
import com.ixsatro.lastest.R;
import com.ixsatro.lastest.utility.AnimUtils;

import java.util.List;

/**
 * Round pie: the centre disk holds four sectors, one per group (clockwise from the top: installs,
 * downloads, opened apps, photos); the chosen group's items stand on the outer ring at their
 * angle. Tapping a sector switches the group, tapping an item opens its screen with the item
 * preselected.
 */
public class PieViewGroup extends ViewGroup {
    private static final String TAG = "PieViewGroup";
    /**
     * Four groups of 90 degrees each; the sector drawing, label placement and tap math all rely on
     * it.
     */
    private static final int GROUP_COUNT = 4;
    // Centre disk radius as a part of the pie radius.
    private static final float INNER_RATIO = 0.45f;
    private static final long TRANSLATE_TIME = 300;

    public interface OnCancleListener {
        void OnCancle();
    }

    private OnCancleListener mListener;
    // Item tag of the group on the ring: 0 installs, 1 downloads, 2 opened apps, 3 photos
    private int mCurrentTag = 0;
    private final String[] mLabels = new String[GROUP_COUNT];
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mInnerRect = new RectF();
    private float mTextSize;

    private final OnClickListener mItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            openItem((PieBaseView) v);
        }
    };

    public PieViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        mLabels[0] = context.getString(R.string.pie_install);
        mLabels[1] = context.getString(R.string.pie_download);
        mLabels[2] = context.getString(R.string.pie_open);
        mLabels[3] = context.getString(R.string.pie_photo);
        mBackgroundPaint.setColor(context.getResources().getColor(R.color.pie_background));
        mFanPaint.setColor(context.getResources().getColor(R.color.pie_fan));
        mLinePaint.setColor(context.getResources().getColor(R.color.pie_centre_line));
        mLinePaint.setStyle(Paint.Style.STROKE);
        // A 2 dp stroke, converted to pixels.
        mLinePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        mTextSize = context.getResources().getDimension(R.dimen.pie_text_size);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mTextSize);
    }

    public void setOnCancleListener(OnCancleListener listener) {
        mListener = listener;
    }

    /**
     * Called on the main thread after PieLoaderThread has stored all groups: shows the current
     * group again with the new items, or the first group that has items when it has none.
     */
    public void notifyDataAvaliable() {
        PieDataBucket bucket = PieDataBucket.getInstance();
        // When every group is empty, the current tag stays and the ring is left empty.
        if (bucket.getItems(mCurrentTag).isEmpty()) {
            for (int tag = 0; tag < GROUP_COUNT; tag++) {
                if (!bucket.getItems(tag).isEmpty()) {
                    mCurrentTag = tag;
                    break;
                }
            }
        }
        showGroup(mCurrentTag, false);
    }

    /**
     * Puts the group's items (at most Constants.MAX_PIE_VIEW_NUM) on the ring. Items grow in place
     * after new data, and fly out from the centre when the user picks another sector.
     */
    private void showGroup(int tag, boolean fromCentre) {
        mCurrentTag = tag;
        // Clears the previous group's items before the new ones are added.
        removeAllViews();
        List<PieBaseView> items = PieDataBucket.getInstance().getItems(tag);
        // Items past MAX_PIE_VIEW_NUM are not shown.
        int count = Math.min(items.size(), Constants.MAX_PIE_VIEW_NUM);
        float ringRadius = (getRadius() + getInnerRadius()) / 2;
        for (int i = 0; i < count; i++) {
            PieBaseView item = items.get(i);
            // A view can have one parent; the bucket is shared by the pie of every host.
            if (item.getParent() != null) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            item.setOnClickListener(mItemClickListener);
            addView(item);
            if (fromCentre) {
                double rad = Math.toRadians(item.getAngle());
                // This is minus the item's offset from the centre in onLayout. For angle 90 and
                // ring radius 145 it is (-145, 0).
                int fromX = (int) (-ringRadius * Math.sin(rad));
                int fromY = (int) (ringRadius * Math.cos(rad));
                AnimUtils.translateAnim(item, fromX, fromY, null, new DecelerateInterpolator(),
                        TRANSLATE_TIME);
            } else {
                AnimUtils.scaleBigAnim(getContext(), item, null);
            }
        }
        invalidate();
    }

    private void openItem(PieBaseView item) {
        Context context = getContext();
        Intent intent;
        // Cases follow the item tags; default covers photos (tag 3) and any other tag.
        switch (item.getItemTag()) {
            case 0:
                intent = new Intent(context, LastestInstallActivity.class);
                intent.putExtra(LastestInstallActivity.KEY_PACKAGE_NAME, item.getPacName());
                break;
            case 1:
                intent = new Intent(context, LastestDownloadActivity.class);
                intent.putExtra(LastestDownloadActivity.KEY_FILE_PATH, item.getFilePath());
                break;
            case 2:
                intent = new Intent(context, LastestOpenActivity.class);
                intent.putExtra(LastestOpenActivity.KEY_PACKAGE_NAME, item.getPacName());
                break;
            default:
                intent = new Intent(context, LastestPhotosActivity.class);
                intent.putExtra(LastestPhotosActivity.KEY_CHOICE_TAG, item.getExtraInt());
                break;
        }
        intent.putExtra(DialogFragmentActivity.EXTRA_WINDOW_ENTER, true);
        // The pie may live in a window owned by a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        InfocFloatWinCollect.onAppOpen(context);
        // The listener is called only after the screen has been started.
        if (mListener != null) {
            mListener.OnCancle();
        }
    }

    private float getRadius() {
        // The pie fits the shorter side: a 400x600 view gives radius 200.
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private float getInnerRadius() {
        return getRadius() * INNER_RATIO;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Items get at most the width of the ring.
        int ringWidth = (int) (Math.min(width, height) / 2f * (1 - INNER_RATIO));
        int childSpec = MeasureSpec.makeMeasureSpec(ringWidth, MeasureSpec.AT_MOST);
        measureChildren(childSpec, childSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float centreX = getWidth() / 2f;
        float centreY = getHeight() / 2f;
        float ringRadius = (getRadius() + getInnerRadius()) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A child that is not a pie item is placed at the top, angle 0.
            int angle = child instanceof PieBaseView ? ((PieBaseView) child).getAngle() : 0;
            double rad = Math.toRadians(angle);
            // Angle 0 is at the top, growing clockwise.
            int x = (int) (centreX + ringRadius * Math.sin(rad));
            int y = (int) (centreY - ringRadius * Math.cos(rad));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Centres the child on its point on the ring.
            child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centreX = getWidth() / 2f;
        float centreY = getHeight() / 2f;
        float radius = getRadius();
        float inner = getInnerRadius();
        canvas.drawCircle(centreX, centreY, radius, mBackgroundPaint);

        // The chosen sector; canvas angles start at 3 o'clock, so the top is -90.
        mInnerRect.set(centreX - inner, centreY - inner, centreX + inner, centreY + inner);
        // Sector t spans t*90 to t*90+90 degrees from the top, clockwise, matching the tap math in
        // onTouchEvent.
        canvas.drawArc(mInnerRect, -90 + mCurrentTag * 90, 90, true, mFanPaint);

        canvas.drawCircle(centreX, centreY, inner, mLinePaint);
        canvas.drawLine(centreX, centreY - inner, centreX, centreY + inner, mLinePaint);
        canvas.drawLine(centreX - inner, centreY, centreX + inner, centreY, mLinePaint);

        // Room beside the centre lines for a label centred half way out on the diagonal.
        float maxTextWidth = inner * 0.6f;
        for (int i = 0; i < GROUP_COUNT; i++) {
            double rad = Math.toRadians(i * 90 + 45);
            float x = (float) (centreX + inner * 0.5f * Math.sin(rad));
            float y = (float) (centreY - inner * 0.5f * Math.cos(rad));
            // Reset for every label, since an earlier label may have shrunk the paint.
            mTextPaint.setTextSize(mTextSize);
            float textWidth = mTextPaint.measureText(mLabels[i]);
            // A label wider than its sector is drawn smaller.
            if (textWidth > maxTextWidth) {
                // Scaled in proportion: an 80 px label with a 54 px limit gets 54/80 of the text
                // size.
                mTextPaint.setTextSize(mTextSize * maxTextWidth / textWidth);
            }
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // The ascent is negative and the descent positive, so this shift centres the text
            // vertically on y.
            canvas.drawText(mLabels[i], x, y - (fm.ascent + fm.descent) / 2, mTextPaint);
        }
    }

    /**
     * A tap inside the centre disk picks the sector's group. Touches on the rest of the pie are
     * kept here; touches outside the circle are left to the views behind (the host closes on
     * them).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Returning false on ACTION_DOWN means no more events of that gesture reach this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN && distance > getRadius()) {
            return false;
        }
        // Taps on items are handled by their own click listener; only a release inside the centre
        // disk switches groups.
        if (event.getAction() == MotionEvent.ACTION_UP && distance <= getInnerRadius()) {
            // 0 at the top, clockwise, like the item angles.
            double degree = Math.toDegrees(Math.atan2(dx, -dy));
            if (degree < 0) {
                degree += 360;
            }
            // A tiny negative angle plus 360 can round to exactly 360.0, which would give tag 4,
            // so the tag is capped at 3.
            int tag = Math.min((int) (degree / 90), GROUP_COUNT - 1);
            // Tapping the current sector does not replay the fly-out.
            if (tag != mCurrentTag) {
                showGroup(tag, true);
            }
        }
        // All other events inside the circle are consumed, so they never reach the views behind.
        return true;
    }
}
