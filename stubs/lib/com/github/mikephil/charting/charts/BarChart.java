// Stand-in for MPAndroidChart's BarChart (chart library not served): a View that keeps the data
// and settings it is given and draws them plainly: one bar per entry scaled between the axis
// minimum and the highest value, x labels through the x axis formatter, y labels through the left
// axis formatter, a visible window of bars that can be moved and dragged, and an animation of the
// bar heights.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends View {

    private BarData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();

    private boolean mDrawBarShadow = false;
    private boolean mDrawValueAboveBar = true;
    private int mMaxVisibleCount = 100;
    private boolean mPinchZoom = false;
    private boolean mDrawGridBackground = false;
    private boolean mTouchEnabled = true;
    private boolean mDrawBorders = false;
    private boolean mScaleEnabled = true;

    // visible window on the x axis, in x units; 0 means every bar is shown
    private float mVisibleXRangeMaximum = 0f;
    private float mVisibleXRangeMinimum = 0f;
    private float mViewLeftX = -Float.MAX_VALUE;
    private float mPhaseY = 1f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLastTouchX;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(BarData data) {
        mData = data;
        notifyDataSetChanged();
    }

    public BarData getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (mData != null) mData.notifyDataChanged();
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /** Values are written on the bars only while fewer bars than this are visible. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    /**
     * This flag and mScaleEnabled are only stored, and the stub never zooms, unlike
     * MPAndroidChart, which scales the chart on pinch and double tap while scaling is enabled.
     */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setVisibleXRangeMaximum(float range) {
        mVisibleXRangeMaximum = range;
        invalidate();
    }

    public void setVisibleXRangeMinimum(float range) {
        mVisibleXRangeMinimum = range;
        invalidate();
    }

    /** Moves the left edge of the visible window to x (kept inside the data). */
    public void moveViewToX(float x) {
        mViewLeftX = x;
        invalidate();
    }

    /** Grows the bars from the axis to their height over the given time. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(Easing.getEasingFunctionFromOption(easing));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                mPhaseY = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    // the x range of all bars, half a unit beyond the first and last
    private float rangeMin() {
        return mData.getXMin() - 0.5f;
    }

    private float rangeMax() {
        return mData.getXMax() + 0.5f;
    }

    private float visibleWidth() {
        float total = rangeMax() - rangeMin();
        float width = total;
        if (mVisibleXRangeMaximum > 0f && width > mVisibleXRangeMaximum) width = mVisibleXRangeMaximum;
        if (mVisibleXRangeMinimum > 0f && width < mVisibleXRangeMinimum) width = mVisibleXRangeMinimum;
        return width;
    }

    private float visibleLeft(float width) {
        float left = Math.max(mViewLeftX, rangeMin());
        return Math.min(left, Math.max(rangeMin(), rangeMax() - width));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchEnabled && mData != null && mData.getEntryCount() > 0) {
            float width = visibleWidth();
            if (event.getAction() == MotionEvent.ACTION_MOVE && width < rangeMax() - rangeMin()) {
                float unit = (getWidth() - getPaddingLeft() - getPaddingRight()) / width;
                if (unit > 0) mViewLeftX = visibleLeft(width) - (event.getX() - mLastTouchX) / unit;
                invalidate();
            }
            mLastTouchX = event.getX();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();

        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(12f * density);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", (left + right) / 2f, (top + bottom) / 2f, mPaint);
            return;
        }

        float yMin = mAxisLeft.hasCustomAxisMinimum() ? mAxisLeft.getAxisMinimum() : Math.min(0f, mData.getYMin());
        float yMax = mData.getYMax();
        yMax += (yMax - yMin) * mAxisLeft.getSpaceTop() / 100f;
        if (yMax <= yMin) yMax = yMin + 1f;

        boolean yLabels = mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled();
        boolean xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        if (yLabels) left += 40f * density;
        if (xLabels) bottom -= (mXAxis.getTextSize() + 6f) * density;
        if (mLegend.isEnabled()) bottom -= (mLegend.getTextSize() + 6f) * density;
        if (right <= left || bottom <= top) return;

        float width = visibleWidth();
        float fromX = visibleLeft(width);
        float unit = (right - left) / width;

        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, right, bottom, mPaint);
        }

        // y axis labels and grid lines
        mPaint.setStrokeWidth(1f);
        // The labels split the range into evenly spaced values and ignore the forced flag, unlike
        // MPAndroidChart, which rounds the step to a readable interval unless the label count is
        // forced.
        int count = Math.max(2, mAxisLeft.getLabelCount());
        for (int i = 0; i < count; i++) {
            float value = yMin + (yMax - yMin) * i / (count - 1);
            float y = bottom - (value - yMin) / (yMax - yMin) * (bottom - top);
            if (mAxisLeft.isEnabled() && mAxisLeft.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.LTGRAY);
                canvas.drawLine(left, y, right, y, mPaint);
            }
            if (yLabels) {
                mPaint.setColor(mAxisLeft.getTextColor());
                mPaint.setTextSize(mAxisLeft.getTextSize() * density);
                mPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(mAxisLeft.getFormattedLabel(value), left - 4f * density, y, mPaint);
            }
        }

        // bars, one per visible entry, and their values
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        int visible = 0;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float centre = left + (e.getX() - fromX) * unit;
                float half = mData.getBarWidth() * unit / 2f;
                if (centre + half < left || centre - half > right) continue;
                visible++;
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(centre - half, top, centre + half, bottom, mPaint);
                }
                float base = bottom - (Math.max(yMin, 0f) - yMin) / (yMax - yMin) * (bottom - top);
                float barTop = base - (e.getY() - Math.max(yMin, 0f)) * mPhaseY / (yMax - yMin) * (bottom - top);
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(centre - half, Math.min(base, barTop), centre + half, Math.max(base, barTop), mPaint);
            }
        }
        for (int s = 0; s < mData.getDataSetCount() && visible < mMaxVisibleCount; s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            if (!mData.isDrawValuesEnabled() || !set.isDrawValuesEnabled()) continue;
            mPaint.setColor(set.getValueTextColor());
            mPaint.setTextSize(mData.getValueTextSize() * density);
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float centre = left + (e.getX() - fromX) * unit;
                float y = bottom - (e.getY() - yMin) * mPhaseY / (yMax - yMin) * (bottom - top);
                y += mDrawValueAboveBar ? -2f * density : mPaint.getTextSize();
                // Values go through String.valueOf, so a bar of 12 shows "12.0", unlike
                // MPAndroidChart, which formats them through the data set's value formatter.
                canvas.drawText(String.valueOf(e.getY()), centre, y, mPaint);
            }
        }
        canvas.restore();

        // x axis labels, one per granularity step inside the window
        if (mXAxis.isEnabled()) {
            float step = Math.max(1f, mXAxis.getGranularity());
            if (mXAxis.getLabelCount() > 0) step = Math.max(step, (float) Math.ceil(width / mXAxis.getLabelCount() / step) * step);
            mPaint.setTextSize(mXAxis.getTextSize() * density);
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (float x = (float) Math.ceil(fromX); x <= fromX + width; x += step) {
                float px = left + (x - fromX) * unit;
                if (mXAxis.isDrawGridLinesEnabled()) {
                    mPaint.setColor(Color.LTGRAY);
                    canvas.drawLine(px, top, px, bottom, mPaint);
                }
                if (xLabels) {
                    mPaint.setColor(mXAxis.getTextColor());
                    canvas.drawText(mXAxis.getFormattedLabel(x), px, bottom + mPaint.getTextSize() + 2f * density, mPaint);
                }
            }
            if (mXAxis.isDrawAxisLineEnabled()) {
                mPaint.setColor(Color.GRAY);
                canvas.drawLine(left, bottom, right, bottom, mPaint);
            }
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(left, top, left, bottom, mPaint);
        }
        // Only the right axis line is drawn, never its labels or grid, unlike MPAndroidChart,
        // which draws right axis labels while that axis is enabled.
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(right, top, right, bottom, mPaint);
        }
        if (mDrawBorders) {
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(left, top, right, bottom, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }

        if (mLegend.isEnabled()) {
            mPaint.setColor(mLegend.getTextColor());
            mPaint.setTextSize(mLegend.getTextSize() * density);
            mPaint.setTextAlign(Paint.Align.LEFT);
            StringBuilder labels = new StringBuilder();
            // The legend is only the labels as text, without the coloured squares that
            // MPAndroidChart draws beside each label.
            for (int s = 0; s < mData.getDataSetCount(); s++) labels.append(mData.getDataSetByIndex(s).getLabel()).append("  ");
            canvas.drawText(labels.toString(), left, getHeight() - getPaddingBottom() - 2f * density, mPaint);
        }

        if (mDescription != null && mDescription.isEnabled()) {
            mPaint.setColor(mDescription.getTextColor());
            mPaint.setTextSize(mDescription.getTextSize() * density);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            float x = mDescription.hasPosition() ? mDescription.getX() : right;
            float y = mDescription.hasPosition() ? mDescription.getY() : getHeight() - getPaddingBottom() - 2f * density;
            canvas.drawText(mDescription.getText(), x, y, mPaint);
        }
    }
}
