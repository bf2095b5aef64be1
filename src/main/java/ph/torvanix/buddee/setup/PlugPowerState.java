/*
 * Setup step that shows a plug picture with a blinking light overlay while the user confirms the
 * plug's state. The Next button opens ConnectPlugActivity and the help text opens the in-app
 * WebView screen with a help address. The blink animator starts in onCreate, repeats forever, and
 * is cancelled in onDestroy.
 */
package ph.torvanix.buddee.setup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ph.torvanix.buddee.R;
import ph.torvanix.buddee.screens.WebView;

public class PlugPowerState extends AppCompatActivity {
    ImageView plug, blinker;
    Button okPowerState;
    TextView help;
    /**
     * Kept as a field so onDestroy can stop the endlessly repeating animation.
     */
    private Animator anim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_power_state);
        setTitle("Add Device");

        help = (TextView) findViewById(R.id.txtHelp);
        okPowerState = (Button) findViewById(R.id.btnConfirmBlink);
        plug = (ImageView) findViewById(R.id.imgPlug);
        blinker = (ImageView) findViewById(R.id.imgBlinker);


        //animate blinker
        anim = ObjectAnimator.ofFloat(blinker, View.ALPHA, 0, 1f);
        // Each fade takes 350 ms; with REVERSE and INFINITE the overlay fades in then out, a full
        // blink of 700 ms, until cancelled.
        anim.setDuration(350);
        ((ObjectAnimator) anim).setRepeatMode(ValueAnimator.REVERSE);
        ((ObjectAnimator) anim).setRepeatCount(ValueAnimator.INFINITE);
        anim.start();  // start animation

        //Get Device width
        Integer width = getWindowManager().getDefaultDisplay().getWidth();
        // Both images are forced to a square as wide as the display, so the overlay stays the same
        // size as the plug and lines up with it.
        plug.getLayoutParams().height = width;
        plug.getLayoutParams().width = width;
        blinker.getLayoutParams().height = width;
        blinker.getLayoutParams().width = width;

        okPowerState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlugPowerState.this, ConnectPlugActivity.class);
                // This screen is not finished, so pressing back from the next step returns here.
                startActivity(intent);
            }
        });

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String helpurl = "https://portal.helpdesk.example/tutorial/guide";
                Log.d("BDPlugPowerState", "View HELP URL: " + helpurl.toString());
                Intent mIntent = new Intent(PlugPowerState.this, WebView.class);
                // The WebView screen receives a "help" marker extra plus the page to load under
                // "url".
                mIntent.putExtra("help", "help");
                mIntent.putExtra("url", helpurl);
                startActivity(mIntent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (anim != null) {
            // Cancelling stops the infinite repeat, which would otherwise keep running after the
            // screen is gone.
            anim.cancel();
        }
        super.onDestroy();
    }
}
