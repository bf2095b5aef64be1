// Stand-in for Google app indexing's AppIndex (not served): the API a client is built with, and an
// AppIndexApi that only logs the actions of a connected client (there is no index to send them to).
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void start(GoogleApiClient client, Action action) {
            report("start", client, action);
        }

        @Override
        public void end(GoogleApiClient client, Action action) {
            report("end", client, action);
        }
    };

    private static void report(String what, GoogleApiClient client, Action action) {
        if (!client.isConnected()) {
            Log.w("AppIndex", what + ": client not connected");
            return;
        }
        Thing thing = action.getObject();
        Log.d("AppIndex", what + " " + action.getType() + " " + (thing == null ? "" : thing.getName() + " " + thing.getUrl())
                + " " + action.getActionStatus());
    }

    private AppIndex() {
    }
}
