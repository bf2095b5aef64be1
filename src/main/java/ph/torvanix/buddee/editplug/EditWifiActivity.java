package ph.torvanix.buddee.editplug;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.LayoutInflater;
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

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.MainActivity;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.PlugService;
import ph.torvanix.buddee.SmartCoolApplication;
import ph.torvanix.buddee.ble.SmartPlugBleService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.Location;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.rest.CICRestClient;

/**
 * Screen controller for the plug being configured, taken from SmartPlugs configureModel; it is
 * also the spinner's selection listener, but both listener callbacks are empty because the
 * selection is read directly when the credentials are written.
 */
public class EditWifiActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    TextInputLayout layout_ssid, layout_pw;
    EditText ssid, pw;
    Spinner spinner;
    WifiManager wifiManager;
    /**
     * Raw results of the most recent Wi-Fi scan, assigned only in mWifiScanReceiver, so it is null
     * until the first scan broadcast arrives.
     */
    List<ScanResult> mScanResults;
    /**
     * Distinct, non-empty SSIDs taken from mScanResults in scan order; copied into arrayAdapter to
     * feed the pick dialog.
     */
    List<String> mScanContainer;
    /**
     * Progress dialog for a Wi-Fi scan, shown in startWifiScan and dismissed by the scan receiver
     * when results arrive.
     */
    ProgressDialog wait;
    AlertDialog.Builder builderSingle;
    ArrayAdapter<String> arrayAdapter;
    /**
     * Progress dialog for writing credentials and polling for an IP; it is closed by the
     * write-error path, by a real IP, or hidden when retries run out.
     */
    ProgressDialog dialog;
    /**
     * Created on the UI thread in onCreate, so runnables posted from the background write task
     * still run on the main thread; it schedules every delayed LAN IP read.
     */
    Handler handler;
    int configCount = 0;
    /**
     * Set after the first non-zero IP so the SSID is reported to the server only once per activity
     * instance, even if more LAN IP values arrive later.
     */
    Boolean ipAcquired = false;
    String powerboad, rfboard, plugid, plugmodel, cc2541, cc3200;
    /**
     * Decrypted serial number from the start-up read; sent as "serial" in both server requests, so
     * it is null if that read has not returned by then.
     */
    String serialNumber;
    AlertDialog alertDialog;
    String customerId;
    String schedulerToggle;
    /**
     * Counts credential rewrites started after polling ran out; a rewrite is allowed while it is
     * at most 3, so up to four rewrites follow the first attempt.
     */
    int configPwTry = 0;
    TextView txtSkip;
    Button btn_skip;
    /**
     * True while the finish prompt built by showPromptFinish is open; the API 23+ success path
     * checks it so that it does not open a second prompt.
     */
    boolean isShowing = false;
    /**
     * Generic failure dialog, built once in onCreate and shown when a characteristic write throws
     * or the menu path fails to start the write task.
     */
    AlertDialog timeoutErrorDialog;
    final String PREFS_FILENAME = "ph.torvanix.buddee.prefs";

    /**
     * Request body filled and sent by updateDevice; the IP-acquired branch in mReceiver builds its
     * own local object with the same name instead.
     */
    JSONObject object = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_wifi);


        mScanContainer = new ArrayList<String>();

        dialog = new ProgressDialog(EditWifiActivity.this);
        dialog.setCancelable(false);

        handler = new Handler();

        // The plug under configuration, captured once here and used by the start-up reads and by
        // the save button's Bluetooth check.
        final SmartPlug testModel = SmartPlugs.getInstance().configureModel;


        // Only with a GATT connection, a worker thread reads the serial number and then the
        // customer id, taking a readPlugDetails permit before each read. mReceiver releases a
        // permit as each value arrives, so the second read waits for the first result.
        if(testModel.getDevice() != null && testModel.getDevice().getBleGatt() != null){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("BLE", "Reading PLUG credentials");
                        // The tryAcquire result is ignored: after 10 seconds without a permit the
                        // read is issued anyway.
                        SmartPlugBleService.readPlugDetails.tryAcquire(10, TimeUnit.SECONDS);
                        testModel.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SERIAL_NUMBER.toString())));
                        SmartPlugBleService.readPlugDetails.tryAcquire(10, TimeUnit.SECONDS);
                        testModel.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.CUSTOMER_ID.toString())));
                    } catch (Exception e) {
                        Log.d("ERROR READ PLUG BETA", e.toString());
                    }
                }
            }).start();
        }


        // Customer id from the local database; it is sent as user_id in both the SSID update and
        // the device update.
        customerId = DBManager.getInstance().getCustomer().getCustomerId().toString();

        spinner = (Spinner) findViewById(R.id.pw_type_spinner);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.pword_type, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        spinner.bringToFront();
        // Selects the third authentication type by default; writeToRealm sends the selected
        // position index itself to the plug, so the order of entries in the pword_type array
        // decides what the plug receives.
        spinner.setSelection(2);

        layout_ssid = (TextInputLayout) findViewById(R.id.input_ssid);
        layout_pw = (TextInputLayout) findViewById(R.id.input_pw);

        ssid = (EditText) findViewById(R.id.ssid);
        pw = (EditText) findViewById(R.id.password);


        //check if connected
        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // wifiManager is assigned only when some network is active and connected; otherwise it
        // stays null, startWifiScan does nothing, and tapping the SSID field opens no list.
        if (ni != null && ni.isConnected()) {
            wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                // The current SSID is read but its value is not used, so the field is not
                // pre-filled.
                info.getSSID();
            }
        }

        wait = new ProgressDialog(EditWifiActivity.this);
        wait.setCancelable(false);

        builderSingle = new AlertDialog.Builder(EditWifiActivity.this);
        builderSingle.setTitle("Where will smart plug connect?");

        // Backing list for the single-choice SSID dialog, cleared and refilled on every scan
        // result.
        arrayAdapter = new ArrayAdapter<String>(EditWifiActivity.this, android.R.layout.select_dialog_singlechoice);

        // Both gaining focus and a click start a scan, so the SSID list opens however the field is
        // entered.
        ssid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == true){
                    Log.d("WIFI TEST MAI", "onfocuslistener");
                    startWifiScan();
                }
            }
        });

        ssid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("WIFI TEST MAI", "onclicklistener");

                startWifiScan();
            }
        });

        // Cancel empties the scan container, the raw results and the adapter, so the next scan
        // starts from an empty list.
        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mScanContainer.clear();
                mScanResults.clear();
                arrayAdapter.clear();
                arrayAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        // Picking an entry copies that SSID into the field and clears any earlier "Enter Wifi
        // Network" error on both the layout and the field.
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                String strName = arrayAdapter.getItem(which);
                ssid.setText(strName);
                layout_ssid.setError(null);
                ssid.setError(null);
            }
        });


        // Save needs the Bluetooth adapter to be enabled and the plug's Bluetooth status to equal
        // 1; otherwise an information dialog tells the user to connect over Bluetooth, and nothing
        // is written.
        Button saveRestart = (Button) findViewById(R.id.save_restart);
        saveRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)EditWifiActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                BluetoothAdapter mIsBleSupported = BluetoothAdapter.getDefaultAdapter();

                if(mIsBleSupported.isEnabled() && testModel.getBtStatus() == 1 ){
                    dialog.setMessage("Connecting to wifi...");
                    dialog.show();

                    try {
                        // Writing blocks on semaphore waits of up to 10 seconds each, so it runs
                        // in an AsyncTask and not on the UI thread.
                        new WriteRealm().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                    View view1;
                    view1 = inflater.inflate(R.layout.confirmation_dialog, null);
                    view1.setMinimumHeight(600);
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(EditWifiActivity.this);
                    alertBuilder.setView(view1);
                    TextView dialogTitle = (TextView) view1.findViewById(R.id.dialogtitle);
                    TextView dialogText = (TextView) view1.findViewById(R.id.dialogtext);
                    Button btn_cancel = (Button) view1.findViewById(R.id.btn_cancel);
                    Button btn_ok = (Button) view1.findViewById(R.id.btn_ok);

                    dialogTitle.setText("");
                    dialogText.setText("You need to be connected to the plug via Bluetooth to enable this feature.");

                    alertDialog = alertBuilder.create();

                    // Only an OK button is shown; it dismisses the dialog through the alertDialog
                    // field assigned just above.
                    btn_cancel.setVisibility(View.GONE);
                    btn_ok.setText("OK");

                    btn_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("test", "OK CLICKED");
                            alertDialog.dismiss();
                        }
                    });


                    alertDialog.getWindow().setLayout(600, 800);
                    alertDialog.show();
                }
            }

        });


        // Shared error dialog with a centered, bold custom title, built once here and reused by
        // the write and menu failure paths.
        AlertDialog.Builder builder = new AlertDialog.Builder(EditWifiActivity.this);

        TextView title = new TextView(EditWifiActivity.this);

        // You Can Customise your Title here
        title.setText("Oops!");
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 30, 0, 0);
        builder.setMessage("Something went wrong while configuring SmartPlug's Wifi. Please try again.").setCustomTitle(title).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        timeoutErrorDialog = builder.create();

        // Skip opens the main screen without writing anything to the plug, and this activity stays
        // on the back stack.
        btn_skip = (Button)findViewById(R.id.btn_skip);
        btn_skip.setVisibility(View.VISIBLE);
        btn_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EditWifiActivity.this, MainActivity.class);
                startActivity(i);
            }
        });

    }

    /**
     * Runs writeToRealm on a background thread. An interruption during a semaphore wait is only
     * printed, the result is always 0, and no completion callback is defined.
     */
    private class WriteRealm extends AsyncTask<Void, Integer, Long> {
        @Override
        protected Long doInBackground(Void... v) {
            try {
                writeToRealm();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return 0L;
        }
    }

    /**
     * Starts a scan, registers the receiver that fills the SSID dialog, and shows the scanning
     * progress; it does nothing when wifiManager is null.
     */
    private void startWifiScan(){
        if(wifiManager != null){
            Log.d("WIFI TEST MAI", "start wifi scan");
            wifiManager.startScan();
            registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wait.setMessage("Scanning Wi-Fi Devices...");
            wait.show();
        }
    }

    /**
     * Handles one scan-results broadcast: rebuilds the SSID list, closes the scanning progress and
     * opens the pick dialog.
     */
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction() == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                if(!mScanContainer.isEmpty()){
                    mScanContainer.clear();
                }
                arrayAdapter.clear();
                mScanResults = wifiManager.getScanResults();
                Log.d("test", "Result size: " + mScanResults.size());
                for (ScanResult result : mScanResults) {
                    // Empty SSIDs and repeated names are dropped, so several access points with
                    // one name appear once. Example: results Home, Home, an empty name and Guest
                    // give the list Home, Guest.
                    if(!mScanContainer.contains(result.SSID) && !result.SSID.isEmpty()){
                        mScanContainer.add(result.SSID);
                    }
                }
                for(int x = 0; x <= mScanContainer.size() - 1; x++){
                    arrayAdapter.add(mScanContainer.get(x));
                }
                arrayAdapter.notifyDataSetChanged();
                wait.dismiss();
                try {
                    // If the pick dialog cannot be shown, the exception is logged and otherwise
                    // ignored.
                    builderSingle.show();
                } catch (Exception e) {
                    Log.d("BUDDEESSID", "BuilderError:" +e.toString());
                }
            }

            // Unregisters after any broadcast it receives, so each startWifiScan call produces at
            // most one dialog; onDestroy copes with the receiver already being gone.
            unregisterReceiver(mWifiScanReceiver);
        }
    };

    /**
     * Writes the SSID, password and authentication type to the plug, then schedules the first LAN
     * IP read. It runs on the AsyncTask thread and does nothing when there is no GATT connection.
     */
    private void writeToRealm() throws InterruptedException {

        final SmartPlug model_test = SmartPlugs.getInstance().configureModel;

        if(model_test.getDevice().getBleGatt() != null){

            // Adds the plug to the BLE device list and records its PIN with the application only
            // if it is missing, so retries do not add duplicates.
            if(!SmartPlugs.getInstance().getBleDevices().contains(model_test)){
                SmartPlugs.getInstance().getBleDevices().add(model_test);
                ((SmartCoolApplication)getApplication()).setPin(model_test, model_test.getPin());
            }

            final String wifiSSID = ssid.getText().toString();
            Log.d("MREC2", "Starting Realm write");
            try {
                // Before each write it waits up to 10 seconds for a configureWifiLock permit; a
                // timeout is not checked, and the write is issued anyway.
                SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);
                BluetoothGattCharacteristic char1 = model_test.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.WIFI_SSID.toString()));
                // The SSID is encrypted with the plug's PIN before it is set on the
                // characteristic, and the password and type are handled the same way.
                char1.setValue(SmartPlugs.encryptData(wifiSSID.toString(), 32, model_test.getPin()));
                model_test.getDevice().getBleGatt().writeCharacteristic(char1);
                Log.d("MREC2", "Wrote SSID");


                SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);
                BluetoothGattCharacteristic char2 = model_test.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.WIFI_PASSWORD.toString()));
                char2.setValue(SmartPlugs.encryptData(pw.getText().toString(), 64, model_test.getPin()));
                model_test.getDevice().getBleGatt().writeCharacteristic(char2);
                Log.d("MREC2", "Wrote password");


                SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);
                BluetoothGattCharacteristic char3 = model_test.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.WIFI_AUTHENTICATION_TYPE.toString()));
                // The spinner's position index, not its label, is the value encrypted and sent.
                char3.setValue(SmartPlugs.encryptData(spinner.getSelectedItemPosition(), 16, model_test.getPin()));
                model_test.getDevice().getBleGatt().writeCharacteristic(char3);
                Log.d("MREC2", "Wrote type");

            } catch (Exception e) {
                Log.d("MREC2", "ERROR:"+e.toString());
                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        timeoutErrorDialog.show();
                    }
                });
                return;
            }


            // One more permit is taken before polling; mReceiver releases configureWifiLock only
            // when a real IP arrives or the re-reads run out.
            SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);
            Runnable r = new Runnable() {
                public void run() {
                    model_test.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.LAN_IP.toString())));
                }
            };
            // The first LAN IP read runs 10 seconds after the writes, on the main thread through
            // the handler; its result arrives in mReceiver.
            handler.postDelayed(r, 10000);

            Log.d("REALM", "Will commit Plug to realm");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items itself.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:

                finish();
                break;

            // The menu path checks both fields before writing: an empty SSID, an empty password,
            // or both each get their own errors. Unlike the save button, it shows no progress
            // dialog.
            case R.id.next:

                Log.d("SSID IS", ssid.getText().toString());

                if(ssid.getText().toString().length() == 0 && pw.getText().toString().length() == 0){
                    layout_ssid.setError("Enter Wifi Network");
                    layout_pw.setError("Enter Password");
                    Log.d("NO PASSWORD & SSID","YES");
                }else if(ssid.getText().toString().length() == 0){
                    layout_ssid.setError("Enter Wifi Network");
                    Log.d("NO SSID","YES");
                }else if(pw.getText().toString().length() == 0){
                    Log.d("NO PASSWORD","YES");
                    layout_pw.setError("Enter Password");
                }else if(pw.getText().toString().length() > 0 && ssid.getText().toString().length() > 0){
                    try {
                        new WriteRealm().execute();
                    } catch (Exception e) {
                        // A failure to start the task shows the shared error dialog.
                        timeoutErrorDialog.show();
                    }

                }
                break;

        }
        // Home finishes the activity and then still falls through to the superclass handler, as
        // the next item does.
        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onResume() {
        super.onResume();

        // mReceiver listens only while the screen is in the foreground, so characteristic values
        // broadcast while the activity is paused are not processed.
        registerReceiver(mReceiver, new IntentFilter("com.tio.ble.ACTION_AVAILABLE"));


    }

    @Override
    protected void onPause() {
        // super.onPause runs first; if the receiver is already unregistered, for example by
        // updateDevice, the exception is logged and swallowed.
        try{
            super.onPause();
            unregisterReceiver(mReceiver);
        }catch (Exception e){
            Log.d("Error", "Unable to unregister broadcast receiver");
        }

    }

    @Override
    protected void onDestroy() {
        try {
            // The scan receiver may have unregistered itself already or never been registered; the
            // IllegalArgumentException for that case is swallowed.
            unregisterReceiver(mWifiScanReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("Error", "Scan receiver not registered");
        }
        super.onDestroy();
    }

    /**
     * Handles characteristic values from the BLE service, selected by the "uuid" extra; each
     * "data" payload is decrypted with the plug's PIN.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.tio.ble.ACTION_AVAILABLE")) {
                Log.d("MRE2C", "ACTION_DATA_AVAILABLE ********************:");

                final SmartPlug plug = SmartPlugs.getInstance().configureModel;

                if(intent.getStringExtra("uuid") != null){
                    // Stores the serial number and releases readPlugDetails so the start-up thread
                    // can issue the customer id read.
                    if (intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.SERIAL_NUMBER.toString())){
                        Log.d("MREC2", "SERIAL :" + (String)SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, plug.getPin()));
                        serialNumber = (String)SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false,plug.getPin());
                        SmartPlugBleService.readPlugDetails.release();
                    }else if(intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.CUSTOMER_ID.toString())) {
                        Log.d("MREC2", "CUSTOMER ID :" + (String)SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false,plug.getPin()));
                        SmartPlugBleService.readPlugDetails.release();
                    }else if(intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.LAN_IP.toString())) {
                        Log.d("MREC2", "LAN IP :" + (String)SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false,plug.getPin()));
                        String wifiStat = (String)SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, plug.getPin());
                        // The lock is released for a real IP, or once configCount has reached 5; a
                        // rewrite then uses that permit for its first write.
                        if (!wifiStat.equals("0.0.0.0") || configCount >= 5) {
                            SmartPlugBleService.configureWifiLock.release();
                        }
                        if( wifiStat.equals("0.0.0.0")){
                            if(configCount < 5) {
                                Log.d("MREC2", "COUNT:" + configCount);
                                configCount++;
                                Runnable r = new Runnable() {
                                    public void run() {
                                        plug.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.LAN_IP.toString())));
                                    }
                                };
                                handler.postDelayed(r, 5000);
                            }else{
                                Log.d("MREC2", "NO IP ADDRESS ACQUIRED");
                                configCount = 0;
                                // Rewrites start while configPwTry is 0 to 3, so four follow the
                                // first attempt. The fifth time the reads run out, the progress
                                // dialog is hidden and the user is asked to check the password.
                                // Confirming that message resets configPwTry, so a later attempt
                                // gets the full retry count again.
                                if(configPwTry <=3) {
                                    configPwTry++;
                                    Log.d("MREC2", "PROBLEMATIC");
                                    // A new task is created from the receiver on the UI thread; it
                                    // runs writeToRealm again in the background with the current
                                    // field values.
                                    new WriteRealm().execute();

                                }else{
                                    dialog.hide();
                                    new AlertDialog.Builder(EditWifiActivity.this)
                                            .setMessage("Cannot Connect to Wi-Fi. Please check your password.")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    configPwTry = 0;
                                                }
                                            }).show();
                                }
                            }
                        }else{
                            Log.d("MREC2", "IP ADDRESS ACQUIRED");
                            // This local object shadows the field and carries only user_id, serial
                            // and ssid for the SSID update.
                            final JSONObject object = new JSONObject();
                            dialog.dismiss();
                            if(!ipAcquired) {

                                try {
                                    final String enteredSsid = ssid.getText().toString();

                                    object.put("user_id", customerId);
                                    object.put("serial", serialNumber);
                                    object.put("ssid", enteredSsid);

                                    // API 23 and up use PlugService and older versions use
                                    // CICRestClient; the two conditions are complementary, so
                                    // exactly one branch runs.
                                    if(Build.VERSION.SDK_INT >= 23) {
                                        PlugService.SetSSID(getBaseContext(), object, new PlugService.OKHttpNetwork() {
                                            @Override
                                            public void onSuccess(JSONObject response) {

                                                // PlugService results are posted to the UI thread
                                                // before any prompt is shown; success also releases
                                                // readPlugDetails.
                                                EditWifiActivity.this.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if(!isShowing){
                                                            showPromptFinish("Success", "Plug WiFi Configured");
                                                        }
                                                        SmartPlugBleService.readPlugDetails.release();
                                                    }
                                                });

                                            }
                                            @Override
                                            public void onFailure() {
                                                EditWifiActivity.this.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        showPromptFinish("Error", "Plug WiFi Not Configured");
                                                    }
                                                });

                                            }
                                        });
                                    }else if(Build.VERSION.SDK_INT < 23) {
                                        CICRestClient.setSSID(getBaseContext(), object, new JsonHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                // Success and failure here both end in the finish
                                                // prompt, whose button returns to the main screen.
                                                showPromptFinish("Success", "Plug WiFi Configured");
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                                                showPromptFinish("Error", "Plug WiFi Not Configured");
                                            }
                                        });

                                    }
                                    // Set as soon as the request has been dispatched, whatever its
                                    // result, so later non-zero IP reads do not send it again.
                                    ipAcquired = true;
                                } catch (Exception e) {
                                    Log.d("bt-test", "ADD REQUEST ERROR : " + e.toString());
                                }

                            }
                        }

                    }
                }

            }
        }
    };

    /**
     * Builds a full device record from the model, its appliance and the given location, then sends
     * it to the server. On success it stops BLE handling and pending polls and returns to the main
     * screen.
     */
    private void updateDevice(SmartPlug model, Location location) {
        Log.d("WEB", "Starting WEB API TRANSACTION");

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Dates use a four-digit year, month and day joined by hyphens; today's date fills both
        // the registered and the updated date.
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd");

        String today = serverFormat.format(calendar.getTime());

        try {

            object.put("user_id", customerId);
            object.put("serial", serialNumber);
            object.put("device_name", model.getDeviceName());
            object.put("model", model.getAppliance().getModel());
            object.put("appliance_name", model.getAppliance().getApplianceName());
            object.put("appliance_type", model.getAppliance().getApplianceType());
            object.put("misc", model.getAppliance().getMisc());
            object.put("appliance_brand", model.getAppliance().getBrand());
            object.put("appliance_model", model.getAppliance().getModel());
            object.put("date_of_purchase", serverFormat.format(model.getAppliance().getPurchaseDate()));
            object.put("location_name", model.getLocation().getName());
            object.put("province", location.getProvince());
            object.put("city", location.getCity());
            object.put("street", location.getStreet());
            object.put("date_registered", today);
            // Both time fields hold the fixed string 11:12:13, and longitude and latitude hold the
            // string "0".
            object.put("time_registered", new StringBuilder().append(11).append(":")
                    .append(12).append(":").append(13).toString());
            object.put("date_updated", today);
            object.put("time_updated", new StringBuilder().append(11).append(":")
                    .append(12).append(":").append(13).toString());
            object.put("longitude", "0");
            object.put("latitude", "0");
            object.put("room_name", model.getRoomName());

        } catch (Exception e1) {
            e1.printStackTrace();
        }


        Log.d("cwifi-test", "Request Object" + object.toString());
        try {
            if(Build.VERSION.SDK_INT >= 23) {
                PlugService.UpdateDevice(getBaseContext(), object, new PlugService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        EditWifiActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // Unregisters mReceiver and removes every pending handler
                                // runnable, so no queued LAN IP read fires after leaving; then it
                                // opens the main screen and finishes.
                                EditWifiActivity.this.unregisterReceiver(mReceiver);
                                handler.removeCallbacksAndMessages(null);
                                Intent intent = new Intent(EditWifiActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });

                    }


                    public void onFailure() {
                        Log.d("BUDDEE", "onFailure: UpdateDevice");
                    }
                });
            }else if(Build.VERSION.SDK_INT < 23){
                CICRestClient.UpdateDevice(getBaseContext(), object, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The same clean-up as the API 23+ path, done directly in the response
                        // callback before navigating.
                        EditWifiActivity.this.unregisterReceiver(mReceiver);
                        handler.removeCallbacksAndMessages(null);
                        super.onSuccess(statusCode, headers, response);
                        Log.d("cwifi-test", "Update Details Status : " + statusCode + " response : " + response.toString());
                        EditWifiActivity act = EditWifiActivity.this;
                        Intent i = new Intent(EditWifiActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        super.onFailure(statusCode, headers, throwable, response);
                        // Only the status and response are logged; the try covers a null response
                        // when the text is built.
                        try {
                            Log.d("cwifi-test", "Register API Failed" + String.valueOf(statusCode) + " " + response.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
            }
        } catch (Exception e) {
            Log.d("cwifi-test", "Update Device Failed :" + e.getMessage());
        }
    }

    /**
     * Shows a dialog with a centered, bold custom title; the positive button adds no action beyond
     * the dialog's default dismissal.
     */
    private void showPrompt(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(EditWifiActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        TextView view = new TextView(this);
        view.setText(title);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(20);
        view.setTextColor(Color.BLACK);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, 30, 0, 0);
        builder.setCustomTitle(view);
        builder.show();
    }

    /**
     * Like showPrompt, but it sets isShowing, and its button clears the flag, opens the main
     * screen and finishes this activity; it is used for both success and error outcomes.
     */
    private void showPromptFinish(String title, String message){
        isShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(EditWifiActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                isShowing = false;
                Intent intent = new Intent(EditWifiActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        TextView view = new TextView(this);
        view.setText(title);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(20);
        view.setTextColor(Color.BLACK);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, 30, 0, 0);
        builder.setCustomTitle(view);
        builder.show();
    }

    /**
     * Selections need no handling here because writeToRealm reads the selected position at write
     * time.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Nothing happens when the selection is cleared; the spinner keeps whatever position it last
     * had when the credentials are written.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


}
