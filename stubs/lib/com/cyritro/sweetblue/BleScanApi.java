// Stand-in for the SweetBlue BLE library (package com.cyritro.sweetblue, not served by any registry):
// which scan API the manager uses. Written from the app's calls; scans go through android.bluetooth.
package com.cyritro.sweetblue;

public enum BleScanApi {
    CLASSIC
}
