/*
 * Shows the app's about screen: the installed version name plus a set of tappable rows. The terms,
 * privacy and website rows each log a Firebase Analytics event, report their page as the current
 * screen, and then hand a web address to an external app through an ACTION_VIEW intent. The
 * Facebook and YouTube rows log an event and open the in-app WebView activity, and the find-us row
 * opens FindUsOnline without logging anything. Whenever the activity comes back to the foreground,
 * onResume reports the About page again.
 */
package ph.torvanix.buddee.screens;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import ph.torvanix.buddee.R;

public class About extends AppCompatActivity {

    /**
     * Row views looked up in onCreate; each one that is assigned gets its own click listener
     * there.
     */
    LinearLayout ll_terms;
    LinearLayout ll_privacy;
    LinearLayout ll_facebook;
    LinearLayout ll_youtube;
    LinearLayout ll_website;
    LinearLayout ll_about;
    TextView txt_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ll_terms = (LinearLayout)findViewById(R.id.ll_terms);
        ll_privacy = (LinearLayout)findViewById(R.id.ll_privacy);
        ll_facebook = (LinearLayout)findViewById(R.id.ll_facebook);
        ll_youtube = (LinearLayout)findViewById(R.id.ll_youtube);
        ll_website = (LinearLayout)findViewById(R.id.ll_website);

        txt_version = (TextView)findViewById(R.id.txt_version);

        // If the package lookup fails, setText is never reached, so the version text keeps
        // whatever the layout gives it and only a stack trace is printed.
        PackageInfo pInfo = null;
        String version = null;
        try {
            // Flags 0 asks for the basic PackageInfo only; versionName is the one field used.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            txt_version.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ll_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Obtain the Firebase Analytics instance.
                Log.d("EventTracker","tapped_terms_and_conditions");
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(About.this);
                // A null Bundle logs the event with no parameters.
                mFirebaseAnalytics.logEvent("tapped_terms_and_conditions",null);
                Log.d("PageTracker","Terms_and_Conditions_Page");
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                // Reports the terms page as the current screen before leaving, so the screen
                // change is recorded even though the page itself opens in another app.
                mFirebaseAnalytics.setCurrentScreen(About.this, "Terms_and_Conditions_Page", "Terms_and_Conditions");
                // ACTION_VIEW with an https URI lets whichever installed app handles web links
                // show the page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.plugvendor.example/termsandcondition.html"));
                startActivity(intent);
            }
        });
        ll_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Obtain the Firebase Analytics instance.
                Log.d("EventTracker","tapped_privacy_policy");
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(About.this);
                mFirebaseAnalytics.logEvent("tapped_privacy_policy",null);
                Log.d("PageTracker","Privacy_Policy_Page");
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                mFirebaseAnalytics.setCurrentScreen(About.this, "Privacy_Policy_Page", "Privacy_Policy");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.plugvendor.example/privacynotice.html"));
                startActivity(intent);
            }
        });
        ll_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Obtain the Firebase Analytics instance.
                Log.d("EventTracker","tapped_facebook_social");
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(About.this);
                mFirebaseAnalytics.logEvent("tapped_facebook_social",null);
                // The Facebook and YouTube rows start the same WebView activity, and the extra is
                // the only thing in the intent that tells them apart: this row uses the key
                // "Facebook".
                Intent intent = new Intent(About.this, WebView.class);
                intent.putExtra("Facebook", "Facebook");
                startActivity(intent);
            }
        });
        ll_youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Obtain the Firebase Analytics instance.
                Log.d("EventTracker","tapped_youtube_social");
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(About.this);
                mFirebaseAnalytics.logEvent("tapped_youtube_social",null);
                Intent intent = new Intent(About.this, WebView.class);
                // Same intent as the Facebook row, but keyed "Youtube".
                intent.putExtra("Youtube", "Youtube");
                startActivity(intent);
            }
        });
        ll_website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Obtain the Firebase Analytics instance.
                Log.d("EventTracker","tapped_website_social");
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(About.this);
                mFirebaseAnalytics.logEvent("tapped_website_social",null);
                Log.d("PageTracker","Social_Website_Page");
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(About.this);
                // The screen name and class override differ from the other rows, so analytics can
                // tell the website visit apart from terms and privacy.
                mFirebaseAnalytics.setCurrentScreen(About.this, "Social_Website_Page", "Social_Website");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.plugvendor.example/"));
                startActivity(intent);
            }
        });
        // the shop's links and Buy Now
        findViewById(R.id.ll_find_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other rows, this one logs no analytics event before switching
                // screens.
                startActivity(new Intent(About.this, FindUsOnline.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on first display and again after the user returns from the browser or
        // WebView, so About is reported again and replaces the screen name a click handler set.
        Log.d("PageTracker","About_Page");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(About.this);
        mFirebaseAnalytics.setCurrentScreen(About.this, "About_Page", "About");
    }
}
