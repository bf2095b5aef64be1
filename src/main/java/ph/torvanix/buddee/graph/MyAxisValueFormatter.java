package ph.torvanix.buddee.graph;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/** Y-axis labels of the usage chart: cost or kWh with up to two decimals. */
public class MyAxisValueFormatter implements IAxisValueFormatter {

    private final DecimalFormat format = new DecimalFormat("###,###,##0.##");

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return format.format(value);
    }
}
