// Stand-in for the SweetBlue BLE library (package com.cyritro.sweetblue, not served by any registry):
// a characteristic read, handed to BleDevice.read.
package com.cyritro.sweetblue;

import java.util.UUID;

public class BleRead {
    final UUID charUuid;
    ReadWriteListener listener;

    public BleRead(UUID charUuid) { this.charUuid = charUuid; }

    public BleRead setReadWriteListener(ReadWriteListener listener) {
        this.listener = listener;
        return this;
    }
}
