// Stand-in for the SweetBlue BLE library (package com.cyritro.sweetblue, not served by any registry):
// a characteristic write with its bytes.
package com.cyritro.sweetblue;

import java.util.UUID;

public class BleWrite {
    final UUID charUuid;
    byte[] bytes;
    ReadWriteListener listener;

    public BleWrite(UUID charUuid) { this.charUuid = charUuid; }

    public BleWrite setBytes(byte[] bytes) {
        this.bytes = bytes;
        return this;
    }

    public BleWrite setReadWriteListener(ReadWriteListener listener) {
        this.listener = listener;
        return this;
    }
}
