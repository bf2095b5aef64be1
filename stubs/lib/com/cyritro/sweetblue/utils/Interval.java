// Stand-in for the SweetBlue BLE library (package com.cyritro.sweetblue, not served by any registry):
// a length of time.
package com.cyritro.sweetblue.utils;

public class Interval {
    private final long millis;

    private Interval(long millis) { this.millis = millis; }

    public static Interval secs(double seconds) { return new Interval(Math.round(seconds * 1000d)); }

    public long millis() { return millis; }
}
