// Stand-in for the SweetBlue BLE library (package com.cyritro.sweetblue, not served by any registry):
// result of BleDevice.connect.
package com.cyritro.sweetblue;

public interface DeviceConnectListener {

    void onEvent(ConnectEvent e);

    class ConnectEvent {
        private final BleDevice device;
        private final boolean success;

        ConnectEvent(BleDevice device, boolean success) {
            this.device = device;
            this.success = success;
        }

        public boolean wasSuccess() { return success; }

        public BleDevice device() { return device; }
    }
}
