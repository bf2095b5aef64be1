package ph.torvanix.buddee.graph;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Calendar;

/**
 * X-axis labels of the usage chart: bar x is the day x days after the start date kept in
 * {@link #getCalendar()}, shown as "Mon d".
 */
public class DayAxisFormatter implements IAxisValueFormatter {

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private final BarChart chart;
    private final Calendar calendar = Calendar.getInstance();

    public DayAxisFormatter(BarChart chart) {
        this.chart = chart;
    }

    /** The start date; callers set it to the first day of the period shown. */
    public Calendar getCalendar() {
        return calendar;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        Calendar day = (Calendar) calendar.clone();
        day.add(Calendar.DATE, (int) value);
        return determineMonth(day.get(Calendar.MONTH)) + " " + day.get(Calendar.DAY_OF_MONTH);
    }

    /** Month name for a Calendar month (0 = January). */
    public static String determineMonth(int month) {
        return MONTHS[month];
    }
}
