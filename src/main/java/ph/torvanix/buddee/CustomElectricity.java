/*
 * Shows and edits the electricity rate used for one smart plug. On create it finds the plug, asks
 * PlugService.GetCustomAmount for the default and plug rates, and fills the label and input. The
 * reset button then sends the default, and the save button range-checks the typed rate and sends
 * it; both go through PlugService.SetCustomAmount. defRate, prefRate and pDialog are fields shared
 * by these callbacks, so the buttons see null rates until the load returns. Network callbacks
 * switch to the UI thread before touching views, and both the save result dialogs and Back lead to
 * PlugDetailsActivity.
 */
package ph.torvanix.buddee;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import ph.torvanix.buddee.Services.PlugService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.screens.PlugDetailsActivity;

public class CustomElectricity extends AppCompatActivity {
    /**
     * Input holding the rate to save. The load fills it, a reset overwrites it with defRate, and a
     * failed reset puts prefRate back.
     */
    EditText prefferedRate;
    /**
     * defRate is the server default, or "0.0" after a failed load. prefRate is the plug's own
     * amount, or defRate when plug_amount comes back empty, and it stays null if the load fails or
     * throws. Neither changes after a save or a reset.
     */
    String defRate, prefRate;
    Button setDefault, saveConfig;
    /**
     * Shared by the reset and save paths: each click creates a new dialog here, and a callback
     * dismisses whichever one the field holds when it runs.
     */
    ProgressDialog pDialog;
    /**
     * The plug being edited; its customer id and serial identify it in every request.
     */
    private SmartPlug m;
    /**
     * defaultRate shows the server default, and note receives the explanatory text only once the
     * load succeeds.
     */
    TextView defaultRate, note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_electricity);
        this.setTitle("Customize Electricity Rate");

        note = findViewById(R.id.txtNote);
        defaultRate = findViewById(R.id.defRate);
        prefferedRate = findViewById(R.id.txtRate);

        setDefault = findViewById(R.id.btnDefault);
        saveConfig = findViewById(R.id.btnSaveConfig);
        // configureModel on the SmartPlugs singleton wins, and the database lookup by the
        // PLUG_SERIAL extra runs only when it is null. m is dereferenced just below, so one of the
        // two must supply a plug.
        m = SmartPlugs.getInstance().configureModel;

        if (m == null) {
            String deviceSerial = getIntent().getStringExtra("PLUG_SERIAL");
            m = DBManager.getInstance().getSmartPlugBySerial(deviceSerial);
        }

        // The customer id goes out as decimal text, e.g. 42 becomes "42". Both callbacks move onto
        // the UI thread because they write to views.
        PlugService.GetCustomAmount(this, Integer.toString(m.getCustomerId()), m.getDeviceSerial(), new PlugService.OKHttpNetwork() {
            @Override
            public void onSuccess(final JSONObject response) {
                CustomElectricity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception, including the JSONException that org.json's getString
                        // throws for a missing key, jumps to the catch, which only logs. A missing
                        // plug_amount therefore leaves prefRate null and the note text unchanged.
                        try {

                            Log.d("BDCustomElectricity", "Response: " + response.toString());
                            // defRate is set and shown before plug_amount is read, so it survives
                            // a later exception in this block.
                            defRate = response.getString("default_amount");
                            defaultRate.setText(defRate);
                            Log.d("BDCustomElectricity", "defRate: " + defRate);

                            // Example: {"default_amount":"10.50","plug_amount":""} shows 10.50 in
                            // both the label and the input and sets prefRate to "10.50". With
                            // "plug_amount":"12", the input and prefRate become 12 while the label
                            // still shows 10.50.
                            if(response.getString("plug_amount") == null || response.getString("plug_amount").isEmpty() || response.getString("plug_amount").equalsIgnoreCase("") || response.getString("plug_amount") == ""){
                                prefRate = defRate;
                                prefferedRate.setText(defRate);
                            }else{
                                prefRate = response.getString("plug_amount");
                                prefferedRate.setText(response.getString("plug_amount"));
                            }

                            note.setText("Note: The current rate reflected is the average Meralco rate. You have the option to change it to your actual rate as reflected on your electricity bill but please ensure that the new rate is correct to maintain the consistency and accuracy of your consumption data.");
                        } catch (Exception ex) {
                            Log.d("BDCustomElectricity", "ERROR: " + ex.toString());
                        }
                    }
                });
            }
            @Override
            public void onFailure() {
                CustomElectricity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed load writes "0.0" to defRate and both views but never sets
                        // prefRate.
                        defRate = "0.0";
                        defaultRate.setText(defRate);
                        prefferedRate.setText(defRate);
                    }
                });
            }
        });

        // Reset button. Every request below reads customerId and serial from m at click time.
        setDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BDCustomElectricity", "Setting electricity rate to default 9.74...");
                // Confirmation comes first. The message embeds defRate as it is now, so before the
                // load returns it reads "null".
                AlertDialog.Builder builder = new AlertDialog.Builder(CustomElectricity.this);
                TextView title = new TextView(CustomElectricity.this);
                title.setText("Warning");
                title.setGravity(Gravity.CENTER);
                title.setTextSize(20);
                title.setTextColor(Color.BLACK);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setPadding(0,30,0,0);
                // The centred bold TextView title is rebuilt the same way for every dialog in this
                // class; only its text changes.
                builder.setCustomTitle(title);
                builder.setMessage("Are you sure you want set your electricity rate back to the default value of " + defRate + "?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes writes defRate into the field and then sends defRate itself; no
                        // 1.00–999.99 check applies on this path.
                        prefferedRate.setText(defRate);
                        pDialog = new ProgressDialog(CustomElectricity.this);
                        pDialog.setMessage("Resetting...");
                        pDialog.show();

                        String customerId = Integer.toString(m.getCustomerId());
                        String deviceSerial = m.getDeviceSerial();

                        JSONObject jsonObject = new JSONObject();
                        // A put failure is only logged; the request is still sent with whichever
                        // keys were added.
                        try {
                            jsonObject.put("user_id", customerId);
                            jsonObject.put("serial", deviceSerial);
                            // amount carries defRate, e.g. "10.50", which is the same value just
                            // put into the field.
                            jsonObject.put("amount", defRate);

                        } catch (Exception ex) {
                            Log.d("BDSetCustomConsumption", "ERROR: " + ex.toString());
                        }

                        Log.d("BDSetCustomConsumption", "jsonObject: " + jsonObject.toString());
                        PlugService.SetCustomAmount(CustomElectricity.this, jsonObject, new PlugService.OKHttpNetwork() {
                            // Success only dismisses the progress dialog. The response body is
                            // logged but not checked, and prefRate keeps the value from the load.
                            @Override
                            public void onSuccess(final JSONObject response) {
                                Log.d("BDSetCustomConsumption", "Response: : " + response.toString());

                                CustomElectricity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            pDialog.dismiss();
                                        } catch (Exception ex) {
                                            Log.d("BDShareDevice", "Invite ERROR: " + ex.toString());
                                        }
                                    }
                                });
                            }
                            @Override
                            public void onFailure() {
                                // A failed reset closes the progress dialog and puts the field
                                // back to the last loaded rate; the default is kept.
                                CustomElectricity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pDialog.dismiss();
                                        prefferedRate.setText(prefRate);
                                    }
                                });
                            }
                        });
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.show();
            }
        });

        // Save button: empty input falls back to prefRate, and the rate must then lie within 1.00
        // to 999.99 before anything is sent.
        saveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is what gets sent, not the parsed number, so "012.50" goes out
                // unchanged.
                String amount = prefferedRate.getText().toString();
                Log.d("BDCustomElectricity", "Setting electricity rate to " + amount + "...");

                String customerId = Integer.toString(m.getCustomerId());
                String deviceSerial = m.getDeviceSerial();
                // An empty field falls back to the last loaded rate; if prefRate is still null,
                // it is read as 0 below.
                if(amount.isEmpty() || amount == ""){
                    amount = prefRate;
                }

                // Limits are inclusive, so 999.99 and 1.00 are accepted. Non-numeric text is
                // read as 0 and gets the lowest-rate warning.
                if(parseRate(amount) > 999.99){
                    // Too high: a single Ok button closes the warning, and nothing is sent.
                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomElectricity.this);
                    TextView title = new TextView(CustomElectricity.this);
                    title.setText("Warning");
                    title.setGravity(Gravity.CENTER);
                    title.setTextSize(20);
                    title.setTextColor(Color.BLACK);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    title.setPadding(0,30,0,0);
                    builder.setCustomTitle(title);
                    builder.setMessage("Highest possible electricity rate is 999.99");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.show();
                }else if(parseRate(amount) < 1.0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomElectricity.this);
                    TextView title = new TextView(CustomElectricity.this);
                    title.setText("Warning");
                    title.setGravity(Gravity.CENTER);
                    title.setTextSize(20);
                    title.setTextColor(Color.BLACK);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    title.setPadding(0,30,0,0);
                    builder.setCustomTitle(title);
                    builder.setMessage("Lowest possible electricity rate is 1.00");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.show();
                }else {
                    // The progress dialog stays up until one of the SetCustomAmount callbacks
                    // dismisses it.
                    pDialog = new ProgressDialog(CustomElectricity.this);
                    pDialog.setMessage("Saving...");
                    pDialog.show();

                    // Body fields: user_id and serial from m, and amount as the validated text.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("user_id", customerId);
                        jsonObject.put("serial", deviceSerial);
                        jsonObject.put("amount", amount);

                    } catch (Exception ex) {
                        Log.d("BDSetCustomConsumption", "ERROR: " + ex.toString());
                    }

                    Log.d("BDSetCustomConsumption", "jsonObject: " + jsonObject.toString());
                    // Success and failure both dismiss pDialog before showing a result dialog.
                    PlugService.SetCustomAmount(CustomElectricity.this, jsonObject, new PlugService.OKHttpNetwork() {
                        @Override
                        public void onSuccess(final JSONObject response) {
                            // The response is logged on the calling thread, before the switch to
                            // the UI thread.
                            Log.d("BDSetCustomConsumption", "Response: : " + response.toString());

                            CustomElectricity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Closing the progress dialog first means it is gone even
                                        // if reading statusCode then throws.
                                        pDialog.dismiss();
                                        //Alert here
                                        CustomElectricity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomElectricity.this);

                                                    // statusCode is read as text and parsed: "200" shows
                                                    // Success and "500" shows Error. A missing or
                                                    // non-numeric code throws into the catch below,
                                                    // which only logs, so no dialog appears and the
                                                    // screen stays open.
                                                    if (Integer.parseInt(response.getString("statusCode")) == 200) {
                                                        TextView title = new TextView(CustomElectricity.this);
                                                        title.setText("Success");
                                                        title.setGravity(Gravity.CENTER);
                                                        title.setTextSize(20);
                                                        title.setTextColor(Color.BLACK);
                                                        title.setTypeface(Typeface.DEFAULT_BOLD);
                                                        title.setPadding(0,30,0,0);
                                                        builder.setCustomTitle(title);
                                                        builder.setMessage("Custom electricity rate has been saved!");
                                                        // Whichever dialog appears, its button opens
                                                        // PlugDetailsActivity and finishes this screen.
                                                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent toPlugDetails = new Intent(CustomElectricity.this, PlugDetailsActivity.class);
                                                                startActivity(toPlugDetails);
                                                                finish();
                                                            }
                                                        });
                                                        builder.show();

                                                    } else {

                                                        // Any status other than 200, e.g. 400, lands here
                                                        // with the same wording as a network failure.
                                                        TextView title = new TextView(CustomElectricity.this);
                                                        title.setText("Error");
                                                        title.setGravity(Gravity.CENTER);
                                                        title.setTextSize(20);
                                                        title.setTextColor(Color.BLACK);
                                                        title.setTypeface(Typeface.DEFAULT_BOLD);
                                                        title.setPadding(0,30,0,0);
                                                        builder.setCustomTitle(title);
                                                        builder.setMessage("Failed to save custom electricity rate. Please try again.");
                                                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent toPlugDetails = new Intent(CustomElectricity.this, PlugDetailsActivity.class);
                                                                startActivity(toPlugDetails);
                                                                finish();
                                                            }
                                                        });
                                                        builder.show();
                                                    }

                                                } catch (Exception ex) {
                                                    Log.d("BDSetCustomConsumption", "Set Consumption Prompt ERROR: " + ex.toString());
                                                }
                                            }
                                        });

                                    } catch (Exception ex) {
                                        Log.d("BDSetCustomConsumption", "Set Consumption ERROR: " + ex.toString());
                                    }
                                }
                            });
                        }
                        @Override
                        public void onFailure() {
                            // As in onSuccess, the progress dialog is dismissed and the error
                            // dialog is built on the UI thread.
                            CustomElectricity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike a failed reset, a failed save leaves the typed value
                                    // in the field rather than restoring it from prefRate.
                                    pDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomElectricity.this);
                                    TextView title = new TextView(CustomElectricity.this);
                                    title.setText("Error");
                                    title.setGravity(Gravity.CENTER);
                                    title.setTextSize(20);
                                    title.setTextColor(Color.BLACK);
                                    title.setTypeface(Typeface.DEFAULT_BOLD);
                                    title.setPadding(0,30,0,0);
                                    builder.setCustomTitle(title);
                                    // Same message and navigation as a non-200 status, so the user
                                    // sees no difference between the two.
                                    builder.setMessage("Failed to save custom electricity rate. Please try again.");
                                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent toPlugDetails = new Intent(CustomElectricity.this, PlugDetailsActivity.class);
                                            startActivity(toPlugDetails);
                                            finish();
                                        }
                                    });
                                    builder.show();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Used only for the range checks. Double.parseDouble throws NumberFormatException for bad text
     * and NullPointerException for null, and this method returns 0 for both. Surrounding
     * whitespace is ignored, so " 5 " reads as 5, while the untrimmed text is what gets sent.
     */
    private static double parseRate(String amount) {
        try {
            return Double.parseDouble(amount);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Back starts a new PlugDetailsActivity, with no extras, before finishing, rather than only
     * finishing this screen.
     */
    @Override
    public void onBackPressed() {
        Intent toPlugDetails = new Intent(CustomElectricity.this, PlugDetailsActivity.class);
        startActivity(toPlugDetails);
        finish();
    }
}
