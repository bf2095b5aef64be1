// Stand-in for the SweetBlue BLE library (package com.cyritro.sweetblue, not served by any registry):
// the manager the app shares between screens and the service. Written from the app's calls, over
// android.bluetooth: a timed scan through the adapter's BluetoothLeScanner (whatever scanApi says),
// filtered by the ScanFilter, reported to the DiscoveryListener on the main thread.
package com.cyritro.sweetblue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyritro.sweetblue.utils.Interval;

import java.util.HashMap;
import java.util.Map;

public class BleManager {

    private static BleManager instance;

    final Context context;
    BleManagerConfig config;
    final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, BleDevice> devices = new HashMap<>();
    private ScanCallback scanCallback;
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private BleManager(Context context, BleManagerConfig config) {
        this.context = context;
        this.config = config;
    }

    /** One manager per application; a later call only replaces the settings. */
    public static synchronized BleManager get(Context context, BleManagerConfig config) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BleManager(app, config);
        } else {
            instance.setConfig(config);
        }
        return instance;
    }

    public void setConfig(BleManagerConfig config) {
        this.config = config;
    }

    BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    /** Scans for scanTime, then stops by itself. Returns false when Bluetooth is off. */
    public synchronized boolean startScan(Interval scanTime, final ScanFilter filter, final DiscoveryListener listener) {
        stopScan();
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return false;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                found(result, filter, listener);
            }
        };
        adapter.getBluetoothLeScanner().startScan(scanCallback);
        main.postDelayed(scanTimeout, scanTime.millis());
        return true;
    }

    public synchronized void stopScan() {
        main.removeCallbacks(scanTimeout);
        if (scanCallback == null) {
            return;
        }
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    private void found(ScanResult result, ScanFilter filter, final DiscoveryListener listener) {
        BluetoothDevice nativeDevice = result.getDevice();
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (name == null) {
            name = nativeDevice.getName();
        }
        final int rssi = result.getRssi();
        if (filter != null && !filter.onEvent(new ScanFilter.ScanEvent(name, nativeDevice.getAddress(), rssi)).ack) {
            return;
        }
        final DiscoveryListener.LifeCycle lifeCycle;
        final BleDevice device;
        synchronized (devices) {
            BleDevice known = devices.get(nativeDevice.getAddress());
            // Only DISCOVERED or REDISCOVERED comes out of this stub, and a device is never
            // dropped from the map, so UNDISCOVERED is never sent, unlike SweetBlue, which reports
            // devices that are no longer seen.
            lifeCycle = known == null ? DiscoveryListener.LifeCycle.DISCOVERED : DiscoveryListener.LifeCycle.REDISCOVERED;
            device = known == null ? new BleDevice(this, nativeDevice) : known;
            device.name = name;
            devices.put(nativeDevice.getAddress(), device);
        }
        if (listener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(new DiscoveryListener.DiscoveryEvent(device, lifeCycle, rssi));
                }
            });
        }
    }

    /** The device with this MAC address, known from a scan or made now. */
    public BleDevice newDevice(String macAddress, BleManagerConfig config) {
        synchronized (devices) {
            BleDevice device = devices.get(macAddress);
            if (device == null) {
                device = new BleDevice(this, adapter().getRemoteDevice(macAddress));
                devices.put(macAddress, device);
            }
            device.config = config;
            return device;
        }
    }
}
