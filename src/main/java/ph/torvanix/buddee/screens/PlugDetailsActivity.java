/*
 * Screen that shows one smart plug's appliance type, location and misc field, fetches the plug's
 * Wi-Fi SSID from the server, and offers edit, electricity and delete actions. The plug comes from
 * the shared SmartPlugs configureModel, and deviceId comes from the launching intent. Delete runs
 * as a chain: confirmation dialog, unlink request, local Realm cleanup, a device-cleanse request,
 * then informChildren, which looks up accepted shares and calls sendMqtt for each child before
 * returning to MainActivity. On API 23 and up the calls go through PlugService and SharingService,
 * whose results are posted back with runOnUiThread. Below API 23, CICRestClient is used, and that
 * path skips the cleanse and the child notification. The progress dialog delDialog is shared state
 * that is dismissed at whichever step ends the chain.
 */
package ph.torvanix.buddee.screens;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttLastWillAndTestament;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;

import java.io.InputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.CustomElectricity;
import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.MainActivity;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.PlugService;
import ph.torvanix.buddee.Services.SharingService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.editplug.PlugEdit;
import ph.torvanix.buddee.model.DeletedPlug;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.rest.CICRestClient;

public class PlugDetailsActivity extends AppCompatActivity {
    /**
     * Device id read from the launching intent's "deviceId" extra; onBackPressed uses it to find
     * the matching BLE device.
     */
    String deviceId;

    /**
     * Plug being shown, taken from SmartPlugs.getInstance().configureModel in onCreate and
     * dereferenced there at once, so it must be set before this screen starts; onBackPressed may
     * replace it.
     */
    SmartPlug model;
    TextView txtType;
    TextView txtLoc;
    TextView txtHP;
    TextView txtSSID;
    LinearLayout lldelete, lledit, llelec;

    ProgressDialog dialog, delDialog;
    /**
     * Confirmation dialog of the delete flow, built anew on each delete tap; the YES and NO
     * handlers and OkClickListener dismiss it through this field.
     */
    AlertDialog alertDialog;
    // SharedPrefs
    final String PREFS_FILENAME = "ph.torvanix.buddee.prefs";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_plug);
        // Must run before the text views are filled below, since every one of them reads from
        // model.
        model = SmartPlugs.getInstance().configureModel;
        lledit = (LinearLayout) findViewById(R.id.ll_edit);
        llelec = (LinearLayout) findViewById(R.id.ll_elec);
        lldelete = (LinearLayout) findViewById(R.id.ll_delete);
        txtType = (TextView) findViewById(R.id.txt_actype);
        txtLoc = (TextView) findViewById(R.id.txt_loc);
        txtHP = (TextView) findViewById(R.id.txt_hp);
        txtSSID = (TextView) findViewById(R.id.txt_ssid);

        txtType.setText(model.getAppliance().getApplianceType());
        txtLoc.setText(model.getLocation().getName());
        txtHP.setText(model.getAppliance().getMisc());
        // Any exception while reading the extra is only logged, so onCreate carries on, with
        // deviceId left as read or null.
        try {
            Intent intent = getIntent();
            deviceId = getIntent().getStringExtra("deviceId");
            Log.d("DEVICE SERIAL", intent.getStringExtra("deviceId"));
        } catch (Exception e)
        {
            Log.d("BDPage", "ERROR:" + e.toString());
        }
        // Kept final so the edit click handler below can read it when the user taps.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
                // The SSID is fetched with PlugService on API 23 (M) and above and with
                // CICRestClient below it; the else-if is the exact complement, so one of the two
                // requests runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The request is keyed by the plug's customer id, turned into a string, and
                    // its device serial.
                    PlugService.GetSSID(this, String.valueOf(model.getCustomerId()), model.getDeviceSerial(), new PlugService.OKHttpNetwork() {
                        @Override
                        public void onSuccess(final JSONObject response) {
                            // The label change is posted to the UI thread, because views may only
                            // be changed there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A response with no "ssid" key throws JSONException,
                                        // which is logged below, and the label keeps its layout
                                        // text.
                                        txtSSID.setText(response.getString("ssid"));
                                    } catch (Exception e) {
                                        Log.d("test", "ENCODING ERROR");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    CICRestClient.getSSID(String.valueOf(model.getCustomerId()), model.getDeviceSerial(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.d("test", "success : " + response.toString());
                            try {
                                txtSSID.setText(response.getString("ssid"));
                            } catch (Exception e) {
                                Log.d("test", "ENCODING ERROR");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                            super.onFailure(statusCode, headers, res, t);
                        }
                    });
                }


     } catch (Exception e) {
            e.printStackTrace();
            Log.d("BDScheduler", "ERROR RECEIVED :  " + e.getMessage());
        }

        // Delete tap: builds a confirmation dialog from R.layout.confirmation_dialog, with YES
        // starting the delete chain and NO closing the dialog.
        lldelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every step of this dialog reports a Firebase event: tapped, success or cancel.
                Log.d("EventTracker", "tapped_delete_plug");
                FirebaseAnalytics.getInstance(PlugDetailsActivity.this).logEvent("tapped_delete_plug", null);

                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                View view = inflater.inflate(R.layout.confirmation_dialog, null);

                view.setMinimumHeight(600);

                AlertDialog.Builder builder = new AlertDialog.Builder(PlugDetailsActivity.this);
                builder.setView(view);
                TextView dialogtitle = (TextView) view.findViewById(R.id.dialogtitle);
                TextView dialogtext = (TextView) view.findViewById(R.id.dialogtext);
                Button Cancel = (Button) view.findViewById(R.id.btn_cancel);
                Button Ok = (Button) view.findViewById(R.id.btn_ok);
                dialogtitle.setText("Delete Plug");

                dialogtext.setText("Are you sure you want to remove this plug?");
                // The dialog is stored in the field before the handlers are set, because both
                // handlers dismiss it through alertDialog when clicked.
                alertDialog = builder.create();

                Ok.setText("YES");

                Ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.d("EventTracker", "success_delete_plug");
                        FirebaseAnalytics.getInstance(PlugDetailsActivity.this).logEvent("success_delete_plug", null);
                        Log.d("INDIGO_ENHANCEMENT", "put activity dialog here");
                        // The confirmation closes first; the progress dialog then stays up until
                        // the chain ends in MainActivity or in an error prompt.
                        alertDialog.dismiss();
                        delDialog = new ProgressDialog(PlugDetailsActivity.this);
                        delDialog.setMessage("Deleting Plug...");
                        delDialog.show();

                        // The plug is fetched again from the local database by device id. If it is
                        // no longer stored there, nothing is sent and the progress dialog is
                        // replaced by an error prompt.
                        final SmartPlug p = DBManager.getInstance().getSmartPlug(model.getDeviceId());

                        if (p != null) {
                            try {
                                // Date and time are both taken from one Calendar reading, so they
                                // describe the same moment; Locale.US keeps the digits ASCII,
                                // giving a ten-character yyyy-MM-dd date and a 24-hour HH:mm:ss
                                // time.
                                Calendar c = Calendar.getInstance(Locale.getDefault());
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                Log.d("DF", df.toString());
                                String dt = df.format(c.getTime());
                                Log.d("STRING DF", dt.toString());

                                // Unlink request body; later steps read user_id and serial back
                                // from it, which is why it is final.
                                final JSONObject object = new JSONObject();

                                object.put("user_id", p.getCustomerId());
                                object.put("serial", p.getDeviceSerial());
                                object.put("date_updated", dt);
                                object.put("time_updated", new SimpleDateFormat("HH:mm:ss", Locale.US).format(c.getTime()));
                                Log.d("JSON OBJECT", object.toString());
                                // Same API split as for the SSID: PlugService from API 23,
                                // CICRestClient below.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    PlugService.UnlinkDevice(PlugDetailsActivity.this, object, new PlugService.OKHttpNetwork() {
                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            // Local cleanup, the cleanse request and their dialogs
                                            // run on the UI thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d("BDsendMqtt", "Unlink Device SUCCESS!! Cleansing Device...");
                                                    DeletedPlug deletedPlug = new DeletedPlug();
                                                    try {
                                                        // Records the removal locally with the same four
                                                        // values sent to the server; a failure here is only
                                                        // printed, and the cleanup goes on.
                                                        DBManager.getInstance().addDeletedPlug(object.getString("user_id"), object.getString("serial"), object.getString("date_updated"), object.getString("time_updated"));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    // Counts stored plugs whose location has the same
                                                    // name while this plug is still stored, so a count
                                                    // of 1 means it is the last plug there and the
                                                    // location is deleted too; for example, two plugs in
                                                    // one room give 2 and the room stays.
                                                    Realm realm = Realm.getDefaultInstance();
                                                    int locationCount = realm.where(SmartPlug.class).equalTo("location.name" , p.getLocation().getName()).findAll().size();
                                                    // The Realm is closed only after size() has been
                                                    // read from the open result set.
                                                    realm.close();
                                                    if (locationCount <= 1) {
                                                        DBManager.getInstance().deleteLocation(p.getLocation());
                                                    }
                                                    // The plug is removed after the location check,
                                                    // since that count must still include it.
                                                    DBManager.getInstance().deletePlug(p);

                                                    // The cleanse body carries the same user and serial
                                                    // under the keys parent_id and deviceID.
                                                    JSONObject obj = new JSONObject();
                                                    try {
                                                        obj.put("parent_id", object.getString("user_id"));
                                                        obj.put("deviceID", object.getString("serial"));
                                                        // informChildren runs whether the cleanse succeeds
                                                        // or fails, so shared users are told in both cases
                                                        // and the screen always leaves through
                                                        // informChildren.
                                                        SharingService.DeviceCleanse(PlugDetailsActivity.this, obj, new SharingService.OKHttpNetwork() {
                                                            @Override
                                                            public void onSuccess(JSONObject response) throws JSONException {
                                                                Log.d("BDsendMqtt", "Device Cleanse SUCCESS!! Sending mqtt...");
                                                                try {
                                                                    informChildren(PlugDetailsActivity.this, object.getString("user_id"));
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailure() {
                                                                try {
                                                                    informChildren(PlugDetailsActivity.this, object.getString("user_id"));
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });

                                                    } catch (Exception e) {
                                                        Log.d("BDDeviceCleanse", "ERROR: " + e.toString());
                                                    }
                                                }
                                            });

                                        }

                                        @Override
                                        public void onFailure() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // On failure the progress dialog is dismissed
                                                    // and the error prompt is shown.
                                                    delDialog.dismiss();
                                                    showPrompt("Error", "There was an error deleting your plug, please try again.");
                                                }
                                            });
                                        }
                                    });
                                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    // Below API 23 the handler does the same local cleanup but
                                    // goes straight to MainActivity, with no cleanse request and
                                    // no child notification.
                                    CICRestClient.UnlinkDevice(PlugDetailsActivity.this, object, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            super.onSuccess(statusCode, headers, response);
                                            Log.d("UNLINK API", "OK");
                                            DeletedPlug deletedPlug = new DeletedPlug();
                                            try {
                                                DBManager.getInstance().addDeletedPlug(object.getString("user_id"), object.getString("serial"), object.getString("date_updated"), object.getString("time_updated"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            Realm realm = Realm.getDefaultInstance();
                                            int locationCount = realm.where(SmartPlug.class).equalTo("location.name" , p.getLocation().getName()).findAll().size();
                                            realm.close();
                                            if (locationCount <= 1) {
                                                DBManager.getInstance().deleteLocation(p.getLocation());
                                            }
                                            DBManager.getInstance().deletePlug(p);
                                            // This screen is finished after MainActivity starts,
                                            // so Back does not return to the deleted plug.
                                            Intent i = new Intent(PlugDetailsActivity.this, MainActivity.class);
                                            startActivity(i);
                                            finish();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable res, JSONObject errorResponse) {

                                            super.onFailure(statusCode, headers, res, errorResponse);
                                            Log.d("test", "UNLINK API ERROR" + String.valueOf(statusCode) + " error RESPONSE: " + errorResponse);
                                            // The confirmation is already closed, so only the
                                            // progress dialog needs dismissing before the retry
                                            // prompt.
                                            delDialog.dismiss();
                                            showPrompt("Error", "There was an error deleting your plug, please try again.");
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                            // A failure with a string body is forwarded to the
                                            // JSON overload with a null error object, so both
                                            // kinds of failure end in the same prompt.
                                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                                        }
                                    });

                                }
                            } catch (Exception e) {
                                // Catches JSONException from building the body and any exception
                                // thrown while starting the request.
                                Log.d("test", "DELETE ERROR");
                                showPrompt("Error", "There was an error deleting your plug, please try again.");
                                delDialog.dismiss();
                            }
                        } else {
                            delDialog.dismiss();
                            showPrompt("Error", "There was an error deleting your plug, please try again.");
                        }
                        }
                });
                Cancel.setText("NO");
                Cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Log.d("EventTracker", "cancel_delete_plug");
                        FirebaseAnalytics.getInstance(PlugDetailsActivity.this).logEvent("cancel_delete_plug", null);

                        Log.d("test", "Cancel CLICKED");
                        alertDialog.dismiss();
                    }
                });
                // Sets the confirmation window to 600 by 800 pixels; the dialog was created above,
                // so its window exists here.
                alertDialog.getWindow().setLayout(600, 800);
                alertDialog.show();
            }
            });
        // Edit tap: sets session:fromEditPlug in the app's preferences file, opens PlugEdit with
        // this plug's device id and finishes this screen.
        lledit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("EventTracker", "tapped_edit_plug");
                FirebaseAnalytics.getInstance(PlugDetailsActivity.this).logEvent("tapped_edit_plug", null);

                Log.d ("BleCheck", "NativeBLE:" + bluetoothAdapter.isEnabled());
                Log.d ("BleCheck", "AppBLE:" + model.getBtStatus());
                if (bluetoothAdapter.isEnabled()) {
                    model.getBtStatus();
                }
                getSharedPreferences(PREFS_FILENAME, 0);

                Log.d("NAVY", "set edit mode to true");
                SharedPreferences.Editor editor;
                editor = getSharedPreferences(PREFS_FILENAME, 0).edit();
                editor.putBoolean("session:fromEditPlug", true);
                // apply() writes to disk in the background, but the in-memory preferences change
                // at once, so PlugEdit reads true as soon as it starts.
                editor.apply();
                Intent i = new Intent(PlugDetailsActivity.this, PlugEdit.class);
                i.putExtra("deviceId", model.getDeviceId().toString());
                startActivity(i);
                finish();
            }
        });

        // Electricity tap opens CustomElectricity with no extras and finishes this screen.
        llelec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(PlugDetailsActivity.this, CustomElectricity.class);
                startActivity(i);
                finish();
            }
        });
    }


    /**
     * Turns every toolbar item, the home arrow included, into a Back key down and up, so it
     * follows onBackPressed; it returns true for every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        PlugDetailsActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        PlugDetailsActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return true;
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.d("PageTracker", "Manage_Plug_Page");
        // Reports this screen to Firebase Analytics each time it comes to the foreground.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Manage_Plug_Page", "Manage_Plug");

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Shows a one-button alert with a centred bold black title at text size 20 and 30 pixels of
     * top padding; the button only closes the alert.
     */
    private void showPrompt(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }

        });

        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20);
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0,30,0,0);
        builder.setCustomTitle(tv);
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, PlugMenuActivity is opened for the BLE device whose id
        // matches deviceId, ignoring case; if none matches, model keeps the configured plug and
        // that plug's id is sent.
        super.onBackPressed();
        Intent i = new Intent(PlugDetailsActivity.this, PlugMenuActivity.class);
        // An exception for one plug, such as a null device id, is logged and the search moves on
        // to the next.
        for (SmartPlug p: SmartPlugs.getInstance().getBleDevices()){
            try {
                if (p.getDeviceId().equalsIgnoreCase(deviceId)) {
                    model = p;
                    break;
                }
            } catch(Exception e) {
                Log.d("BDPage", "Error broadcast receiver");
            }
        }
        i.putExtra("deviceId", model.getDeviceId());
        Log.d("BDPage", "deviceIdSENT:" + model.getDevice());
        startActivity(i);
        finish();
    }

    /**
     * Last step of the delete chain on API 23 and up: it fetches the user's shares with status
     * "accepted" and sends one MQTT message per child, and both success and failure dismiss
     * delDialog, open MainActivity and finish.
     */
    public void informChildren(final Context ctx, String userID) {
        Log.d("BDsendMqtt", "informChildren userID: " + userID.toString());
        SharingService.GetSharedDevices(ctx, userID, "accepted", new SharingService.OKHttpNetwork() {
            @Override
            public void onSuccess(final JSONObject response) throws JSONException {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("BDsendMqtt", "informChildren Response: " + response.toString());
                            JSONArray childData = new JSONArray();
                            // Expects a "data" array of objects that each have a childID; with
                            // three entries sendMqtt runs three times, and an entry without
                            // childID ends the loop, so later children get no message.
                            childData = response.getJSONArray("data");
                            Integer childCount = childData.length();
                            String childId = "";
                            JSONObject mydata = new JSONObject();
                            for (int i = 0 ; i < childCount ; i++){
                                mydata = childData.getJSONObject(i);
                                childId = mydata.getString("childID");
                                sendMqtt(childId);
                            }
                        } catch (Exception e) {
                            Log.d("BDsendMqtt", "informChildren ERROR: " + e.toString());
                        }
                        // Runs after the loop whatever happened inside it, so the progress dialog
                        // closes once the lookup answers.
                        delDialog.dismiss();
                        Intent i = new Intent(PlugDetailsActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                });


            }

            @Override
            public void onFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        delDialog.dismiss();
                        Intent i = new Intent(PlugDetailsActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Opens a new MQTT connection for one message. It loads the certificate keystore from raw
     * resources, connects, and publishes "TriggeredBy" plus the signed-in customer's id to the
     * child's switch topic. It disconnects when a delivery status comes back. Errors up to and
     * including the connect call are only logged.
     */
    public void sendMqtt(final String ID) {
        // The sender's own customer id, from the local database, goes into the payload.
        final String myID = DBManager.getInstance().getCustomer().getCustomerId();
        // A new UUID per call gives each child's connection its own client id, which matters
        // because MQTT brokers drop an older connection when another uses the same id.
        String clientId = UUID.randomUUID().toString();
        String customerSpecificEndpoint = getResources().getString(R.string.iot_buddeeendpoint); // Customer specific IoT Endpoint
        final String certId = getResources().getString(R.string.iot_buddeecertid);
        final String keystorePass = getResources().getString(R.string.iot_keystorepass);

        final AWSIotMqttManager mqttManager = new AWSIotMqttManager(clientId, customerSpecificEndpoint);
        // Set keepalive to 10 seconds.  Will recognize disconnects more quickly but will also send
        // MQTT pings every 10 seconds.
        mqttManager.setKeepAlive(10);
        // The broker publishes this message at QoS 0 if the client drops without a clean
        // disconnect.
        AWSIotMqttLastWillAndTestament lwt = new AWSIotMqttLastWillAndTestament("my/lwt/topic",
                "Android client lost connection", AWSIotMqttQos.QOS0);
        mqttManager.setMqttLastWillAndTestament(lwt);

        try {
            InputStream stream = getResources().openRawResource(R.raw.androidmqtt);
            // When the mqttdevflag string is "1" the buddeeappdev keystore is used, and otherwise
            // the androidmqtt resource is used; the finally block closes the default stream, and
            // also the dev stream when it differs, even if loading the keystore throws.
            InputStream keystoreStream = getResources().getString(R.string.mqttdevflag).equalsIgnoreCase("1") ?
                            getResources().openRawResource(R.raw.buddeeappdev) : stream;
            KeyStore keyStore;
            try {
                keyStore = AWSIotKeystoreHelper.getIotKeystore(certId, keystoreStream, keystorePass);
            } finally {
                stream.close();
                if (keystoreStream != stream) {
                    keystoreStream.close();
                }
            }
            // connect reports progress through this callback; the message is published only when
            // the status becomes Connected, and other statuses are ignored.
            mqttManager.connect(keyStore,
                    new AWSIotMqttClientStatusCallback() {
                        @Override
                        public void onStatusChanged(final AWSIotMqttClientStatus status,
                                                    final Throwable throwable) {
                            if (status == AWSIotMqttClientStatus.Connected) {
                                // For example, child id abc gives the topic
                                // BuddeeApp/cortexToggle/abc/switch.
                                String topic = "BuddeeApp/cortexToggle/" + ID + "/switch";
                                Log.d("BDsendMqtt", "Sending to Topic: " + topic);
                                mqttManager.publishString("TriggeredBy" + myID, topic, AWSIotMqttQos.QOS0,
                                        new AWSIotMqttMessageDeliveryCallback() {
                                            @Override
                                            public void statusChanged(AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus deliveryStatus, Object userData) {
                                                // Any delivery status, success or failure, leads to
                                                // a disconnect, which is posted to the UI thread.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mqttManager.disconnect();
                                                    }
                                                });
                                            }
                                        }, null);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.d("BDsendMqtt", "sendMqtt ERROR: " + e.toString());
        }
    }
}
