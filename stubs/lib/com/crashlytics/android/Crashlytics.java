// Stand-in for Crashlytics (crash reporting, not served): once started by Fabric it logs uncaught
// exceptions before handing them on to the previous handler; nothing is sent anywhere.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    @Override
    protected void onStart(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("Crashlytics", "Uncaught exception in " + t.getName(), e);
                if (previous != null) previous.uncaughtException(t, e);
            }
        });
    }
}
