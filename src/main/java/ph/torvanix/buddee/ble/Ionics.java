/*
 * A deprecated test screen for talking directly to one plug over Bluetooth LE. It lists the plug's
 * characteristic UUIDs in a spinner and offers three buttons that read the selected
 * characteristic, write hex-parsed bytes to it, or write raw text to it. All of this goes through
 * the GATT of the plug held in SmartPlugs.getInstance().configureModel. A broadcast receiver is
 * built in onCreate, registered in onResume and unregistered in onPause, so it only listens for
 * "com.tio.ble.ACTION_AVAILABLE" intents while the screen is in the foreground.
 */
package ph.torvanix.buddee.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ph.torvanix.buddee.PlugsFragment;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.model.SmartPlug;

@Deprecated
public class Ionics extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    ArrayAdapter<String> adapter;
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ionics);

        final Spinner spinner = (Spinner) findViewById(R.id.ble_spinner);
        spinner.setOnItemSelectedListener(this);
        // The spinner shows each constant's toString, which is its UUID string, so a selected item
        // can be parsed straight back with UUID.fromString in the click handlers.
        List<SmartPlugs.plugCharacteristics> characteristics = Arrays.asList(SmartPlugs.plugCharacteristics
                .values());

        List<String> list = new ArrayList<String>();

        for(SmartPlugs.plugCharacteristics ch : characteristics){
            list.add(ch.toString());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);


        final Button button = (Button) findViewById(R.id.read);

        // The plug to test must already be stored in configureModel before this activity starts,
        // because its device is dereferenced right away for the address log.
        final SmartPlug model = SmartPlugs.getInstance().configureModel;

        Log.d("test", "address is" + model.getDevice().getBluetoothDevice().getAddress());

        // The map is captured once here, so a later change to model.charMap is not seen. Each
        // click handler returns early when it is null, so all three buttons do nothing if no
        // characteristics were mapped.
        final Map<UUID, BluetoothGattCharacteristic> charMap = model.charMap;

        if(charMap == null){
            Log.d("test", "map is null");
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (charMap == null) return;
                //read characteristic
                String value = spinner.getSelectedItem().toString();

                UUID uuid = UUID.fromString(value);

                BluetoothGattCharacteristic characteristic = charMap.get(uuid);

                // readCharacteristic only starts an asynchronous read; the value comes back later
                // through the GATT callback, not as a return value here.
                model.getDevice().getBleGatt().readCharacteristic(characteristic);

            }
        });

        final EditText writeInput = (EditText) findViewById(R.id.ble_write);

        final TextView readView = (TextView) findViewById(R.id.ble_read);

        //hex write
        Button hexButton = (Button) findViewById(R.id.write_hex);
        hexButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (charMap == null) return;
                String value = spinner.getSelectedItem().toString();

                BluetoothGattCharacteristic characteristic = charMap.get(UUID.fromString(value));

                UUID one = UUID.fromString(value);
                UUID two = UUID.fromString(SmartPlugs.plugCharacteristics.SCHEDULE_AM.toString());
                UUID three = UUID.fromString(SmartPlugs.plugCharacteristics.SCHEDULE_PM.toString());



                String text = writeInput.getText().toString();

                final String patternStr = "-?[0-9a-fA-F]+";
                // Input that is not all hex digits (with an optional leading minus) skips the
                // write silently. For example, "ABC" has odd length 3, so it is sent as "0ABC",
                // which is two bytes.
                if (text.matches(patternStr)) {
                    //then write characteristic, two hex digits a byte (an odd count gets a leading 0)
                    characteristic.setValue(PlugsFragment.hexStringToByteArray(text.length() % 2 == 0 ? text : "0" + text));
                    model.getDevice().getBleGatt().writeCharacteristic(characteristic);
                }
            }
        });

        //string write
        Button stringButton = (Button) findViewById(R.id.write_string);
        stringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (charMap == null) return;
                String value = spinner.getSelectedItem().toString();

                // The characteristic is looked up again on every click, so the spinner's current
                // selection is always the target.
                BluetoothGattCharacteristic characteristic = charMap.get(UUID.fromString(value));

                UUID one = UUID.fromString(value);
                UUID two = UUID.fromString(SmartPlugs.plugCharacteristics.WIFI_SSID.toString());
                UUID three = UUID.fromString(SmartPlugs.plugCharacteristics.WIFI_PASSWORD.toString());



                String text = writeInput.getText().toString();

                //then write characteristic
                characteristic.setValue(text);
                // setValue(String) stores the text's bytes as they are, with no encryption or
                // padding, unlike the SmartPlugs encrypt helpers.
                model.getDevice().getBleGatt().writeCharacteristic(characteristic);

            }
        });


        final TextView logView = (TextView) findViewById(R.id.log_view);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Only this action is acted on, and it matches the single action in the filter
                // registered in onResume.
                if (action.equalsIgnoreCase("com.tio.ble.ACTION_AVAILABLE")) {
                    String uuid = intent.getStringExtra("uuid");
                    byte[] data = intent.getByteArrayExtra("data");

                    if (uuid.equalsIgnoreCase(SmartPlugs.plugCharacteristics.REALTIME_DATA.toString())) {

                        if (logView.getText().length() == 1000)
                        {
                            logView.setText("");
                        }

                    }

                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps the two calls balanced on every
        // resume and pause cycle.
        final IntentFilter intentFilter = new IntentFilter("com.tio.ble.ACTION_AVAILABLE");
        this.registerReceiver(broadcastReceiver, intentFilter);
    }


    @Override
    public void onPause() {
        super.onPause();

        this.unregisterReceiver(broadcastReceiver);
    }



    /**
     * Selection changes need no handling, because each button reads spinner.getSelectedItem() at
     * the moment it is clicked.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
