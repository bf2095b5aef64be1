/*
 * Collects where a plug goes and what is plugged into it. The user either types a new location or
 * picks a saved one, and must name a room and choose the appliance details from four spinners. On
 * Next, a typed location is reused by name or created, and the location, room and a new appliance
 * are set on SmartPlugs' configureModel before ConfigureWifiActivity opens. The screen is not
 * finished, so going back and pressing Next again overwrites those fields.
 */
package ph.torvanix.buddee.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Date;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.Appliance;
import ph.torvanix.buddee.model.Location;
import ph.torvanix.buddee.model.SmartPlug;

/**
 * Adding a plug, between pairing (ConnectPlugActivity) and Wi-Fi set-up (ConfigureWifiActivity):
 * the user picks a saved location or types a new one, names the room and says which appliance is
 * plugged in. All of it goes on SmartPlugs' configureModel, which ConfigureWifiActivity saves and
 * registers.
 */
public class AddLocationActivity extends AppCompatActivity {

    /**
     * Lists the saved locations, and its getSelectedPos returns -1 while no row is picked.
     */
    SetupCustomAdapter adapter;
    EditText locationName, street, city, province, roomName;
    Spinner appliance, brand, type, capacity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_location);
        adapter = new SetupCustomAdapter(DBManager.getInstance().getAllLocations(), this);
        ((ListView) findViewById(R.id.location_list)).setAdapter(adapter);
        locationName = (EditText) findViewById(R.id.txt_location_name);
        street = (EditText) findViewById(R.id.txt_street);
        city = (EditText) findViewById(R.id.txt_city);
        province = (EditText) findViewById(R.id.txt_province);
        roomName = (EditText) findViewById(R.id.txt_roomname);
        appliance = spinner(R.id.spn_appliance, R.array.appliance_array);
        brand = spinner(R.id.spn_brand, R.array.brand_array);
        type = spinner(R.id.spn_type, R.array.types_array);
        capacity = spinner(R.id.spn_capacity, R.array.capacity_array);

        Button next = (Button) findViewById(R.id.btn_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = locationName.getText().toString().trim();
                // Either a typed location name or a picked row is enough, but the room name is
                // always required. For example, a picked row with a blank room name is rejected.
                if ((name.isEmpty() && adapter.getSelectedPos() == -1) || roomName.getText().toString().trim().isEmpty()) {
                    showPrompt("Choose or add a location and enter the room name.");
                    return;
                }
                Location location;
                // A typed name takes precedence over a picked row.
                if (!name.isEmpty()) {
                    // An existing location with the same name is reused, and the street, city and
                    // province just typed are ignored.
                    location = DBManager.getInstance().getLocation(name);
                    if (location == null) {
                        // The address joins the three fields even when they are empty. For
                        // example, "A St", "" and "B" give "A St, , B".
                        String address = street.getText() + ", " + city.getText() + ", " + province.getText();
                        DBManager.getInstance().setNewLocation(name, city.getText().toString(), street.getText().toString(),
                                province.getText().toString(), address);
                        // The location is read back by name so the model holds the stored object
                        // rather than a detached copy.
                        location = DBManager.getInstance().getLocation(name);
                    }
                } else {
                    location = adapter.getItem(adapter.getSelectedPos());
                }

                // A new appliance is built on every Next. The capacity goes into misc, the model
                // is left empty, and the purchase date is the current time.
                Appliance a = new Appliance();
                a.setApplianceName(appliance.getSelectedItem().toString());
                a.setBrand(brand.getSelectedItem().toString());
                a.setApplianceType(type.getSelectedItem().toString());
                a.setMisc(capacity.getSelectedItem().toString());
                a.setModel("");
                a.setPurchaseDate(new Date());
                // configureModel is shared with the rest of setup and must already exist, having
                // been created before this screen opens.
                SmartPlug model = SmartPlugs.getInstance().configureModel;
                model.setLocation(location);
                model.setRoomName(roomName.getText().toString().trim());
                model.setAppliance(a);
                startActivity(new Intent(AddLocationActivity.this, ConfigureWifiActivity.class));
            }
        });
    }

    /**
     * Binds a spinner to a string array, so its first item is selected until the user changes it.
     */
    private Spinner spinner(int id, int array) {
        Spinner s = (Spinner) findViewById(id);
        ArrayAdapter<CharSequence> a = ArrayAdapter.createFromResource(this, array, android.R.layout.simple_spinner_item);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(a);
        return s;
    }

    /**
     * The OK handler is empty, so the dialog only closes.
     */
    private void showPrompt(String msg) {
        new AlertDialog.Builder(this).setTitle("Warning").setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
}
