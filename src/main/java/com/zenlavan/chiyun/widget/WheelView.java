package com.zenlavan.chiyun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.zenlavan.chiyun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker of strings. The item in the middle row is the selected one. A drag moves the
 * items with the finger and a fling lets them run on; either way the wheel then settles on the
 * nearest item. selecting() is called whenever another item reaches the middle while the wheel
 * moves, endSelect() once it has settled.
 */
public class WheelView extends View {

    public interface OnSelectListener {
        /**
         * Called when the wheel has settled after a drag or fling.
         * @param id the id of the wheel view
         * @param index the index of the selected item in the data
         * @param text the selected item
         */
        public void endSelect(int id, int index, String text);

        /**
         * Called while the wheel moves, each time another item reaches the middle row.
         * @param id the id of the wheel view
         * @param text the item now in the middle row
         */
        public void selecting(int id, String text);
    }

    /**
     * Rows shown at once; the middle one holds the selected item.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int SETTLE_DURATION = 200;
    private static final int FRAME_DELAY = 16;

    private List<String> mData = new ArrayList<>();
    private int mSelected;
    /**
     * Scroll position in pixels: item i is in the middle row when it equals i * mItemHeight.
     */
    private float mScrollY;
    private float mLastY;
    private boolean mMoving;

    private final float mItemHeight;
    private final int mMinimumWidth;
    private final int mTextColor;
    private final int mSelectedTextColor;
    private final int mLineColor;
    private final Paint mPaint;
    private final Scroller mScroller;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private OnSelectListener mListener;

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                moveTo(mScroller.getCurrY());
                postDelayed(this, FRAME_DELAY);
            } else {
                moveTo(mScroller.getFinalY());
                settled();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mItemHeight = context.getResources().getDimension(R.dimen.wheel_item_height);
        mMinimumWidth = context.getResources().getDimensionPixelSize(R.dimen.wheel_min_width);
        mTextColor = context.getResources().getColor(R.color.wheel_text);
        mSelectedTextColor = context.getResources().getColor(R.color.wheel_text_selected);
        mLineColor = context.getResources().getColor(R.color.wheel_line);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(context.getResources().getDimension(R.dimen.wheel_text_size));
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the items. The list is copied, so later changes to it are not shown. The first
     * item is selected until setDefault says otherwise.
     */
    public void setData(List<String> data) {
        stopMoving();
        mData = new ArrayList<>(data);
        mSelected = 0;
        mScrollY = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Selects the item at index without telling the listener.
     */
    public void setDefault(int index) {
        stopMoving();
        mSelected = index;
        mScrollY = index * mItemHeight;
        invalidate();
    }

    private float getMaxScrollY() {
        return Math.max(0, mData.size() - 1) * mItemHeight;
    }

    private void stopMoving() {
        removeCallbacks(mScrollRunnable);
        mScroller.forceFinished(true);
        mMoving = false;
    }

    /**
     * Moves to the given scroll position, kept within the items, and reports a new middle item.
     */
    private void moveTo(float scrollY) {
        mScrollY = Math.min(Math.max(scrollY, 0), getMaxScrollY());
        int index = Math.round(mScrollY / mItemHeight);
        if (index != mSelected) {
            mSelected = index;
            if (mListener != null) {
                mListener.selecting(getId(), mData.get(index));
            }
        }
        invalidate();
    }

    private void settled() {
        mMoving = false;
        if (mListener != null) {
            mListener.endSelect(getId(), mSelected, mData.get(mSelected));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mData.isEmpty()) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a running fling or settle; the wheel settles again on release.
                stopMoving();
                mMoving = true;
                mLastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up brings the later items to the middle.
                moveTo(mScrollY + mLastY - event.getY());
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                int velocity = (int) mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                settle(event.getActionMasked() == MotionEvent.ACTION_UP ? velocity : 0);
                break;
        }
        return true;
    }

    /**
     * Runs on with the release velocity (pixels per second, downwards positive) and stops on the
     * item nearest to where the run ends.
     */
    private void settle(int velocity) {
        final int start = Math.round(mScrollY);
        float end = mScrollY;
        if (Math.abs(velocity) > mMinFlingVelocity) {
            mScroller.fling(0, start, 0, -velocity, 0, 0, 0, Math.round(getMaxScrollY()));
            end = mScroller.getFinalY();
            mScroller.forceFinished(true);
        }
        int target = Math.round(Math.round(end / mItemHeight) * mItemHeight);
        target = Math.min(Math.max(target, 0), Math.round(getMaxScrollY()));
        int duration = Math.max(SETTLE_DURATION, Math.abs(target - start) * 1000 / Math.max(Math.abs(velocity), 1));
        mScroller.startScroll(0, start, 0, target - start, Math.min(duration, 1000));
        mMoving = true;
        post(mScrollRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopMoving();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = mMinimumWidth;
        for (String item : mData) {
            width = Math.max(width, mPaint.measureText(item) + mItemHeight);
        }
        setMeasuredDimension(
                resolveSize((int) width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (mItemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2.0F;
        final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0F;

        // lines above and below the middle row
        mPaint.setColor(mLineColor);
        canvas.drawLine(getPaddingLeft(), centerY - mItemHeight / 2, getWidth() - getPaddingRight(),
                centerY - mItemHeight / 2, mPaint);
        canvas.drawLine(getPaddingLeft(), centerY + mItemHeight / 2, getWidth() - getPaddingRight(),
                centerY + mItemHeight / 2, mPaint);

        if (mData.isEmpty()) {
            return;
        }
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        final float baseline = -(fm.ascent + fm.descent) / 2;
        final int first = Math.max(0, (int) (mScrollY / mItemHeight) - VISIBLE_ITEMS / 2 - 1);
        final int last = Math.min(mData.size() - 1, (int) (mScrollY / mItemHeight) + VISIBLE_ITEMS / 2 + 1);
        for (int i = first; i <= last; i++) {
            float offset = i * mItemHeight - mScrollY;
            // Items fade with their distance from the middle row.
            float fraction = Math.min(1.0F, Math.abs(offset) / (mItemHeight * (VISIBLE_ITEMS / 2 + 1)));
            mPaint.setColor(i == mSelected && !mMoving ? mSelectedTextColor : mTextColor);
            mPaint.setAlpha((int) (0xFF * (1.0F - fraction * 0.7F)));
            canvas.drawText(mData.get(i), centerX, centerY + offset + baseline, mPaint);
        }
    }
}
