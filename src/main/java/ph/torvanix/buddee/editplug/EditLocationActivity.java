/*
 * Finds the plug being edited, first among SmartPlugs' BLE devices and then in the database, and
 * makes it SmartPlugs' configureModel. It lists all saved locations and remembers the index of the
 * plug's current one. Next writes the picked index, or the current one, plus an edit flag into
 * shared preferences, then moves on to EditDeviceDetails.
 */
package ph.torvanix.buddee.editplug;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import io.realm.RealmResults;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.Location;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.setup.SetupCustomAdapter;

/**
 * First step of editing a plug (MainActivity's edit item, extra "deviceId"): lists the saved
 * locations and keeps the plug's current one unless another is picked. Next stores the chosen
 * position for EditDeviceDetails, which edits SmartPlugs' configureModel.
 */
public class EditLocationActivity extends AppCompatActivity {

    /**
     * SharedPreferences file where the chosen location position and the edit flag are written.
     */
    final String PREFS_FILENAME = "ph.torvanix.buddee.prefs";
    SetupCustomAdapter adapter;
    /**
     * Stays -1 when the plug is unknown, has no location, or its location name matches no saved
     * location.
     */
    int currentPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_location);
        String deviceId = getIntent().getStringExtra("deviceId");
        SmartPlug plug = null;
        // The live BLE list is checked first; if several entries share the id, the last match
        // wins.
        for (SmartPlug p : SmartPlugs.getInstance().getBleDevices()) {
            if (p.getDeviceId() != null && p.getDeviceId().equals(deviceId)) {
                plug = p;
            }
        }
        if (plug == null) {
            plug = DBManager.getInstance().getSmartPlug(deviceId);
        }
        // If no plug is found, configureModel keeps whatever value it had before.
        if (plug != null) {
            SmartPlugs.getInstance().configureModel = plug;
        }

        RealmResults<Location> locations = DBManager.getInstance().getAllLocations();
        // Matching is by location name, so with duplicate names the last matching index wins.
        for (int i = 0; plug != null && plug.getLocation() != null && i < locations.size(); i++) {
            if (locations.get(i).getName().equals(plug.getLocation().getName())) {
                currentPos = i;
            }
        }
        adapter = new SetupCustomAdapter(locations, this);
        ((ListView) findViewById(R.id.location_list)).setAdapter(adapter);

        Button next = (Button) findViewById(R.id.btn_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row picked in the list wins over the current location; pos can still be -1
                // when neither exists.
                int pos = adapter.getSelectedPos() != -1 ? adapter.getSelectedPos() : currentPos;
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_FILENAME, 0).edit();
                // Marks the next step as an edit of an existing plug rather than a new setup.
                editor.putBoolean("session:fromEditPlug", true);
                editor.putInt("session:fromEditPlugPosition", pos);
                // apply updates the in-memory preferences at once, so the next activity reads the
                // new values even before the disk write ends.
                editor.apply();
                startActivity(new Intent(EditLocationActivity.this, EditDeviceDetails.class));
                // Finishing means Back from the next step does not return to this list.
                finish();
            }
        });
    }
}
