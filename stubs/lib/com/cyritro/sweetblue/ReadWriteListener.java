// Stand-in for the SweetBlue BLE library (package com.cyritro.sweetblue, not served by any registry):
// result of a BleRead / BleWrite.
package com.cyritro.sweetblue;

import java.util.UUID;

public interface ReadWriteListener {

    void onEvent(ReadWriteEvent e);

    class ReadWriteEvent {
        private final UUID uuid;
        private final byte[] data;
        private final boolean success;

        ReadWriteEvent(UUID uuid, byte[] data, boolean success) {
            this.uuid = uuid;
            this.data = data;
            this.success = success;
        }

        public boolean wasSuccess() { return success; }

        public byte[] data() { return data == null ? new byte[0] : data; }

        public UUID charUuid() { return uuid; }
    }
}
