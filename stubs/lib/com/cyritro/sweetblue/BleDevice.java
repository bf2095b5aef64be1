// Stand-in for the SweetBlue BLE library (package com.cyritro.sweetblue, not served by any registry):
// a device seen by BleManager, wrapping android's BluetoothDevice; connect and read go through
// android's BluetoothGatt. Listener results are posted to the main thread.
package com.cyritro.sweetblue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BleDevice {

    private final BleManager manager;
    private final BluetoothDevice nativeDevice;
    String name;
    BleManagerConfig config;
    private BluetoothGatt gatt;
    private DeviceConnectListener connectListener;
    private final Map<UUID, ReadWriteListener> pendingReads = new HashMap<>();

    BleDevice(BleManager manager, BluetoothDevice nativeDevice) {
        this.manager = manager;
        this.nativeDevice = nativeDevice;
    }

    public String getName_native() {
        return name != null ? name : nativeDevice.getName();
    }

    public String getMacAddress() {
        return nativeDevice.getAddress();
    }

    public BluetoothDevice getNative() {
        return nativeDevice;
    }

    public void connect(DeviceConnectListener listener) {
        connectListener = listener;
        BleManagerConfig c = config != null ? config : manager.config;
        gatt = nativeDevice.connectGatt(manager.context, c != null && c.alwaysUseAutoConnect, callback);
    }

    /** Drops the connection; a connect still pending reports nothing. */
    public void disconnect() {
        connectListener = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /** Asks android to drop its cached services of this device (hidden BluetoothGatt.refresh). */
    public void refreshGattDatabase() {
        if (gatt == null) {
            return;
        }
        try {
            gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception ignored) {
            // not available on this platform
        }
    }

    public void read(BleRead read) {
        BluetoothGattCharacteristic c = find(read.charUuid);
        if (c != null) {
            synchronized (pendingReads) {
                pendingReads.put(read.charUuid, read.listener);
            }
            // The read goes straight to BluetoothGatt, which runs one operation at a time, so a
            // read started before the previous one finishes is reported as unsuccessful. SweetBlue
            // instead queues its reads, and here a second pending read of the same characteristic
            // replaces the first one's listener.
            if (gatt.readCharacteristic(c)) {
                return;
            }
            synchronized (pendingReads) {
                pendingReads.remove(read.charUuid);
            }
        }
        post(read.listener, new ReadWriteListener.ReadWriteEvent(read.charUuid, null, false));
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        if (gatt == null) {
            return null;
        }
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private void post(final ReadWriteListener listener, final ReadWriteListener.ReadWriteEvent e) {
        if (listener == null) {
            return;
        }
        manager.main.post(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(e);
            }
        });
    }

    private void connected(final boolean success) {
        final DeviceConnectListener listener = connectListener;
        connectListener = null;
        if (listener == null) {
            return;
        }
        manager.main.post(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(new DeviceConnectListener.ConnectEvent(BleDevice.this, success));
            }
        });
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                if (!g.discoverServices()) {
                    connected(false);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            connected(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            ReadWriteListener listener;
            synchronized (pendingReads) {
                listener = pendingReads.remove(c.getUuid());
            }
            post(listener, new ReadWriteListener.ReadWriteEvent(c.getUuid(), c.getValue(), status == BluetoothGatt.GATT_SUCCESS));
        }
    };
}
