/*
 * Edits and stores one plug's consumption alert, then sends it to the server. onCreate fills the
 * spinners and loads any stored row into the form. Save validates the input, stores the row with
 * status "OFF", returns early when offline, and otherwise asks whether to turn the alert on.
 * Either answer calls send, which stores the chosen status on configObj and posts the same JSON
 * with that status added. configObj is shared state and must be set before send runs.
 */
package ph.torvanix.buddee.screens;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.realm.RealmResults;

import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.model.ConsumptionAlertConfig;
import ph.torvanix.buddee.rest.CICRestClient;

/**
 * A plug's consumption alert, opened from the plug panel's Consumption Alert row: how often
 * (interval), the limit (value) and its unit. Like MaintenanceAlert, the setting is stored as OFF,
 * the user is asked whether to turn the alert on, and the setting with that status is sent to the
 * server.
 */
public class ConsumptionAlert extends AppCompatActivity {

    Spinner interval, unit;
    EditText value;
    Button btn_save;
    ProgressDialog dialog;
    /**
     * Falls back to 1 when the caller passes no USER_ID extra, and is sent to the server as
     * "user_id".
     */
    int customer_id;
    String plug_serial;
    String deviceid;
    /**
     * This is a Realm query result, which Realm keeps current on the UI thread. After the first
     * save, a second tap on Save therefore takes the update branch.
     */
    RealmResults<ConsumptionAlertConfig> alertconfig;
    /**
     * This is the stored row that send writes the status to. It is set in onCreate when a row
     * exists, or right after the first save.
     */
    ConsumptionAlertConfig configObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consumption_alert);

        // The progress dialog is shown while the request runs and dismissed in every callback and
        // in the catch block.
        dialog = new ProgressDialog(this);
        dialog.setMessage("Sending Request...");

        Intent prevIntent = getIntent();
        customer_id = prevIntent.getIntExtra("USER_ID", 1);
        plug_serial = prevIntent.getStringExtra("PLUG_SERIAL");
        deviceid = prevIntent.getStringExtra("DEVICE_ID");

        interval = (Spinner) findViewById(R.id.spn_interval);
        unit = (Spinner) findViewById(R.id.spn_unit);
        value = (EditText) findViewById(R.id.txt_value);
        btn_save = (Button) findViewById(R.id.btn_save);

        // Both adapters must be in place before select runs, because select matches the stored
        // labels against the adapter items.
        ArrayAdapter<CharSequence> intervalAdapter = ArrayAdapter.createFromResource(this,
                R.array.consumption_alert_frequency, R.layout.spinner_item);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        interval.setAdapter(intervalAdapter);
        ArrayAdapter<CharSequence> unitAdapter = ArrayAdapter.createFromResource(this,
                R.array.units_array, R.layout.spinner_item);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unit.setAdapter(unitAdapter);

        // A stored setting fills the form; the stored labels are matched ignoring case.
        alertconfig = DBManager.getInstance().getcAlertConfig(deviceid);
        if (alertconfig.size() != 0) {
            configObj = alertconfig.first();
            select(interval, configObj.getFrequency());
            select(unit, configObj.getUnit());
            value.setText(configObj.getThreshold());
        }

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only limit stops here before anything is stored or sent.
                if (value.getText().toString().trim().isEmpty()) {
                    new AlertDialog.Builder(ConsumptionAlert.this).setCustomTitle(title("Warning"))
                            .setMessage("Please enter the consumption limit.")
                            .setPositiveButton("Ok", null).show();
                    return;
                }
                // The spinner labels are stored and sent as displayed text, for example "Daily",
                // so renaming an array entry breaks matching with values already stored.
                String frequency = interval.getSelectedItem().toString();
                String limit = value.getText().toString().trim();
                String unitText = unit.getSelectedItem().toString();

                // Saved as "OFF" until the user answers the prompt; a new row is then read back so
                // the status set below reaches the stored row.
                if (alertconfig.size() == 0) {
                    DBManager.getInstance().setConsumptionAlertConfig(deviceid, frequency, "OFF", limit, unitText);
                    configObj = DBManager.getInstance().getcAlertConfig(deviceid).first();
                } else {
                    DBManager.getInstance().setConsumptionAlertConfig(configObj, frequency, "OFF", limit, unitText);
                }

                // On a device with no active network, getActiveNetworkInfo returns null, and that
                // case counts as offline too.
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
                // Offline, the setting is only saved locally.
                if (activeNetInfo == null || !activeNetInfo.isConnected()) {
                    return;
                }

                final JSONObject object = new JSONObject();
                // If put fails, the exception is only printed, and the prompt still sends an
                // object that may be missing keys.
                try {
                    object.put("user_id", customer_id);
                    object.put("serial", plug_serial);
                    object.put("interval", frequency);
                    object.put("unit", unitText);
                    object.put("value", limit);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Dismissing the dialog without choosing sends nothing, and the stored status
                // stays "OFF".
                new AlertDialog.Builder(ConsumptionAlert.this).setCustomTitle(title("Turn On Alert?"))
                        .setMessage("Consumption alert settings are now saved. Do you want to turn alerts on?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                send(object, "ON");
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                send(object, "OFF");
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Scans every item, so the last case-insensitive match wins. A null or unmatched label leaves
     * the current selection unchanged, which is the first item on a fresh spinner.
     */
    private void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(label)) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Builds the centred, bold, black dialog title. The text size is 20 sp and the top padding is
     * 30 px.
     */
    private TextView title(String text) {
        TextView title = new TextView(this);
        title.setText(text);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 30, 0, 0);
        return title;
    }

    /** Stores the status, then posts the setting with it; success closes the screen. */
    private void send(JSONObject object, String status) {
        // The status is stored before posting, so the local row keeps the user's choice even if
        // the request fails.
        DBManager.getInstance().setConfigStatus(configObj, status);
        dialog.show();
        try {
            object.put("status", status);
            CICRestClient.ConsumptionAlert(this, object, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    dialog.dismiss();
                    new AlertDialog.Builder(ConsumptionAlert.this).setCustomTitle(title("Success"))
                            .setMessage("Settings are now saved.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    finish();
                                }
                            })
                            .show();
                }

                // A failure with a JSON body and a failure with a string body get the same
                // message, and the screen stays open so the user can tap Save again.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    dialog.dismiss();
                    new AlertDialog.Builder(ConsumptionAlert.this).setCustomTitle(title("Error"))
                            .setMessage("There was an error processing your request. ")
                            .setPositiveButton("Ok", null).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    dialog.dismiss();
                    new AlertDialog.Builder(ConsumptionAlert.this).setCustomTitle(title("Error"))
                            .setMessage("There was an error processing your request. ")
                            .setPositiveButton("Ok", null).show();
                }
            });
        } catch (Exception e) {
            // If the request cannot be started, the spinner is dismissed without any message to
            // the user.
            dialog.dismiss();
            e.printStackTrace();
        }
    }
}
