/*
 * Lists the help topics and opens the tapped topic in the in-app WebView screen. The topic labels
 * and their URLs come from two separate string arrays that are matched by position.
 */
package ph.torvanix.buddee.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

import ph.torvanix.buddee.R;

/** Help topics; a topic opens its page in the in-app browser ("help" with "url"). */
public class HelpCenter extends AppCompatActivity {

    ListView helpList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // help_urls must have the same order and length as help_topics. A shorter array throws
        // ArrayIndexOutOfBoundsException for the later topics.
        final String[] urls = getResources().getStringArray(R.array.help_urls);
        helpList = (ListView) findViewById(R.id.help_list);
        helpList.setAdapter(ArrayAdapter.createFromResource(this, R.array.help_topics, android.R.layout.simple_list_item_1));
        helpList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HelpCenter.this, WebView.class);
                // WebView ignores this value. Because none of its other keys are present, it falls
                // through to the "url" branch and shows the help title.
                intent.putExtra("help", "help");
                intent.putExtra("url", urls[position]);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is logged again on every resume, including a return from a help page.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Help_Center_Page", "Help_Center");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes this screen instead of navigating up to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
