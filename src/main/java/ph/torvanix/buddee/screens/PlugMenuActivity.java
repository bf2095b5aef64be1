/*
 * Shows a plug's options menu with two rows, manage and advanced, for the plug whose "deviceId"
 * extra opened the screen. The plug's state comes from the SmartPlugs singleton's configureModel,
 * read once in onCreate. Manage clears the edit-plug session flag and hands the id to
 * PlugDetailsActivity. Advanced opens AdvanceActivity only when Bluetooth and firmware checks
 * pass. Otherwise it shows a Bluetooth error dialog or a firmware prompt, which posts an update
 * request through PlugService on API 23 and up, or through CICRestClient below that. Going back
 * from this screen always starts MainActivity.
 */
package ph.torvanix.buddee.screens;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.MainActivity;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.PlugService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.rest.CICRestClient;

public class PlugMenuActivity extends AppCompatActivity {

    /**
     * Tappable rows from the plug_menu layout; each gets its click handler once, in onCreate.
     */
    LinearLayout advanced;
    LinearLayout manage;
    final String PREFS_FILENAME = "ph.torvanix.buddee.prefs";
    /**
     * Same object as configureModel at onCreate time, so later changes to its fields are seen at
     * tap time, but reassigning configureModel afterwards is not.
     */
    SmartPlug model;
    /**
     * Kept in a field so the OK listener, built before the dialog exists, can dismiss it.
     */
    AlertDialog alertDialog;
    /**
     * Forwarded unchanged as "deviceId" to both target screens; it is null when the launching
     * intent has no such extra.
     */
    String txtplugid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plug_menu);
        manage = (LinearLayout) findViewById(R.id.menu_manage);
        advanced = (LinearLayout) findViewById(R.id.menu_advanced);

        final Intent intent = getIntent();
        // The try wraps only the debug log; any exception is logged and onCreate goes on, reading
        // the extra again below.
        try {
            String keyy = intent.getStringExtra("deviceId");
            Log.d("advanced_ble", keyy);
        } catch (Exception d) {
            Log.d("BDPage", "ERROR:" + d.toString());
        }

        txtplugid = intent.getStringExtra("deviceId");
        model = SmartPlugs.getInstance().configureModel;

        manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("EventTracker", "tapped_manage_plug");
                FirebaseAnalytics.getInstance(PlugMenuActivity.this).logEvent("tapped_manage_plug", null);

                Log.d("NAVY", "set edit mode to false");
                // Leave edit mode before opening the plug details
                if (getSharedPreferences(PREFS_FILENAME, 0).getBoolean("session:fromEditPlug", true)) {
                    SharedPreferences.Editor editor = getSharedPreferences(PREFS_FILENAME, 0).edit();
                    editor.putBoolean("session:fromEditPlug", false);
                    editor.apply();
                }

                Intent intent = new Intent(getApplicationContext(), PlugDetailsActivity.class);
                intent.putExtra("deviceId", txtplugid);
                startActivityForResult(intent, 1);
                // Finishing right after the start drops this menu from the back stack, so leaving
                // the details screen does not come back here.
                finish();
            }
        });
        advanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("EventTracker", "tapped_advanced_settings");
                FirebaseAnalytics.getInstance(PlugMenuActivity.this).logEvent("tapped_advanced_settings", null);

                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Log.d("test", "bluetooth adapter status is : " + mBluetoothAdapter.isEnabled());
                Log.d("test", "bluetooth plug status is : " + model.getBtStatus());

                // Advanced settings open only when all three hold: the phone's adapter is on, the
                // plug reports BtStatus 1, and the firmware status is "LATEST" in any letter case.
                // getDefaultAdapter() gives null on devices with no Bluetooth.
                if (mBluetoothAdapter.isEnabled() && model.getBtStatus() == 1 && "LATEST".equalsIgnoreCase(model.getFirmwareStatus())) {
                    // if connected take to advanced screen
                    Intent intent = new Intent(getApplicationContext(), AdvanceActivity.class);
                    intent.putExtra("deviceId", txtplugid);
                    // Unlike manage, this menu stays open, so backing out of AdvanceActivity
                    // returns to it.
                    startActivityForResult(intent, 1);
                } else {

                    // Get the layout inflater
                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                    // Inflate and set the layout for the dialog
                    // Pass null as the parent view because its going in the dialog layout
                    View content = inflater.inflate(R.layout.confirmation_dialog, null);
                    // Sizes here and in setLayout below are raw pixels, not dp, so the dialog's
                    // physical size changes with screen density.
                    content.setMinimumHeight(600);
                    AlertDialog.Builder builder = new AlertDialog.Builder(PlugMenuActivity.this);

                    builder.setView(content);

                    TextView title = (TextView) content.findViewById(R.id.dialogtitle);
                    TextView text = (TextView) content.findViewById(R.id.dialogtext);
                    Button btn_cancel = (Button) content.findViewById(R.id.btn_cancel);
                    Button btn_ok = (Button) content.findViewById(R.id.btn_ok);


                    // if the plug is not connected via Bluetooth, show an error dialog
                    Log.d("BLETEST", "Status:" + model.getBtStatus());
                    Log.d("BLETEST", "Status2:" + mBluetoothAdapter.isEnabled());
                    // The error is shown when the adapter is off or the plug is not at status 1.
                    if (!mBluetoothAdapter.isEnabled() || model.getBtStatus() != 1) {
                        title.setText("Error");
                        text.setText("You need to be connected to the plug via Bluetooth to enable this feature.");
                        // Created before the listener is attached so the field is set by the time
                        // OK is tapped.
                        alertDialog = builder.create();
                        btn_cancel.setVisibility(View.GONE);
                        btn_ok.setText("OK");

                        btn_ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Log.d("test", "OK CLICKED");
                                alertDialog.dismiss();
                            }
                        });

                        // Window size is set after create() and before show().
                        alertDialog.getWindow().setLayout(600, 800);
                        alertDialog.show();
                    } else if (!"LATEST".equalsIgnoreCase(model.getFirmwareStatus())) {
                        promptFirmwareUpdate(model);
                    }
                }
            }
        });
    }

    // any menu item acts as a back press
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A full down/up pair is sent so the back key is handled as a complete press, which ends
        // in onBackPressed below. Returning true marks the item handled.
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PageTracker", "More_Options_Page");
        // Runs on every resume, so returning from AdvanceActivity logs the screen view again.
        FirebaseAnalytics.getInstance(PlugMenuActivity.this).setCurrentScreen(PlugMenuActivity.this, "More_Options_Page", "More_Options");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Prompts for a firmware update unless the status is "UPDATED". A null status also prompts.
     */
    private void promptFirmwareUpdate(final SmartPlug model) {
        if (model.getFirmwareStatus() == null || !model.getFirmwareStatus().equalsIgnoreCase("UPDATED")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("The firmware for this plug must be updated to function properly");

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        // Request body holds the plug owner's id, the plug serial and a fixed
                        // platform tag.
                        JSONObject firmwareRequest = new JSONObject();
                        firmwareRequest.put("user_id", model.getCustomerId());
                        firmwareRequest.put("serial", model.getDeviceSerial());
                        firmwareRequest.put("platform", "ANDROID");

                        // The two branches cover every API level, so exactly one client sends the
                        // request. Both callbacks only log, and the user gets no feedback either
                        // way.
                        if (Build.VERSION.SDK_INT >= 23) {

                            PlugService.UpdateFirmware(PlugMenuActivity.this, firmwareRequest, new PlugService.OKHttpNetwork() {

                                @Override
                                public void onSuccess(JSONObject data) {
                                    Log.d("BUDDEE", "FIRMWARE UPDATE REQUEST SUCCESS " + data);
                                }

                                @Override
                                public void onFailure() {
                                    Log.d("test", "FIRMWARE UPDATE  REQUEST FAIL");
                                }
                            });
                        } else if (Build.VERSION.SDK_INT < 23) {
                            CICRestClient.UpdateFirmware(PlugMenuActivity.this, firmwareRequest, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    Log.d("test", "FIRMWARE UPDATE REQUEST SUCCESS " + response);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                    Log.d("test", "FIRMWARE UPDATE  REQUEST FAIL " + String.valueOf(errorResponse));
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialog.dismiss();
                    } catch (Exception d) {
                        d.printStackTrace();
                        dialog.dismiss();
                    }
                }
            });

            // Declining closes the dialog and sends nothing.
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            builder.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed() finishes this activity; MainActivity is then started explicitly,
        // whatever screen lay beneath.
        Intent target = new Intent(this, MainActivity.class);
        startActivity(target);
        finish();
    }
}
