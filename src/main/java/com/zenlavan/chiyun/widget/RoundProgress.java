/*
 * Draws a progress ring: a full circle in a background colour, then an arc that starts at the top
 * and runs clockwise, sweeping progress/max of 360 degrees in a second colour. setProgress and
 * setProgressMax each store their value and call invalidate, so the next onDraw uses both
 * together. The stroke is 8 dp wide, fixed at construction.
 */
package com.zenlavan.chiyun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.zenlavan.chiyun.R;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to the maximum.
 */
public class RoundProgress extends View {

    private int mProgressMax = 100;

    private int mProgress;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF mRectF = new RectF();

    /**
     * Stroke width in pixels, 8 dp times the screen density; e.g. density 2.0 gives 16 px.
     */
    private final float mRingWidth;

    public RoundProgress(Context context) {
        this(context, null);
    }

    public RoundProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingWidth = 8 * context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRingWidth);
    }

    public void setProgressMax(int progressMax) {
        mProgressMax = progressMax;
        invalidate();
    }

    /**
     * Values outside 0 … max are drawn as an empty or a full ring.
     */
    public void setProgress(int progress) {
        // Clamped against the current maximum: with max 100, 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(progress, mProgressMax));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mRingWidth / 2;
        // Inset by half the stroke, because a stroke is centred on the oval's edge; without the
        // inset half of the ring would be cut off at the padding.
        mRectF.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.onb_progress_ring));
        canvas.drawArc(mRectF, 0, 360, false, mPaint);
        // Skipping the arc when the maximum is 0 or less avoids dividing by zero; then only the
        // background ring shows.
        if (mProgressMax > 0) {
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.onb_progress));
            // Angle 0 is three o'clock, so -90 starts at the top; e.g. 25 of 100 sweeps 90
            // degrees, ending at three o'clock.
            canvas.drawArc(mRectF, -90, 360f * mProgress / mProgressMax, false, mPaint);
        }
    }
}
