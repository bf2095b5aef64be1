// Stand-in for the SweetBlue BLE library (package com.cyritro.sweetblue, not served by any registry):
// the manager settings the app sets. Also passed as the device settings of BleManager.newDevice.
package com.cyritro.sweetblue;

public class BleManagerConfig {
    /** Devices connect with android's autoConnect flag. */
    public boolean alwaysUseAutoConnect = false;
    public BleScanApi scanApi = BleScanApi.CLASSIC;
}
