// Stand-in for the SweetBlue BLE library (package com.cyritro.sweetblue, not served by any registry):
// UUID constants and parsing.
package com.cyritro.sweetblue.utils;

import java.util.UUID;

public class Uuids {
    /** The Bluetooth SIG "Serial Number String" characteristic, 0x2A25. */
    public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    public static UUID fromString(String value) { return UUID.fromString(value); }
}
