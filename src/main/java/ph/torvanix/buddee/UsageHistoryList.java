/*
 * Shows one line per locally stored usage record in a 30-day window, read from DBManager and built
 * into plain strings for an ArrayAdapter. The window is counted back from now in GMT+8, but each
 * row's date is printed in GMT.
 */
package ph.torvanix.buddee;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ph.torvanix.buddee.model.PlugUsageData;

/**
 * Day-by-day usage of the account, newest first, for one 30-day period (extra "period": 0 the
 * latest, 1 and 2 the ones before) as cost or kWh (extra "type": 0 cost, else kWh), the same
 * periods as the summary chart.
 */
public class UsageHistoryList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_history_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Any type other than 0 shows kWh.
        int type = getIntent().getIntExtra("type", 0);
        int period = getIntent().getIntExtra("period", 0);

        // The window ends 30 × period days before now; for example, period 2 gives a window from
        // 90 days ago to 60 days ago.
        Calendar to = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        to.add(Calendar.DATE, -30 * period);
        // A clone is needed so that moving the start back does not also move the end.
        Calendar from = (Calendar) to.clone();
        from.add(Calendar.DATE, -30);

        SimpleDateFormat day = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        // Labels use GMT, not the GMT+8 of the window, so a stored date is shown by its GMT
        // calendar day.
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        List<String> rows = new ArrayList<>();
        for (PlugUsageData usage : DBManager.getInstance().getPLugUsageDataByDate(from.getTimeInMillis(), to.getTimeInMillis())) {
            // For example, a cost of 12.5 becomes "Php 12.50", and a consumption of 3 becomes
            // "3.00 kWh".
            String value = type == 0
                    ? String.format(Locale.ENGLISH, "Php %.2f", usage.getCost())
                    : String.format(Locale.ENGLISH, "%.2f kWh", usage.getPower_consumption());
            // Inserting at index 0 reverses the order of the query's results.
            rows.add(0, day.format(usage.getDate()) + "    " + value);
        }

        ListView list = (ListView) findViewById(R.id.usage_list);
        // Shown instead of the list when the window has no records.
        list.setEmptyView((TextView) findViewById(R.id.usage_empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
