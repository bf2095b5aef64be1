// Stand-in for MPAndroidChart's BarData (chart library not served): the bar data sets of a chart,
// their value range and the bar settings.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData {

    private final List<IBarDataSet> mDataSets;
    private float mBarWidth = 0.85f;
    private float mValueTextSize = 10f;
    private boolean mDrawValues = true;
    private boolean mHighlightEnabled = true;
    private float mYMin, mYMax, mXMin, mXMax;

    public BarData() {
        this(new ArrayList<IBarDataSet>());
    }

    public BarData(List<IBarDataSet> dataSets) {
        mDataSets = dataSets;
        notifyDataChanged();
    }

    public void addDataSet(IBarDataSet set) {
        mDataSets.add(set);
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public IBarDataSet getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    /** Recomputes the value range after the entries of a data set changed. */
    public void notifyDataChanged() {
        mYMin = Float.MAX_VALUE; mYMax = -Float.MAX_VALUE;
        mXMin = Float.MAX_VALUE; mXMax = -Float.MAX_VALUE;
        for (IBarDataSet set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                mYMin = Math.min(mYMin, e.getY()); mYMax = Math.max(mYMax, e.getY());
                mXMin = Math.min(mXMin, e.getX()); mXMax = Math.max(mXMax, e.getX());
            }
        }
        if (mYMax < mYMin) { mYMin = mYMax = mXMin = mXMax = 0f; }
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    /** Applies to every data set; kept here for the chart to read. */
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setHighlightEnabled(boolean enabled) {
        // This flag is stored but never read, unlike MPAndroidChart, which passes it to every data
        // set.
        mHighlightEnabled = enabled;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public int getEntryCount() {
        int n = 0;
        for (IBarDataSet set : mDataSets) n += set.getEntryCount();
        return n;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BarData, sets: " + mDataSets.size());
        for (IBarDataSet set : mDataSets) sb.append('\n').append(set);
        return sb.toString();
    }
}
