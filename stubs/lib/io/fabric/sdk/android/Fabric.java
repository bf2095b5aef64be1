// Stand-in for Fabric (crash reporting, not served): with() starts each kit once per kit class and
// keeps it; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {

    private static Fabric singleton;

    private final Map<Class<?>, Kit> mKits = new LinkedHashMap<>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) singleton = new Fabric();
        for (Kit kit : kits) {
            if (!singleton.mKits.containsKey(kit.getClass())) {
                singleton.mKits.put(kit.getClass(), kit);
                kit.onStart(context.getApplicationContext());
            }
        }
        return singleton;
    }
}
