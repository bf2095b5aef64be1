// Stand-in for MPAndroidChart's Legend (chart library not served): the BarChart stand-in draws
// the data set labels under the chart while it is enabled.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
