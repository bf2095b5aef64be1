// Stand-in for the SweetBlue BLE library (package com.cyritro.sweetblue, not served by any registry):
// decides which scanned devices become BleDevices and reach the DiscoveryListener.
package com.cyritro.sweetblue;

import java.util.Locale;

public interface ScanFilter {

    Please onEvent(ScanEvent e);

    class ScanEvent {
        private final String name;
        private final String mac;
        private final int rssi;

        ScanEvent(String name, String mac, int rssi) {
            this.name = name == null ? "" : name;
            this.mac = mac;
            this.rssi = rssi;
        }

        /** The name the device advertises, "" when it has none. */
        public String name_native() { return name; }

        /** Lower case, only the part before the first '-'. */
        public String name_normalized() {
            int dash = name.indexOf('-');
            return (dash < 0 ? name : name.substring(0, dash)).trim().toLowerCase(Locale.US);
        }

        public String macAddress() { return mac; }

        public int rssi() { return rssi; }
    }

    class Please {
        final boolean ack;

        private Please(boolean ack) { this.ack = ack; }

        public static Please acknowledgeIf(boolean condition) { return new Please(condition); }
    }
}
