// Stand-in for the SweetBlue BLE library (package com.cyritro.sweetblue, not served by any registry):
// receives the devices a scan acknowledged, on the main thread.
package com.cyritro.sweetblue;

public interface DiscoveryListener {

    void onEvent(DiscoveryEvent e);

    enum LifeCycle { DISCOVERED, REDISCOVERED, UNDISCOVERED }

    class DiscoveryEvent {
        private final BleDevice device;
        private final LifeCycle lifeCycle;
        private final int rssi;

        DiscoveryEvent(BleDevice device, LifeCycle lifeCycle, int rssi) {
            this.device = device;
            this.lifeCycle = lifeCycle;
            this.rssi = rssi;
        }

        public boolean was(LifeCycle state) { return lifeCycle == state; }

        public BleDevice device() { return device; }

        public String macAddress() { return device.getMacAddress(); }

        public int rssi() { return rssi; }
    }
}
