/*
 * Edits the smart plug held in SmartPlugs' configureModel: room name, location, appliance details
 * and purchase date are saved through DBManager and uploaded to the server. When the Wi-Fi switch
 * is turned off, the typed SSID, password and security type are also written to the plug over
 * Bluetooth GATT. GATT requests are paced by two semaphores in SmartPlugBleService:
 * readPlugDetails for the serial and customer-id reads, and configureWifiLock for the Wi-Fi
 * writes. mReceiver releases these semaphores as results arrive. After the Wi-Fi write the plug's
 * LAN IP is polled, and once it is non-zero the SSID is posted to the server and the screen
 * returns to MainActivity.
 */
package ph.torvanix.buddee.editplug;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import ph.torvanix.buddee.model.Appliance;
import ph.torvanix.buddee.model.Location;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.rest.CICRestClient;
import ph.torvanix.buddee.screens.PlugDetailsActivity;

/**
 * Registered as the item listener for the password-type spinner only; those callbacks do nothing
 * because the chosen position is read directly when the credentials are written.
 */
public class PlugEdit extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    /**
     * Name of the private SharedPreferences file in which each save stores the hasRemote flag.
     */
    public static final String PREF_COUNTER = "ph.torvanix.counter";

    /**
     * Rows for spnLoc: row 0 is a disabled "Current Location" hint, and row n (n ≥ 1) mirrors
     * dataModels entry n − 1, which is why the save handler subtracts one from the selected index.
     */
    List<String> LocationList;
    Button SaveAll;
    RealmResults<Location> dataModels;
    Spinner spnLoc;
    Switch skipWifi;
    Switch slc_switch;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    Spinner spinner;
    Spinner applianceName;
    Spinner brand;
    Spinner capacity;
    Spinner type;
    EditText pw;
    EditText roomName;
    AlertDialog.Builder builderSingle;
    ArrayAdapter<String> arrayAdapter;
    AlertDialog alertDialog;
    AlertDialog timeoutErrorDialog;
    TextInputLayout layout_ssid, layout_pw;
    /**
     * Device id taken from the launching intent; it is used only when going back, to find the
     * matching plug in the BLE device list.
     */
    String deviceId;
    public SmartPlug model;
    /**
     * configureModel as it was in onCreate; its stored appliance values drive the initial and
     * re-applied spinner selections, and configureAppliance uploads this object through
     * updateDevice.
     */
    SmartPlug editplug;
    TextView txtVdate;
    String schedulerToggle;
    EditText ssid;
    LinearLayout ssidline, securityline, pwline, ll_select;
    /**
     * Filled by mReceiver from the decrypted SERIAL_NUMBER characteristic and later sent with the
     * SSID; it stays null if that read never answers.
     */
    String serialNumber;
    /**
     * Taken from the stored customer record in onCreate, not from the plug's CUSTOMER_ID
     * characteristic, which is only logged.
     */
    String customerId;
    String plugmodel;
    /**
     * Last position chosen in the appliance-name spinner; changeArray gives position 1 different
     * brand, type and capacity lists.
     */
    int appliancePos;
    ArrayAdapter<String> adapter;
    Boolean hasRemote = false;

    //boards
    String rfboard;
    String cc3200;
    String cc2541;
    String powerboad;
    String plugid;
    /**
     * Purchase date shown and saved. It starts as now, is then replaced by the stored purchase
     * date, and is replaced again when the user picks a date.
     */
    Date datevalue;
    String datestring;

    /**
     * Handles BLE read results broadcast with a uuid extra naming the characteristic and a data
     * extra that is decrypted with the plug's PIN. Each branch releases the semaphore that the
     * matching request acquired, so the next queued GATT operation can go ahead. The receiver is
     * registered in onResume and removed in onPause, so results that arrive while the screen is
     * paused are not handled here.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.tio.ble.ACTION_AVAILABLE")) {
                Log.d("MRE2C", "ACTION_DATA_AVAILABLE ********************:");
                // The decrypt key is configureModel's PIN, the same PIN writeToRealm encrypts
                // with.
                final SmartPlug smartPlugTest = SmartPlugs.getInstance().configureModel;
                // Broadcasts without a uuid extra are ignored.
                if(intent.getStringExtra("uuid")!=null) {
                    if (intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.SERIAL_NUMBER.toString())) {
                        Log.d("BDPlugEdit", "SERIAL :" + SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, smartPlugTest.getPin()));
                        serialNumber = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, smartPlugTest.getPin());
                        // Lets the reader thread started in onCreate go on to the CUSTOMER_ID
                        // read.
                        SmartPlugBleService.readPlugDetails.release();
                    }
                    else if (intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.CUSTOMER_ID.toString())) {
                        Log.d("BDPlugEdit", "CUSTOMER ID :" + SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, smartPlugTest.getPin()));
                        // Only logged; the customerId sent to the server comes from the local
                        // database.
                        SmartPlugBleService.readPlugDetails.release();

                    } else if (intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.LAN_IP.toString())) {
                        Log.d("BDPlugEdit", "LAN IP :" + SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, smartPlugTest.getPin()));
                        String lan_ip = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, smartPlugTest.getPin());
                        // Gives back the permit writeToRealm took before it scheduled this read.
                        SmartPlugBleService.configureWifiLock.release();
                        // An all-zero address means the plug has not joined the network yet.
                        if (lan_ip.equals("0.0.0.0")) {
                            // Re-reads the LAN IP while configCount is 0 to 4, so at most five
                            // re-reads, 5 seconds apart, follow the first read before the
                            // credentials are rewritten.
                            if (configCount < 5) {
                                Log.d("BDPlugEdit", "COUNT:" + configCount);
                                configCount++;
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Takes the permit back so the next LAN_IP response can
                                        // release it. This tryAcquire returns at once and its
                                        // result is not checked, so the read runs even without a
                                        // permit.
                                        SmartPlugBleService.configureWifiLock.tryAcquire();
                                        smartPlugTest.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.
                                                get(UUID.fromString(SmartPlugs.plugCharacteristics.LAN_IP.toString())));
                                    }
                                };

                                // handler was created on the main thread in onCreate, so the
                                // re-read runs there after 5 seconds.
                                handler.postDelayed(r, 5000);
                            } else {
                                Log.d("BDPlugEdit", "NO IP ADDRESS ACQUIRED");
                                // Resets the re-read counter so the next write round gets its own
                                // five re-reads.
                                configCount = 0;
                                // configPwTry values 0, 1, 2 and 3 each pass the check and are
                                // incremented, so the credentials are rewritten up to four times;
                                // at 4 the error dialog appears instead.
                                if (configPwTry <= 3) {
                                    configPwTry++;
                                    Log.d("BDPlugEdit", "PROBLEMATIC");

                                    // Runs writeToRealm again off the main thread. This resends
                                    // SSID, password and type, and schedules a fresh LAN IP read.
                                    new PlugEdit.WriteRealm().execute();
                                } else {
                                    waitdialog.dismiss();
                                    new AlertDialog.Builder(PlugEdit.this)
                                            .setMessage("Cannot Connect to WIFI. Please check your password.")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Resetting here lets a later attempt start with a
                                                    // full set of rewrites.
                                                    configPwTry = 0;
                                                }
                                            })
                                            .show();

                                }

                            }

                        } else {
                            Log.d("BDPlugEdit", "IP ADDRESS ACQUIRED");
                            JSONObject js = new JSONObject();
                            // ipAcquired stays true once set, so further LAN_IP results in this
                            // screen instance never post the SSID a second time.
                            if (ipAcquired != true) {
                                try {
                                    String SSID = ssid.getText().toString();
                                    // Saving is set only by the Save button's Wi-Fi branch, so an
                                    // IP result that follows a write started from the toolbar's
                                    // next action is only logged.
                                    if (Saving != true) {
                                        Log.d("BDPlugEdit", "Tried to save but empty SSID or PW");
                                    } else {
                                        // user_id, serial and ssid form the request body. If the
                                        // serial read never arrived, serial is null, and
                                        // JSONObject.put with a null value leaves that key out.
                                        js.put("user_id", customerId);
                                        js.put("serial", serialNumber);
                                        js.put("ssid",SSID);

                                        // API 23 and above go through PlugService, older releases
                                        // through CICRestClient; both paths show the same finish
                                        // prompts.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            PlugService.SetSSID(getBaseContext(), js, new PlugService.OKHttpNetwork() {
                                                @Override
                                                public void onSuccess(JSONObject responseString) {
                                                    // The dialog work is posted with runOnUiThread so it
                                                    // runs on the main thread, whatever thread delivers
                                                    // the callback.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // isShowing is true while a finish prompt is open,
                                                            // so a second one is not stacked on top of it.
                                                            if(isShowing != true) {
                                                                Log.d("BDPlugEdit", "Configure WiFi FINISH!");
                                                                waitdialog.dismiss();
                                                                showPromptFinish("Success", "Saving Success!");
                                                            }


                                                            // Also frees a readPlugDetails permit once the
                                                            // upload succeeds.
                                                            SmartPlugBleService.readPlugDetails.release();

                                                        }
                                                    });

                                                }

                                                @Override
                                                public void onFailure() {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Log.d("BDPlugEdit", "Configure WiFi FINISH!");
                                                            waitdialog.dismiss();
                                                            showPromptFinish("Error", "Plug WiFi Not Configured");
                                                        }
                                                    });
                                                }
                                            });
                                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                            CICRestClient.setSSID(getBaseContext(), js, new JsonHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, JSONObject js) {
                                                        // Either outcome dismisses the saving dialog and
                                                        // shows a finish prompt, whose OK leads to
                                                        // MainActivity.
                                                        Log.d("BDPlugEdit", "Configure WiFi FINISH!");
                                                        waitdialog.dismiss();
                                                        showPromptFinish("Success", "Saving Success!");
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                        Log.d("BDPlugEdit", "Configure WiFi FINISH!");
                                                        waitdialog.dismiss();
                                                        showPromptFinish("Error", "Plug WiFi Not Configured");
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                        Log.d("BDPlugEdit", "Configure WiFi FINISH!");
                                                        waitdialog.dismiss();
                                                        showPromptFinish("Error", "Plug WiFi Not Configured");
                                                }
                                            });
                                        }

                                        // Set as soon as the request is issued, not when it
                                        // succeeds.
                                        ipAcquired = true;
                                    }
                                } catch (Exception e) {

                                    // Any exception while building or issuing the request is only
                                    // logged.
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
     * Limits the SSID upload to once per screen instance.
     */
    Boolean ipAcquired = false;
    Handler handler;
    /**
     * Counts LAN IP re-reads in the current write round; reset after five.
     */
    int configCount = 0;
    /**
     * Counts credential rewrites after rounds that ended without an address; reset when the
     * failure dialog is acknowledged.
     */
    int configPwTry = 0;
    JSONObject js = new JSONObject();

    /**
     * Set by showPromptFinish and cleared by its OK button.
     */
    boolean isShowing = false;


    /**
     * waitdialog covers saving and stays up while Wi-Fi setup runs; wait covers a Wi-Fi scan.
     */
    ProgressDialog waitdialog;
    ProgressDialog wait;
    /**
     * Registered by startWifiScan for each scan request. It unregisters itself after the first
     * broadcast it receives, so each request yields one picker dialog.
     */
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // SSIDs are deduplicated because several access points can share one network name,
                // and empty SSIDs are skipped. For example, results A, A, empty, B give the list
                // A, B.
                if (!mScanContainer.isEmpty()) {
                    mScanContainer.clear();
                }
                arrayAdapter.clear();
                /*Store all scan results for dialog*/
                mScanResults = wifiManager.getScanResults();
                Log.d("test", "Result size: " + mScanResults.size());
                for (ScanResult result : mScanResults) {
                    if (!mScanContainer.contains(result.SSID) && !result.SSID.isEmpty()) {
                        mScanContainer.add(result.SSID);
                    }
                }


                /**Fill AdapterView**/
                for (int i = 0; i <= mScanContainer.size() - 1; i++) {
                    arrayAdapter.add(mScanContainer.get(i));
                }
                arrayAdapter.notifyDataSetChanged();
                // The scanning dialog shown on tap is closed before the picker opens.
                wait.dismiss();

                try {

                    // Each show builds a new dialog from the shared builder; any exception from
                    // showing it is caught and logged.
                    builderSingle.show();

                } catch (Exception e) {
                    Log.d("BUDDEESSID", "BuilderError:" + e.toString());
                }
            }
            unregisterReceiver(mWifiScanReceiver);
        }


    };

    /**
     * Wifi Variables
     */
    List<ScanResult> mScanResults;
    /**
     * Distinct non-empty SSIDs of the last scan, in scan order; arrayAdapter is refilled from this
     * list.
     */
    List<String> mScanContainer;
    WifiManager wifiManager;


    /**
     * Builds the form from configureModel, starts the background read of the plug's serial and
     * customer id, and wires the switch, SSID picker and Save button. mReceiver relies on handler,
     * ssid and waitdialog, all of which are created here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_edit);
        // Stops LAN IP results from posting the SSID until Save takes the Wi-Fi branch.
        Saving = false;

        //Location Spinner
        spnLoc = (Spinner) findViewById(R.id.locspinner);
        deviceId = getIntent().getStringExtra("deviceId");
        final SmartPlug testModel = SmartPlugs.getInstance().configureModel;


        dataModels = DBManager.getInstance().getAllLocations();


        Log.d("BDPlugEdit", "Location:" + dataModels.toString());
        LocationList = new ArrayList<String>();
        // configureModel must have a location here; its name becomes the disabled hint row.
        LocationList.add("Current Location: " + testModel.getLocation().getName());
        for (int i = 0; i < dataModels.size(); i++) {
            LocationList.add(dataModels.get(i).getName());
        }

        // Row 0 is drawn grey and italic and is disabled, so the user can pick only a real
        // location, while leaving the selection at 0 means keep the current one.
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, LocationList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v;
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);
                    tv.setTypeface(null, Typeface.ITALIC);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) v;
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);
                    tv.setTypeface(null, Typeface.ITALIC);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return v;
            }

            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }
        };
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spnLoc.setAdapter(adapter);


        roomName = (EditText) findViewById(R.id.txt_roomname);
        applianceName = (Spinner) findViewById(R.id.spn_appliance);
        brand = (Spinner) findViewById(R.id.spn_brand);
        type = (Spinner) findViewById(R.id.spn_type);
        capacity = (Spinner) findViewById(R.id.spn_capacity);
        slc_switch = (Switch) findViewById(R.id.slc_switch);
        ll_select = (LinearLayout) findViewById(R.id.ll_select);

        editplug = SmartPlugs.getInstance().configureModel;

        slc_switch.setVisibility(View.GONE);
        //PopulateApplianceName
        ArrayAdapter<CharSequence> appliance_adapter = ArrayAdapter.createFromResource(this,
                R.array.appliance_array, android.R.layout.simple_spinner_item);
        appliance_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        applianceName.setAdapter(appliance_adapter);
        // Spinner also reports the selection set below once it is laid out, so changeArray runs
        // for the stored appliance name as well and reloads the dependent spinners.
        applianceName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {

                appliancePos = pos;
                changeArray();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //PopulateBrand
        ArrayAdapter<CharSequence> brand_adapter = ArrayAdapter.createFromResource(this,
                R.array.brand_array, android.R.layout.simple_spinner_item);
        brand_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        brand.setAdapter(brand_adapter);
        // getPosition finds the stored string in the resource array; the same selections are
        // applied again further down.
        brand.setSelection(brand_adapter.getPosition(editplug.getAppliance().getBrand()));

        //PopulateType
        ArrayAdapter<CharSequence> type_adapter = ArrayAdapter.createFromResource(this,
                R.array.types_array, android.R.layout.simple_spinner_item);
        type_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(type_adapter);
        type.setSelection(type_adapter.getPosition(editplug.getAppliance().getApplianceType()));

        //PopulateCapacity
        ArrayAdapter<CharSequence> capacity_adapter = ArrayAdapter.createFromResource(this,
                R.array.capacity_array, android.R.layout.simple_spinner_item);
        capacity_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        capacity.setAdapter(capacity_adapter);
        capacity.setSelection(capacity_adapter.getPosition(editplug.getAppliance().getMisc()));


        //PurchaseDate
        datevalue = new Date();
        // This is android.text.format.DateFormat, whose static format method is called through an
        // instance.
        DateFormat datevalueformat = new DateFormat();
        datestring = datevalueformat.format("yyyy-MM-dd", datevalue).toString();
        txtVdate = (TextView) findViewById(R.id.txt_date);
        txtVdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateFormat dateFormat = new DateFormat();
                Calendar calendar = Calendar.getInstance();
                // Splits datevalue into year, month and day for the picker; month is reduced by
                // one because DatePickerDialog counts months from 0. This runs at click time, so
                // it uses the stored purchase date set later in onCreate, or the last date picked.
                int year = Integer.parseInt(dateFormat.format("yyyy", datevalue).toString());
                int month = Integer.parseInt(dateFormat.format("MM", datevalue).toString()) - 1;
                int day = Integer.parseInt(dateFormat.format("dd", datevalue).toString());

                // mDateSetListener is assigned further down in onCreate; it is set in time because
                // this runs only on a click, after onCreate has returned.
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        PlugEdit.this, android.R.style
                        .Theme_Holo_Light_Dialog_MinWidth, mDateSetListener, year, month, day);
                datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                datePickerDialog.show();

                // Caps the picker at one second before now, so the purchase date cannot lie in the
                // future.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
            }
        });

        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                // Converts the picker's zero-based month back to 1–12 and pads single-digit
                // months: month index 2 becomes 3 and then "03". The day is not padded, and
                // SimpleDateFormat still parses a one-digit day.
                i1 = i1 + 1;
                datestring = i + "-" + i1 + "-" + i2;
                if (i1 < 10) {
                    datestring = i + "-0" + i1 + "-" + i2;
                }
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // If parsing fails, the exception is printed and datevalue keeps its previous
                    // value.
                    datevalue = formatter.parse(datestring);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DateFormat dateFormat = new DateFormat();
                // The field shows the date as MMM dd yyyy, while datestring keeps the numeric
                // form.
                txtVdate.setText(dateFormat.format("MMM dd yyyy", datevalue));
                Log.d("test", "onDateSet: " + datestring);
                Log.d("test", "onDateSet: " + datevalue.toString());


            }
        };

        //RoomName
        roomName.setText(editplug.getRoomName());

        //SetApplianceName
        int applianceNamePosition = appliance_adapter.getPosition(editplug.getAppliance().getApplianceName());
        // getPosition returns -1 when the stored name is not in the array.
        applianceName.setSelection(applianceNamePosition);

        //SetBrand
        int applianceBrandPosition = brand_adapter.getPosition(editplug.getAppliance().getBrand());
        brand.setSelection(applianceBrandPosition);

        //SetCapacity
        int applianceCapacityPosition = capacity_adapter.getPosition(editplug.getAppliance().getMisc());
        capacity.setSelection(applianceCapacityPosition);

        //PurchaseDate
        datevalue = editplug.getAppliance().getPurchaseDate();


        skipWifi = (Switch) findViewById(R.id.skipWifiSwitch);
        // Starts in skip mode; the Wi-Fi fields stay disabled until the switch is turned off with
        // Bluetooth connected.
        skipWifiState = true;

        ssidline = (LinearLayout) findViewById(R.id.ssidLine);
        securityline = (LinearLayout) findViewById(R.id.securityLine);
        pwline = (LinearLayout) findViewById(R.id.pwLine);

        mScanContainer = new ArrayList<>();


        handler = new Handler();

        //get BT Device
        if (testModel.getDevice() != null) {
            if (testModel.getDevice().getBleGatt() != null) {
                // The reads wait on semaphores, so they run on a separate thread instead of the
                // main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Log.d("BLE", "Reading PLUG credentials");
                            //serialNumber
                            SmartPlugBleService.readPlugDetails.tryAcquire(10, TimeUnit.SECONDS);

                            testModel.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.
                                    get(UUID.fromString(SmartPlugs.plugCharacteristics.SERIAL_NUMBER.toString())));


                            SmartPlugBleService.readPlugDetails.tryAcquire(10, TimeUnit.SECONDS);

                            testModel.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.
                                    get(UUID.fromString(SmartPlugs.plugCharacteristics.CUSTOMER_ID.toString())));

                        } catch (Exception e) {
                            Log.d("ERROR READ PLUG BETA", e.toString());
                        }
                    }
                }).start();
            }
        }
        // customerId comes from the local customer record, not from the plug.
        customerId = DBManager.getInstance().getCustomer().getCustomerId().toString();

        spinner = (Spinner) findViewById(R.id.pw_type_spinner);
        // The security type, SSID and password fields stay disabled while skip mode is on.
        spinner.setEnabled(false);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.pword_type, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter1);
        spinner.setOnItemSelectedListener(this);
        spinner.bringToFront();
        // Row 2 of pword_type is the default. writeToRealm sends the row index itself, not its
        // text.
        spinner.setSelection(2);


        layout_ssid = (TextInputLayout)
                findViewById(R.id.input_ssid);
        layout_pw = (TextInputLayout)
                findViewById(R.id.input_pw);

        ssid = (EditText) findViewById(R.id.ssid);
        ssid.setEnabled(false);
        pw = (EditText) findViewById(R.id.password);
        pw.setEnabled(false);


        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Checked means skip Wi-Fi setup. Unchecking is allowed only when Bluetooth is on and the
        // plug's getBtStatus is 1; otherwise a dialog explains why, and its OK re-checks the
        // switch, which runs this listener again in the checked branch.
        skipWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (skipWifi.isChecked()) {

                    Log.d("EventTracker", "toggle_on_wifi_configuration");
                    FirebaseAnalytics mFirebaseAnalytics;
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(PlugEdit.this);
                    mFirebaseAnalytics.logEvent("toggle_on_wifi_configuration", null);

                    Log.d("BDPlugEdit", "Skip WiFi Config TRUE");
                    skipWifiState = true;
                    ssid.setEnabled(false);
                    spinner.setEnabled(false);
                    pw.setEnabled(false);
                    ssidline.setBackgroundResource(R.color.appGray);
                    securityline.setBackgroundResource(R.color.appGray);
                    pwline.setBackgroundResource(R.color.appGray);

                } else {
                    final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    final SmartPlug testModel = SmartPlugs.getInstance().configureModel;
                    if(!btAdapter.isEnabled() || testModel.getBtStatus() != 1){
                        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                        View custom_dialog = inflater.inflate(R.layout.confirmation_dialog, null);
                        custom_dialog.setMinimumHeight(600);
                        AlertDialog.Builder alert = new AlertDialog.Builder(PlugEdit.this);
                        alert.setView(custom_dialog);
                        TextView dialogTitle = (TextView) custom_dialog.findViewById(R.id.dialogtitle);
                        TextView dialogText = (TextView) custom_dialog.findViewById(R.id.dialogtext);
                        Button btncancel = (Button) custom_dialog.findViewById(R.id.btn_cancel);
                        Button btnproceed = (Button) custom_dialog.findViewById(R.id.btn_ok);
                        dialogTitle.setText("");
                        dialogText.setText("You need to be connected to the plug via Bluetooth to enable this feature.");

                        alertDialog = alert.create();
                        btncancel.setVisibility(View.GONE);
                        btnproceed.setText("OK");
                        btnproceed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d("test", "OK CLICKED");
                                skipWifi.setChecked(true);
                                alertDialog.dismiss();

                            }
                        });

                        alertDialog.getWindow().setLayout(600, 800);
                        alertDialog.show();
                    }
                    else{
                        Log.d("EventTracker", "toggle_off_wifi_configuration");
                        FirebaseAnalytics mFirebaseAnalytics;
                        mFirebaseAnalytics = FirebaseAnalytics.getInstance(PlugEdit.this);
                        mFirebaseAnalytics.logEvent("toggle_off_wifi_configuration", null);


                        // The fields are cleared, so the SSID must be picked or typed again before
                        // saving.
                        skipWifiState= false;

                        ssid.setEnabled(true);
                        ssid.setText("");
                        spinner.setEnabled(true);
                        pw.setEnabled(true);
                        pw.setText("");

                        ssidline.setBackgroundResource(R.color.white);
                        securityline.setBackgroundResource(R.color.white);
                        pwline.setBackgroundResource(R.color.white);
                    }

                }
            }
        });

        if (activeNetwork != null && activeNetwork.isConnected()) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo curr_wifiInfo = wifiManager.getConnectionInfo();
            if (curr_wifiInfo != null) {
                String curr_ntwrkSSID = curr_wifiInfo.getSSID();
            }

        }


        // Not cancelable, so tapping outside cannot close it. The Save handler, mReceiver or
        // writeToRealm close it when they report an outcome.
        waitdialog = new ProgressDialog(this);
        waitdialog.setCancelable(false);
        waitdialog.setMessage("Saving...");




        /**Initialize Dialog (Single-selection) fill item at runtime**/
        wait = new ProgressDialog(this);
        wait.setCancelable(false);
        // One builder is reused for every scan; arrayAdapter is its list and is refilled by
        // mWifiScanReceiver before each show.
        builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Where will smart plug connect?");
        arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);


        /**Create Alert Dialog on SSID field touch**/
        ssid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus here and the click listener below both start a scan, so tapping the field
                // opens the picker whether or not it already had focus.
                if (hasFocus == true) {
                    Log.d("BDPlugEdit", "SSID SCAN START!");
                    startWifiScan();
                    wait.setMessage("Scanning WiFi Devices");
                    wait.show();
                }
            }
        });

        ssid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BDPlugEdit", "SSID SCAN START!");
                startWifiScan();
                wait.setMessage("Scanning WiFi Devices");
                wait.show();
            }
        });

        /**Single-Select List initialize and bind an adapter**/
        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel empties the scan lists so that an old list is not shown before the next
                // scan fills them.
                mScanContainer.clear();
                mScanResults.clear();
                arrayAdapter.clear();
                arrayAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        /**A click listener on selecting single item**/
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Picking an SSID fills the field, clears any earlier error and enables the
                    // password field.
                    String strName = arrayAdapter.getItem(which);
                    ssid.setText(strName);
                    layout_ssid.setError(null);
                    ssid.setError(null);
                    pw.setEnabled(true);
                } catch (Exception e) {
                    Log.d("BDPlugEdit", "ERROR:" +  e.toString());
                }

            }

        });


        // Saves in one of two modes chosen by skipWifiState. Both modes write room name, location
        // and appliance details through configureAppliance. The Wi-Fi mode then sets Saving and
        // hands the credentials to writeToRealm, leaving waitdialog up until mReceiver or
        // writeToRealm reports the outcome.
        SaveAll = (Button) findViewById(R.id.btnSaveSettings);
        SaveAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("EventTracker", "tapped_save_editplug");
                FirebaseAnalytics mFirebaseAnalytics;
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(PlugEdit.this);

                mFirebaseAnalytics.logEvent("tapped_save_editplug", null);

                Log.d("BDSaveEdit", "Save Button has been clicked!");
                // An empty room name stops the save before anything is written.
                if (roomName.getText().toString().isEmpty()) {
                    showPrompt("Warning", "Room name should not be empty.");
                } else {
                    waitdialog.show();
                    SharedPreferences sPrefs = getSharedPreferences(PREF_COUNTER, Context.MODE_PRIVATE);
                    //Case 1: Skip WiFi Configuration
                    if (skipWifiState == true) {

                        try {
                            // Index 0 is the hint row and keeps the plug's location; index n picks
                            // dataModels entry n − 1, so index 3 picks entry 2, the third stored
                            // location.
                            int selected_index = spnLoc.getSelectedItemPosition();
                            Log.d("BDPlugEdit", "LocPos:" + selected_index);
                            //no location
                            if (selected_index == 0) {
                                Log.d("BDPlugEdit", "No location, plug location is retained");

                                // Stores the hasRemote flag in the PREF_COUNTER preferences file
                                // on each save in this mode.
                                if (hasRemote.booleanValue() == true) {
                                    Log.d("BDRemotePrompt", "Aircon has remote!");
                                    SharedPreferences.Editor editor = getSharedPreferences(PREF_COUNTER, MODE_PRIVATE).edit();
                                    editor.putBoolean("hasRemote", true);
                                    editor.apply();
                                } else {
                                    Log.d("BDRemotePrompt", "Aircon has remote!");
                                    SharedPreferences.Editor editor = getSharedPreferences(PREF_COUNTER, MODE_PRIVATE).edit();
                                    editor.putBoolean("hasRemote", false);
                                    editor.apply();
                                }

                                ////////////////// SAVE ALL DETAILS SMARTPLUG TO REALM
                                configureAppliance();
                                Log.d("BDPlugEdit", "Configure Appliance FINISH!");

                            }
                            //w/ new location
                            else {
                                Log.d("BDPlugEdit", "New value for location, plug location is changed");
                                Location loc = dataModels.get(selected_index - 1);

                                // The location is changed before configureAppliance, so the upload
                                // in updateDevice sends the new location name.
                                DBManager.getInstance().setSmartPlugLocation(SmartPlugs.getInstance().configureModel, loc);
                                Log.d("BDPlugEdit", "Configure New Location FINISH!");

                                if (hasRemote.booleanValue() == true) {
                                    Log.d("BDRemotePrompt", "Aircon has remote!");
                                    SharedPreferences.Editor editor = getSharedPreferences(PREF_COUNTER, MODE_PRIVATE).edit();
                                    editor.putBoolean("hasRemote", true);
                                    editor.apply();
                                } else {
                                    Log.d("BDRemotePrompt", "Aircon has remote!");
                                    SharedPreferences.Editor editor = getSharedPreferences(PREF_COUNTER, MODE_PRIVATE).edit();
                                    editor.putBoolean("hasRemote", false);
                                    editor.apply();
                                }

                                ////////////////// SAVE ALL DETAILS SMARTPLUG TO REALM
                                configureAppliance();
                                Log.d("BDPlugEdit", "Configure Appliance FINISH!");
                            }
                        } catch (Exception e) {
                            Log.d("BDPlugEdit", "ERROR:" + e.toString());
                            waitdialog.dismiss();
                            showPrompt("Error", "Saving Failed, Please Try Again");
                            // Returning skips the success prompt below, so a save that throws
                            // never reports success.
                            return;
                        }

                        Log.d("BDPlugEdit", "Skipped WiFi Configuration---");
                        waitdialog.dismiss();
                        // In skip mode success is reported at once; the server update started by
                        // updateDevice completes separately and shows its own error prompt if it
                        // fails.
                        showPromptFinish("Success", "Saving Success!");
                    }
                    //Case 2: Save WiFi Configuration
                    else {

                        // In Wi-Fi mode both SSID and password are required; each check closes the
                        // saving dialog before warning.
                        if (ssid.getText().toString().isEmpty()) {
                            waitdialog.dismiss();
                            showPrompt("Warning", "SSID is required.");
                        } else if (pw.getText().toString().isEmpty()) {
                            waitdialog.dismiss();
                            showPrompt("Warning", "Password is required.");
                        } else {
                            try {
                                int selected_index = spnLoc.getSelectedItemPosition();
                                //no location
                                if (selected_index == 0) {
                                    Log.d("BDPlugEdit", "No location, plug location is retained");

                                    if (hasRemote.booleanValue() == true) {
                                        Log.d("BDRemotePrompt", "Aircon has remote!");
                                        SharedPreferences.Editor editor = getSharedPreferences(PREF_COUNTER, MODE_PRIVATE).edit();
                                        editor.putBoolean("hasRemote", true);
                                        editor.apply();
                                    } else {
                                        Log.d("BDRemotePrompt", "Aircon has remote!");
                                        SharedPreferences.Editor editor = getSharedPreferences(PREF_COUNTER, MODE_PRIVATE).edit();
                                        editor.putBoolean("hasRemote", false);
                                        editor.apply();
                                    }

                                    ////////////////// SAVE ALL DETAILS SMARTPLUG TO REALM
                                    configureAppliance();
                                    Log.d("BDPlugEdit", "Configure Appliance FINISH!");

                                }
                                //w/ new location
                                else {
                                    Log.d("BDPlugEdit", "New value for location, plug location is changed");
                                    Location loc = dataModels.get(selected_index - 1);

                                    DBManager.getInstance().setSmartPlugLocation(SmartPlugs.getInstance().configureModel, loc);
                                    ////////////////// SAVE ALL DETAILS SMARTPLUG TO REALM
                                    configureAppliance();
                                    Log.d("BDPlugEdit", "Configure Appliance FINISH!");

                                }
                                //////////// SAVE ALL WIFI DETAILS SMARTPLUG TO REALM
                                Log.d("BDPlugEdit", "Configuring WiFi...");
                                // From here on, an IP result from the plug may post the SSID to
                                // the server.
                                Saving = true;
                                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                                final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                                // The Wi-Fi write needs Bluetooth on and getBtStatus equal to 1.
                                // Otherwise the appliance changes above are already saved and only
                                // the Wi-Fi part is refused, with a dialog.
                                if(btAdapter.isEnabled() && testModel.getBtStatus() == 1) {
                                    try {

                                        // writeToRealm waits on semaphores, so it runs in an
                                        // AsyncTask; a new task is created each time because an
                                        // AsyncTask executes only once.
                                        new WriteRealm().execute();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                else{
                                    waitdialog.dismiss();
                                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                                    View custom_dialog = inflater.inflate(R.layout.confirmation_dialog, null);
                                    custom_dialog.setMinimumHeight(600);
                                    AlertDialog.Builder alert = new AlertDialog.Builder(PlugEdit.this);
                                    alert.setView(custom_dialog);
                                    TextView dialogTitle = (TextView) custom_dialog.findViewById(R.id.dialogtitle);
                                    TextView dialogText = (TextView) custom_dialog.findViewById(R.id.dialogtext);
                                    Button btncancel = (Button) custom_dialog.findViewById(R.id.btn_cancel);
                                    Button btnproceed = (Button) custom_dialog.findViewById(R.id.btn_ok);
                                    dialogTitle.setText("");
                                    dialogText.setText("You need to be connected to the plug via Bluetooth to enable this feature.");

                                    alertDialog = alert.create();
                                    btncancel.setVisibility(View.GONE);
                                    btnproceed.setText("OK");
                                    btnproceed.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.d("test", "OK CLICKED");
                                            alertDialog.dismiss();

                                        }
                                    });

                                    alertDialog.getWindow().setLayout(600, 800);
                                    alertDialog.show();
                                }

                            } catch (Exception e) {
                                Log.d("BDSaveEdit", "ERROR:" + e.toString());
                                waitdialog.dismiss();
                                showPrompt("Error", "Saving Failed, Please Try Again");
                            }
                        }
                    }
                }
            }
        });

        // Built once here. It is shown by writeToRealm when a credential write throws, or when
        // starting a write from the toolbar throws.
        AlertDialog.Builder builder2 = new AlertDialog.Builder(PlugEdit.this);

        TextView title = new TextView(PlugEdit.this);
        title.setText("Oops!");
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 30, 0, 0);

        builder2.setMessage("Something went wrong while configuring SmartPlug's Wi-Fi. Please try again.")
                .setCustomTitle(title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
        timeoutErrorDialog = builder2.create();

    }

    /**
     * skipWifiState is null until onCreate sets it to true; Saving starts false and is set true
     * only by the Save button's Wi-Fi branch.
     */
    Boolean skipWifiState, Saving = false;

    /**
     * Saves the form to the local database and then uploads it. updateSmartPlug and
     * setApplianceValues run before updateDevice reads the model, so the upload carries the new
     * room name and appliance values. The spinners' current text is saved as shown, including the
     * alternate lists changeArray loads for appliance position 1.
     */
    private void configureAppliance(){
        Log.d("BDPlugEdit", "Configuring appliance...");
        SmartPlug editplug = SmartPlugs.getInstance().configureModel;

        DBManager.getInstance().updateSmartPlug(editplug, "SMARTPLUG", roomName.getText().toString());
        Appliance appl = editplug.getAppliance();
        Log.d("BDPlugEdit", "CAPACITY AND TYPE" + capacity.getSelectedItem().toString() + " " + type.getSelectedItem().toString());

        // The model argument is fixed to "Not Applicable"; datevalue is the stored or newly picked
        // purchase date.
        DBManager.getInstance().setApplianceValues
                (appl, applianceName.getSelectedItem().toString(), capacity.getSelectedItem().toString(),
                        type.getSelectedItem().toString(), brand.getSelectedItem().toString(),"Not Applicable", datevalue);
        DBManager.getInstance().setSmartPlugAppliance(editplug, appl);
        // Uploads the editplug field, taken from configureModel in onCreate, with its current
        // location.
        updateDevice(this.editplug, this.editplug.getLocation());

    }

    /**
     * Starts a scan and registers mWifiScanReceiver for the results. The receiver unregisters
     * itself after one broadcast, so each call registers it again.
     */
    private void startWifiScan() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (wifiManager != null) {
            Log.d("WIFI TEST MAI", "start wifi scan");
            wifiManager.startScan();
            registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }



    /**
     * Writes the Wi-Fi credentials to the plug over GATT and schedules the LAN IP check; nothing
     * is written to Realm here. It does nothing when the plug has no GATT connection, and it runs
     * on the WriteRealm background thread because each step may wait up to 10 seconds on
     * configureWifiLock.
     */
    private void writeToRealm() throws InterruptedException {
        SmartPlug smartPlug = SmartPlugs.getInstance().configureModel;
        if (smartPlug.getDevice().getBleGatt() != null) {
            // The first time a plug is configured here, it is added to the BLE device list and its
            // PIN is stored with the application.
            if (!SmartPlugs.getInstance().getBleDevices().contains(smartPlug)) {
                SmartPlugs.getInstance().getBleDevices().add(smartPlug);
                ((SmartCoolApplication) getApplication()).setPin(smartPlug, smartPlug.getPin());
            }

            String SSID = ssid.getText().toString();


            Log.d("MREC2", "Starting Realm write");
            try {

                // Each write first waits up to 10 seconds for a configureWifiLock permit, so
                // writes go out one at a time. The result is not checked, so a timeout still lets
                // the write proceed.
                SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);
                BluetoothGattCharacteristic bleChar = smartPlug.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.WIFI_SSID.toString()));
                // SSID, password and security type are each encrypted with the plug's PIN before
                // they are written.
                bleChar.setValue(SmartPlugs.encryptData(SSID.toString(), 32, smartPlug.getPin()));
                smartPlug.getDevice().getBleGatt().writeCharacteristic(bleChar);
                Log.d("BDPlugEdit", "Wrote SSID");

                SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);
                BluetoothGattCharacteristic bleChar1 = smartPlug.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.WIFI_PASSWORD.toString()));
                bleChar1.setValue(SmartPlugs.encryptData(pw.getText().toString(), 64, smartPlug.getPin()));
                smartPlug.getDevice().getBleGatt().writeCharacteristic(bleChar1);
                Log.d("BDPlugEdit", "Wrote password");

                SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);
                BluetoothGattCharacteristic bleChar2 = smartPlug.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.WIFI_AUTHENTICATION_TYPE.toString()));
                // The spinner's row index is sent, not its label.
                bleChar2.setValue(SmartPlugs.encryptData(spinner.getSelectedItemPosition(), 16, smartPlug.getPin()));
                smartPlug.getDevice().getBleGatt().writeCharacteristic(bleChar2);
                Log.d("BDPlugEdit", "Wrote type");

            } catch (Exception e) {
                // Any failure, such as a characteristic missing from charMap, ends setup here with
                // the timeout dialog instead of the LAN IP check.
                Log.d("MREC2", "ERROR:" + e.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waitdialog.dismiss();
                        timeoutErrorDialog.show();
                    }
                });
                return;
            }
            // Read back the LAN IP later to see whether the plug joined the network
            SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);
            // The LAN IP read is delayed 10 seconds and runs on the main thread through handler;
            // mReceiver takes the answer and either retries or posts the SSID.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    smartPlug.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.LAN_IP.toString())));
                    Log.d("BDPlugEdit", "BleDetails:" + SmartPlugs.plugCharacteristics.LAN_IP.toString());

                }
            };
            handler.postDelayed(r, 10000);


            Log.d("REALM", "Will commit Plug to realm");

        }
    }

    /**
     * Shows a message with a centred bold title; OK only closes it, leaving the user on this
     * screen.
     */
    private void showPrompt(String title, String message) {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setMessage(message);
        myAlertDialog.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        TextView title1 = new TextView(this);
        title1.setText(title);
        title1.setGravity(Gravity.CENTER);
        title1.setTextSize(20);
        title1.setTextColor(Color.BLACK);
        title1.setTypeface(Typeface.DEFAULT_BOLD);
        title1.setPadding(0, 30, 0, 0);

        myAlertDialog.setCustomTitle(title1);

        myAlertDialog.show();
    }

    /**
     * Works like showPrompt, but sets isShowing while open, and its OK opens MainActivity and
     * finishes this screen; mReceiver checks isShowing before showing its own success prompt.
     */
    private void showPromptFinish(String title, String message) {
        isShowing = true;
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setMessage(message);
        myAlertDialog.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        isShowing = false;
                        Intent i = new Intent(PlugEdit.this, MainActivity.class);
                        startActivity(i);
                        finish();

                    }
                });

        TextView title1 = new TextView(this);
        title1.setText(title);
        title1.setGravity(Gravity.CENTER);
        title1.setTextSize(20);
        title1.setTextColor(Color.BLACK);
        title1.setTypeface(Typeface.DEFAULT_BOLD);
        title1.setPadding(0, 30, 0, 0);

        myAlertDialog.setCustomTitle(title1);

        myAlertDialog.show();
    }


    /**
     * The next action validates SSID and password and starts the credential write directly. It
     * skips the room-name and Bluetooth checks of the Save button and does not set Saving, so
     * mReceiver will not post the SSID afterwards. Validation errors appear on the
     * TextInputLayouts.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.next:

                Log.d("SSID IS", ssid.getText().toString());
                // The password is masked as *** in the log.
                Log.d("PW IS", pw.getText().toString().length() > 0 ? "***" : "");
                if (ssid.getText().toString().length() == 0 && pw.getText().toString().length() == 0) {
                    layout_ssid.setError("Enter Wifi Network");
                    layout_pw.setError("Enter Password");
                    Log.d("NO PASSWORD & SSID", "YES");
                } else if (ssid.getText().toString().length() == 0) {
                    layout_ssid.setError("Enter Wifi Network");
                    Log.d("NO SSID", "YES");

                }
                else if (pw.getText().toString().length() == 0) {
                    Log.d("NO PASSWORD", "YES");
                    layout_pw.setError("Enter Password");

                }
                else if (pw.getText().toString().length() > 0 && ssid.getText().toString().length()>0) {
                    try {
                        Log.d("BDPlugEdit", "Password input is > 0 and SSID input is > 0");
                        new WriteRealm().execute();


                    } catch (Exception exception) {
                        timeoutErrorDialog.show();
                    }
                }


                break;

        }
        // Every case reaches the superclass, including home after finish.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Empty because writeToRealm reads the password-type position directly.
     */
    @Override
    public void onItemSelected(final AdapterView<?> adapterView, View view, final int pos, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * mReceiver listens only while the screen is in front; read results that arrive while the
     * screen is paused are not handled here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mReceiver, new IntentFilter("com.tio.ble.ACTION_AVAILABLE"));
        Log.d("PageTracker", "Edit_Plug_Page");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PlugEdit.this);
        mFirebaseAnalytics.setCurrentScreen(this, "Edit_Plug_Page", "Edit_Plug");

    }

    @Override
    protected void onPause() {
        // Unregistering is wrapped because it throws if the receiver is not registered.
        try {
            super.onPause();
            unregisterReceiver(mReceiver);
        }catch(Exception e){
            Log.d("Error", "Unable to unregister broadcast receiver");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The scan receiver stays registered only while a scan is pending, so unregistering
            // throws IllegalArgumentException when none is pending; the catch handles that.
            unregisterReceiver(mWifiScanReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("Error", "Scan receiver not registered");
        }
    }

    /**
     * Returns to PlugDetailsActivity for the plug whose id came in the launching intent, falling
     * back to configureModel when no plug in the BLE list matches.
     */
    public void onBackPressed(){
        super.onBackPressed();
        Intent i = new Intent(this, PlugDetailsActivity.class);
        model = SmartPlugs.getInstance().configureModel;
        for(SmartPlug d:SmartPlugs.getInstance().getBleDevices()){
            try{
                // A plug with a null id throws here and is skipped by the catch.
                if(d.getDeviceId().equalsIgnoreCase((deviceId))) {
                    model = d;
                    break;
                }
            }
            catch(Exception e){
                Log.d("BDPage", "Error broadcast receiver");
            }
        }
        i.putExtra("deviceId", model.getDeviceId());
        Log.d("BDPage", "deviceIdSENT:" + model.getDevice());
        startActivity(i);
        finish();
    }

    /**
     * Runs writeToRealm off the main thread; the returned 0 is not used, and an interruption while
     * waiting on a semaphore is only printed.
     */
    private class WriteRealm extends AsyncTask<Void, Integer, Long> {
        @Override
        protected Long doInBackground(Void... args) {
            try {
                writeToRealm();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return 0L;
        }

    }

    /**
     * Swaps the brand, type and capacity lists for the chosen appliance. Position 1 gets the other
     * and dashdash lists with no preselection. Any other position restores the standard lists and
     * reselects the values stored on editplug, not the user's last picks, so switching away and
     * back resets them.
     */
    private void changeArray(){
        if(appliancePos == 1) {
            ArrayAdapter<CharSequence> brand_adapter = ArrayAdapter.createFromResource(this,
                    R.array.other, android.R.layout.simple_spinner_item);
            brand_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            brand.setAdapter(brand_adapter);
            ArrayAdapter<CharSequence> type_adapter = ArrayAdapter.createFromResource(this,
                    R.array.dashdash, android.R.layout.simple_spinner_item);
            type_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            type.setAdapter(type_adapter);
            //PopulateCapacity
            ArrayAdapter<CharSequence> capacity_adapter = ArrayAdapter.createFromResource(this,
                    R.array.dashdash, android.R.layout.simple_spinner_item);
            capacity_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            capacity.setAdapter(capacity_adapter);
        }
        else{
            ArrayAdapter<CharSequence> brand_adapter = ArrayAdapter.createFromResource(this,
                    R.array.brand_array, android.R.layout.simple_spinner_item);
            brand_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            brand.setAdapter(brand_adapter);
            brand.setSelection(brand_adapter.getPosition(editplug.getAppliance().getBrand()));

            //PopulateType
            ArrayAdapter<CharSequence> type_adapter = ArrayAdapter.createFromResource(this,
                    R.array.types_array, android.R.layout.simple_spinner_item);
            type_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            type.setAdapter(type_adapter);
            type.setSelection(type_adapter.getPosition(editplug.getAppliance().getApplianceType()));

            //PopulateCapacity
            ArrayAdapter<CharSequence> capacity_adapter = ArrayAdapter.createFromResource(this,
                    R.array.capacity_array, android.R.layout.simple_spinner_item);
            capacity_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            capacity.setAdapter(capacity_adapter);
            capacity.setSelection(capacity_adapter.getPosition(editplug.getAppliance().getMisc()));
        }

    }
    /**
     * Builds the server record for the plug from model and loc and sends it. Success is only
     * logged; failure shows an error prompt but does not undo the local save.
     */
    private void updateDevice(SmartPlug model , Location loc) {
        Log.d("BDPlugEdit", "Updating Device...");
        JSONObject js = new JSONObject();
        Log.d("WEB", "Starting WEB API TRANSACTION");
        // One Calendar read supplies both the registered and the updated stamps, so they are
        // identical. Times are not zero-padded: 9 h 5 min 7 s gives "9:5:7".
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final String date = dateFormat.format(cal.getTime());
        try {
            js.put("user_id", model.getCustomerId());
            js.put("serial", model.getDeviceSerial());
            js.put("device_name", "SMARTPLUG");
            js.put("model", model.getAppliance().getModel());
            js.put("appliance_name", model.getAppliance().getApplianceName());
            js.put("appliance_type", model.getAppliance().getApplianceType());
            js.put("misc", model.getAppliance().getMisc());
            js.put("appliance_brand", model.getAppliance().getBrand());
            js.put("appliance_model", model.getAppliance().getModel());
            // SimpleDateFormat throws on a null purchase date; the catch prints the error and the
            // request is still sent with the keys put so far.
            js.put("date_of_purchase", dateFormat.format(model.getAppliance().getPurchaseDate()));
            js.put("location_name", model.getLocation().getName());
            js.put("province", loc.getProvince());
            js.put("city", loc.getCity());
            js.put("street", loc.getStreet());
            js.put("date_registered", date);
            js.put("time_registered",   String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(cal.get(Calendar.MINUTE)) + ":" + String.valueOf(cal.get(Calendar.SECOND)) );
            js.put("date_updated", date);
            js.put("time_updated",   String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(cal.get(Calendar.MINUTE)) + ":" + String.valueOf(cal.get(Calendar.SECOND)) );
            // Coordinates are sent as the string "0".
            js.put("longitude","0");
            js.put("latitude", "0");
            js.put("room_name", model.getRoomName());

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("cwifi-test", "Request Object" + js.toString());
        try {
            // Same API split as the SSID upload: PlugService from API 23, CICRestClient below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlugService.UpdateDevice(getBaseContext(), js, new PlugService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(JSONObject responseString) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("BDPlugEdit", "UpdateDevice SUCCESS!!");



                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Posted with runOnUiThread so the dialog is shown on the main
                                // thread.
                                showPrompt("Error", "Plug Web Update Failed, Please Try Again");
                            }
                        });
                    }
                });
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                CICRestClient.UpdateDevice(getBaseContext(), js, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        Log.d("cplug-test", "Update Details Status : " + statusCode + " response : " + response.toString());

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        try {
                            // String.valueOf prints a null error body as "null" instead of
                            // throwing.
                            Log.d("cplug-test", "Update Plug API Failed" + String.valueOf(statusCode) + " " + String.valueOf(errorResponse));
                            showPrompt("Error", "Plug Web Update Failed, Please Try Again");

                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                    }
                });
            }

        } catch (Exception e) {
            // Exceptions thrown while issuing the request are only logged.
            Log.d("cplug-test", "Update Plug Failed :" + e.getMessage());
        }
    }


}
