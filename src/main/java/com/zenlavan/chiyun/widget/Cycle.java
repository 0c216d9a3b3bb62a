/*
 * Draws a circular gauge: a 270 degree track with a gap at the bottom, a second-colored arc over
 * it whose sweep follows a value clamped between a minimum and maximum, a formatted value label
 * placed just past that arc's end, and a center text with a hint line beneath. Geometry, colors
 * and text sizes come from XML attributes read once in the constructor. Setters store new state
 * and call postInvalidate so onDraw repaints. All drawing shares one Paint and one Rect, with the
 * paint reset between the stroked arcs and the text.
 */
package com.zenlavan.chiyun.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenlavan.chiyun.R;

public class Cycle extends View {

    /**
     * Angles follow Canvas.drawArc, in degrees clockwise from the positive x axis with y pointing
     * down, so 135 is the lower left and a 270 degree sweep from here ends at the lower right,
     * leaving a 90 degree gap at the bottom.
     */
    private static final float START_ANGLE = 180 - 45;
    /**
     * 135 plus 270 is 405, which points the same way as 45 degrees, the lower right end of the
     * track.
     */
    private static final float END_ANGLE = START_ANGLE + 270;
    /**
     * Base sweep for the minimum value in getAngle: 135 minus 90 gives 45 degrees.
     */
    private static final float PROTECT_ANGLE = START_ANGLE - 90;
    
    /**
     * If one wants to transform the value to the string displayed as tip text.
     */
    public interface Formatter {
        /**
         * 将值显示转变为文字.
         * @param value 值
         * @return 要显示的文字
         */
        public String format(float value);
    }
    
    private class FloatFormater implements Formatter {
        @Override
        public String format(float value) {
            // Pads to at least four characters with one decimal, so 3.14159 becomes " 3.1"; the
            // decimal separator follows the default locale.
            return String.format("%1$4.1f", value);
        }
    }

    /**
     * Kept between mMinValue and mMaxValue by setValue, but a value read from XML is stored as
     * given.
     */
    private float mValue;
    private float mMaxValue;
    private float mMinValue; 
    
    private int mPrimaryColor = Color.GRAY;
    private int mSecondaryColor = Color.LTGRAY;
    
    private float mArcWidth;

    private Rect mRect;
    private Paint mPaint;
    private RectF mRectF;
    
    private String mCenterText = "";
    private String mHintText = "";

    /**
     * outer radius of circle
     */
    private float mRadiusOutter;
    
    private float mRadiusInner;
    
    private float mCenterTextSize;
    
    private float mHintTextSize;
    
    private float mTipTextSize;
    
    private int mCenterTextColor;
    
    private int mHintTextColor;
    
    private int mTipTextColor;
    
    /**
     * If one wants to transform the value to the string displayed as tip text.
     */
    private Formatter mFormater;

    public Cycle(Context context) {
        this(context, null);
    }

    public Cycle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Cycle(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public Cycle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Cycle);
        
        // Only attributes actually present in the XML are visited, so absent ones leave each field
        // at its initializer, which is zero for the radii, sizes and text colors; a zero color is
        // fully transparent.
        final int count = a.getIndexCount();
        int attr;
        for (int i = 0; i < count; ++ i) {
            attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.Cycle_arcWidth :
                    mArcWidth = a.getDimension(attr, 2);
                    break;
                case R.styleable.Cycle_centerText :
                    mCenterText = a.getString(attr);
                    break;
                case R.styleable.Cycle_hintText :
                    mHintText = a.getString(attr);
                    break;
                case R.styleable.Cycle_maxValue :
                    mMaxValue = a.getFloat(attr, 0);
                    break;
                case R.styleable.Cycle_minValue :
                    mMinValue = a.getFloat(attr, 0);
                    break;
                case R.styleable.Cycle_primaryColor :
                    mPrimaryColor = a.getColor(attr, Color.GRAY);
                    break;
                case R.styleable.Cycle_radiusInner :
                    mRadiusInner = a.getDimension(attr, 1);
                    break;
                case R.styleable.Cycle_radiusOutter :
                    mRadiusOutter = a.getDimension(attr, 1);
                    break;
                case R.styleable.Cycle_secondaryColor :
                    mSecondaryColor = a.getColor(attr, Color.LTGRAY);
                    break;
                case R.styleable.Cycle_textColorCenter :
                    mCenterTextColor = a.getColor(attr, 0);
                    break;
                case R.styleable.Cycle_textSizeCenter :
                    mCenterTextSize = a.getDimension(attr, 10);
                    break;

                case R.styleable.Cycle_textColorHint :
                    mHintTextColor = a.getColor(attr, 0);
                    break;
                case R.styleable.Cycle_textSizeHint :
                    mHintTextSize = a.getDimension(attr, 10);
                    break;
                case R.styleable.Cycle_textColorTip :
                    mTipTextColor = a.getColor(attr, 0);
                    break;
                case R.styleable.Cycle_textSizeTip :
                    mTipTextSize = a.getDimension(attr, 10);
                    break;
                 
                case R.styleable.Cycle_value :
                    mValue = a.getFloat(attr, 0);
                    break;
            }
        }
        
        a.recycle();
        
        mRect = new Rect();
        mPaint = new Paint();
        
        mFormater = new FloatFormater();

        // The arc bounds form a square centered at (mRadiusOutter, mRadiusOutter) with half-side
        // mRadiusInner + mArcWidth/2, so the stroke, centered on that path, covers radii
        // mRadiusInner to mRadiusInner + mArcWidth. Outer 100, inner 80, width 10 gives bounds 15
        // to 185 and a stroke between radius 80 and 90.
        final float arcLeftTop = mRadiusOutter - mRadiusInner - mArcWidth / 2;
        final float arcRightBottom = mRadiusOutter + mRadiusInner + mArcWidth / 2;

        mRectF = new RectF(
                arcLeftTop,
                arcLeftTop,
                arcRightBottom,
                arcRightBottom);
    }

    /**
     * 设置值.
     * @param value 值
     */
    public void setValue(float value) {
        // Clamps against the current limits only; changing min or max afterwards does not re-clamp
        // the stored value. postInvalidate allows calling from any thread.
        mValue = Math.min(Math.max(value, mMinValue), mMaxValue);
        postInvalidate();
    }

    /**
     * 设置最大值.
     * @param maxValue
     */
    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        postInvalidate();
    }

    /**
     * 设置最小值.
     * @param minValue
     */
    public void setMinValue(float minValue) {
        mMinValue = minValue;
        postInvalidate();
    }

    /**
     * 设置要显示的文字.
     * @param text
     */
    public void setCenterText(String text) {
        mCenterText = text;
        postInvalidate();
    }
    
    /**
     * 设置轶显示的文字.
     * @param text
     */
    public void setHintText(String text) {
        mHintText = text;
        postInvalidate();
    }
    

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Padding shifts the origin, so every later coordinate treats (0,0) as the top left of the
        // content area.
        canvas.translate(getPaddingLeft(), getPaddingTop());

        mPaint.reset();
        
        final float sa = START_ANGLE;
        float ca = getAngle(mValue);
        
        drawArc(canvas, sa, 270, mPrimaryColor);
        // Drawn after the full track from the same start angle, so the secondary sweep paints over
        // it.
        drawArc(canvas, sa, ca, mSecondaryColor);

        // Clears the stroke style and width left by drawArc; text drawn with that paint would come
        // out outlined and thickened.
        mPaint.reset();
        
        drawTipText(canvas, mFormater.format(mValue), ca);
        drawText(canvas, mCenterText, mHintText);
    }
    
    private void drawArc(Canvas canvas, float start, float angel, int color) {
        mPaint.setAntiAlias(true);
        
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mArcWidth);
        mPaint.setColor(color);
        
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        
        canvas.drawArc(mRectF, start, angel, false, mPaint);
    }

    private void drawCycle(Canvas canvas, float cx, float cy, int color) {
        mPaint.setAntiAlias(true);
        
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        
        canvas.drawCircle(cx, cy, mArcWidth / 2, mPaint);
    }

    /**
     * Converts an angle to a point on the arc's centerline at radius mRadiusInner + mArcWidth/2
     * from the circle center and draws a filled dot whose diameter equals the arc width; save and
     * restore keep the translation from reaching later drawing.
     */
    private void drawCycle(Canvas canvas, float angle, int color) {
        final double radian = angle * Math.PI / 180;
        final double r = (mRadiusInner + mArcWidth / 2);
        final float cx = (float) (r * Math.cos(radian));
        final float cy = (float) (r * Math.sin(radian));
        canvas.save();
        canvas.translate(mRadiusOutter, mRadiusOutter);
        drawCycle(canvas, cx, cy, color);
        canvas.restore();
    }

    private void drawTipText(Canvas canvas, String str, float angle) {
        mPaint.setTextSize(mTipTextSize);
        mPaint.setColor(mTipTextColor);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setFakeBoldText(true);

        mPaint.getTextBounds(str, 0, str.length(), mRect);
        Paint.FontMetrics fm = mPaint.getFontMetrics();

        // Vertical baseline offset from the anchor, derived from the bounds height and the font's
        // top and bottom metrics; fm.top is negative, so subtracting it moves the baseline down.
        float offsetY = (mRect.height() - fm.bottom + fm.top) / 2 - fm.top;

        final double textDiagonal = Math.sqrt(mRect.width() * mRect.width() + mRect.height() * mRect.height());
        // The label is placed by negating the point at angle - 40, which lands at angle + 140
        // degrees; the secondary arc ends at 135 + angle, so the label sits 5 degrees past its
        // end. With min 0, max 100 and value 50, angle is 135, the arc ends at 270 (straight up)
        // and the label at 275. Adding 3/5 of the text diagonal to the radius keeps the text clear
        // of the stroke.
        final double radian = (angle - 40) * Math.PI / 180;
        // position of the tip text, placed just outside the arc
        final float tipX = (float) ((mRadiusInner + mArcWidth + textDiagonal * 3 / 5) * Math.cos(radian));
        final float tipY = (float) ((mRadiusInner + mArcWidth + textDiagonal * 3 / 5) * Math.sin(radian));

        canvas.save();
        canvas.translate(mRadiusOutter, mRadiusOutter);
        canvas.translate(-tipX, -tipY);
        canvas.drawText(str, 0, offsetY, mPaint);
        canvas.restore();        
    }
        
    private void drawText(Canvas canvas, String str, String hint) {
        mPaint.setTextSize(mCenterTextSize);
        mPaint.setColor(mCenterTextColor);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setFakeBoldText(true);

        mPaint.getTextBounds(str, 0, str.length(), mRect);
        Paint.FontMetrics fm = mPaint.getFontMetrics();        

        canvas.save();        
        canvas.translate(mRadiusOutter, mRadiusOutter);
        float offsetX = 0;
        // The center text's baseline sits one descent below the circle center, so its body stays
        // above the center line; center alignment makes x = 0 the horizontal middle.
        float offsetY = fm.descent;
        canvas.drawText(str, offsetX, offsetY, mPaint);
        // Moves down by the center text's bounds height so the hint line starts below it.
        canvas.translate(0, mRect.height());
        
        mPaint.setTextSize(mHintTextSize);
        mPaint.setColor(mHintTextColor);
        mPaint.getTextBounds(str, 0, str.length(), mRect);
        
        canvas.drawText(hint, offsetX, mPaint.getFontMetrics().descent , mPaint);
        canvas.restore();
    }

    private float getAngle(float value) {
        // Linear map from [min, max] to sweeps of 45 to 225 degrees: min 0, max 100 and value 25
        // give 45 + 25 * 180 / 100 = 90. If max equals min the divisor is zero and the float
        // result is NaN or infinite.
        return PROTECT_ANGLE + (value - mMinValue) * 180 / (mMaxValue - mMinValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        // The measure spec is not consulted; the size is twice the outer radius plus padding,
        // rounded half up, so radius 100.4 gives 200.8 + 0.5 = 201.3, truncated to 201.
        return getPaddingLeft() + getPaddingRight() + (int) (mRadiusOutter * 2 + 0.5f);
    }

    private int measureHeight(int measureSpec) {
        // Same rule as measureWidth, using vertical padding.
        return getPaddingTop() + getPaddingBottom() + (int) (mRadiusOutter * 2 + 0.5f);
    }

}
