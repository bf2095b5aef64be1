// Stand-in for MPAndroidChart's DataSet (chart library not served): the entries, label and colours
// that the bar and line data set stand-ins share.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {

    protected List<T> mValues;
    protected String mLabel;
    protected int[] mColors = { Color.rgb(140, 234, 255) };
    protected int mValueTextColor = Color.BLACK;
    protected boolean mDrawValues = true;

    public DataSet(List<T> values, String label) {
        mValues = values != null ? values : new ArrayList<T>();
        mLabel = label;
    }

    /**
     * Unlike MPAndroidChart, whose setValues also recalculates the set's minimum and maximum, this
     * stub only swaps the list; a null list becomes empty, as in the library's constructor.
     */
    public void setValues(List<T> values) {
        mValues = values != null ? values : new ArrayList<T>();
    }

    public void setColor(int color) {
        mColors = new int[] { color };
    }

    public void setColors(int... colors) {
        mColors = colors;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public int getEntryCount() {
        return mValues.size();
    }

    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    /** Colours repeat over the entries. */
    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataSet, label: " + mLabel + ", entries: " + mValues.size() + "\n");
        for (T e : mValues) sb.append(e).append(' ');
        return sb.toString();
    }
}
