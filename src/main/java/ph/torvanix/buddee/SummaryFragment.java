/*
 * Shows a customer's plug usage as a 30-day bar chart with a total and averages, switchable
 * between cost and energy and among three consecutive 30-day periods. On first view, if no usage
 * rows are stored, the summary is fetched (through PlugService from API 23, CICRestClient below)
 * and each day is written through DBManager. setData then draws the current window and fills the
 * period spinner; if rows are already stored, setData runs at once. Spinner changes go through
 * resetData, which re-queries the chosen window and swaps the values of the chart's single data
 * set.
 */
package ph.torvanix.buddee;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.Services.PlugService;
import ph.torvanix.buddee.dummy.DummyContent;
import ph.torvanix.buddee.graph.DayAxisFormatter;
import ph.torvanix.buddee.graph.MyAxisValueFormatter;
import ph.torvanix.buddee.model.PlugUsageData;
import ph.torvanix.buddee.rest.CICRestClient;

/**
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class SummaryFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    BarChart mChart;
    DayAxisFormatter xAxisFormatter;

    MyAxisValueFormatter custom = new MyAxisValueFormatter();

    ArrayAdapter<String> periodAdapter;

    /**
     * Backing list of periodAdapter. It stays empty until setData adds the three period labels,
     * and its positions 0 to 2 are the period numbers that resetData takes.
     */
    List<String> periodList = new ArrayList<>();

    Spinner periodSpinner, typeSpinner;

    /**
     * Shown before each spinner-driven redraw and dismissed at the end of resetData.
     */
    ProgressDialog wait;

    TextView totalSpent, hourly, daily, weekly, monthly, hourlyLabel, dailyLabel, weeklyLabel, monthlyLabel;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SummaryFragment() {
    }

    /**
     * Passes the column count through the fragment arguments, which survive re-creation by the
     * fragment manager, unlike constructor parameters.
     */
    public static SummaryFragment newInstance(int columnCount) {
        SummaryFragment fragment = new SummaryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // Built here, before any view exists, because both spinner listeners call show() on it.
        wait = new ProgressDialog(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_summary_list, container, false);
        Log.d("ONCREATE SUMMARY VIEW", "HERE");
        mChart = view.findViewById(R.id.chart1);
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(false);
        mChart.setMaxVisibleValueCount(30);
        Description description = new Description();
        description.setText("Usage history");
        description.setTextColor(ContextCompat.getColor(getContext(),R.color.statusBarBlue));
        description.setTextSize(14);
        description.setPosition(375,45);
        mChart.setDescription(description);
        // The formatter keeps its own calendar. setData and resetData move it to the window's
        // first day, which labels x 0 and anchors dayIndex.
        xAxisFormatter = new DayAxisFormatter(mChart);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f); // only intervals of 1 day
        xAxis.setLabelCount(5);
        xAxis.setValueFormatter(xAxisFormatter);

        YAxis axis = mChart.getAxisLeft();
        axis.setEnabled(true);
        // Forces exactly three evenly spaced labels. With 40% top space and a zero floor, the
        // tallest bar ends well below the chart top.
        axis.setLabelCount(3,true);
        axis.setDrawGridLines(true);
        axis.setValueFormatter(custom);
        axis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        axis.setSpaceTop(40f);
        axis.setAxisMinimum(0);

        mChart.getAxisRight().setEnabled(false);
        mChart.getLegend().setEnabled(false);

        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(false);

        mChart.setTouchEnabled(true);
        // Tapping the chart opens the full history list, passing the current type and period
        // spinner positions as extras.
        mChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), UsageHistoryList.class);
                i.putExtra("type",typeSpinner.getSelectedItemPosition());
                i.putExtra("period",periodSpinner.getSelectedItemPosition());
                startActivity(i);
            }
        });



        typeSpinner = view.findViewById(R.id.data_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.units_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        typeSpinner.setAdapter(adapter);
        // This fragment's own onItemSelected handles type changes; the period spinner has its own
        // listener below.
        typeSpinner.setOnItemSelectedListener(this);
        typeSpinner.bringToFront();

        periodSpinner = view.findViewById(R.id.period_spinner);
        periodAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, periodList);
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(periodAdapter);

        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A period change keeps the current type; the dialog is dismissed at the end of
                // resetData.
                wait.show();
                resetData(i,typeSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        totalSpent = view.findViewById(R.id.total_spent);
        hourly = view.findViewById(R.id.hourly_value);
        daily = view.findViewById(R.id.daily_value);
        weekly = view.findViewById(R.id.weeky_value);
        monthly = view.findViewById(R.id.monthly_value);

        hourlyLabel = view.findViewById(R.id.hourly);
        dailyLabel = view.findViewById(R.id.daily);
        weeklyLabel = view.findViewById(R.id.weekly);
        monthlyLabel = view.findViewById(R.id.monthly);


        // A fetch happens only when DBManager returns no stored usage data. Otherwise this screen
        // draws from stored rows without asking the server.
        if(DBManager.getInstance().getPlugUsageData() == null){
            Log.d("SUMMARY PAO","HERE");
            if(Build.VERSION.SDK_INT >= 23){

                // The response handler needs getActivity() to post to the UI thread. If the
                // fragment has been detached by then, the result is dropped without storing
                // anything.
                PlugService.GetUsageSummary(getActivity().getApplicationContext(), DBManager.getInstance().getCustomer().getCustomerId(), new PlugService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        final Activity activity = getActivity();
                        if (activity == null) return;
                        // setData changes views and the adapter, so storing and drawing run on the
                        // UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    JSONArray data = response.getJSONArray("summary");
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject hourlyData = data.getJSONObject(i);
                                        DateFormat df = new SimpleDateFormat("yyyyy-MM-dd", Locale.ENGLISH);
                                        df.setTimeZone(TimeZone.getTimeZone("GMT"));
                                        // The date string is parsed as midnight GMT, and that
                                        // instant's milliseconds are the key the day is stored
                                        // under.
                                        Date date = df.parse(hourlyData.getString("date"));
                                        PlugUsageData mPLugUsageData = DBManager.getInstance().getPlugUsageData(date.getTime());

                                        // Hands whatever is stored for that day to
                                        // setPlugUsageData together with the new cost and
                                        // consumption.
                                        DBManager.getInstance().setPlugUsageData(mPLugUsageData, date.getTime(),
                                                hourlyData.getDouble("cost"), hourlyData.getDouble("power_consumption"));
                                    }
                                } catch (JSONException | ParseException e1) {
                                    // A bad item or date stops the loop there. Rows stored before
                                    // it are kept, and setData still draws.
                                    e1.printStackTrace();
                                }

                                setData();
                            }
                        });
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            } else if( Build.VERSION.SDK_INT < 23){

                // Below API 23 the summary comes through CICRestClient, and the response is stored
                // exactly as on the other path.
                CICRestClient.getUsageSummary(DBManager.getInstance().getCustomer().getCustomerId(), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.d("REST", "CODE:" + statusCode + " " + response.toString());
                        // Only a 200 response is stored and drawn; other success codes are
                        // ignored.
                        if (statusCode == 200) {

                            try {
                                JSONArray data = response.getJSONArray("summary");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject hourlyData = data.getJSONObject(i);
                                    DateFormat df = new SimpleDateFormat("yyyyy-MM-dd", Locale.ENGLISH);
                                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    Date date = df.parse(hourlyData.getString("date"));
                                    PlugUsageData mPLugUsageData = DBManager.getInstance().getPlugUsageData(date.getTime());

                                    DBManager.getInstance().setPlugUsageData(mPLugUsageData, date.getTime(),
                                            hourlyData.getDouble("cost"), hourlyData.getDouble("power_consumption"));
                                }


                            } catch (JSONException | ParseException e) {
                                e.printStackTrace();
                            }

                            setData();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Failure is only logged, so the chart stays empty, as on the other path.
                        Log.d("REST", "ERROR " + statusCode);

                    }
                });
            }

        } else{
            Log.d("SET DATA LOCALLY","HERE");
            setData();
        }

        return view;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // Attaching to a context that lacks the listener fails immediately rather than at
            // first use.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Draws the most recent 30 days, from today minus 29 through the end of today in GMT+8, then fills the
     * period spinner with three 30-day ranges.
     */
    private void setData() {
        Calendar to = Calendar.getInstance();
        to.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        Log.d("REST", "TO: " + to.toString());

        Calendar from = Calendar.getInstance();
        from.setTime(to.getTime());
        from.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        from.add(Calendar.DATE, -29);
        // For example, run on Mar 31 in GMT+8: from becomes Mar 2 00:00:00.000 and to becomes Mar
        // 31 23:59:59.999, thirty whole days including today.
        wholeDays(from, to);
        Log.d("REST", "FROM: " + from.toString());
        // Pins the x-axis start to the window's first day; it must be set before the loop because
        // dayIndex measures from it.
        xAxisFormatter.getCalendar().setTime(from.getTime());

        double totalCost = 0;
        ArrayList<BarEntry> yVals = new ArrayList<>();
        // Rows whose date key lies between the two instants. A GMT-midnight key for day D is 08:00
        // on D in GMT+8, so the rows for Mar 2 through Mar 31 all fall inside.
        RealmResults<PlugUsageData> realmResults = DBManager.getInstance()
                .getPLugUsageDataByDate(from.getTime().getTime(), to.getTime().getTime());

        // Each bar sits at its row's day, so a day with no row leaves a gap.
        for(PlugUsageData mPlugUsage: realmResults){
            Log.d("REST","date:" + mPlugUsage.getDate() + " d1:"+mPlugUsage.getPower_consumption()+" d2:"+mPlugUsage.getCost());
            totalCost += mPlugUsage.getCost();
            // setData always plots cost, whatever the type spinner shows. For example, the Mar 2
            // row lands at x 0 and the Mar 31 row at x 29.
            yVals.add(new BarEntry(dayIndex(mPlugUsage.getDate()), (float) mPlugUsage.getCost()));
        }

        if(realmResults == null || realmResults.size() == 0){
            Log.d("REST", "NO DATA");
        }

        String month1 = DayAxisFormatter.determineMonth(from.get(Calendar.MONTH));
        // Label of the current window, built from the month and day of month of its first and last
        // days, for example from Mar 2 and Mar 31.
        String period1 = month1 + " "
                + from.get(Calendar.DAY_OF_MONTH)
                +"-" + DayAxisFormatter.determineMonth(to.get(Calendar.MONTH))
                + " " + to.get(Calendar.DAY_OF_MONTH);
        // Replaces the entries on every call, so calling setData again does not repeat the three
        // periods in the spinner.
        periodAdapter.clear();
        periodAdapter.add(period1);

        // Shifting both ends back 30 days gives the adjacent earlier window, the same range
        // resetData uses for period 1. From the example, that is Jan 31 to Mar 1 23:59:59.999 when
        // February has 28 days.
        to.add(Calendar.DATE, -30);
        from.add(Calendar.DATE, -30);
        String month2 = DayAxisFormatter.determineMonth(from.get(Calendar.MONTH));
        String period2 = month2 + " "
                + from.get(Calendar.DAY_OF_MONTH)
                +"-" + DayAxisFormatter.determineMonth(to.get(Calendar.MONTH))
                + " " + to.get(Calendar.DAY_OF_MONTH);
        periodAdapter.add(period2);

        // A further 30 days back matches resetData's period 2, a 60-day shift.
        to.add(Calendar.DATE, -30);
        from.add(Calendar.DATE, -30);
        String month3 = DayAxisFormatter.determineMonth(from.get(Calendar.MONTH));
        String period3 = month3 + " "
                + from.get(Calendar.DAY_OF_MONTH)
                +"-" + DayAxisFormatter.determineMonth(to.get(Calendar.MONTH))
                + " " + to.get(Calendar.DAY_OF_MONTH);
        periodAdapter.add(period3);

        periodAdapter.notifyDataSetChanged();

        // Two decimals in the default locale; for example, a total of 1234.5 shows as Php1234.50
        // where the locale uses a dot.
        totalSpent.setText("Php" + String.format("%.2f", totalCost));
        showAverages(totalCost);
        // The only data set. resetData later looks it up at index 0 and replaces its values
        // instead of building a new one.
        BarDataSet set1 = new BarDataSet(yVals, "Usage History");
        set1.setColor(ColorTemplate.rgb("#172e71"));
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        data.setBarWidth(0.9f);
        data.setDrawValues(false);
        data.setHighlightEnabled(false);
        mChart.setData(data);

    }

    /**
     * Redraws the chart for a period position (0 is the current window, 1 and 2 the windows 30 and
     * 60 days earlier) and a type position (0 is cost, any other value energy). It then updates
     * the total, the averages and the dialog.
     */
    private void resetData(int period, int type){
        ArrayList<BarEntry> yVals = new ArrayList<>();
        Calendar to = Calendar.getInstance();
        to.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        Log.d("REST", "TO: " + to.toString());

        Calendar from = Calendar.getInstance();
        from.setTime(to.getTime());
        from.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        from.add(Calendar.DATE, -29);
        wholeDays(from, to);
        Log.d("REST", "FROM: " + from.toString());


        // Any position other than 1 or 2, including 0, keeps the current window.
        switch (period){
            case 1:
                to.add(Calendar.DATE, -30);
                from.add(Calendar.DATE, -30);
                break;
            case 2:
                to.add(Calendar.DATE, -60);
                from.add(Calendar.DATE, -60);
                break;


        }
        // Re-anchors the axis labels and dayIndex to the chosen window's first day before the bars
        // are placed.
        xAxisFormatter.getCalendar().setTime(from.getTime());

        double totalCost = 0;

        double d=0;
        RealmResults<PlugUsageData> realmResults = DBManager.getInstance()
                .getPLugUsageDataByDate(from.getTime().getTime(), to.getTime().getTime());


        for(PlugUsageData mPlugUsage: realmResults){
            Log.d("REST","date:" + mPlugUsage.getDate() + " d1:"+mPlugUsage.getPower_consumption()+" d2:"+mPlugUsage.getCost());
            if(type == 0){
                d = mPlugUsage.getCost();
            }else{
                d = mPlugUsage.getPower_consumption();
            }
            // the total is the sum of the values shown: cost, or kWh
            totalCost += d;
            yVals.add(new BarEntry(dayIndex(mPlugUsage.getDate()), (float) d));
        }

        // Values are swapped only when setData has already built a data set. Before that, the
        // total and averages are still updated but no bars are drawn.
        if(mChart.getData() != null &&
                mChart.getData().getDataSetCount() > 0){
            BarDataSet set1 = (BarDataSet)mChart.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        }

        // The unit follows the type: Php for cost, kWH for energy.
        if(type == 0) totalSpent.setText("Php" + String.format("%.2f", totalCost));
        else totalSpent.setText(String.format("%.2f", totalCost) + "kWH");
        showAverages(totalCost);

        // Closes the dialog shown by either spinner listener.
        wait.dismiss();
    }

    /** Moves from to the start of its day and to to the end of the 30th day from there. */
    private static void wholeDays(Calendar from, Calendar to) {
        // Clearing every field below the day puts from at midnight of its own day in its time
        // zone, which is GMT+8 for both callers.
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        to.setTime(from.getTime());
        to.add(Calendar.DATE, 30);
        // Stopping one millisecond short of the next midnight makes to an inclusive end for the
        // date query.
        to.add(Calendar.MILLISECOND, -1);
    }

    /** The total and its averages, assuming 4 weeks, 7 days and 24 hours. */
    private void showAverages(double totalCost) {
        // For example, a total of 840 shows 840.00 monthly, 210.00 weekly, 30.00 daily and 1.25
        // hourly.
        monthly.setText(String.format("%.2f", totalCost));
        weekly.setText(String.format("%.2f", totalCost / 4));
        daily.setText(String.format("%.2f", (totalCost / 4) / 7));
        hourly.setText(String.format("%.2f", ((totalCost / 4) / 7) / 24));
    }

    /**
     * Bar x of a row: its date (the day that its GMT-midnight key stands for) counted in days
     * from the chart's first label, the day of the formatter's calendar.
     */
    private int dayIndex(long date) {
        Calendar first = xAxisFormatter.getCalendar();
        // Adding the calendar's own offset before dividing gives the day number of its local date.
        // With a GMT+8 calendar at Mar 2 00:00 (Mar 1 16:00 GMT), adding 8 hours lands on Mar 2,
        // matching the day number of a row keyed Mar 2 00:00 GMT.
        long firstDay = (first.getTimeInMillis() + first.getTimeZone().getOffset(first.getTimeInMillis())) / 86400000L;
        // That row therefore gets x 0, and a Mar 31 row gets x 29.
        return (int) (date / 86400000L - firstDay);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        wait.show();
        // A type change keeps the selected period; the labels below then follow the type.
        resetData(periodSpinner.getSelectedItemPosition(),i);
        // Position 0 of the units array is cost and any other position is energy, the same split
        // resetData uses.
        if(i == 0){
            hourlyLabel.setText("Php/hr");
            dailyLabel.setText("Php/day");
            weeklyLabel.setText("Php/wk");
            monthlyLabel.setText("Php/mo");
        } else{
            hourlyLabel.setText("kWH/hr");
            dailyLabel.setText("kWH/day");
            weeklyLabel.setText("kWH/wk");
            monthlyLabel.setText("kWH/mo");
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DummyContent.DummyItem item);
    }

}
