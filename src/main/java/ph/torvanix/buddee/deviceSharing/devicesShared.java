/*
 * Shows the people a single plug has been shared with and lets the owner revoke them. onCreate
 * loads the logged-in customer and their locally stored plugs. It then asks SharingService for
 * accepted shares and keeps only records whose deviceID matches both a local plug and the serial
 * saved under "deviceSerial"; the resulting deviceModel list backs DeviceSharingAdapter. The
 * adapter's button calls onButtonClickListner, which asks for confirmation, posts a "revoked"
 * status, removes the row and notifies the former recipient over MQTT through sendMqtt.
 * informChildren reuses sendMqtt to notify every accepted recipient of a given user.
 */
package ph.torvanix.buddee.deviceSharing;

import android.app.ProgressDialog;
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
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttLastWillAndTestament;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;

import io.realm.RealmResults;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.SharingService;
import ph.torvanix.buddee.model.SharedDeviceModel;
import ph.torvanix.buddee.model.SmartPlug;

/**
 * Registers itself as the adapter's button listener, so a tap on a row's button reaches
 * onButtonClickListner with that row's position and data.
 */
public class devicesShared extends AppCompatActivity implements DeviceSharingAdapter.customButtonListener {

    String userid;
    /**
     * Plug serial this screen is filtered to; it is replaced from preferences only when a
     * non-empty value is stored, and the menu passes it on to the invite screen.
     */
    String serial = "";
    ListView sharedDevices;
    /**
     * Rows built in onCreate and handed to DeviceSharingAdapter; onButtonClickListner removes from
     * it by the position it receives.
     */
    ArrayList<SharedDeviceModel> deviceModel;
    private DeviceSharingAdapter adapter;
    /**
     * Non-cancelable spinner shown while the share list loads; both the success and the failure
     * callback dismiss it.
     */
    ProgressDialog load;

    Menu main_menu;
    MenuItem share;
    TextView emptyText;

    /**
     * The current customer's plugs from the local database, used to match share records to local
     * plugs and to supply each row's room name.
     */
    RealmResults<SmartPlug> plugList;
    List<String> plugNameList = new ArrayList<String>();
    AWSIotMqttManager mqttManager;

    /**
     * Name of the SharedPreferences file that holds the selected device serial.
     */
    public static final String PREF_COUNTER = "ph.torvanix.counter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sharing);

        // setStatusBarColor exists only from Lollipop on, and the color shows only with the
        // system-bar flag set and translucent status cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusBarBlue));
        }

        try {
            emptyText = (TextView) findViewById(android.R.id.empty);
            sharedDevices = (ListView) findViewById(R.id.lvSharedDevices);
            // While no adapter is set, or the adapter is empty, the ListView shows emptyText
            // instead, so a failed load leaves this text on screen.
            sharedDevices.setEmptyView(emptyText);
            deviceModel = new ArrayList<SharedDeviceModel>();
            Toolbar ActionBar = (Toolbar) findViewById(R.id.sharingToolbar);
            setSupportActionBar(ActionBar);

            load = new ProgressDialog(devicesShared.this);
            load.setCancelable(false);
            load.setMessage("Listing shared devices...");

            // An exception anywhere in this setup, such as a missing customer, is caught by the
            // outer catch and only logged.
            userid = DBManager.getInstance().getCustomer().getCustomerId();

            plugList = DBManager.getInstance().getPlugsByUserId(userid);

            Log.d("xBDShare", "plugList Size: " + plugList.size());

            SharedPreferences settings = getSharedPreferences(
                    PREF_COUNTER, 0);

            if(!settings.getString("deviceSerial", "").isEmpty() || !settings.getString("deviceSerial", "").equalsIgnoreCase("")){
                serial = settings.getString("deviceSerial","");
            }

            Log.d("BDShareDevice", "User ID: " + userid.toString());
            load.show();
            // Requests only shares with status "accepted"; the callbacks may arrive off the main
            // thread, so list building and dialogs are posted with runOnUiThread.
            SharingService.GetSharedDevices(this, userid, "accepted", new SharingService.OKHttpNetwork() {
                @Override
                public void onSuccess(JSONObject res) {
                    devicesShared.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                Log.d("xBDShare", "Devices you shared: " + res.toString());
                                JSONArray list = new JSONArray();
                                list = res.getJSONArray("data");

                                Log.d("xBDShare", "Shared Array: " + list.toString());
                                Integer listCount = list.length();
                                Log.d("xBDShare", "Shared Array Length: " + listCount.toString());
                                JSONObject object = new JSONObject();

                                // Each share record is compared against every local plug. Example:
                                // records for serials A and B, local plugs A and C, saved serial
                                // A: only the A record becomes a row, labelled with plug A's room
                                // name, and B is dropped because no local plug has it.
                                for (int x = 0; x < listCount; x++) {
                                    object = list.getJSONObject(x);
                                    Log.d("xBDShare", "jsonObject: " + object.toString());

                                    for (SmartPlug data : plugList){
                                        if (data.getDeviceSerial().equalsIgnoreCase(object.getString("deviceID"))) {
                                            Log.d("xBDShared", "ADDING...");
                                            try {
                                                // Keeps only the serial this screen is for; a record
                                                // missing any of the six fields makes getString
                                                // throw, and the inner catch skips that record while
                                                // the loop continues.
                                                if(object.getString("deviceID").equalsIgnoreCase(serial)) {
                                                    deviceModel.add(new SharedDeviceModel(data.getRoomName(), object.getString("childEmail"), object.getString("inviteStatus"), object.getString("parentID"), object.getString("childID"), object.getString("deviceID")));
                                                }
                                            } catch (Exception e) {
                                                Log.d("xBDShared", "deviceModel.add ERROR: " + e.toString());
                                            }
                                        }
                                    }
                                }

                                // The adapter is built only after the whole array is scanned; an
                                // error before this point, such as a missing "data" array, leaves
                                // no adapter, so the empty view stays.
                                adapter = new DeviceSharingAdapter(deviceModel, getApplicationContext());
                                adapter.setCustomButtonListener(devicesShared.this);
                                sharedDevices.setAdapter(adapter);
                                load.dismiss();
                            }catch (Exception e){
                                Log.d("xBDShare", "ERROR: " + e.toString());
                                load.dismiss();
                            }
                        }
                    });
                }

                @Override
                public void onFailure() {
                    Log.d("xBDShare", "Get Shared Device Failed!");
                    load.dismiss();

                    devicesShared.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Error alert with a bold, centered custom title; its Ok button
                                // only closes it.
                                AlertDialog.Builder builder = new AlertDialog.Builder(devicesShared.this);

                                builder.setMessage("Failed to list devices. Please check your internet connection.");
                                builder.setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });

                                TextView title = new TextView(devicesShared.this);
                                title.setText("Error");
                                title.setGravity(Gravity.CENTER);
                                title.setTextSize(20);
                                title.setTextColor(Color.BLACK);
                                title.setTypeface(Typeface.DEFAULT_BOLD);
                                title.setPadding(0, 30, 0, 0);
                                builder.setCustomTitle(title);

                                builder.show();
                            }catch (Exception ex){

                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.d("BDMakeItCrash", "ERROR: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_share, menu);
        main_menu = menu;

        share = menu.findItem(R.id.menu_share);
        // The listener is set on the first item of main_share by index, not on the share item
        // looked up above. Tapping it opens sendInvite with the current serial and finishes this
        // screen; returning false lets the normal options-item handling run as well.
        main_menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    Intent goSend = new Intent(getApplicationContext(), sendInvite.class);
                    goSend.putExtra("serial", serial);
                    startActivity(goSend);
                    finish();
                } catch (Exception e) {

                }
                return false;
            }
        });
        return true;
    }

    @Override
    public void onButtonClickListner(final int position, final JSONObject value) {

        AlertDialog.Builder builder = new AlertDialog.Builder(devicesShared.this);
        builder.setTitle("Attention");
        builder.setMessage("Are you sure you want to revoke all sharing rights for this plug?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("parent_id", value.getString("parentID"));
                            obj.put("user_id", value.getString("childID"));
                            obj.put("device_id", value.getString("deviceID"));
                            obj.put("status", "revoked");
                        } catch (Exception e) {
                            Log.d("BDShareDevice", "ERROR: " + e.toString());
                        }

                        Log.d("BDShareDevice", "Revoking -> " + obj.toString());
                        SharingService.ChangeStatus(devicesShared.this, obj, new SharingService.OKHttpNetwork() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                devicesShared.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            Log.d("BDShareDevice", "RevokePlug Response: " + response.toString());
                                            // The row is removed only after the server reports
                                            // success, at the position captured when the dialog
                                            // opened; then the revoked user is notified over MQTT.
                                            deviceModel.remove(position);
                                            adapter.notifyDataSetChanged();
                                            sendMqtt(value.getString("childID"));
                                        }catch (Exception e){
                                            Log.d("BDShareDevice", "Revoke Error: " + e.toString());
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                Log.d("BDShareDevice", "----- Revoke FAILED -----");
                                devicesShared.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On failure the row stays in the list and only a toast is
                                        // shown.
                                        Toast.makeText(devicesShared.this, "Failed to revoke sharing. Please check your internet connection.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        builder.show();
    }

    /**
     * Fetches the accepted shares of userID and publishes one MQTT message to each record's
     * childID, opening one connection per recipient. A record without childID stops the loop at
     * that point, and a failed fetch is ignored.
     */
    public void informChildren(Context cont, String userID){
        Log.d("BDsendMqtt", "informChildren userID: " + userID.toString());
        SharingService.GetSharedDevices(cont, userID, "accepted", new SharingService.OKHttpNetwork() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                try {
                    Log.d("BDsendMqtt", "informChildren Response: " + response.toString());
                    JSONArray list = new JSONArray();
                    list = response.getJSONArray("data");

                    Integer listCount = list.length();
                    JSONObject object = new JSONObject();

                    for (int x = 0; x < listCount; x++) {
                        object = list.getJSONObject(x);

                        sendMqtt(object.getString("childID"));
                    }
                } catch (Exception e) {
                    Log.d("BDsendMqtt", "informChildren ERROR: " + e.toString());
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Opens a fresh MQTT connection and publishes one message to the given user's switch topic as
     * soon as it connects; the connection is closed once the publish completes.
     */
    public void sendMqtt(String id){
        String myID = DBManager.getInstance().getCustomer().getCustomerId();
        // A random client id per call keeps simultaneous calls from sharing an id, because AWS IoT
        // drops an existing connection when another client connects with the same id.
        String clientId = UUID.randomUUID().toString();
        String CUSTOMER_SPECIFIC_ENDPOINT = this.getResources().getString(R.string.iot_buddeeendpoint);
        String CERTIFICATE_ID = this.getResources().getString(R.string.iot_buddeecertid);
        String KEYSTORE_PASSWORD = this.getResources().getString(R.string.iot_keystorepass);

        final String ID = id;

        // MQTT Client
        final AWSIotMqttManager mqttManager = new AWSIotMqttManager(clientId, CUSTOMER_SPECIFIC_ENDPOINT);

// Set keepalive to 10 seconds.  Will recognize disconnects more quickly but will also send
// MQTT pings every 10 seconds.
        mqttManager.setKeepAlive(10);

// Set Last Will and Testament for MQTT.  On an unclean disconnect (loss of connection)
// AWS IoT will publish this message to alert other clients.
        AWSIotMqttLastWillAndTestament lwt = new AWSIotMqttLastWillAndTestament("my/lwt/topic",
                "Android client lost connection", AWSIotMqttQos.QOS0);
        mqttManager.setMqttLastWillAndTestament(lwt);

        try {
            KeyStore clientKeyStore;
            // The mqttdevflag resource picks the key store: "1" loads buddeeappdev and any other
            // value loads androidmqtt. try-with-resources closes the stream once the key store is
            // built, before connecting.
            try (InputStream keyStream = this.getResources().getString(R.string.mqttdevflag).equalsIgnoreCase("1") ? this.getResources().openRawResource(R.raw.buddeeappdev) : this.getResources().openRawResource(R.raw.androidmqtt)) {
                clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(CERTIFICATE_ID, keyStream, KEYSTORE_PASSWORD);
            }

            // connect returns at once; progress and failures arrive later through this status
            // callback.
            mqttManager.connect(clientKeyStore, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status,
                                            final Throwable throwable) {
                    // Publishing only on Connected; the connection is closed after the publish
                    // completes, so it is not kept open to reconnect and publish again.
                    if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected) {
                        // Example: ID "u42" gives topic BuddeeApp/cortexToggle/u42/switch, and a
                        // sender id "p7" gives payload TriggeredByp7.
                        String topc = "BuddeeApp/cortexToggle/"+ ID +"/switch";
                        Log.d("BDsendMqtt", "Sending to Topic: " + topc);
                        mqttManager.publishString("TriggeredBy"+ myID, topc, AWSIotMqttQos.QOS0, new AWSIotMqttMessageDeliveryCallback() {
                            @Override
                            public void statusChanged(MessageDeliveryStatus deliveryStatus, Object userData) {
                                // The disconnect is posted to the UI thread and runs for every
                                // delivery status, whether the delivery succeeded or failed.
                                devicesShared.this.runOnUiThread(new Runnable() {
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
            // Errors from loading the key store or starting the connection end here with only a
            // log, and nothing is published.
            Log.d("BDsendMqtt", "sendMqtt ERROR: " + e.toString());
        }
    }

}
