/*
 * Holds what the app tracks for one Bluetooth LE device: the platform BluetoothDevice and an RSSI
 * given at construction, an optional GATT handle, the raw scan record and a SweetBlue BleDevice.
 * scanRecord and sweetBlueDevice are public, so callers can read and assign them directly.
 */
package ph.torvanix.buddee;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.cyritro.sweetblue.BleDevice;

public class BLEDeviceInfo {
    private BluetoothDevice mBtDevice;
    private BluetoothGatt bleGatt;

    public byte[] scanRecord;

    private int mRssi;

    public BleDevice sweetBlueDevice;

    public BLEDeviceInfo(BluetoothDevice device, int rssi) {
        mBtDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBtDevice;
    }

    public void setBluetoothDevice(BluetoothDevice value) {
        mBtDevice = value;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * Replaces the stored reading, so only the latest RSSI is kept.
     */
    public void updateRssi(int rssi) {
        mRssi = rssi;
    }

    public BluetoothGatt getBleGatt() {
        return bleGatt;
    }

    public void setBleGatt(BluetoothGatt gatt) {
        bleGatt = gatt;
    }

    public BleDevice getBleDevice() { return sweetBlueDevice; }

    public void setBleDevice(BleDevice value) { }


}
