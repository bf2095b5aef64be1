/*
 * Shows four tiles that link to the brand's online presence, and logs a Firebase Analytics event
 * for each tap before acting on it. The Facebook and YouTube tiles open the in-app WebView screen,
 * and the website tile hands a URL to whatever app handles ACTION_VIEW. The buy-now tile shows the
 * BuyNow dialog fragment.
 */
package ph.torvanix.buddee.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import ph.torvanix.buddee.R;
import ph.torvanix.buddee.buynow.BuyNow;

/**
 * Implements BuyNow's listener interface so the dialog fragment can call back into this activity;
 * the callback does nothing.
 */
public class FindUsOnline extends AppCompatActivity implements BuyNow.OnFragmentInteractionListener{
    LinearLayout ll_youtube,ll_website,ll_facebook,ll_buynow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_us_online);
        ll_facebook = (LinearLayout) findViewById(R.id.ll_facebook);
        ll_youtube = (LinearLayout) findViewById(R.id.ll_youtube);
        ll_website = (LinearLayout) findViewById(R.id.ll_website);
        ll_buynow = (LinearLayout) findViewById(R.id.ll_buynow);
        ll_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EventTracker", "tapped_facebook_social");
                FirebaseAnalytics.getInstance(FindUsOnline.this).logEvent("tapped_facebook_social", null);

                Intent myIntent = new Intent(FindUsOnline.this, WebView.class);
                // The WebView screen receives the site as an extra whose key and value are the
                // same name; the YouTube tile below uses the same scheme.
                myIntent.putExtra("Facebook","Facebook");
                startActivity(myIntent);
            }
        });

        ll_youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EventTracker", "tapped_youtube_social");
                FirebaseAnalytics.getInstance(FindUsOnline.this).logEvent("tapped_youtube_social", null);

                Intent myIntent = new Intent(FindUsOnline.this, WebView.class);
                myIntent.putExtra("Youtube","Youtube");
                startActivity(myIntent);
            }
        });

        ll_website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EventTracker", "tapped_website_social");
                FirebaseAnalytics.getInstance(FindUsOnline.this).logEvent("tapped_website_social", null);

                Log.d("PageTracker", "Social_Website_Page");
                FirebaseAnalytics.getInstance(FindUsOnline.this).setCurrentScreen(FindUsOnline.this, "Social_Website_Page", "Social_Website");

                // ACTION_VIEW with the site's URI lets the system pick the app that opens it, so
                // this page leaves the app instead of using the WebView screen. If no app can
                // handle it, startActivity throws ActivityNotFoundException.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.shop.example/"));
                startActivity(i);
            }
        });

        ll_buynow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EventTracker", "tapped_buy_now_social");
                FirebaseAnalytics.getInstance(FindUsOnline.this).logEvent("tapped_buy_now_social", null);

                // Shown through the support fragment manager with tag "test". Any exception while
                // creating or showing the dialog is logged, and the tap then does nothing else.
                try {
                    FragmentManager fm = getSupportFragmentManager();
                    // Create and show the dialog.
                    BuyNow.newInstance().show(fm, "test");
                }catch(Exception e){
                    Log.d("BuyNowPrompt", "Error: "+e.toString());
                }
            }
        });
    }

    /**
     * Reports the social screen on every resume, including a return from the browser after the
     * website tile set a different screen name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PageTracker", "Social_Page");
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Social_Page", "Social");
    }

    /**
     * Required by BuyNow.OnFragmentInteractionListener; the Uri is ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
