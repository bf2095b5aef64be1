/*
 * Opens from a push notification and turns its extras into a prompt. The TYPE extra, matched in
 * any letter case, picks a title, text and image for one of three kinds: service_request,
 * consumption or firmware_update. Continue routes to AfterSalesPicker, RealTimeData or UpdateList,
 * forwarding the user id and plug serial where the target needs them. Cancel goes to MainActivity.
 * Each button finishes this screen. A TYPE matching none of the three keeps the layout's own
 * texts, and continue then opens MainActivity.
 */
package ph.torvanix.buddee.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ph.torvanix.buddee.MainActivity;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.aftersales.AfterSalesPicker;
import ph.torvanix.buddee.firmware_update.UpdateList;
import ph.torvanix.buddee.realtime.RealTimeData;

public class PushCatcherActivity extends AppCompatActivity {

    TextView title;
    TextView subtext;
    ImageView notifImage;
    String request_type;
    String plugname;
    String plugserial;
    String customer_id;
    Button btn_ok;
    Button btn_cancel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras() returns null when the intent carries no extras, so every extra is logged
        // only when some exist.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d("test", "[Key: " + key + " Value: " + value + "]");
            }
        }

        Log.d("test","PUSH CATCHER ACTIVITY OPENED");

        setContentView(R.layout.push_handler);
        title = (TextView) findViewById(R.id.title);
        subtext  = (TextView) findViewById(R.id.subtitle);
        notifImage = (ImageView) findViewById(R.id.notifImg);
        btn_ok = (Button) findViewById(R.id.btnContinue);
        btn_cancel = (Button) findViewById(R.id.btnCancel);

        request_type = getIntent().getStringExtra("TYPE");
        if(request_type == null) request_type = "none";

        // A missing TYPE extra is handled as "none". For "none", MainActivity is started and this
        // activity is finished, so the code below does not run.
        if(!request_type.equalsIgnoreCase("none")){
            // Read only for the three prompt kinds; USER_ID stored here is not what putUserId
            // uses, since that rereads the intent.
            plugname = getIntent().getStringExtra("PLUG_NAME");
            plugserial = getIntent().getStringExtra("PLUG_SERIAL");
            customer_id = getIntent().getStringExtra("USER_ID");
        }
        else {
            startActivity(new Intent(PushCatcherActivity.this,MainActivity.class));
            finish();
            return;
        }

        // A missing PLUG_NAME is concatenated as the text "null", e.g. "in your null is now due".
        if(request_type.equalsIgnoreCase("service_request")) {
            title.setText("Service Request Notification");
            subtext.setText("The aircon unit in your "+plugname+" is now due for cleaning. \n " +
                    "A clean, well-maintained air conditioner will run more efficiently and will give you savings. " +
                    "\n\n If you wish to book a service, one of our friendly representatives will call to assist you at y" +
                    "our most convenient time. \n\n Would you like to request for a callback?");
            notifImage.setImageResource(R.drawable.push_maintenance);
        } else if(request_type.equalsIgnoreCase("consumption")) {
            title.setText("Consumption Alert Notification");
            subtext.setText("Your Plug "+plugname+" has already reached the consumption limit. Do you wanna see the consumption details for " +plugname+ "?");
            notifImage.setImageResource(R.drawable.push_consumption);
        }
        else if(request_type.equalsIgnoreCase("firmware_update")){
            title.setText("Firmware Update Notification");
            subtext.setText("There's a new firmware for your plugs. Do you want to update firmware?");
            notifImage.setImageResource(R.drawable.push_firmware);
        }


        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Default target, used when TYPE matched none of the three kinds.
                Intent intent = new Intent(PushCatcherActivity.this, MainActivity.class);

                if(request_type.equalsIgnoreCase("service_request")) {
                    intent = new Intent(PushCatcherActivity.this, AfterSalesPicker.class);
                    // USER_ID arrives as a string but is passed on as an int. A missing or
                    // non-numeric value is left out of the intent.
                    putUserId(intent);
                    // The serial is reread from the launching intent and passed on as a string,
                    // unchanged.
                    intent.putExtra("PLUG_SERIAL", getIntent().getStringExtra("PLUG_SERIAL"));
                }
                else if(request_type.equalsIgnoreCase("consumption")) {
                    intent = new Intent(PushCatcherActivity.this, RealTimeData.class);
                    putUserId(intent);
                    intent.putExtra("PLUG_SERIAL", getIntent().getStringExtra("PLUG_SERIAL"));
                }
                else if(request_type.equalsIgnoreCase("firmware_update")){
                    // No extras are forwarded for firmware updates.
                    intent = new Intent(PushCatcherActivity.this, UpdateList.class);
                }

                startActivity(intent);
                // Finishing keeps this prompt out of the back stack of the opened screen.
                finish();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PushCatcherActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Example: "007" parses to 7 and is put as an int. " 42" with a space, or a null value, throws
     * NumberFormatException, which is caught and logged.
     */
    private void putUserId(Intent intent) {
        try {
            intent.putExtra("USER_ID", Integer.parseInt(getIntent().getStringExtra("USER_ID")));
        } catch (NumberFormatException e) {
            Log.d("test", "USER_ID not numeric: " + getIntent().getStringExtra("USER_ID"));
        }
    }
}
