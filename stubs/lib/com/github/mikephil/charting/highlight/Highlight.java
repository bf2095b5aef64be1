// Stand-in for MPAndroidChart's Highlight (chart library not served): a selected value. The app
// only names the type in OnChartValueSelectedListener.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
