/*
 * Runs as an IntentService that, on request, scans for Buddee plugs over Bluetooth LE and matches
 * the scanned devices to the plugs held by SmartPlugs. For each match it bonds or opens a GATT
 * connection, then writes the current time encrypted with the plug's PIN. Each request runs on the
 * service's worker thread, which blocks on connectPlugLock while the scan and the GATT callbacks
 * run elsewhere; the callbacks release that permit when services are discovered or the power state
 * is read. Scan results gather in mDeviceInfoList, and SmartPlugs.configureModel marks the plug
 * being connected, which the bond receiver and plugOf rely on. The GATT callbacks fill each plug's
 * characteristic map, update its power and connection status, release the static semaphores that
 * other code waits on around reads and writes, and report each event through broadcasts.
 */
package ph.torvanix.buddee.ble;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.BaseAdapter;

import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerConfig;
import com.cyritro.sweetblue.BleScanApi;
import com.cyritro.sweetblue.DiscoveryListener;
import com.cyritro.sweetblue.ScanFilter;
import com.cyritro.sweetblue.utils.Interval;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import ph.torvanix.buddee.BLEDeviceInfo;
import ph.torvanix.buddee.SmartCoolApplication;
import ph.torvanix.buddee.ble.SmartPlugs.plugCharacteristics;
import ph.torvanix.buddee.model.PowerState;
import ph.torvanix.buddee.model.SmartPlug;

/**
 * Each instance keeps the scan list, Realm handle and BLE manager for as long as the service runs.
 * IntentService stops the instance once its queue of intents is empty, so mDeviceInfoList starts
 * empty again for the next instance, while the static semaphores carry over.
 */
public class SmartPlugBleService extends IntentService {
    /**
     * Devices found by the scan, at most one entry per address, checked without case by
     * deviceInfoExists. Entries are added and never removed here, so a device stays listed after
     * it goes out of range until the instance ends.
     */
    public List<BLEDeviceInfo> mDeviceInfoList = new ArrayList<>();
    public BaseAdapter deviceAdapter;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothManager bluetoothManager;
    BluetoothLeScanner scanner;

    /**
     * 15 000 ms, the same span as the 15-second interval that startScanNew passes to the scan.
     */
    private static final long SCAN_PERIOD = 15000;

    /**
     * All the locks are static and fair: they are shared by every instance and by any code that
     * waits on them, and waiting threads take permits in arrival order. Each starts with one
     * permit except writeDescriptorLock, so the first acquire succeeds at once and later ones wait
     * for a release.
     */
    public static final Semaphore writeToPlug = new Semaphore(1, true);
    public static final Semaphore factoryReset = new Semaphore(1, true);
    public static final Semaphore readPlugDetails = new Semaphore(1, true);
    public static final Semaphore configureWifiLock = new Semaphore(1, true);
    /**
     * Paces the connect flows: the request thread takes the permit, then blocks on a second
     * tryAcquire until onServicesDiscovered, onCharacteristicRead or stopScanNew releases it, or
     * until the timeout passes.
     */
    public static final Semaphore connectPlugLock = new Semaphore(1, true);

    public static final Semaphore writeScheduleLock = new Semaphore(1, true);
    public static final Semaphore writeScheduleToggleLock = new Semaphore(1, true);
    /** Released by onDescriptorWrite: the GATT has finished a descriptor write and takes the next operation. */
    public static final Semaphore writeDescriptorLock = new Semaphore(0, true);

    public static final Semaphore getAllDevices = new Semaphore(1, true);

    /**
     * Intent actions matched in onHandleIntent with equalsIgnoreCase.
     */
    public static String ACTION_SAVE_PLUGS = "ph.voxptech.tio.SAVE_PLUGS";
    public static String ACTION_CONNECT_PLUGS = "ph.voxptech.tio.CONNECT_PLUGS";
    public static String ACTION_CONNECT_TO_A_PLUG = "ph.voxptech.tio.CONNECT_PLUG";
    public static String ACTION_START_CALLBACK = "ph.voxptech.tio.START_CALLBACK";

    /**
     * Sent by the GATT callbacks; each ACTION_DATA_AVAILABLE broadcast carries uuid, data and
     * device_id extras.
     */
    public final static String ACTION_DATA_AVAILABLE =
            "com.tio.ble.ACTION_AVAILABLE";
    public final static String ACTION_WIFI_SSID_WRITTEN =
            "com.tio.ble.ACTION_WIFI_SSID_WRITTEN";
    public final static String ACTION_WIFI_PW_WRITTEN =
            "com.tio.ble.ACTION_WIFI_PW_WRITTEN";

    /**
     * CONNECTING carries the plug id as the extra "id"; CONNECTED, DISCONNECTED, NO_PIN and
     * STATE_REFRESH are sent with no extras.
     */
    public final static String ACTION_PLUG_CONNECTED =
            "com.tio.ble.ACTION_PLUG_CONNECTED";
    public final static String ACTION_PLUG_CONNECTING =
            "com.tio.ble.ACTION_PLUG_CONNECTING";
    public final static String ACTION_PLUG_DISCONNECTED =
            "com.tio.ble.ACTION_PLUG_DISCONNECTED";
    public final static String ACTION_PLUG_NO_PIN =
            "com.tio.ble.ACTION_PLUG_NO_PIN";
    public final static String ACTION_NOTIFICATION =
            "com.tio.ble.ACTION_NOTIFICATION";
    public final static String ACTION_STATE_REFRESH =
            "com.tio.ble.ACTION_STATE_REFRESH";
    private Handler mHandler;
    private HandlerThread mBgThread;
    private SmartPlugs smartPlugs;
    private boolean mScanning;
    private BleManager mBleManager;
    private BleManagerConfig config;

    boolean isScanning = false;

    private boolean mEnabled = false;

    /**
     * Android creates services through this no-argument constructor.
     */
    public SmartPlugBleService() {
        super("SmartPlugBleService");
    }

    /**
     * Only this constructor fills smartPlugs; the methods below call SmartPlugs.getInstance()
     * directly instead of reading the field.
     */
    public SmartPlugBleService(String name) {
        super(name);
        smartPlugs = SmartPlugs.getInstance();
    }

    /**
     * Opened lazily by connectPlugs on the worker thread and closed before it returns; a Realm
     * instance belongs to the thread that opened it.
     */
    Realm realm;


    @Override
    public void onCreate() {
        // Runs on the main thread before any intent is handled.
        bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mHandler = new Handler();

        // BleManager used by startScanNew and getCharData, set to auto-connect and to scan with
        // the classic API.
        config = new BleManagerConfig();
        config.alwaysUseAutoConnect = true;
        config.scanApi = BleScanApi.CLASSIC;

        mBleManager = BleManager.get(this, config);
        // super.onCreate starts the IntentService worker thread, so the fields above are set
        // before the first intent is delivered.
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // A bond still pending when the service ends starts no connection on it; the next connect
        // request connects the bonded plug.
        try {
            // unregisterReceiver throws when the receiver is not registered, for example when no
            // bond was started or the receiver already removed itself, so the exception is caught
            // and logged.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.d("bt-test", "No bond receiver: " + e.getMessage());
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, so the long waits in the connect methods
        // delay later intents, not the UI. An intent with no action does nothing.
        Log.d("test", "ACTION REQUEST received");
        if (intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase(ACTION_CONNECT_PLUGS)) {
                // Only the multi-plug request checks that Bluetooth is on; with the adapter off
                // the request is dropped.
                if (mBluetoothAdapter.isEnabled()) {
                    try {
                        connectPlugs();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d("test", "CONNECT PLUGS");
                } else {
                    Log.d("BLE IS OFF", "DO NOTHING");
                }
            } else if (intent.getAction().equalsIgnoreCase(ACTION_CONNECT_TO_A_PLUG)) {
                try {
                    // The MAC comes from the "bl_macaddress" extra. When the extra is missing,
                    // null is passed, equalsIgnoreCase(null) is false and no plug matches, though
                    // the scan and its waits still run.
                    connectToPlug(intent.getStringExtra("bl_macaddress"));
                    Log.d("BluetoothNeedFix", "onHandleIntent: Connect to Plug");
                    Log.d("BluetoothNeedFix", "BL_MACADRESS: " + String.valueOf(intent.getStringExtra("bl_macaddress")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equalsIgnoreCase(ACTION_START_CALLBACK)) {
                // Reconnects the current plug directly. autoConnect false asks Android to connect
                // once now instead of waiting for the device in the background. Nothing happens
                // when no device is attached.
                SmartPlug smartPlug = SmartPlugs.getInstance().configureModel;
                if (smartPlug.getDevice() != null) {
                    Log.d("RUSSEL_BLE", "onHandleIntent: Connect to Plug 2");
                    Log.d("RUSSEL_BLE", smartPlug.getDeviceId());

                    smartPlug.getDevice().getBluetoothDevice().connectGatt(getApplicationContext(), false, mGattCallback);
                }
            }
        }
    }

    /**
     * Legacy scan callback. It keeps devices whose name starts with SmartPlug or Buddee
     * (case-sensitive) or with SMARTCOOL in any case, adds each new address once and announces it
     * with ACTION_PLUG_CONNECTING carrying the address as "id". Unnamed devices are skipped.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            Log.d("bt-test", "Found device: " + device.getName() + " ," + device.getAddress() + " " + scanRecord.length + " " + Arrays.toString(scanRecord));
            BLEDeviceInfo deviceInfo = new BLEDeviceInfo(
                    device,
                    rssi);

            if (device.getName() != null ) {
                if (device.getName().startsWith("SmartPlug") || device.getName().startsWith("Buddee") || device.getName().toUpperCase().startsWith("SMARTCOOL")) {
                    if (!deviceInfoExists(device.getAddress())) {
                        mDeviceInfoList.add(deviceInfo);
                        Log.d("bt-test", "Successfully added device");
                        final Intent intent = new Intent(ACTION_PLUG_CONNECTING);
                        intent.setAction(ACTION_PLUG_CONNECTING);
                        intent.putExtra("id", (device.getAddress()));
                        sendBroadcast(intent);
                        Log.d("bt-test", "Broadcast sent..");
                    }
                }
            }
        }
    };

    /**
     * Linear search of mDeviceInfoList comparing addresses without case, so an address in lower
     * case matches the same address in upper case.
     */
    private boolean deviceInfoExists(String address) {
        for (int h = 0; h < mDeviceInfoList.size(); h++) {
            Log.d("bt-test", "Found "+ address + " Matching with " + mDeviceInfoList.get(h).getBluetoothDevice().getAddress());
            if (mDeviceInfoList.get(h).getBluetoothDevice().getAddress().equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Connects every known plug that the scan found and that has a PIN in Realm. Each plug is
     * paired with each scanned device, and the PIN check runs before the address check. A plug
     * without a PIN therefore sets noPinFixed as soon as any device was scanned, even a different
     * plug. For example, with known plugs A (no PIN) and B and a scan that found only B, A flags
     * noPinFixed, B connects, and ACTION_PLUG_NO_PIN is still sent at the end.
     */
    private void connectPlugs() throws InterruptedException {
        Log.d("SWEETBLUE", "Try to connectPlugs()");
        // Takes the free permit so that the wait after the scan has to wait for a release;
        // whatever the result, the flow goes on after at most 8 seconds.
        connectPlugLock.tryAcquire(8, TimeUnit.SECONDS);

        // Starts a 15-second scan, during which discoveryListener fills mDeviceInfoList.
        scanLeDevice(true);
        Log.d("sps-test", "Trying to acquire lock");
        // Waits up to 15 seconds, the length of the scan, unless a GATT callback sees this thread
        // queued and releases the permit first.
        if (connectPlugLock.tryAcquire(15, TimeUnit.SECONDS)) {
            Log.d("sps-test", "Acquired lock");
        }

        // Stops the scan before connecting; unlike stopScanNew, this leaves the permit count as it
        // is.
        stopScanOnly();

        boolean noPinFixed = false;
        // For each known plug the scanned list is walked in full, and the Realm lookup repeats for
        // every scanned device.
        for (int i = 0; i < SmartPlugs.getInstance().getBleDevices().size(); i++) {
            SmartPlug plug = SmartPlugs.getInstance().getBleDevices().get(i);
            Log.d("sps-test", "SmartPlug found: " + plug.backgroundIdentifier);
            Log.d("sps-test", "SmartPlug found: " + plug.backgroundIdentifier);
            for (int j = 0; j < mDeviceInfoList.size(); j++) {
                Log.d("sps-test", "Found one!");
                BLEDeviceInfo info = mDeviceInfoList.get(j);

                // Reopens Realm if an earlier pass closed it; the instance is kept in the field so
                // the close calls below reach it.
                if (realm == null || realm.isClosed()) {
                    realm = Realm.getDefaultInstance();
                }
                SmartPlug plugDetail = realm.where(SmartPlug.class).equalTo("deviceId", plug.backgroundIdentifier).findFirst();
                if (plugDetail != null) {
                    if (plugDetail.getPin() == null) {
                        Log.d("sps-test", "no pin");
                        noPinFixed = true;
                        continue;
                    }
                } else {
                    Log.d("sps-test", "no plug detail");
                    // A known plug missing from Realm ends the whole request. Realm is closed,
                    // later plugs are not tried and the NO_PIN broadcast below is skipped.
                    realm.close();
                    return;
                }

                // Only the scanned device whose address equals the plug's backgroundIdentifier,
                // ignoring case, is connected.
                if (plug.backgroundIdentifier.equalsIgnoreCase(info.getBluetoothDevice().getAddress())) {

                    Log.d("bt-test", "connecting to plug : " + plugDetail.getDeviceName());
                    final Intent intent = new Intent(ACTION_PLUG_CONNECTING);
                    intent.setAction(ACTION_PLUG_CONNECTING);
                    intent.putExtra("id", plugDetail.getDeviceId());
                    sendBroadcast(intent);

                    Log.d("sps-test", "DEVICE BL ADDRESS : " + info.getBluetoothDevice().getAddress());
                    // configureModel is the single "current plug". The GATT callbacks find the plug
                    // of each event by its device address.
                    SmartPlugs.getInstance().configureModel = plug;
                    // A plug without an attached device takes the scanned one. An unbonded device
                    // is bonded first, and mReceiver opens the GATT when bonding ends. A bonded
                    // one connects now with autoConnect true, which lets Android complete the
                    // connection whenever the plug is in range.
                    if (plug.getDevice() == null) {
                        plug.setDevice(info);
                        if ((info.getBluetoothDevice().getBondState() != BluetoothDevice.BOND_BONDED)) {
                            Log.d("sps-test", "ACTION BONDED STATE CHANGED");
                            info.getBluetoothDevice().createBond();
                            registerReceiver(mReceiver,
                                    new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED"));
                        } else {
                            Log.d("sps-test", "CONNECT GATT");
                            info.getBluetoothDevice().connectGatt(getApplicationContext(), true, mGattCallback);
                        }
                    } else {
                        // A plug with a device but no GATT reconnects; one that still holds a GATT
                        // is left as it is.
                        if (plug.getDevice().getBleGatt() == null) {
                            plug.getDevice().getBluetoothDevice().connectGatt(getApplicationContext(), true, mGattCallback);
                        }
                    }

                    Log.d("sps-test", "Trying to acquire lock");
                    // Waits up to 8 seconds for onServicesDiscovered to release the permit; that
                    // release also means the plug's charMap has been filled.
                    if (connectPlugLock.tryAcquire(8, TimeUnit.SECONDS)) {
                        Log.d("sps-test", "Acquired lock 2");

                        Thread.sleep(2000);
                        // configureModel was set to this plug above, so a POWER_STATE entry in its
                        // map shows that discovery finished for this plug.
                        if (SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(plugCharacteristics.POWER_STATE.toString())) != null) {
                            try {
                                Log.d("sps-test", "PIN IS SET");

                                // Waits up to 5 seconds for writeToPlug; the write goes ahead
                                // whether or not the permit was taken.
                                writeToPlug.tryAcquire(5, TimeUnit.SECONDS);

                                BluetoothGattCharacteristic dateTimeCharacteristic = plug.charMap.get(UUID.fromString(plugCharacteristics.DATETIME.toString()));
                                // The payload is the current Unix time in whole seconds as a
                                // decimal string, encrypted with the Realm PIN and the value 16.
                                // For example, 1700000000123 ms becomes the string "1700000000".
                                dateTimeCharacteristic.setValue(SmartPlugs.encryptData(String.valueOf(System.currentTimeMillis() / 1000L), 16, plugDetail.getPin()));
                                // writeCharacteristic only queues the write. Its result arrives in
                                // onCharacteristicWrite, which releases no lock for DATETIME.
                                plug.getDevice().getBleGatt().writeCharacteristic(dateTimeCharacteristic);
                                Log.d("sps-test", "WRITE EPOCH : WRITING TO PLUG");
                                SendRefresh(plugDetail.getDeviceId());
                            } catch (InterruptedException p) {
                                Log.d("sps-test", "WRITE EPOCH ERROR ALPHA" + p.toString());
                            } catch (Exception w) {
                                Log.d("sps-test", "WRITE EPOCH ERROR BETA" + w.toString());
                            }
                        }
                    } else {
                        // When discovery did not finish in time, the refresh broadcast is still
                        // sent.
                        SendRefresh(plugDetail.getDeviceId());
                    }

                } else {
                    Log.d("sps-test", "CANNOT CONNECT");
                }
            }
            // After each plug, waits up to 10 seconds more for a permit; when none is free, each
            // known plug adds 10 seconds.
            connectPlugLock.tryAcquire(10, TimeUnit.SECONDS);
        }

        // Realm was never opened if the scan found nothing, hence the null check.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }

        // ! for NO PIN SCENARIO
        if (noPinFixed) {
            Log.d("sps-test", "NO PIN DETECTED DID NOT CONNECT TO A PLUG SEND NOTIFICATION");

            // Sent once per request however many plugs lacked a PIN, with no extras naming them.
            final Intent Pinintent = new Intent(ACTION_PLUG_NO_PIN);
            Pinintent.setAction(ACTION_PLUG_NO_PIN);
            sendBroadcast(Pinintent);

        }
    }

    /**
     * The intent has no extras, so receivers are not told which plug finished.
     */
    private void SendRefresh(String deviceId) {
        Log.d("sps-test", "NOTIFY UI THAT CONNECTING TO PLUG FINISHED");
        final Intent intent = new Intent(ACTION_STATE_REFRESH);
        intent.setAction(ACTION_STATE_REFRESH);
        sendBroadcast(intent);

    }

    /**
     * true starts a scan through startScanNew; false stops it through stopScanNew, which also
     * releases connectPlugLock.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            Log.d("test", "starting scan..");
            mScanning = true;
            startScanNew();
        } else {
            stopScanNew();
        }
    }



    /**
     * Uses the same scan-then-connect sequence as connectPlugs, for the single plug whose
     * backgroundIdentifier equals bl_address. It differs in four ways: the PIN comes from
     * SmartCoolApplication instead of Realm, no CONNECTING broadcast is sent, the power state is
     * read before the time is written, and no refresh follows. The loops run over scanned devices
     * outside and known plugs inside, so the 10-second wait comes after each scanned device.
     */
    public void connectToPlug(String bl_address) throws InterruptedException {
        Log.d("test", " CONNECT TO SINGLE PLUG");
        // As in connectPlugs, takes the free permit so that the wait after the scan blocks.
        connectPlugLock.tryAcquire(8, TimeUnit.SECONDS);

        scanLeDevice(true);

        Log.d("bt-test", "Trying to acquire lock");
        if (connectPlugLock.tryAcquire(15, TimeUnit.SECONDS)) {
            Log.d("bt-test", "Acquired lock");
        }

        stopScanOnly();

        for (int j = 0; j < mDeviceInfoList.size(); j++) {
            BLEDeviceInfo info = mDeviceInfoList.get(j);

            for (int i = 0; i < SmartPlugs.getInstance().getBleDevices().size(); i++) {
                SmartPlug plug = SmartPlugs.getInstance().getBleDevices().get(i);
                Log.d("bt-test", "device mac address : " + bl_address);
                Log.d("bt-test", "background identifier : " + plug.backgroundIdentifier);

                // The requested plug is attached only to the scanned device with its address.
                if (plug.backgroundIdentifier.equalsIgnoreCase(bl_address) && plug.backgroundIdentifier.equalsIgnoreCase(info.getBluetoothDevice().getAddress())) {

                    Log.d("bt-test", "bt device address : " + info.getBluetoothDevice().getAddress());
                    SmartPlugs.getInstance().configureModel = plug;
                    if (plug.getDevice() == null) {
                        plug.setDevice(info);
                        // Bonding and reconnecting follow the same rules as in connectPlugs.
                        if ((info.getBluetoothDevice().getBondState() != BluetoothDevice.BOND_BONDED)) {
                            Log.d("bt-test", "ACTION BONDED STATE CHANGED");
                            info.getBluetoothDevice().createBond();
                            registerReceiver(mReceiver,
                                    new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED"));
                        } else {
                            Log.d("bt-test", "CONNECT GATT");
                            info.getBluetoothDevice().connectGatt(getApplicationContext(), true, mGattCallback);
                        }
                    } else {
                        if (plug.getDevice().getBleGatt() == null) {
                            plug.getDevice().getBluetoothDevice().connectGatt(getApplicationContext(), true, mGattCallback);
                        }
                    }

                    Log.d("bt-test", "Trying to acquire lock");
                    // Waits up to 10 seconds for onServicesDiscovered.
                    if (connectPlugLock.tryAcquire(10, TimeUnit.SECONDS)) {
                        Log.d("bt-test", "Acquired lock 2");

                        Thread.sleep(2000);
                        if (SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(plugCharacteristics.POWER_STATE.toString())) != null) {
                            Log.d("sps-test", "Read power state: ++++++++++");
                            try {
                                // The read result arrives in onCharacteristicRead, which sets the
                                // plug's power state and releases the permit when this thread is
                                // waiting. A failing call is only logged, and the write below
                                // still runs.
                                SmartPlugs.getInstance().configureModel.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(plugCharacteristics.POWER_STATE.toString())));
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                            try {
                                // Waits for onCharacteristicRead to release the permit, so the
                                // write is not issued while the read is pending.
                                connectPlugLock.tryAcquire(5, TimeUnit.SECONDS);
                                // As in connectPlugs, the write goes ahead whether or not
                                // writeToPlug was free within 5 seconds.
                                writeToPlug.tryAcquire(5, TimeUnit.SECONDS);

                                BluetoothGattCharacteristic dateTimeCharacteristic = plug.charMap.get(UUID.fromString(plugCharacteristics.DATETIME.toString()));
                                // The PIN comes from the application rather than Realm. A missing
                                // DATETIME characteristic or GATT throws, lands in the catch below
                                // and skips the write.
                                String pin = ((SmartCoolApplication) getApplication()).getPin(plug);
                                dateTimeCharacteristic.setValue(SmartPlugs.encryptData(String.valueOf(System.currentTimeMillis() / 1000L), 16, pin));
                                plug.getDevice().getBleGatt().writeCharacteristic(dateTimeCharacteristic);
                                Log.d("bt-test", "EPOCH WRITING TO PLUG");
                            } catch (InterruptedException p) {
                                Log.d("bt-test", "EPOCH WRITE ERROR" + p.toString());
                            } catch (Exception w) {
                                Log.d("bt-test", "EPOCH WRITE ERROR B" + w.toString());
                            }
                        }
                    }
                } else {
                    Log.d("bt-test", "CANNOT CONNECT TO PLUG");
                }
            }
            // Up to 10 seconds per scanned device when no permit is free; three scanned devices
            // can add up to 30 seconds.
            connectPlugLock.tryAcquire(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Stops any running scan before starting, so repeated calls restart the scan instead of
     * stacking scans. The scan runs 15 seconds and feeds scanFilter and discoveryListener.
     */
    public void startScanNew() { //starts the scan (if not previously found, the device will be added to devicelist)
        Log.d("niel", "restart scan");
        stopScanOnly();
        mBleManager.startScan(Interval.secs(15.0), scanFilter, discoveryListener);
    }
    /**
     * Also gives one permit to connectPlugLock, without the queued-thread check the GATT callbacks
     * use. A call with no waiter therefore leaves a spare permit, and the next tryAcquire passes
     * at once.
     */
    public void stopScanNew() { //stops the scan
        Log.d("niel", "stop scan new");
        mBleManager.stopScan();
        connectPlugLock.release();

    }

    /**
     * Unlike stopScanNew, leaves connectPlugLock alone, so the later waits in the connect flows
     * still depend on the GATT callbacks.
     */
    public void stopScanOnly() { //stops the scan
        Log.d("sps-test", "stop scan only");
        mBleManager.stopScan();
    }

    /**
     * Acknowledges only advertisements whose native name contains "Buddee", matched
     * case-sensitively.
     */
    private final ScanFilter scanFilter = new ScanFilter() {
        @Override
        public Please onEvent(ScanEvent e) {
            Log.d("SWEETBLUE", e.name_native());
            return Please.acknowledgeIf(e.name_native().contains("Buddee"));
        }
    };

    /**
     * Handles both first and repeated discovery. The name and address checks add each Buddee
     * device once, keeping the RSSI of its first sighting.
     */
    private final DiscoveryListener discoveryListener = new DiscoveryListener() {
        @Override
        public void onEvent(DiscoveryEvent e) {
            if (e.was(DiscoveryListener.LifeCycle.DISCOVERED) || e.was(LifeCycle.REDISCOVERED)) {
                String deviceName = e.device().getName_native();

                if (deviceName == null) {
                    return;
                }
                if (deviceName.contains("Buddee")) {
                    Log.d("SWEETBLUE", "discovered " + e.device().getName_native());

                    boolean exists = deviceInfoExists(e.device().getMacAddress());
                    if (!exists) {
                        // discovered a new device
                        BLEDeviceInfo newDeviceInfo = new BLEDeviceInfo(e.device().getNative(), e.rssi());
                        Log.d("SWEETBLUE", "ADDING " + e.device().getName_native() +" to device info list");
                        mDeviceInfoList.add(newDeviceInfo);
                    }
                }
            }
        }
    };

    /**
     * Creates a BleDevice for the address and starts a connection, but returns an empty string at
     * once without waiting for the connect event.
     */
    public String getCharData(final String deviceAddress) {

        BleDevice device = mBleManager.newDevice(deviceAddress, config);

        device.connect(e -> {
            if (e.wasSuccess()) {
                Log.d("advanced_ble", "successfully connected to device");
            }
        });
        return "";
    }

    /**
     * The plug a GATT event belongs to: the current plug if its device has the event's address,
     * else the known plug with that address, else the current plug.
     */
    private SmartPlug plugOf(BluetoothGatt gatt) {
        // Example: the current plug's device has address X and the event comes from Y. The loop
        // returns the known plug whose device has Y; if no plug has Y, the current plug is
        // returned even though its address differs.
        SmartPlug current = SmartPlugs.getInstance().configureModel;
        String address = gatt.getDevice().getAddress();
        if (current != null && current.getDevice() != null && current.getDevice().getBluetoothDevice().getAddress().equalsIgnoreCase(address)) {
            return current;
        }
        for (SmartPlug plug : SmartPlugs.getInstance().getBleDevices()) {
            if (plug.getDevice() != null && plug.getDevice().getBluetoothDevice().getAddress().equalsIgnoreCase(address)) {
                return plug;
            }
        }
        return current;
    }

    /**
     * Android calls these methods on a Bluetooth thread, not on the service's worker thread. A
     * semaphore released here therefore wakes the worker blocked in a connect method.
     */
    final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            Log.i("RUSSEL_BLE", "OnConnectionStateChange from GATT server. status:" + status + " state:" + newState);

            // Only CONNECTED and DISCONNECTED are handled. The status is logged but not checked,
            // so a failed connection reported as disconnected is treated like a normal drop.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The GATT is stored on the plug whose device connected.
                plugOf(gatt).getDevice().setBleGatt(gatt);

                // The discovery result arrives in onServicesDiscovered; the call's boolean is only
                // logged.
                Log.d("RUSSEL_BLE", "Discover services:" + gatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                Log.d("bt-test", "Disconnected from GATT server.");

                // Each known plug whose device has this address is marked Off and disconnected,
                // and its GATT reference is dropped so that the connect flows will reconnect it.
                for (SmartPlug plug : SmartPlugs.getInstance().getBleDevices()) {
                    if (plug.getDevice() != null && gatt.getDevice().getAddress() != null && plug.getDevice().getBluetoothDevice().getAddress().equalsIgnoreCase(gatt.getDevice().getAddress())) {
                        plug.setPowerState(PowerState.Off.toString());
                        plug.setBtStatus(BluetoothProfile.STATE_DISCONNECTED);
                        plug.getDevice().setBleGatt(null);

                        Intent intent = new Intent();
                        intent.setAction(ACTION_DATA_AVAILABLE);
                        // No characteristic was read: an empty uuid and data, so receivers that
                        // read the extras find nothing to match.
                        intent.putExtra("uuid", "");
                        intent.putExtra("data", new byte[0]);
                        intent.putExtra("device_id", gatt.getDevice().getAddress());
                        sendBroadcast(intent);
                    }
                }

                // Sent after the loop once per disconnect, even when no known plug matched.
                Intent intent = new Intent();
                intent.setAction(ACTION_PLUG_DISCONNECTED);
                sendBroadcast(intent);

                // Closing releases the GATT client; a later connection opens a new one through
                // connectGatt.
                gatt.close();
            }
        }

        // On success, collects every characteristic of every service into a new map keyed by UUID;
        // a UUID repeated across services keeps the last one found. A failed discovery is only
        // logged: no map, no status change, no permit and no broadcast, so a waiting connect flow
        // times out.
        public void onServicesDiscovered(final BluetoothGatt gatt, int status)
        {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Map<UUID, BluetoothGattCharacteristic> charMap = new HashMap<>();
                List<BluetoothGattService> gattServices = gatt.getServices();
                //get all characteristics on GATT server
                for (BluetoothGattService gattService : gattServices) {

                    Log.d("bt-test", "Found service: " + gattService.getUuid().toString());
                    List<BluetoothGattCharacteristic> gattCharacteristics =
                            gattService.getCharacteristics();
                    // Loops through available Characteristics.
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        Log.d("bt-test", "Found characteristic: " + gattCharacteristic.getUuid().toString());
                        charMap.put(gattCharacteristic.getUuid(), gattCharacteristic);
                        if (gattCharacteristic.getUuid().compareTo(UUID.fromString(plugCharacteristics.NOTIFY_VALUE_CHANGE.toString())) == 0) {
                            List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                            for (BluetoothGattDescriptor descriptor : descriptors) {
                                // Sets for NOTIFY
                                Log.d("bt-test","setting descriptor...");
                                // Each descriptor of the notify characteristic gets the
                                // enable-notification value. setCharacteristicNotification then
                                // lets Android pass the plug's notifications to
                                // onCharacteristicChanged.
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                boolean result = gatt.writeDescriptor(descriptor);

                                Log.d("bt-test","Descriptor written:" + result);
                            }

                            gatt.setCharacteristicNotification(gattCharacteristic,true);

                        }
                    }
                }

                // The GATT, map and status go on the plug resolved from the GATT's address, so a
                // discovery for one plug does not overwrite another plug's map.
                plugOf(gatt).getDevice().setBleGatt(gatt);
                plugOf(gatt).charMap = charMap;
                // 1 is the app's own "connected" value, which every getBtStatus() check reads;
                // it is not a BluetoothProfile state.
                plugOf(gatt).setBtStatus(1);
                // Releasing only when a thread waits keeps spare permits from building up; a spare
                // permit would let the next connect wait return at once without a discovery.
                if(connectPlugLock.hasQueuedThreads())
                    connectPlugLock.release();
                // Sent with no extras.
                final Intent intent = new Intent(ACTION_PLUG_CONNECTED);
                sendBroadcast(intent);
                Log.e("bt-test", "sendBroadcast");
            }
            else
            {
                Log.e("bt-test", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("bt-test", "On characteristic read:"+status);

            if(status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            // A read of either schedule characteristic releases configureWifiLock.
            if (characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.SCHEDULE_AM.toString())) ||
                    characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.SCHEDULE_PM.toString()))) {
                configureWifiLock.release();
                Log.d("RUSSEL_BLE", "SCHED AM");
            }

            if (characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.POWER_STATE.toString()))) {

                SmartPlug plug = plugOf(gatt);


                String pin = ((SmartCoolApplication)getApplication()).getPin(plug);
                // The value is decrypted with the read plug's PIN. Only 1 means On, and any
                // other value, including failed decryption output, means Off.
                int value = (int) SmartPlugs.decryptData(characteristic.getValue(), true, pin);

                PowerState status1 = value == 1 ? PowerState.On : PowerState.Off;
                plug.setPowerState(status1.toString());

                // As in onServicesDiscovered, the permit is released only when a thread is
                // waiting.
                if (connectPlugLock.hasQueuedThreads())
                    connectPlugLock.release();
                Log.d("RUSSEL_BLE", "POWER STATE");
            }
            // A read of the Wi-Fi SSID or the schedule toggle releases readPlugDetails.
            if (characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.WIFI_SSID.toString())) ||
                    characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.SCHEDULE_TOGGLE.toString()))){
                readPlugDetails.release();
                Log.d("RUSSEL_BLE", "WIFI_SSID");
            }

            // Any successful read clears the connecting flag on the plug that was read, whatever
            // characteristic was read.
            plugOf(gatt).isConnecting = false;

            // Each successful read is broadcast with the value as received, not decrypted,
            // together with the characteristic UUID and the plug's address as device_id.
            final Intent intent = new Intent();
            intent.setAction(ACTION_DATA_AVAILABLE);
            intent.putExtra("data", characteristic.getValue());
            intent.putExtra("uuid", characteristic.getUuid().toString());
            intent.putExtra("device_id", gatt.getDevice().getAddress());
            sendBroadcast(intent);

            Log.d("RUSSEL_BLE", "CHARACTERISTICS READ");
            Log.d("RUSSEL_BLE", characteristic.getValue().toString());
            Log.d("RUSSEL_BLE", characteristic.getUuid().toString());
            Log.d("RUSSEL_BLE", gatt.getDevice().getAddress());
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("bt-test", "On characteristic write:"+status+" UUID: "+characteristic.getUuid().toString());

            if (characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.WIFI_SSID.toString()))  ||
                    characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.WIFI_PASSWORD.toString()))  ||
                    characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.WIFI_AUTHENTICATION_TYPE.toString()))) {
                if (status == BluetoothGatt.GATT_SUCCESS)
                    Log.d("bt-test", "WIFI CONFIG WRITE");
                configureWifiLock.release();
            }
            else if(characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.CUSTOMER_ID.toString()))){
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("bt-test", "CUSTOMER ID WRITTEN");
                }
                configureWifiLock.release();
            } else if(characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.SCHEDULE_TOGGLE.toString()))){
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeScheduleToggleLock.release();
                    Log.d("bt-test", "SCHEDULE TOGGLE WRITTEN!");
                }
            }
            else if(characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.SCHEDULE_AM.toString()))  ||
                    characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.SCHEDULE_PM.toString()))) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeScheduleLock.release();
                    Log.d("bt-test", "SCHEDULE WRITTEN!");
                }
            }
            else if(characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.FACTORY_RESET.toString()))){
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    factoryReset.release();
                    Log.d("bt-test", "FACTORY RESET WRITTEN!");
                }
            }
            else if(characteristic.getUuid().equals(UUID.fromString(plugCharacteristics.SHOW_YOURSELF.toString()))){
                if (status == BluetoothGatt.GATT_SUCCESS){
                    factoryReset.release();
                    Log.d("bt-test", "SHOW/UNSHOW WRITTEN!");}
            }
            Log.d("RUSSEL_BLE", "CHARACTERISTICS WRITE");
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Releases for each descriptor write, successful or not. The lock starts with zero
            // permits, so each acquire is matched by one completed write.
            writeDescriptorLock.release();
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { //the notified value is the index of the characteristic to read
            String pin = ((SmartCoolApplication)getApplication()).getPin(plugOf(gatt));
            Log.d("bt-test", "NOTIFY Data: " + characteristic.getUuid().toString()+" Value: "+SmartPlugs.decryptData(characteristic.getValue(), true, pin)+"String value: "+ SmartPlugs.decryptData(characteristic.getValue(), false, pin));
            // The notification is decrypted into a number with the PIN of the plug that sent it.
            // For example, 5 selects POWER_STATE, and its read then updates the plug's power state
            // in onCharacteristicRead.
            int characteristicIndex = (int) SmartPlugs.decryptData(characteristic.getValue(), true, pin);
            Log.d("bt-test", "notification value : "+characteristicIndex);
            BluetoothGattCharacteristic characteristic_calling = null;

            // Indexes 0 to 8 map to characteristics. Any other value, or a characteristic missing
            // from the plug's map, leaves characteristic_calling null, and nothing is read.
            switch (characteristicIndex){
                case 0 : characteristic_calling = plugOf(gatt).charMap.get(UUID.fromString(plugCharacteristics.REALTIME_DATA.toString()));
                    break;
                case 1 : characteristic_calling = plugOf(gatt).charMap.get(UUID.fromString(plugCharacteristics.CC3200_SERIAL.toString()));
                    break;
                case 2 : characteristic_calling = plugOf(gatt).charMap.get(UUID.fromString(plugCharacteristics.DATETIME.toString()));
                    break;
                case 3 : characteristic_calling = plugOf(gatt).charMap.get(UUID.fromString(plugCharacteristics.AUTHENTICATION_STATUS.toString()));
                    break;
                case 4 : characteristic_calling = plugOf(gatt).charMap.get(UUID.fromString(plugCharacteristics.WIFI_STATE.toString()));
                    break;
                case 5 : characteristic_calling = plugOf(gatt).charMap.get(UUID.fromString(plugCharacteristics.POWER_STATE.toString()));
                    break;
                case 6 : characteristic_calling = plugOf(gatt).charMap.get(UUID.fromString(plugCharacteristics.INTERNET_CONNECTION.toString()));
                    break;
                case 7 : characteristic_calling = plugOf(gatt).charMap.get(UUID.fromString(plugCharacteristics.ERROR_STATE.toString()));
                    break;
                case 8 : characteristic_calling = plugOf(gatt).charMap.get(UUID.fromString(plugCharacteristics.LAN_IP.toString()));
                    break;
                default : break;
            }


            if(characteristic_calling!=null) {
                // The read completes in onCharacteristicRead, which broadcasts the value.
                gatt.readCharacteristic(characteristic_calling);
            }
            Log.d("RUSSEL_BLE", "CHARACTERISTICS CHANGED");
        }
    };

    /**
     * Listens for bond state changes after createBond and acts on the state without checking which
     * device the broadcast names. When bonding succeeds, it opens the GATT for the current plug.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields Integer.MIN_VALUE, which is handled like a failed bond.
            final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);

            switch(state) {
                case BluetoothDevice.BOND_BONDED:
                    Log.d("bt-test", "Successfully bonded");
                    // Unregisters before connecting so that later bond changes start no further
                    // connections.
                    unregisterReceiver(mReceiver);
                    SmartPlugs.getInstance().configureModel.getDevice().getBluetoothDevice().connectGatt(getApplicationContext(), true, mGattCallback);
                    break;
                case Integer.MIN_VALUE:
                // A failed bond only unregisters. The plug keeps its device with no GATT, so the
                // next connect request calls connectGatt on it again.
                case BluetoothDevice.BOND_NONE:
                    Log.d("bt-test", "Bonding failed?");
                    // Wrapped because the receiver may already be unregistered.
                    try {
                        unregisterReceiver(mReceiver);
                    } catch (Exception p) {
                        Log.d("bt-test", "Bonding failed? "+p.getMessage());
                    }
                    break;
                // While bonding is in progress the receiver stays registered to receive the final
                // state.
                case BluetoothDevice.BOND_BONDING:
                    Log.d("bt-test", "Bonding");
                    break;
            }
        }
    };
}
