// Stand-in for the SweetBlue BLE library (package com.cyritro.sweetblue, not served by any registry):
// walks the stages a scan needs (Bluetooth on, location permission) and reports each to the filter;
// the last event isDone(). Written from the app's calls, over android.bluetooth.
package com.cyritro.sweetblue.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerConfig;
import com.cyritro.sweetblue.R;

public class BluetoothEnabler {

    public interface BluetoothEnablerFilter {

        Please onEvent(BluetoothEnablerEvent e);

        /**
         * There is no stage for turning on Location Services here, unlike SweetBlue's enabler,
         * which also checks and asks for that before DONE.
         */
        enum Stage { BLUETOOTH, LOCATION_PERMISSION, DONE }

        class BluetoothEnablerEvent {
            private final Stage stage;
            private final BleManager manager;

            BluetoothEnablerEvent(Stage stage, BleManager manager) {
                this.stage = stage;
                this.manager = manager;
            }

            public boolean isDone() { return stage == Stage.DONE; }

            public Stage stage() { return stage; }

            public BleManager bleManager() { return manager; }

            @Override
            public String toString() { return "BluetoothEnablerEvent(" + stage + ")"; }
        }

        class Please {
            final boolean next;

            private Please(boolean next) { this.next = next; }

            /** Do what the stage needs (ask to turn Bluetooth on, ask for the permission). */
            public static Please doNext() { return new Please(true); }

            public static Please stop() { return new Please(false); }
        }
    }

    /** Asks for whatever is missing, then goes on. */
    public static class DefaultBluetoothEnablerFilter implements BluetoothEnablerFilter {
        @Override
        public Please onEvent(BluetoothEnablerEvent e) {
            return e.isDone() ? Please.stop() : Please.doNext();
        }
    }

    private final Activity activity;
    private final BluetoothEnablerFilter filter;
    private final BleManager manager;

    private BluetoothEnabler(Activity activity, BluetoothEnablerFilter filter) {
        this.activity = activity;
        this.filter = filter;
        this.manager = BleManager.get(activity, new BleManagerConfig());
    }

    public static BluetoothEnabler start(Activity activity, BluetoothEnablerFilter filter) {
        BluetoothEnabler enabler = new BluetoothEnabler(activity, filter);
        enabler.bluetoothStage();
        return enabler;
    }

    private void bluetoothStage() {
        BluetoothManager bm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        if (adapter == null || adapter.isEnabled()) {
            permissionStage();
            return;
        }
        if (!filter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(BluetoothEnablerFilter.Stage.BLUETOOTH, manager)).next) {
            return;
        }
        // goes on once the adapter reports STATE_ON
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    context.unregisterReceiver(this);
                    permissionStage();
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    private void permissionStage() {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && filter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(BluetoothEnablerFilter.Stage.LOCATION_PERMISSION, manager)).next) {
            Toast.makeText(activity, R.string.sb_location_permission_toast, Toast.LENGTH_LONG).show();
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        // DONE is sent at once, right after the permission request is made and before the user
        // answers it, unlike SweetBlue's enabler, which waits for the answer before going on.
        filter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(BluetoothEnablerFilter.Stage.DONE, manager));
    }
}
