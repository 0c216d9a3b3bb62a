package com.zenlavan.chiyun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenlavan.chiyun.R;

/**
 * An on/off toggle drawn as a rounded track with a round thumb. A click flips the state and tells
 * the listener; setSwitch only changes what is shown and tells nobody. A disabled switcher is
 * drawn faded and ignores clicks.
 */
public class Switcher extends View {

    public interface OnSwitchListener {
        /**
         * Called after a click has flipped the switcher.
         * @param view the switcher
         * @param status the new state, true for on
         */
        public void onViewSwitch(View view, boolean status);
    }

    private static final int DISABLED_ALPHA = 0x60;

    private boolean mSwitch;
    private OnSwitchListener mListener;

    private Paint mPaint;
    private RectF mRectF;

    private int mOnColor;
    private int mOffColor;
    private int mThumbColor;
    private int mDefaultWidth;
    private int mDefaultHeight;

    public Switcher(Context context) {
        this(context, null);
    }

    public Switcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Switcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRectF = new RectF();
        mOnColor = context.getResources().getColor(R.color.switcher_on);
        mOffColor = context.getResources().getColor(R.color.switcher_off);
        mThumbColor = context.getResources().getColor(R.color.switcher_thumb);
        mDefaultWidth = context.getResources().getDimensionPixelSize(R.dimen.switcher_width);
        mDefaultHeight = context.getResources().getDimensionPixelSize(R.dimen.switcher_height);
        // Clickable, so a tap reaches performClick and is not passed on to a clickable parent
        // such as the device card.
        setClickable(true);
    }

    /**
     * Shows the given state without calling the listener.
     */
    public void setSwitch(boolean on) {
        mSwitch = on;
        invalidate();
    }

    public void setListener(OnSwitchListener listener) {
        mListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    public boolean performClick() {
        // A disabled switcher keeps its state; the state is flipped before the listener hears it.
        if (!isEnabled()) {
            return false;
        }
        setSwitch(!mSwitch);
        if (mListener != null) {
            mListener.onViewSwitch(this, mSwitch);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(mDefaultWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(mDefaultHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float left = getPaddingLeft();
        final float top = getPaddingTop();
        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        final float radius = height / 2;
        final int alpha = isEnabled() ? 0xFF : DISABLED_ALPHA;

        // track: coloured when on, grey when off
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mSwitch ? mOnColor : mOffColor);
        mPaint.setAlpha(alpha);
        mRectF.set(left, top, left + width, top + height);
        canvas.drawRoundRect(mRectF, radius, radius, mPaint);

        // thumb: right end when on, left end when off
        mPaint.setColor(mThumbColor);
        mPaint.setAlpha(alpha);
        final float cx = mSwitch ? left + width - radius : left + radius;
        canvas.drawCircle(cx, top + radius, radius * 0.8F, mPaint);
    }
}
