/*
 * Loads a page into an embedded browser, choosing the URL and title from which intent extra is
 * present. Only the presence of a key matters, not its value. The first page's load hides the
 * progress bar, and back navigates the page history before closing the screen.
 */
package ph.torvanix.buddee.screens;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;

import ph.torvanix.buddee.R;

/**
 * In-app browser. The key of the extra picks the page: "Facebook", "Youtube", "Portal", "Olark"
 * (support chat), or "help" with the page in "url".
 */
public class WebView extends AppCompatActivity {

    /**
     * This is fully qualified because the class itself is named WebView and hides the framework
     * type.
     */
    android.webkit.WebView webView;
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webView = (android.webkit.WebView) findViewById(R.id.webview);
        progress = (ProgressBar) findViewById(R.id.webProgress);

        String url;
        int title;
        // The keys are checked in this order, and the first one present wins.
        if (getIntent().hasExtra("Facebook")) {
            url = getString(R.string.url_facebook);
            title = R.string.title_facebook;
        } else if (getIntent().hasExtra("Youtube")) {
            url = getString(R.string.url_youtube);
            title = R.string.title_youtube;
        } else if (getIntent().hasExtra("Portal")) {
            url = getString(R.string.url_portal);
            title = R.string.title_portal;
        } else if (getIntent().hasExtra("Olark")) {
            url = getString(R.string.url_support);
            title = R.string.title_support;
        } else {
            // Any other key falls back to the "url" extra, which is null when the caller did not
            // set it.
            url = getIntent().getStringExtra("url");
            title = R.string.title_help;
        }
        setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // JavaScript and DOM storage are turned on for every page this screen loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this view instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                // Nothing shows the bar again, so later page loads run without a progress
                // indicator.
                progress.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "WebView_Page", "WebView");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and closes the screen only when there is no
        // history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
