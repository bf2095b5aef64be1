/*
 * Finds nearby smart plugs over Bluetooth Low Energy, lists them, and pairs the one the user taps
 * using a six-character PIN. onCreate builds the BleManager and the list, then scanLeDevice and
 * startScanNew run a timed scan whose discoveryListener appends each new "Buddee" device to
 * mDeviceInfoList, the same list the DeviceListAdapter draws. A tap goes through connect, a PIN
 * dialog and initBLESetup, which stores a SmartPlug in the shared SmartPlugs.configureModel,
 * starts SmartPlugBleService after a delay and registers mReceiver. mReceiver then handles bond
 * failures, reads the serial to check the PIN, checks the customer id, and finally opens
 * AddLocationActivity.
 */
package ph.torvanix.buddee.setup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerConfig;
import com.cyritro.sweetblue.BleScanApi;
import com.cyritro.sweetblue.DiscoveryListener;
import com.cyritro.sweetblue.ScanFilter;
import com.cyritro.sweetblue.utils.BluetoothEnabler;
import com.cyritro.sweetblue.utils.Interval;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import ph.torvanix.buddee.BLEDeviceInfo;
import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.MainActivity;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.ble.SmartPlugBleService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.ble.Utils;
import ph.torvanix.buddee.model.PowerState;
import ph.torvanix.buddee.model.SmartPlug;

/**
 * Scanning is stopped in onPause, and mReceiver is unregistered in onDestroy if it is still
 * registered; a new scan starts from onCreate, the switch, the menu, the enable result, the
 * permission result or the no-devices dialog.
 */
public class ConnectPlugActivity extends AppCompatActivity {

    /**
     * Devices found in the current scan, at most one per MAC address (compared ignoring case by
     * deviceInfoExists); the adapter, the discovery listener and connect all use this one
     * instance, and a ListView position is an index into it.
     */
    public List<BLEDeviceInfo> mDeviceInfoList;
    public ListView listview;
    public BaseAdapter deviceAdapter;
    private BluetoothGattCallback mGattCallback;

    /**
     * True from scanLeDevice(true) until the timed runnable in startScanNew ends the scan; the
     * switch, menu, permission and enable-result paths check it so a second scan is not started
     * while one is running, and scanLeDevice(false) does not clear it.
     */
    private boolean mScanning;
    private Handler handler;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Request code sent with the system enable-Bluetooth intent and matched in onActivityResult.
     */
    private int REQUEST_ENABLE_BT = 1;
    private Handler mHandler = new Handler();
    /**
     * Scan length in milliseconds: used as the delay before the scan is stopped and, divided by
     * 1000d, as the scan interval given to BleManager, so 15000 becomes 15.0 seconds.
     */
    private static final long SCAN_PERIOD = 15000;
    /**
     * Matched in onRequestPermissionsResult; a grant with this code restarts the scan.
     */
    private final int REQUEST_ACCESS_LOCATION = 2;
    private final int REQUEST_ACCESS_BLE = 3;

    /**
     * Set by initBLESetup to the device being paired; mReceiver uses it to drop the bond when
     * bonding fails.
     */
    private BluetoothDevice connectingDevice;
    private BLEDeviceInfo connectingDeviceInfo;

    private BleManager mBleManager;
    /**
     * Becomes true once BluetoothEnabler reports it is done; from then on startScanNew skips the
     * enabler and scans straight away.
     */
    private Boolean mEnabled = false;

    /**
     * Non-cancelable progress dialog shown by initBLESetup for the pairing and dismissed by
     * mReceiver on bond failure, on a disconnect, or after the serial reply.
     */
    ProgressDialog wait;

    SwitchCompat btSwitch;

    private TextView txtSkip;
    private TextView next;
    /**
     * The searching text: made visible at scan start and set to GONE when the timed scan ends.
     */
    View hidingView;

    private int scanCount = 3;
    private int scanCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("GOLDBOTTLE", "Connect Plug Activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_plug);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        scanCounter = 0;

        // On Lollipop and later the window draws the status bar itself in a fixed color; older
        // versions keep the theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#27abd1"));
        }

        // Every connect uses auto-connect and scanning uses the classic scan API; BleManager.get
        // receives this config together with the activity.
        BleManagerConfig config = new BleManagerConfig();
        config.alwaysUseAutoConnect = true;
        config.scanApi = BleScanApi.CLASSIC;
        mBleManager = BleManager.get(this, config);

        wait = new ProgressDialog(this);
        wait.setCancelable(false);
        wait.setMessage("Connecting...");


        next = (TextView) findViewById(R.id.textNext);
        // Next goes straight to AddLocationActivity without pairing; Skip clears the task so
        // MainActivity becomes the only screen.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("MARLO_BLE", "onClick: Next");
                Intent myIntent = new Intent(ConnectPlugActivity.this, AddLocationActivity.class);
                ConnectPlugActivity.this.startActivity(myIntent);
            }
        });

        txtSkip = (TextView) findViewById(R.id.textSkip);
        txtSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ConnectPlugActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ConnectPlugActivity.this.startActivity(intent);
            }
        });

        hidingView = (View)findViewById(R.id.searching_text);
        // The GATT-connected devices are only logged; the adapter taken from the same manager is
        // what the rest of the class uses.
        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice device : devices) {
            Log.d("tag", "Connected BLE DEVS:" + device.getName() + ", " + device.getAddress());
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();

        btSwitch = (SwitchCompat)findViewById(R.id.bt_switch);
        // setChecked runs before the listener is attached, so the initial state does not trigger
        // it.
        btSwitch.setChecked(mBluetoothAdapter.isEnabled());
        btSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on with Bluetooth off opens the system Bluetooth settings
                // instead of enabling it; with Bluetooth already on it starts a scan unless one is
                // running. Turning it off disables the adapter and empties the shown list.
                if(isChecked) {
                    if(!mBluetoothAdapter.isEnabled()) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                    } else {
                        if(!mScanning) {
                            scanLeDevice(true);
                        }
                    }
                } else {
                    if(mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.disable();
                        // the adapter holds this same list, so empty it in place
                        mDeviceInfoList.clear();
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        listview = (ListView) findViewById(R.id.plug_list);

        mDeviceInfoList = new ArrayList<>();
        deviceAdapter = new DeviceListAdapter(this, mDeviceInfoList);
        listview.setAdapter(deviceAdapter);
        // The clicked row index i is passed unchanged to connect, which treats it as an index into
        // mDeviceInfoList.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("EventTracker", "tapped_device_cell");
                FirebaseAnalytics.getInstance(ConnectPlugActivity.this).logEvent("tapped_device_cell", null);
                connect(i);
            }
        });


        // If Bluetooth is off, or there is no adapter, the system enable dialog is shown.
        // onActivityResult starts the scan once the user accepts.
        // Both SDK branches below start the same scan.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scanLeDevice(true);

            } else {
                scanLeDevice(true);
            }
        }


    }

    /**
     * Returns true when the permission is granted; checkSelfPermission is called twice, once for
     * the log line and once for the result, and the method is only used from
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissions(String permission) {
        Log.d("test", "Permission for " + permission + " is "
                + (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED));

        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("test", "RC:" + requestCode + " RC2:" + resultCode);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK && !mScanning) {
            scanLeDevice(true);
        }
    }

    /**
     * Single entry for starting or stopping: true marks the scan as running and shows the
     * searching text before startScanNew; false only stops the BleManager scan and leaves
     * mScanning and the searching text as they are.
     */
    private void scanLeDevice(final boolean enable) {
        Log.d("GOLDBOTTLE", "scanLeDevice");
        if (enable) {
            Log.d("test", "starting scan..");
            mScanning = true;
            hidingView.setAlpha(1);
            hidingView.setVisibility(View.VISIBLE);
            startScanNew();
            Log.d("GOLDBOTTLE", "starting scan..");
        } else {
            stopScanNew();
            Log.d("GOLDBOTTLE", "stop scan..");
        }
    }

    /**
     * Two paths run the same timed scan. Before the first success, BluetoothEnabler is started and
     * the scan begins inside its callback once an event reports done; afterwards the scan is
     * restarted directly. In both, any running scan is stopped first, a new one is started for
     * SCAN_PERIOD, and a runnable posted for the same period hides the searching text, stops the
     * scan and clears mScanning.
     */
    public void startScanNew() {
        Log.d("GOLDBOTTLE", "startScanNew");
        if (!mEnabled) {
            Log.d("tomas", "bluetoothenabler");

            BluetoothEnabler.start(this, new BluetoothEnabler.DefaultBluetoothEnablerFilter() {
                @Override public Please onEvent(BluetoothEnablerEvent e)
                {
                    Log.d("bluetoothenabler", "there is an event " + e.toString());
                    // Only the final enabler event starts the scan; every event, done or not, is
                    // then passed on to the default filter's handling.
                    if (e.isDone())
                    {
                        mEnabled = true;
                        try {
                            mBleManager.stopScan();
                            // A RuntimeException from stopScan or startScan is caught below and
                            // only logged; the timed runnable is posted only when both calls
                            // return.
                            mBleManager.startScan(Interval.secs(SCAN_PERIOD / 1000d),
                                    scanFilter, discoveryListener);
                            // The runnable is posted on a new Handler and never removed, so it
                            // runs SCAN_PERIOD ms later even if the scan was stopped earlier by
                            // onPause or connect.
                            new Handler().postDelayed(new Runnable() {

                                public void run() {
                                    hidingView.setVisibility(View.GONE);
                                    mBleManager.stopScan();
                                    mScanning = false;
                                    // An empty list after the full period offers a rescan: Yes
                                    // empties the list and calls scanLeDevice(true), No just
                                    // closes the dialog.
                                    if(mDeviceInfoList.size() == 0) {
                                        // Display the user there are no smartplugs on range and give them an option to scan again
                                        try {
                                            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ConnectPlugActivity.this);
                                            builder.setMessage("No smart plugs detected. Scan again?");
                                            builder.setCancelable(true);
                                            builder.setPositiveButton(
                                                    "Yes",
                                                    new DialogInterface.OnClickListener() {

                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int id) {
                                                            mDeviceInfoList.clear();
                                                            deviceAdapter.notifyDataSetChanged();
                                                            scanLeDevice(true);
                                                            dialog.cancel();
                                                        }
                                                    });
                                            builder.setNegativeButton(
                                                    "No",
                                                    new DialogInterface.OnClickListener() {

                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            android.support.v7.app.AlertDialog alert = builder.create();
                                            // No dialog is shown for a finishing activity; in this
                                            // first path any exception from building or showing it
                                            // is swallowed.
                                            if (!ConnectPlugActivity.this.isFinishing())
                                                alert.show();
                                        } catch(Exception e) {}
                                    }
                                    Log.d("GOLDBOTTLE", "1 ****************************** 1");
                                }

                            }, SCAN_PERIOD);
                        } catch (RuntimeException runtimeException) {
                            Log.d("SWEETBLUE", "error sweetblue");
                        }
                    }
                    return super.onEvent(e);
                }
            });
        } else {
            Log.d("tomas", "restart scan");
            // Here the enabler has already finished once, so the same stop, start and timed stop
            // run without it; unlike the first path, an exception while showing the no-devices
            // dialog is not caught.
            stopScanNew();

            try {
                mBleManager.stopScan();
                mBleManager.startScan(Interval.secs(SCAN_PERIOD / 1000d),
                        scanFilter, discoveryListener);
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        hidingView.setVisibility(View.GONE);
                        mBleManager.stopScan();
                        mScanning = false;
                        if(mDeviceInfoList.size() == 0) {
                            // Display the user there are no smartplugs on range and give them an option to scan again
                            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ConnectPlugActivity.this);
                            builder.setMessage("No smart plugs detected. Scan again?");
                            builder.setCancelable(true);
                            builder.setPositiveButton(
                                    "Yes",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            mDeviceInfoList.clear();
                                            deviceAdapter.notifyDataSetChanged();
                                            scanLeDevice(true);
                                            dialog.cancel();
                                        }
                                    });
                            builder.setNegativeButton(
                                    "No",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            dialog.cancel();
                                        }
                                    });
                            android.support.v7.app.AlertDialog alert = builder.create();
                            if (!ConnectPlugActivity.this.isFinishing())
                                alert.show();
                        }
                        Log.d("GOLDBOTTLE", "2 ****************************** 2");
                    }

                }, SCAN_PERIOD);
            }
            catch (RuntimeException runtimeException) {
                Log.d("SWEETBLUE", "error sweetblue");
            }
        }
    }

    /**
     * Stops the BleManager scan only; the searching text and mScanning are left for the timed
     * runnable in startScanNew.
     */
    public void stopScanNew() {
        Log.d("GOLDBOTTLE", "stopScanNew");
        mBleManager.stopScan();
    }

    /*
     * onItemclick
     */
    public void connect(int pos) {
        // Runs on a row tap with the row index; the scan is stopped first so it does not run
        // during pairing.
        scanLeDevice(false);

        Log.d("test", "size: " + mDeviceInfoList.size() + " pos:" + pos);
        // pos must be a valid index (size - 1 >= pos), otherwise only an error is logged. A device
        // whose address already belongs to a plug in the SmartPlugs registry is skipped without
        // any message, and registry plugs without a device are passed over in that check.
        if (mDeviceInfoList.size() - 1 >= pos) {
            for (SmartPlug plug : SmartPlugs.getInstance().getBleDevices()) {
                if (plug.getDevice() == null)
                   continue;
                if (plug.getDevice().getBluetoothDevice().getAddress().equals(mDeviceInfoList.get(pos).getBluetoothDevice().getAddress())) {
                    Log.d("TEST", "ADDRESS IS : " + plug.getDevice().getBluetoothDevice().getAddress().toString());
                    Log.d("TEST", "ADDRESS IS : " + mDeviceInfoList.get(pos).getBluetoothDevice().getAddress().toString());
                    Log.d("test", "Already in list");
                    return;
                }
            }

            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            View layout = inflater.inflate(R.layout.ble_pairing_screen, null);
            TextView name = (TextView) layout.findViewById(R.id.device_name);
            // The name falls back from the platform device name to the scanned native name to
            // "Unknown device", and trailing spaces are trimmed before it goes into the prompt.
            String bleName= mDeviceInfoList.get(pos).getBluetoothDevice().getName();
            if (bleName == null && mDeviceInfoList.get(pos).getBleDevice() != null)
                bleName = mDeviceInfoList.get(pos).getBleDevice().getName_native();
            if (bleName == null)
                bleName = "Unknown device";
            name.setText(trimEnd(bleName) + " would like to pair with your phone enter the pin shown on the box.");
            final EditText pin = (EditText) layout.findViewById(R.id.pin);
            final Button btn_ok = (Button) layout.findViewById(R.id.btn_ok);
            final Button btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);
            // alertdialog is kept in a field so the Cancel and OK listeners, created before it
            // exists, can dismiss it.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(layout);
            alertdialog = dialogBuilder.create();
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("test", "OK CLICKED");
                    Log.d("EventTracker", "tapped_cancel_device");
                    FirebaseAnalytics.getInstance(ConnectPlugActivity.this).logEvent("tapped_cancel_device", null);
                    alertdialog.dismiss();
                }
            });
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("test", "OK CLICKED");
                    Log.d("EventTracker", "tapped_pair_device");
                    FirebaseAnalytics.getInstance(ConnectPlugActivity.this).logEvent("tapped_pair_device", null);
                    final InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(pin.getWindowToken(), 0);
                    // The PIN must be exactly 6 characters of any kind, not only digits; any other
                    // length closes the dialog and shows an error, and the user must tap the
                    // device again.
                    if(pin.getText().length()!=6) {
                        alertdialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                showPrompt("Error", "Incorrect PIN. Please try again!");
                            }
                        });
                        return;
                    }
                    Log.d("bt-test", "BT pin entered");
                    // initBLESetup runs before the dialog is dismissed; it shows the wait dialog
                    // and starts the asynchronous pairing steps.
                    initBLESetup(pos, pin.getText().toString());

                    alertdialog.dismiss();
                }
            });
            alertdialog.show();
            Log.d("PageTracker", "Bluetooth_Pair_Page");
            FirebaseAnalytics.getInstance(ConnectPlugActivity.this).setCurrentScreen(this, "Bluetooth_Pair_Page", "Bluetooth_Pair");

        } else {
            Log.e("", "Error getting device");
        }
    }

    /**
     * Removes trailing spaces only: "Buddee  " becomes "Buddee" because the loop stops at the
     * first non-space from the end and keeps everything up to it. Leading spaces and other
     * whitespace stay, and an empty or all-space string is returned unchanged.
     */
    private String trimEnd(String name) {
        String ret = name;
        for (int i = name.length() - 1; i >= 0; i--) {
            if (name.charAt(i) == ' ')
                continue;
            ret = name.substring(0, i+1);
            break;
        }
        return ret;
    }
    AlertDialog alertdialog;


    /**
     * Prepares the pairing of mDeviceInfoList[pos] with the entered PIN: builds a SmartPlug with
     * the device address as id, its name, power state Off, BT status 0 and the PIN, and publishes
     * it as SmartPlugs.configureModel. mReceiver later reads that same model for its
     * characteristics, GATT handle and PIN, so it must be set before the service broadcasts.
     */
    private void initBLESetup(int pos, String bluetoothPin) {
        wait.show();
        Log.d("test", "New device, will bond..");
        connectingDeviceInfo = mDeviceInfoList.get(pos);
        Log.d("test", "Added device");
        Log.d("REDBOTTLE", "Added device");
        connectingDevice = mDeviceInfoList.get(pos).getBluetoothDevice();

        Log.d("MARLO_BLE", "initBLESetup " + connectingDevice.getAddress());

        SmartPlug bleDevice = new SmartPlug();
        bleDevice.setDeviceId(connectingDevice.getAddress());
        bleDevice.setDevice(mDeviceInfoList.get(pos));
        bleDevice.setDeviceName(connectingDevice.getName());
        bleDevice.setPowerState(PowerState.Off.toString());
        bleDevice.setBtStatus(0);
        bleDevice.setPin(bluetoothPin);

        Log.d("GOLDBOTTLE", "Setup Smartplug");
        Log.d("CURRENT MODEL", "DEVICE ID: " + connectingDevice.getAddress().toString() + " DEVICE: " + mDeviceInfoList.get(pos).toString() + " DEVICE NAME: " + connectingDevice.getName());
        ((SmartPlugs)SmartPlugs.getInstance()).configureModel = bleDevice;
        // startBLEService delays the service start by 5 seconds, so the receiver registered below
        // is already in place when the service is started.
        startBLEService();

        // The receiver is registered once: a new pairing attempt (another PIN) first drops the
        // earlier registration. It is unregistered after a customer id reply.
        IntentFilter filter = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.addAction("com.tio.ble.ACTION_PLUG_CONNECTED");
        filter.addAction("com.tio.ble.ACTION_AVAILABLE");
        filter.addAction("com.tio.ble.ACTION_PLUG_DISCONNECTED");
        try {
            // unregisterReceiver throws IllegalArgumentException when mReceiver is not registered,
            // which is the normal case on the first attempt.
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("MARLO_BLE", "receiver not registered yet");
        }
        registerReceiver(mReceiver, filter);
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code is handled; a grant restarts scanning when Bluetooth is
        // on and no scan is running, and a denial does nothing.
        if (requestCode == REQUEST_ACCESS_LOCATION) {
            if(checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if(!mScanning && mBluetoothAdapter.isEnabled()) {
                    scanLeDevice(true);
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.connect_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // home finishes the activity; the refresh item clears the list and starts a new scan, but
        // only when no scan is running. The method returns true for every item, including ones not
        // handled here.
        switch(id){
            case android.R.id.home:
                finish();
                break;

            case R.id.action_search:
                if(!mScanning) {
                    Log.d("GOLDBOTTLE", "Menu Clicked refresh");
                    Log.d("EventTracker", "tapped_refresh_ble_scan");
                    FirebaseAnalytics.getInstance(ConnectPlugActivity.this).logEvent("tapped_refresh_ble_scan", null);
                    mDeviceInfoList.clear();
                    deviceAdapter.notifyDataSetChanged();
                    scanLeDevice(true);
                }
                break;


        }

        return true;
    }

    /**
     * Case-insensitive MAC lookup over the current list; the discovery listener uses it to keep
     * one entry per device, and an empty list gives false.
     */
    private boolean deviceInfoExists(String address) {
        for (int i = 0; i < mDeviceInfoList.size(); i++) {
            Log.d("GOLDBOTTLE", "Found " + address + " Matching with " + mDeviceInfoList.get(i).getBluetoothDevice().getAddress() + " - " + mDeviceInfoList.get(i).getBluetoothDevice().getName());
            if (mDeviceInfoList.get(i).getBluetoothDevice().getAddress().equalsIgnoreCase(address)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for any name that does not start with "SmartPlug" or "Buddee" (case-sensitive)
     * or "SMARTCOOL" (any case), so such names count as already present; for matching names it
     * checks the list ignoring case.
     */
    private boolean deviceNameExists(String name) {

        if (name.startsWith("SmartPlug") || name.startsWith("Buddee") || name.toUpperCase().startsWith("SMARTCOOL")) {
            for (int i = 0; i < mDeviceInfoList.size(); i++) {
                Log.d("test", "Found " + name + " Matching with " + mDeviceInfoList.get(i).getBluetoothDevice().getName());
                if (mDeviceInfoList.get(i).getBluetoothDevice().getName().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        } else {
            return true;
        }

        return false;

    }

    /**
     * Turns each pair of hex digits into one byte, high digit first: "1A" gives 1 << 4 plus 10,
     * which is 26 or 0x1A. An odd-length string reads past its end and throws, and Character.digit
     * returns -1 for a non-hex character, which enters the sum as it is.
     */
    public byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * Walks the advertising record as length-type-data entries, where the length byte counts the
     * type byte plus the data. The first local-name entry (type 0x08 or 0x09) is returned as a
     * String of its len - 1 data bytes; for example 05 09 41 42 43 44 gives len 5, type 0x09 and
     * the 4-byte name "ABCD". Other entries are skipped by len - 1, and a zero length or reaching
     * the last two bytes ends the walk with null.
     */
    private String parseName(byte[] scanRecord) {
        int offset = 0;
        while (offset < (scanRecord.length - 2)) {
            int len = scanRecord[offset++] & 0xff;
            if (len == 0)
                break;

            int type = scanRecord[offset++] & 0xff;
            switch (type) {
                case 0x08: // Short Local Name
                case 0x09:
                    byte[] bytes = new byte[len - 1];
                    int ctr = 0;
                    for (int i = 0; i < len - 1; i++)
                        bytes[ctr++] = scanRecord[offset++];
                    return new String(bytes);
                case 0xFF: // Manufacturer Specific data
                    break;
                default:
                    break;
            }
            offset += (len - 1);
        }
        return null;
    }


    @Override
    protected void onPause() {
        // Leaving the screen stops the scan; mScanning and the searching text still wait for the
        // timed runnable.
        if (mScanning) scanLeDevice(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only the pairing path registers mReceiver and the customer-id reply removes it, so the
        // exception is the normal case when no pairing is pending.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("MARLO_BLE", "receiver not registered");
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Bonded devices are only logged; the screen name is reported to Firebase Analytics each
        // time the activity comes to the front.
        for (BluetoothDevice dev : mBluetoothAdapter.getBondedDevices()) {
            Log.d("TAG", "BONDED DEVICE:  " + dev.getName() + " " + dev.getAddress());
        }
        super.onResume();



        Log.d("PageTracker", "Register_Device_Page");
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Register_Device_Page", "Register_Device");

    }


    /**
     * Draws each BLEDeviceInfo as an element_device row showing only its name; it keeps the list
     * passed to its constructor, so after notifyDataSetChanged it reflects mDeviceInfoList.
     */
    @SuppressLint("InflateParams")
    class DeviceListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<BLEDeviceInfo> mDevices;

        public DeviceListAdapter(Context context, List<BLEDeviceInfo> devices) {
            super();
            this.mInflater = LayoutInflater.from(context);
            this.mDevices = devices;
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id does not stay with a device when the list changes.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup rowView;
            // Recycled rows are reused as they are; only the name text is set, which is all a row
            // shows.
            if (convertView != null) {
                rowView = (ViewGroup) convertView;
            } else {
                rowView = (ViewGroup) mInflater.inflate(R.layout.element_device, null);
            }
            BLEDeviceInfo dinfo = (BLEDeviceInfo) mDevices.get(position);
            BluetoothDevice device = dinfo.getBluetoothDevice();
            int rssi = dinfo.getRssi();

            String name = device.getName();
            Log.d("tomas", "DEVICE MAC ADDRESS : " + device.getAddress());
            // The name falls back to the scanned native name, then "Unknown device"; with no
            // scanned device and no platform name the text is set to null and the row shows empty.
            if (name == null) {
                if (dinfo.getBleDevice() != null) {
                    if (dinfo.getBleDevice().getName_native() == null)
                        name = new String("Unknown device");
                    else {
                        name = dinfo.getBleDevice().getName_native();
                    }
                }
            }

            TextView tvname = (TextView) rowView.findViewById(R.id.descr);

            tvname.setText(name);

            return rowView;
        }


    }


    /**
     * Starts SmartPlugBleService with ACTION_START_CALLBACK 5000 ms after each call, via mHandler;
     * it is called from initBLESetup and again on a bonded broadcast, so one pairing can send two
     * start intents.
     */
    private void startBLEService() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent gattServiceIntent = new Intent(getApplicationContext(), SmartPlugBleService.class);
                gattServiceIntent.setAction(SmartPlugBleService.ACTION_START_CALLBACK);
                startService(gattServiceIntent);
                Log.d("REDBOTTLE", "run: Start BLE Service");
            }
        },5000);
    }

    /**
     * Shows a message under a bold, centered custom title with one positive button whose empty
     * handler just lets the dialog close.
     */
    private void showPrompt(String title, String body) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(body);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {

                    public void onClick(
                            DialogInterface dialog,
                            int id) {
                    }
                });

        TextView tv=new TextView(this);
        tv.setText(title);//your heading
        tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
        tv.setTextSize(20);
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0,30,0,0);

        builder.setCustomTitle(tv);
        builder.show();

    }

    @Override
    public void onBackPressed() {
        // super finishes the activity, then MainActivity is started as a new screen.
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
    }


    /**
     * Acknowledges only devices whose native name contains "Buddee" (case-sensitive);
     * discoveryListener checks the same text again before adding a device.
     */
    private final ScanFilter scanFilter = new ScanFilter()
    {
        @Override
        public Please onEvent(ScanEvent e)
        {
            if (e.name_native().contains("Buddee"))
                Log.d("GOLDBOTTLE", e.name_native());
            return Please.acknowledgeIf(e.name_native().contains("Buddee"));
        }
    };

    /**
     * Adds each discovered or rediscovered device whose name contains "Buddee" to the list with
     * its RSSI, unless its MAC address is already listed; a rediscovery of a listed device changes
     * nothing, so the entry keeps the RSSI from its first sight. Undiscovered devices are only
     * logged and stay in the list.
     */
    private final DiscoveryListener discoveryListener = new DiscoveryListener()
    {
        @Override
        public void onEvent(DiscoveryEvent e)
        {
            if (e.was(LifeCycle.DISCOVERED) || e.was(LifeCycle.REDISCOVERED))
            {
                String deviceName = e.device().getName_native();
                if (deviceName == null)
                    return ;

                if(deviceName.contains("Buddee")) {
                    Log.d("GOLDBOTTLE", "discovered " + e.device().getName_native());
                    if (!deviceInfoExists(e.device().getMacAddress())) {
                        BLEDeviceInfo info = new BLEDeviceInfo(e.device().getNative(), (e.rssi()));
                        info.setBleDevice(e.device());
                        Log.d("GOLDBOTTLE","ADDING " + e.device().getName_native() + " to device info list");
                        mDeviceInfoList.add(info);
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            }
            else if (e.was(LifeCycle.UNDISCOVERED))
            {
                Log.d("GOLDBOTTLE", "undiscovered");
            }
        }
    };

    /**
     * Drives pairing after initBLESetup and reads SmartPlugs.configureModel throughout. Bond-state
     * changes are handled first; a connected broadcast triggers a serial-number read, the serial
     * reply checks the PIN and triggers a customer-id read, and the customer-id reply decides
     * ownership and unregisters this receiver.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BT", "Notification received");
            if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(intent.getAction())) {
                // A missing extra gives Integer.MIN_VALUE and is treated like BOND_NONE; BONDING
                // is ignored, BONDED starts the service again, and any other value returns.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                switch (bondState) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.d("test", "Bonding");
                        return;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d("test", "Successfully bonded");
                        startBLEService();
                        return;
                    case BluetoothDevice.BOND_NONE:
                    case Integer.MIN_VALUE:
                        break;
                    default:
                        return;
                }

                // bonding failed, drop the bond again
                wait.dismiss();
                Log.d("test", "Bonding failed?");
                try {
                    // removeBond is a hidden BluetoothDevice method, so it is looked up and
                    // invoked by reflection on connectingDevice; any failure is only logged.
                    Method m = connectingDevice.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(connectingDevice, (Object[]) null);
                } catch (Exception e) {
                    Log.e("test", e.getMessage());
                }
            } else if ("com.tio.ble.ACTION_PLUG_CONNECTED".equals(intent.getAction())) {
                Log.d("BT", "CONNECTED ");
                // The serial characteristic is taken from the model's characteristic map now and
                // read 300 ms later through the model's GATT handle.
                final BluetoothGattCharacteristic serialChar = SmartPlugs.getInstance().configureModel.charMap
                        .get(UUID.fromString(SmartPlugs.plugCharacteristics.SERIAL_NUMBER.toString()));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SmartPlugs.getInstance().configureModel.getDevice().getBleGatt().readCharacteristic(serialChar);
                    }
                }, 300);
            } else if ("com.tio.ble.ACTION_PLUG_DISCONNECTED".equals(intent.getAction())) {
                wait.dismiss();
                showPrompt("Error", "Plug is busy. Please try again");
            } else if (intent != null && "com.tio.ble.ACTION_AVAILABLE".equals(intent.getAction())) {
                Log.d("BT", "Notification received: DATA_AVAILABLE");
                // Replies carry the characteristic UUID in "uuid" and the raw bytes in "data"; the
                // bytes are decrypted with the PIN stored on the model, so a wrong PIN shows up as
                // an empty or unprintable serial.
                if (intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.SERIAL_NUMBER.toString())) {
                    String serial = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false,
                            SmartPlugs.getInstance().configureModel.getPin());
                    Log.d("PIN", "The serial is " + serial);
                    if (!TextUtils.isEmpty(serial) && Utils.isAsciiPrintable(serial)) {
                        // a readable serial means the PIN was right, go on with the customer id
                        BluetoothGattCharacteristic customerChar = SmartPlugs.getInstance().configureModel.charMap
                                .get(UUID.fromString(SmartPlugs.plugCharacteristics.CUSTOMER_ID.toString()));
                        SmartPlugs.getInstance().configureModel.getDevice().getBleGatt().readCharacteristic(customerChar);
                    } else {
                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ConnectPlugActivity.this);
                        TextView tv = new TextView(ConnectPlugActivity.this);
                        tv.setText("Bluetooth pairing request");
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextSize(20);
                        tv.setTextColor(Color.BLACK);
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                        tv.setPadding(0,30,0,0);
                        builder.setCustomTitle(tv);
                        builder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.setMessage("Incorrect PIN. Please try again!");
                        builder.create().show();
                    }
                    // The wait dialog closes after the serial reply either way, so the customer-id
                    // step runs without it.
                    wait.dismiss();
                } else if (intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.CUSTOMER_ID.toString())) {
                    String plugCustomerId = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false,
                            SmartPlugs.getInstance().configureModel.getPin());
                    // The local customer id is left-padded with zeros to 10 characters before the
                    // comparison, so "4521" becomes "0000004521"; ids of 10 or more characters
                    // stay as they are.
                    String customerId = StringUtils.leftPad(DBManager.getInstance().getCustomer().getCustomerId(), 10, "0");
                    Log.d("CONPLUG", "CUSTOMER ID : " + plugCustomerId);
                    Log.d("MODEL", "CUSTOMER ID : " + customerId);
                    // "1234567890" is the id of a plug that has no owner yet
                    if (!plugCustomerId.equalsIgnoreCase(customerId) && !plugCustomerId.equalsIgnoreCase("1234567890")) {
                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ConnectPlugActivity.this);
                        TextView tv = new TextView(ConnectPlugActivity.this);
                        tv.setText("Bluetooth pairing request");
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextSize(20);
                        tv.setTextColor(Color.BLACK);
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                        tv.setPadding(0,30,0,0);
                        builder.setCustomTitle(tv);
                        builder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.setMessage("Device already has an owner");
                        builder.create().show();
                    } else {
                        // A matching or unowned plug closes the wait dialog and moves on to
                        // AddLocationActivity; this activity is not finished.
                        Log.d("MARLO_BLE", "onClick: Device");
                        Intent myIntent = new Intent(ConnectPlugActivity.this, AddLocationActivity.class);
                        wait.dismiss();
                        startActivity(myIntent);
                    }
                    try {
                        // The receiver is removed after any customer-id reply, whether the ids
                        // match or not, so another attempt must go through initBLESetup, which
                        // registers it again.
                        unregisterReceiver(mReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

}
