/*
 * Connects to each BLE device that the scan reports as newly discovered. Once the connection
 * succeeds, it builds a serial-number read whose listener shows a long toast over the owning
 * activity when the read succeeds.
 */
package ph.torvanix.buddee;

import android.widget.Toast;

import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleRead;
import com.cyritro.sweetblue.DiscoveryListener;
import com.cyritro.sweetblue.ReadWriteListener;
import com.cyritro.sweetblue.utils.Uuids;

class DeviceDiscoveryListener implements DiscoveryListener {
    /**
     * Context for the toast shown from the nested read callback.
     */
    final SweetBlueActivity activity;

    DeviceDiscoveryListener(SweetBlueActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEvent(DiscoveryEvent e) {
        // Only the discovery event acts; every other lifecycle event is ignored.
        if (e.was(LifeCycle.DISCOVERED)) {
            final BleDevice device = e.device();
            device.connect(deviceConnectEvent -> {
                if (deviceConnectEvent.wasSuccess()) {
                    BleRead bleSerialNumberRead = new BleRead(Uuids.SERIAL_NUMBER);
                    bleSerialNumberRead.setReadWriteListener((ReadWriteListener.ReadWriteEvent readEvent) -> {
                        if (readEvent.wasSuccess()) {
                            Toast.makeText(activity, "MOJO!!!!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }
    }

}
