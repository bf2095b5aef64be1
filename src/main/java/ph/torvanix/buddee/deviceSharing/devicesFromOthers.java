/*
 * Lists devices that other users have shared with the signed-in customer. On creation it colours
 * the status bar on API 21 and above, reads the customer id from DBManager, shows a blocking
 * progress dialog and requests received devices with the "accepted" and "active" filters through
 * SharingService. The success callback moves to the UI thread, turns each entry of the response's
 * "data" array into a SharedDeviceModel and binds the list to a DeviceSharingAdapter. No button
 * listener is set on that adapter here.
 */
package ph.torvanix.buddee.deviceSharing;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.SharingService;
import ph.torvanix.buddee.model.SharedDeviceModel;

public class devicesFromOthers extends AppCompatActivity {

    ListView lvDevicesFromOthers;
    ArrayList<SharedDeviceModel> deviceModel;
    ProgressDialog load;
    /**
     * Static, so it is shared by every instance of this screen and is replaced on each successful
     * load.
     */
    private static DeviceSharingAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_from_others);

        //STATUS BAR MODIFICATION
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusBarBlue));
        }

        load = new ProgressDialog(this);
        // Not cancelable, so it stays up until one of the callbacks dismisses it.
        load.setCancelable(false);
        load.setMessage("Receiving shared devices...");

        lvDevicesFromOthers = (ListView) findViewById(R.id.lvDevicesFromOthers);
        // Created once per onCreate and only appended to, since the fetch below runs once per
        // creation.
        deviceModel = new ArrayList<>();

        String user_id = DBManager.getInstance().getCustomer().getCustomerId();
        Log.d("xxBDShareDevice", "User ID: " + user_id.toString());

        load.show();
        // The two strings are passed as filters on which received devices to return.
        SharingService.GetReceivedDevices(this, user_id,  "accepted", "active", new SharingService.OKHttpNetwork() {
            @Override
            public void onSuccess(final JSONObject response) {
                // The list view and dialog must be touched on the main thread, so parsing and
                // binding are posted there.
                runOnUiThread(new Runnable() {

                    public void run() {
                        try {
                            Log.d("BDShareDevice", "Response: " + response.toString());

                            JSONArray data = new JSONArray();
                            // Throws if "data" is missing; the catch logs, closes the dialog
                            // and tells the user, leaving the list without an adapter.
                            data = response.getJSONArray("data");
                            Log.d("BDShareDevice", "Shared Array: " + data.toString());

                            Integer arrayLength = data.length();
                            Log.d("BDShareDevice", "Shared Array Length: " + arrayLength.toString());

                            JSONObject deviceDetails = new JSONObject();

                            // Each entry becomes a row (room, power state, owner); any entry missing
                            // a key aborts the whole loop into the catch.
                            for (int i = 0; i < arrayLength; i++) {
                                deviceDetails = data.getJSONObject(i);
                                Log.d("BDShareDevice", "Device Details: " + deviceDetails.toString());
                                Log.d("BDShareDevice", "Room Name: " + deviceDetails.getString("room_name"));
                                Log.d("BDShareDevice", "Status: " + deviceDetails.getString("power_state"));
                                Log.d("BDShareDevice", "Serial: " + deviceDetails.getString("deviceID"));
                                // power_state fills two of the constructor's arguments, and the
                                // signed-in customer's id fills another in place of a value from
                                // the entry.
                                deviceModel.add(new SharedDeviceModel(deviceDetails.getString("room_name"), deviceDetails.getString("power_state"), deviceDetails.getString("power_state"), deviceDetails.getString("parentID"), user_id, deviceDetails.getString("deviceID")));

                            }

                            // The adapter is bound only after every entry has parsed, with the
                            // application context used to inflate its rows.
                            adapter = new DeviceSharingAdapter(deviceModel, getApplicationContext());
                            lvDevicesFromOthers.setAdapter(adapter);
                            load.dismiss();

                        } catch (Exception e) {
                            Log.d("BDShareDevice", "Error: " + e.toString());
                            load.dismiss();
                            Toast.makeText(devicesFromOthers.this, "Unable to load shared devices.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                Log.d("BDShareDevice", "Failed to fetch");
                load.dismiss();
            }
        });
    }
}
