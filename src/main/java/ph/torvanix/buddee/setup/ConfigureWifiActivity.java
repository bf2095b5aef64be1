package ph.torvanix.buddee.setup;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import im.delight.android.location.SimpleLocation;

import io.realm.Realm;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.MainActivity;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.PlugService;
import ph.torvanix.buddee.SmartCoolApplication;
import ph.torvanix.buddee.ble.SmartPlugBleService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.Customer;
import ph.torvanix.buddee.model.Location;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.rest.CICRestClient;

/**
 * Implements the spinner selection callbacks only to satisfy the listener interface; the chosen
 * position is read directly from spinner at the moment the authentication type is written to the
 * plug.
 */
public class ConfigureWifiActivity extends AppCompatActivity implements
        AdapterView.OnItemSelectedListener {

    /**
     * Holds the same string that is passed literally to getSharedPreferences further down, the
     * file where the onOffTutorialTrigger flag is kept.
     */
    public static final String PREF_COUNTER = "ph.torvanix.counter";
    Spinner spinner;
    TextInputLayout layout_ssid, layout_pw;
    EditText ssid, pw;
    /**
     * Blocking progress dialog shared by the whole write, poll and registration path; it is opened
     * by the save button and closed or hidden by the success, failure and error branches below.
     */
    ProgressDialog dialog;
    /**
     * Shown only while a Wi-Fi scan is running, and dismissed by mWifiScanReceiver when results
     * arrive.
     */
    ProgressDialog wait;
    TextView txtSkip;
    AlertDialog.Builder builderSingle;
    AlertDialog timeoutErrorDialog;

    WifiManager wifiManager;
    /**
     * Counts the extra LAN IP reads in the current write round. mReceiver schedules another read
     * while it is below 5 and resets it to 0 before each credential rewrite.
     */
    int configCount = 0;
    /**
     * Counts credential rewrites made after polling ran out. A rewrite happens while the value on
     * entry is 0 to 3, so at most four rewrites follow the first write; the OK button of the
     * password error dialog sets it back to 0.
     */
    int configPwTry = 0;
    Boolean ipAcquired = false;
    /**
     * serialNumber is filled by mReceiver from the SERIAL_NUMBER read started in onCreate, and
     * later goes into the local plug record and into both server requests.
     */
    String serialNumber, cc3200, plugid, cc2541, rfboard, powerboad, plugmodel;
    /**
     * Registration body reused across retries; each call to registerAPI puts the same keys again,
     * and JSONObject.put replaces the earlier values.
     */
    JSONObject object = new JSONObject();
    /**
     * Created on the main thread in onCreate, so the delayed LAN IP reads posted to it run on the
     * main thread; registerAPI's success path clears all of its pending callbacks.
     */
    Handler handler;
    /**
     * Raw results of the latest scan, replaced on each delivery and cleared by the dialog's cancel
     * button.
     */
    List<ScanResult> mScanResults;
    /**
     * SSID captured when the credentials are written; the later SetSSID request sends this stored
     * value, not whatever the field holds at that time.
     */
    String strSSID;
    /**
     * Read once from the stored customer when the screen is created. It is left-padded to 10
     * characters before being written to the plug but sent unpadded in the server requests.
     */
    String customerId;
    String schedulerToggle;

    /**
     * Backs the single-choice SSID dialog; the scan receiver clears it and refills it from
     * mScanContainer on each scan.
     */
    ArrayAdapter<String> arrayAdapter;
    /**
     * Deduplicated list of non-empty SSIDs from the latest scan, in the order the scan returned
     * them.
     */
    List<String> mScanContainer;

    /**
     * Builds the screen and its dialogs once and starts the start-up BLE reads on a separate
     * thread, because each read first blocks on a semaphore wait of up to 10 s that must not stall
     * the UI.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_wifi);

        mScanContainer = new ArrayList<>();
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);

        handler = new Handler();

        // The start-up reads are only sent when the plug being configured already has an open GATT
        // connection; otherwise serialNumber stays unset until another SERIAL_NUMBER reply
        // arrives.
        final SmartPlug testModel = SmartPlugs.getInstance().configureModel;
        if (testModel.getDevice() != null && testModel.getDevice().getBleGatt() != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("BLE","Reading PLUG credentials");
                        // Waits up to 10 s for a readPlugDetails permit before the read; the
                        // wait's result is not checked, so the read goes out after the timeout
                        // either way. mReceiver releases one permit per SERIAL_NUMBER or
                        // CUSTOMER_ID reply.
                        SmartPlugBleService.readPlugDetails.tryAcquire(10, TimeUnit.SECONDS);
                        // charMap is keyed by UUID, so the characteristic enum's string form is
                        // parsed back into a UUID for the lookup; the same pattern is used for
                        // every characteristic in this file.
                        testModel.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SERIAL_NUMBER.toString())));
                        // This second wait holds the CUSTOMER_ID read until the serial number
                        // reply has released a permit or 10 s have passed, which keeps the two
                        // reads from overlapping.
                        SmartPlugBleService.readPlugDetails.tryAcquire(10, TimeUnit.SECONDS);
                        testModel.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.CUSTOMER_ID.toString())));
                    } catch (Exception e) {
                        // Any failure here, such as an interrupted wait or a missing
                        // characteristic, only ends the read thread with a log line; the screen
                        // keeps working.
                        Log.d("ERROR READ PLUG BETA",e.toString());
                    }
                }
            });
            thread.start();
        }

        // The customer ID is read here once and kept in the field; later writes and requests use
        // this copy.
        customerId = DBManager.getInstance().getCustomer().getCustomerId().toString();

        spinner = (Spinner) this.findViewById(R.id.pw_type_spinner);
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(this, R.array.pword_type,
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        spinner.bringToFront();
        // Selects the third entry of R.array.pword_type by default. The 0-based selected position
        // is the value later written to the plug as the authentication type.
        spinner.setSelection(2);

        layout_ssid = (TextInputLayout) findViewById(R.id.input_ssid);
        layout_pw = (TextInputLayout) findViewById(R.id.input_pw);

        ssid = (EditText) findViewById(R.id.ssid);
        pw = (EditText) findViewById(R.id.password);

        // wifiManager is only assigned when a connected active network exists at creation; while
        // it stays null, startWifiScan does nothing and no SSID dialog can appear.
        ConnectivityManager connManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo =
                connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                info.getSSID();
            }
        }
        wait = new ProgressDialog(this);
        wait.setCancelable(false);

        // One builder serves every scan: each batch of results creates and shows a new dialog from
        // it, all sharing arrayAdapter and the same button handlers.
        builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Where will Smart Plug connect?");

        arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);

        // Both gaining focus and tapping the SSID field start a scan, so the list can be refreshed
        // by tapping again after it has closed.
        ssid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    startWifiScan();
                }
            }
        });
        ssid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("WIFI TEST MAI", "onclicklistener");
                startWifiScan();
            }
        });

        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel empties both scan lists and the adapter, so the next dialog shows only
                // the results of the next scan.
                mScanContainer.clear();
                mScanResults.clear();
                arrayAdapter.clear();
                arrayAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        builderSingle.setCancelable(false);
        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies the chosen SSID into the field and clears any error left there by
                        // the Next validation.
                        String strName = arrayAdapter.getItem(which);
                        ssid.setText(strName);
                        layout_ssid.setError(null);
                        ssid.setError(null);
                    }
                });

        // The save button hides the keyboard, shows the blocking progress dialog and starts the
        // same WriteRealm task as the Next menu item; the rest of the flow continues in mReceiver.
        Button saveRestart = (Button) findViewById(R.id.save_restart);
        saveRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("EventTracker", "tapped_done_configure_wifi");
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ConfigureWifiActivity.this);
                mFirebaseAnalytics.logEvent("tapped_done_configure_wifi", null);
                // The password field's window token is used to close the keyboard before the
                // progress dialog covers the screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                dialog.setMessage("Registering Plug...");
                dialog.show();
                new WriteRealm().execute();
            }
        });

        // The Oops dialog is built once here and reused whenever a credential write throws, or
        // registerAPI fails before a request is sent.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText("Oops!");
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(20);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(0, 30, 0, 0);
        builder.setMessage("Something went wrong while configuring " +
                "SmartPlug's Wifi." +
                " Please try again.")
                .setCustomTitle(titleView)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        timeoutErrorDialog = builder.create();
    }

    /**
     * Starts a Wi-Fi scan and registers mWifiScanReceiver for the results. The receiver
     * unregisters itself after one delivery, so each call registers it anew, and the wait dialog
     * stays up until that delivery arrives.
     */
    private void startWifiScan() {
        if (wifiManager != null) {
            Log.d("WIFI TEST MAI", "start to scan");
            wifiManager.startScan();
            registerReceiver(mWifiScanReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wait.setMessage("Scanning WiFi Devices");
            wait.show();

            Log.d("BLUEBOTTLE", "startWifiScan: ");
        }
    }

    /**
     * Turns one batch of scan results into the SSID choice dialog and then removes itself.
     */
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction() == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                Log.d("test", "Got response from wifi scan");
                // The list is rebuilt from scratch on each delivery, so repeated scans never pile
                // up old entries.
                if(!mScanContainer.isEmpty()) {
                    mScanContainer.clear();
                }
                arrayAdapter.clear();

                mScanResults = wifiManager.getScanResults();
                Log.d("test", "Result size: " + mScanResults.size());
                // Keeps the first occurrence of each SSID and skips empty ones; for results A, B,
                // A and an empty SSID the list becomes A, B.
                for (ScanResult result: mScanResults) {
                    if(!mScanContainer.contains(result.SSID)) {
                        if(!result.SSID.isEmpty()) {
                            mScanContainer.add(result.SSID);
                        }
                    }
                }
                for (int ctr = 0; ctr <= mScanContainer.size() - 1;  ctr++) {
                    arrayAdapter.add(mScanContainer.get(ctr));
                }
                arrayAdapter.notifyDataSetChanged();
                wait.dismiss();
                try {
                    builderSingle.create();
                    builderSingle.show();
                } catch (Exception e) {
                    Log.d("BUDDEESSID", "BuilderError:" + e.toString());
                }

            }
            // Unregistered after every broadcast it receives, so each registration covers exactly
            // one scan.
            unregisterReceiver(mWifiScanReceiver);
        }
    };


    /**
     * Runs on the WriteRealm background thread because each step blocks on configureWifiLock. It
     * sends SSID, password and authentication type to the plug, then schedules the first LAN IP
     * read; mReceiver handles the reply and drives polling, rewrites and registration.
     */
    private void writeToRealm() throws InterruptedException {
        Log.d("MREC", "writeToRealm: ");

        final SmartPlug model = SmartPlugs.getInstance().configureModel;


        if (model.getDevice().getBleGatt() != null) {
            // The plug is added to the shared BLE device list and its PIN is stored in the
            // application only once; a rewrite finds the plug already listed and skips this.
            if (!SmartPlugs.getInstance().getBleDevices().contains(model)) {
                SmartPlugs.getInstance().getBleDevices().add(model);
                ((SmartCoolApplication) getApplication()).setPin(model, model.getPin());
            }


            Log.d("MREC", customerId);
            // The SSID is captured into the field here, so later server requests send exactly what
            // was written to the plug.
            strSSID = ssid.getText().toString();
            Log.d("MREC", "SSID: " + strSSID);
            Log.d("MREC","Starting Realm write");
            try {
                // Each write first waits up to 10 s for a configureWifiLock permit, so the three
                // writes go out one after another instead of back to back.
                SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);
                BluetoothGattCharacteristic wifiSsidChar = model.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.WIFI_SSID.toString()));
                // Each value is encrypted with the plug's PIN before writing; 32, 64 and 16 are
                // the length arguments passed for SSID, password and type.
                wifiSsidChar.setValue(SmartPlugs.encryptData(strSSID, 32, model.getPin()));
                model.getDevice().getBleGatt().writeCharacteristic(wifiSsidChar);

                SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);
                BluetoothGattCharacteristic wifiPasswordChar = model.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.WIFI_PASSWORD.toString()));
                wifiPasswordChar.setValue(SmartPlugs.encryptData(pw.getText().toString(), 64, model.getPin()));
                model.getDevice().getBleGatt().writeCharacteristic(wifiPasswordChar);

                SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);
                BluetoothGattCharacteristic wifiTypeChar = model.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.WIFI_AUTHENTICATION_TYPE.toString()));
                // The authentication type is the spinner's 0-based position, passed as an int
                // rather than as text.
                wifiTypeChar.setValue(SmartPlugs.encryptData(spinner.getSelectedItemPosition(), 16, model.getPin()));
                model.getDevice().getBleGatt().writeCharacteristic(wifiTypeChar);
            }catch (Exception e) {
                // Any failure while writing, such as a characteristic missing from charMap, aborts
                // this round: the UI thread closes the progress dialog and shows the Oops dialog,
                // and no IP read is scheduled.
                Log.d("MREC","ERROR:" + e.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        timeoutErrorDialog.show();
                    }
                });
                return;
            }

            // One more wait after the last write, up to 10 s, before polling starts.
            SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);

            Runnable readIp = new Runnable() {
                @Override
                public void run() {
                    try {
                        model.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.LAN_IP.toString())));
                    } catch (Exception e){
                        Log.d("BDConfigureWifi", "ERROR: " + e.toString());
                    }

                }
            };
            handler.postDelayed(readIp, 10000);

        } else {
            // Without a GATT connection nothing is written; the dialog is closed on the UI thread
            // because this code runs in the background.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
    }

    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return ((Boolean) localMethod.invoke(gatt));
            }
        } catch (Exception localException) {
            Log.d("MREC", "An exception occured while refreshing device");
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Home closes the screen. Next starts WriteRealm only when both fields are filled; if both are
     * empty both fields get an error, otherwise only the empty one does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.next:
                Log.d("SSID IS", ssid.getText().toString());

                if (ssid.getText().toString().length() == 0 && pw.getText().toString().length() == 0) {
                    layout_ssid.setError("Enter Wifi Network");
                    layout_pw.setError("Enter Password");
                    Log.d("NO PASSWORD & SSID", "YES");
                } else if (ssid.getText().toString().length() == 0) {
                    layout_ssid.setError("Enter Wifi Network");

                    Log.d("NO SSID", "YES");

                } else if (pw.getText().toString().length() == 0) {
                    Log.d("NO PASSWORD", "YES");

                    layout_pw.setError("Enter Password");

                } else {
                    if (pw.getText().toString().length() > 0 && ssid.getText().toString().length() > 0) {
                        try {

//                            write wifi ssid, wifi password, wifi type
//                            once ready already, we will read from the plug the ip that was taken from the wifi, then write it to database
                            new WriteRealm().execute();
                        } catch (Exception e) {
                            timeoutErrorDialog.show();
                        }
                    }
                }
                break;
            default:
                break;

        }
        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("PageTracker", "Configure_Wifi_Page");
        FirebaseAnalytics.getInstance(this).setCurrentScreen(
                this,
                "Configure_Wifi_Page",
                "Configure_Wifi");
        // mReceiver is registered only while the screen is in the foreground, so BLE replies that
        // arrive while it is paused are not handled here.
        registerReceiver(mReceiver, new IntentFilter(
                "com.tio.ble.ACTION_AVAILABLE"));

    }

    @Override
    protected void onPause() {
        try {
            super.onPause();

            // The unregister is wrapped in a try because registerAPI's SetSSID success path may
            // already have unregistered mReceiver.
            unregisterReceiver(mReceiver);

        } catch (Exception e) {
            Log.d("Error", "Unable to unregister broadcast receiver");

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    //receiver that will receive data from the broadcast
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Handles BLE characteristic data broadcast with a uuid extra and an encrypted data extra;
        // the uuid is matched case-insensitively, and every payload is decrypted with the
        // configured plug's PIN.
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.tio.ble.ACTION_AVAILABLE".equals(action)) {
                Log.d("MREC", "ACTION_DATA_AVAILABLE ********************:");
                final SmartPlug model = SmartPlugs.getInstance().configureModel;
                if (intent.getStringExtra("uuid") != null) {
                    // A SERIAL_NUMBER reply stores the serial and releases one readPlugDetails
                    // permit, letting the start-up thread send its next read.
                    if (intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.SERIAL_NUMBER.toString())) {
                        Log.d("MREC", "SERIAL :" + (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, model.getPin()));
                        serialNumber = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, model.getPin());
                        SmartPlugBleService.readPlugDetails.release();
                    } else if (intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.CUSTOMER_ID.toString())) {
                        // A CUSTOMER_ID reply is only logged, and releases a permit the same way.
                        Log.d("MREC", "CUSTOMER ID :" + (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, model.getPin()));
                        SmartPlugBleService.readPlugDetails.release();
                    } else if (intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.LAN_IP.toString())) {
                        Log.d("MREC", "LAN IP :" + (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, model.getPin()));
                        String lanIp = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, model.getPin());
                        // Releases the write lock when the plug reports an address, or when
                        // polling has run out, so the registration writes or the rewrite that
                        // follow can get a permit without waiting the full 10 s.
                        if (!lanIp.equals("0.0.0.0") || configCount >= 5) {
                            SmartPlugBleService.configureWifiLock.release();
                        }
                        if (lanIp.equals("0.0.0.0")) {
                            if (configCount < 5) {
                                configCount += 1;
                                Runnable readIp = new Runnable() {
                                    @Override
                                    public void run() {
                                        model.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.LAN_IP.toString())));
                                    }
                                };
                                handler.postDelayed(readIp, 5000);
                            } else {
                                Log.d("MREC", "Write Realm - 0.0.0.0");
                                dialog.setMessage("Connecting to wifi...");
                                // With configPwTry at 0 to 3 the credentials are written again and
                                // polling restarts; when it reaches 4 the progress dialog is
                                // hidden and the password error is shown.
                                if (configPwTry <= 3) {
                                    configPwTry += 1;
                                    // Resetting configCount gives the new write round a fresh set
                                    // of five extra reads.
                                    configCount = 0;
                                    new ConfigureWifiActivity.WriteRealm().execute();
                                } else {
                                    dialog.hide();
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ConfigureWifiActivity.this);
                                    builder1.setMessage("Cannot Connect to WIFI. Please check your password.")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    configPwTry = 0;
                                                }
                                            })
                                            .show();
                                }
                            }

                        } else {
                            Log.d("MREC", "IP ADDRESS ACQUIRED");
                            // Runs once per activity. The writes go on a new thread because they
                            // wait on configureWifiLock, and this broadcast is delivered on the
                            // main thread, which must not block.
                            if (!ipAcquired) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                try {
                                    // Pads the customer ID with leading zeros to 10 characters,
                                    // for example 1234 becomes 0000001234; a value already 10 or
                                    // more characters long stays unchanged.
                                    String customerIdMatched = StringUtils.leftPad(customerId, 10, "0");
                                    Log.d("CWIFI", "CUSTOMER ID TO BE WRITTEN IS : " + customerIdMatched);
                                    SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);

                                    BluetoothGattCharacteristic customerIdChar = model.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.CUSTOMER_ID.toString()));
                                    customerIdChar.setValue(SmartPlugs.encryptData(String.valueOf(customerIdMatched), 16, model.getPin()));
                                    model.getDevice().getBleGatt().writeCharacteristic(customerIdChar);

                                    // The plug clock is set in whole seconds since the Unix epoch,
                                    // for example 5250 ms gives 5, sent as a decimal string.
                                    long unixTime = System.currentTimeMillis() / 1000L;
                                    SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);

                                    BluetoothGattCharacteristic dateTimeChar = model.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.DATETIME.toString()));
                                    dateTimeChar.setValue(SmartPlugs.encryptData(String.valueOf(unixTime), 16, model.getPin()));
                                    model.getDevice().getBleGatt().writeCharacteristic(dateTimeChar);
                                } catch (InterruptedException ie) {
                                    // A failed write is only logged; the local save and the
                                    // registration below still run.
                                    Log.d("EXCEPTION", "Handled Interrupted Exception : " + ie.getMessage().toString());
                                    ie.printStackTrace();
                                } catch (Exception e) {
                                    Log.d("EXCEPTION", "Handled Exception : " + e.getMessage().toString());
                                    e.printStackTrace();
                                }
                                // The database work and registerAPI go back to the UI thread,
                                // since registerAPI shows dialogs and starts the network requests.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                Customer customer = DBManager.getInstance().getCustomer();
                                Location location = DBManager.getInstance().getLocation(model.getLocation().getName());
                                // Stores the plug against the location named in its model and the
                                // current customer, with the serial number read at start-up.
                                DBManager.getInstance().setSmartPlugDetails(model, location, customer.getCustomerId(), schedulerToggle, serialNumber, 1);

                                // The PIN is stored under the device serial so the plug can be
                                // decrypted again later.
                                DBManager.getInstance().setPlugPIn(model.getDeviceSerial(), model.getPin());


                                registerAPI(model, location);
                                    }
                                });
                                    }
                                }).start();

                                // The flag is set right after the thread starts, before its writes
                                // finish, so a second reply arriving meanwhile is already ignored.
                                ipAcquired = true;
                            }
                        }
                    }
                }
            } else {
                Log.d("MREC", "ACTION_DATA_NOT ********************:");
            }
        }

    };

    /**
     * Moves writeToRealm off the main thread because of its semaphore waits; the returned 0L is
     * not used, and an interrupted wait is only printed.
     */
    private class WriteRealm extends AsyncTask<Void, Integer, Long> {
        protected Long doInBackground(Void... vo) {
            try {
                writeToRealm();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return 0L;
        }
    }

    /**
     * Writes the customer id and time to the plug, stores the plug locally
     * without configuring Wi-Fi and opens the main screen.
     */
    private class WriteRealmNoWifi extends AsyncTask<Void, Integer, Long> {
        protected Long doInBackground(Void... vo) {
            try {

                writeToRealmNoWifi();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return 0L;
        }
    }

    private void writeToRealmNoWifi() throws InterruptedException {
        final SmartPlug model = SmartPlugs.getInstance().configureModel;
        if (model.getDevice().getBleGatt() != null) {
            if (!SmartPlugs.getInstance().getBleDevices().contains(model)) {
                SmartPlugs.getInstance().getBleDevices().add(model);
                ((SmartCoolApplication) getApplication()).setPin(model, model.getPin());
            }

            Log.d("test", "Writing to realm no wifi");
            String customerIdMatched = StringUtils.leftPad(customerId, 10, "0");

            SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);

            BluetoothGattCharacteristic customerIdChar = model.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.CUSTOMER_ID.toString()));
            customerIdChar.setValue(SmartPlugs.encryptData(customerIdMatched, 16, model.getPin()));
            model.getDevice().getBleGatt().writeCharacteristic(customerIdChar);

            long unixTime = System.currentTimeMillis() / 1000L;
            SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);

            BluetoothGattCharacteristic dateTimeChar = model.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.DATETIME.toString()));
            dateTimeChar.setValue(SmartPlugs.encryptData(String.valueOf(unixTime), 16, model.getPin()));
            model.getDevice().getBleGatt().writeCharacteristic(dateTimeChar);

            Log.d("REALM", "Will commit Plug to realm");
            Customer customer = DBManager.getInstance().getCustomer();
            Location location = DBManager.getInstance().getLocation(model.getLocation().getName());
            DBManager.getInstance().setSmartPlugDetails(model, location, customer.getCustomerId(), schedulerToggle, serialNumber, 0);

            //Check if device is first time user.
            dialog.dismiss();
            SharedPreferences sharedPref = getSharedPreferences("ph.torvanix.counter", 0);
            if ( !sharedPref.contains("onOffTutorialTrigger")) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("onOffTutorialTrigger", true);
                editor.apply();
            }

            Intent intent = new Intent(ConfigureWifiActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d("REALM", "SUCCESS");
            startActivity(intent);
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Posts the plug's details to the server and, if that succeeds, its SSID, then opens
     * MainActivity; if registration fails the user can retry or discard the plug. The plug is read
     * back by serial from DBManager, so appliance and location fields come from the stored record.
     */
    public void registerAPI(final SmartPlug plug, final Location loc) {
        final SmartPlug model = DBManager.getInstance().getSmartPlugBySerial(plug.getDeviceSerial());
        String lat = "";
        String lon = "";

        // Coordinates come from SimpleLocation; when location is disabled both are sent as empty
        // strings.
        SimpleLocation l = new SimpleLocation(this);
        if (!l.hasLocationEnabled()) {
            lat = "";
            lon = "";
        } else {
            lon = Double.toString(l.getLongitude());
            lat = Double.toString(l.getLatitude());
        }
        Log.d("test-loc", "Longitude : " + lon);
        Log.d("test-loc", "Latitude : " + lat);

        final String longitude = lon;
        final String latitude = lat;

        Log.d("WEB", "Trying WEB API TRANSACTION");
        try {

            // Here we convert Java Object to JSON
            Log.d("WEB", "Starting WEB API TRANSACTION");

            // Date and time are formatted from the same Calendar instant, so the registered and
            // updated pairs always match in one request.
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String date = simpleDateFormat.format(calendar.getTime());
            String time = new SimpleDateFormat("HH:mm:ss").format(calendar.getTime());

            object.put("user_id", customerId);
            object.put("serial", serialNumber);
            object.put("device_name", "SMARTPLUG");
            object.put("model", model.getAppliance().getModel());
            object.put("appliance_name", model.getAppliance().getApplianceName());
            object.put("appliance_type", model.getAppliance().getApplianceType());
            object.put("misc", model.getAppliance().getMisc());
            object.put("location_name", model.getLocation().getName());
            object.put("province", loc.getProvince());
            object.put("city", loc.getCity());
            object.put("street", loc.getStreet());
            object.put("date_registered", date);
            object.put("time_registered", time);
            object.put("date_updated", date);
            object.put("time_updated", time);
            object.put("longitude", longitude);
            object.put("latitude", latitude);
            object.put("room_name", model.getRoomName());

            object.put("appliance_brand", model.getAppliance().getBrand());
            object.put("appliance_model", model.getAppliance().getModel());
            object.put("date_of_purchase", simpleDateFormat.format(model.getAppliance().getPurchaseDate()));
            Log.d("BDRegisterDevice", "Object Details:" + object.toString());


            // API level 23 (M) and up use PlugService; older devices use CICRestClient with the
            // same body and a matching SSID follow-up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlugService.RegisterDevice(this.getBaseContext(), object, new PlugService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(final JSONObject response) {

                        Log.d("PURPLE", "RegisterDevice: " + response.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cancels every pending callback on handler, including any queued
                                // LAN IP read, now that the server has accepted the plug.
                                handler.removeCallbacksAndMessages(null);

                                JSONObject rsp = response;
                                try {
                                    // The firmware field of the reply is stored on the plug in a
                                    // Realm transaction; if it is missing the error is only
                                    // printed and the SSID step still runs.
                                    final String fwstatus = rsp.getString("firmware");
                                    Log.d("bt-test", "FIRMWARE RESULT : " + fwstatus);
                                    Realm realm = Realm.getDefaultInstance();
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            model.setFirmwareStatus(fwstatus);
                                        }
                                    });
                                    realm.close();
                                    Log.d("bt-test", "Plug added");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                //Begin SSID API CALL
                                final JSONObject object2 = new JSONObject();
                                try {
                                    object2.put("user_id", customerId);
                                    object2.put("serial", serialNumber);
                                    object2.put("ssid", strSSID);
                                    // Sends the SSID captured at write time. Success and failure
                                    // both end on MainActivity, so a failed SSID request does not
                                    // block setup.
                                    PlugService.SetSSID(ConfigureWifiActivity.this.getBaseContext(), object2, new PlugService.OKHttpNetwork() {
                                        @Override
                                        public void onSuccess(JSONObject response2) {
                                            try {
                                                // mReceiver is unregistered here so further BLE
                                                // replies stop reaching this finishing screen;
                                                // onPause's own unregister is guarded for this case.
                                                unregisterReceiver(mReceiver);
                                            } catch (Exception e) {
                                                Log.d("MREC", "UneregisterReceiverERROR:" + e.toString());

                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d("test", "successful ssid adding");
                                                    dialog.dismiss();

                                                    // The tutorial flag is written only when absent, so
                                                    // an existing value, true or false, is kept.
                                                    SharedPreferences sharedPref = getSharedPreferences("ph.torvanix.counter", 0);
                                                    if ( !sharedPref.contains("onOffTutorialTrigger")) {
                                                        SharedPreferences.Editor editor = sharedPref.edit();
                                                        editor.putBoolean("onOffTutorialTrigger", true);
                                                        editor.apply();
                                                    }

                                                    Intent intent = new Intent(ConfigureWifiActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    finish();

                                                    // After leaving the screen, gives back one
                                                    // readPlugDetails permit.
                                                    SmartPlugBleService.readPlugDetails.release();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d("PURPLE", "onFailure: SetSSID");
                                                    dialog.dismiss();

                                                    SharedPreferences sharedPref = getSharedPreferences("ph.torvanix.counter", 0);
                                                    if ( !sharedPref.contains("onOffTutorialTrigger")) {
                                                        SharedPreferences.Editor editor = sharedPref.edit();
                                                        editor.putBoolean("onOffTutorialTrigger", true);
                                                        editor.apply();
                                                    }

                                                    Intent intent = new Intent(ConfigureWifiActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.d("bt-test", "ADD REQUEST ERROR : " + e.toString());
                                }
                            }
                        });


                    }

                    @Override
                    public void onFailure() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    dialog.dismiss();
                                    Log.d("BUDDEE", "Registration SSID Failed : ");
                                    // On registration failure the user chooses: Yes calls
                                    // registerAPI again with the same plug and location, No
                                    // disconnects the plug and deletes it from the local database.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ConfigureWifiActivity.this);

                                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            registerAPI(model, loc);
                                        }
                                    });
                                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            plug.getDevice().getBleGatt().disconnect();
                                            DBManager.getInstance().deletePlug(model);
                                        }
                                    });
                                    builder.setTitle("Error");
                                    builder.setMessage("Your plug was not registered, do you want to retry?");
                                    builder.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Path for devices below API level 23; here mReceiver is unregistered directly and
                // pending handler callbacks are cleared before the reply is parsed.
                CICRestClient.RegisterDevice(this.getBaseContext(), object, new JsonHttpResponseHandler() {


                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        unregisterReceiver(mReceiver);
                        handler.removeCallbacksAndMessages(null);

                        Log.d("bt-test", "Register Status : " + String.valueOf(statusCode) + " response : " + response.toString());
                        try {

                            final String fwstatus = response.getString("firmware");
                            Log.d("bt-test", "FIRMWARE RESULT : " + fwstatus);
                            Realm realm = Realm.getDefaultInstance();
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    model.setFirmwareStatus(fwstatus);
                                }
                            });
                            realm.close();

                            Log.d("bt-test", "Plug added");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //Begin SSID API CALL
                        final JSONObject object2 = new JSONObject();
                        try {
                            object2.put("user_id", customerId);
                            object2.put("serial", serialNumber);
                            object2.put("ssid", strSSID);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                PlugService.SetSSID(ConfigureWifiActivity.this.getBaseContext(), object2, new PlugService.OKHttpNetwork() {
                                    @Override
                                    public void onSuccess(JSONObject response2) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d("BUDDEE", "successful ssid adding");
                                                dialog.dismiss();

                                                SharedPreferences sharedPref = getSharedPreferences("ph.torvanix.counter", 0);
                                                if ( !sharedPref.contains("onOffTutorialTrigger")) {
                                                    SharedPreferences.Editor editor = sharedPref.edit();
                                                    editor.putBoolean("onOffTutorialTrigger", true);
                                                    editor.apply();
                                                }

                                                Intent intent = new Intent(ConfigureWifiActivity.this, MainActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d("BUDDEE", "failed ssid adding");
                                                dialog.dismiss();

                                                SharedPreferences sharedPref = getSharedPreferences("ph.torvanix.counter", 0);
                                                if ( !sharedPref.contains("onOffTutorialTrigger")) {
                                                    SharedPreferences.Editor editor = sharedPref.edit();
                                                    editor.putBoolean("onOffTutorialTrigger", true);
                                                    editor.apply();
                                                }

                                                Intent intent = new Intent(ConfigureWifiActivity.this, MainActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                    }
                                });
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                                // Both outcomes of the older setSSID call close the dialog, set
                                // the tutorial flag if it is absent and open MainActivity.
                                CICRestClient.setSSID(ConfigureWifiActivity.this.getBaseContext(), object2, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        Log.d("test", "successful ssid adding");

                                        dialog.dismiss();

                                        SharedPreferences sharedPref = getSharedPreferences("ph.torvanix.counter", 0);
                                        if ( !sharedPref.contains("onOffTutorialTrigger")) {
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putBoolean("onOffTutorialTrigger", true);
                                            editor.apply();
                                        }

                                        Intent intent = new Intent(ConfigureWifiActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                                        Log.d("test", "failed ssid adding");
                                        super.onFailure(statusCode, headers, error, errorResponse);

                                        dialog.dismiss();

                                        SharedPreferences sharedPref = getSharedPreferences("ph.torvanix.counter", 0);
                                        if ( !sharedPref.contains("onOffTutorialTrigger")) {
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putBoolean("onOffTutorialTrigger", true);
                                            editor.apply();
                                        }

                                        Intent intent = new Intent(ConfigureWifiActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }

                                    // Failures with a text body are routed to the JSON overload
                                    // with a null body, so both kinds share one handling.
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                                    }
                                });

                            }
                        } catch (Exception e) {
                            Log.d("bt-test", "ADD REQUEST ERROR : " + e.toString());
                        }
                    }

                    // Shows the same retry-or-discard choice as the newer path after closing the
                    // progress dialog.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, error, errorResponse);
                        try {
                            dialog.dismiss();

                            Log.d("bt-test", "Registration Failed : " + String.valueOf(statusCode) + " " + String.valueOf(errorResponse));
                            AlertDialog.Builder builder = new AlertDialog.Builder(ConfigureWifiActivity.this);

                            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    registerAPI(model, loc);
                                }
                            });
                            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    plug.getDevice().getBleGatt().disconnect();
                                    DBManager.getInstance().deletePlug(model);
                                }
                            });
                            builder.setTitle("Error");
                            builder.setMessage("Your plug was not registered, do you want to retry?");
                            builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // As with the SSID call, a text-body failure reuses the JSON failure handler
                    // above.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                });
            }
        } catch (Exception e) {
            // Any exception while building or sending the request closes the progress dialog and
            // shows the Oops dialog; no retry is offered from here.
            Log.d("bt-test", "ADD REQUEST ERROR : " + e.toString());
            dialog.dismiss();
            timeoutErrorDialog.show();
        }
    }
}
