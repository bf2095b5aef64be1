/*
 * Shows the advanced details of the plug stored in SmartPlugs.configureModel. onCreate puts up a
 * non-cancelable progress dialog, hides the detail fields and connects to the plug through the BLE
 * library. On success it issues six encrypted characteristic reads, and each callback decrypts its
 * value with the plug's PIN and fills a field. The shared completeCount counts finished reads. At
 * six the dialog closes, the fields are shown, and readMacAddresses starts a background thread
 * that reads the two MAC addresses over the plug's own GATT connection, paced by the
 * readPlugDetails semaphore. Those results arrive as broadcasts to mReceiver, which is registered
 * only between onResume and onPause; onDestroy closes the dialog and disconnects.
 */
package ph.torvanix.buddee.screens;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerConfig;
import com.cyritro.sweetblue.BleRead;
import com.cyritro.sweetblue.BleScanApi;
import com.cyritro.sweetblue.BleWrite;
import com.cyritro.sweetblue.utils.Uuids;

import ph.torvanix.buddee.GenericModelAdapter;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.ble.SmartPlugBleService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.SmartPlug;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AdvanceActivity extends AppCompatActivity{

    /**
     * Connection opened in onCreate and closed in onDestroy.
     */
    BleDevice bleDevice;
    TextView plugid;
    Button  factory_rest, update_firmware, show_yourself, dont_show;
    TextView  model, serialnumber, rfboard, powerboard, cc2, cc3, wifi, bl;
    GenericModelAdapter adapter;
    /**
     * The plug being inspected, read from the SmartPlugs singleton; it supplies the device id, the
     * PIN used for decryption, its service-side device and its characteristic map.
     */
    SmartPlug testModel;
    BleManagerConfig config;
    BleManager bleManager;
    String txtplugid, plugmodel, rftext, powerboardtext, cc2text, cc3text, wifimac, blmac, user_id, serial;
    ProgressDialog dialog;
    /**
     * Incremented by every ReadCharacteristic callback, whether it succeeded or failed, and by
     * each mReceiver branch. The reveal step tests for exactly 6, so it runs only when the count
     * lands on that value.
     */
    Integer completeCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_advanced);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dialog = new ProgressDialog(this);
        // Because the dialog cannot be cancelled, it closes only when the sixth read finishes,
        // when the connection fails, or in onDestroy.
        dialog.setCancelable(false);
        dialog.setMessage("Loading details...");
        dialog.show();

        plugid = (TextView)findViewById(R.id.plug_id);
        model = (TextView)findViewById(R.id.model);
        serialnumber = (TextView)findViewById(R.id.serial_num);
        rfboard = (TextView)findViewById(R.id.rf_version);
        powerboard = (TextView)findViewById(R.id.power_version);
        cc2 = (TextView)findViewById(R.id.cc25_firmware);
        cc3 = (TextView)findViewById(R.id.cc32_firmware);
        wifi = (TextView)findViewById(R.id.wifi_mac);
        bl = (TextView)findViewById(R.id.bl_mac);

        // Alpha 0 keeps each view's space in the layout but hides it, so partly loaded values are
        // never seen; all fields become visible together later.
        plugid.setAlpha(0);
        model.setAlpha(0);
        serialnumber.setAlpha(0);
        rfboard.setAlpha(0);
        powerboard.setAlpha(0);
        cc2.setAlpha(0);
        cc3.setAlpha(0);
        wifi.setAlpha(0);
        bl.setAlpha(0);

        factory_rest = (Button)findViewById(R.id.factory_rest);
        update_firmware = (Button)findViewById(R.id.update_firmware);
        show_yourself = (Button)findViewById(R.id.show_yourself);
        dont_show = (Button)findViewById(R.id.dont_show_yourself);

        testModel = SmartPlugs.getInstance().configureModel;
        Log.d("advanced_ble",testModel.getDeviceId());

        // The same config is passed to both BleManager.get and newDevice.
        config = new BleManagerConfig();
        config.alwaysUseAutoConnect = true;
        config.scanApi = BleScanApi.CLASSIC;
        bleManager = BleManager.get(AdvanceActivity.this, config);
        bleDevice = bleManager.newDevice(testModel.getDeviceId(),config);
        // Runs before connect, so the connection starts from a refreshed GATT database.
        bleDevice.refreshGattDatabase();
        // If the connection fails, only the dialog closes; the fields stay at alpha 0, so the
        // screen shows no details.
        bleDevice.connect(event -> {
            if(event.wasSuccess()){
                Log.d("advanced_ble","successfully connected to device");
                plugid.setText(testModel.getDeviceId());
                // The six reads are issued back to back, and each is given the TextView it fills.
                // The order does not matter, because the reveal depends only on the count.
                ReadCharacteristic(SmartPlugs.plugCharacteristics.MODEL.toString(), testModel.getPin(), bleDevice, model);
                ReadCharacteristic(SmartPlugs.plugCharacteristics.SERIAL_NUMBER.toString(), testModel.getPin(), bleDevice, serialnumber);
                ReadCharacteristic(SmartPlugs.plugCharacteristics.CC3200_SERIAL.toString(), testModel.getPin(), bleDevice, cc3);
                ReadCharacteristic(SmartPlugs.plugCharacteristics.CC2451_SERIAL.toString(), testModel.getPin(), bleDevice, cc2);
                ReadCharacteristic(SmartPlugs.plugCharacteristics.RF_HARDWARE.toString(), testModel.getPin(), bleDevice, rfboard);
                ReadCharacteristic(SmartPlugs.plugCharacteristics.POWER_BOARD_VERSION.toString(), testModel.getPin(), bleDevice, powerboard);
            }else {
                Log.d("advanced_ble","unsuccessful");
                dialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        Log.d("EventTracker","AdvanceActivity Back - AdvanceActivityMenu Button Clicked!");
        // Simulate a back key press
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the pair stays balanced; broadcasts sent
        // while the activity is paused are not received.
        registerReceiver(mReceiver, new IntentFilter("com.tio.ble.ACTION_AVAILABLE"));
        Log.d("PageTracker","Advanced_Settings_Page");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AdvanceActivity.this);
        mFirebaseAnalytics.setCurrentScreen(AdvanceActivity.this, "Advanced_Settings_Page", "Advanced");
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also covers leaving the screen before the reads finish, while the dialog is still
        // showing.
        dialog.dismiss();
        bleDevice.disconnect();
    }

    /**
     * Builds a read for one characteristic UUID string and queues it on the device. The listener
     * decrypts the returned bytes with the PIN and writes the result into the given TextView. A
     * failed read leaves the text unchanged but still counts, so one failure cannot hold the
     * dialog open. Example: five successes and one failure bring completeCount to 6, the dialog
     * closes, and the failed field shows its layout text.
     */
    private void ReadCharacteristic(String char_uuid, String pin, BleDevice device, TextView text){
        BleRead test_read = new BleRead(Uuids.fromString(char_uuid));
        test_read.setReadWriteListener(event -> {
            if(event.wasSuccess()){
                // decryptData's result is cast to CharSequence for setText; the false flag is
                // passed through as-is.
                text.setText((CharSequence) SmartPlugs.decryptData(event.data(),false,pin));
            }else {
                Log.d("advanced_ble","failed read");
            }
            completeCount++;
            // Reveal all fields once the six reads have finished
            if(completeCount == 6){
                dialog.dismiss();
                plugid.setAlpha(1.0f);
                model.setAlpha(1.0f);
                serialnumber.setAlpha(1.0f);
                rfboard.setAlpha(1.0f);
                powerboard.setAlpha(1.0f);
                cc2.setAlpha(1.0f);
                cc3.setAlpha(1.0f);
                wifi.setAlpha(1.0f);
                bl.setAlpha(1.0f);
                // Started only after the six reads, so the MAC reads do not overlap them.
                readMacAddresses();
            }
        });
        // Only queues the read; the listener above runs when it completes.
        device.read(test_read);
    }

    /**
     * The Wi-Fi and Bluetooth MAC addresses are read over the plug's service connection, one at a
     * time as its readPlugDetails lock allows; mReceiver shows them as they arrive.
     */
    private void readMacAddresses() {
        // Without a service-side device or its GATT connection there is nothing to read through,
        // so the MAC fields keep their layout text.
        if (testModel.getDevice() == null || testModel.getDevice().getBleGatt() == null) return;
        // Runs off the main thread because each tryAcquire can block for up to 10 seconds.
        new Thread(() -> {
            try {
                for (SmartPlugs.plugCharacteristics c : new SmartPlugs.plugCharacteristics[]{
                        SmartPlugs.plugCharacteristics.WIFI_MAC_ADDRESS, SmartPlugs.plugCharacteristics.BLUETOOTH_MAC_ADDRESS}) {
                    // The boolean result is not checked, so after a 10-second wait the read is
                    // issued anyway. Each permit is handed back by the matching mReceiver branch.
                    SmartPlugBleService.readPlugDetails.tryAcquire(10, TimeUnit.SECONDS);
                    // charMap is keyed by UUID, so the enum's string is parsed first.
                    testModel.getDevice().getBleGatt().readCharacteristic(testModel.charMap.get(UUID.fromString(c.toString())));
                }
            } catch (Exception e) {
                Log.d("advanced_ble", "MAC address read failed: " + e);
            }
        }).start();
    }

    private void WriteCharacteristics(String char_uuid, String content){
        Log.d("RDSW","WriteCharacteristics: "+content);
        BleWrite write = new BleWrite(Uuids.fromString(char_uuid));
        write.setBytes(SmartPlugs.encryptData(content,32, "193642"));
        write.setReadWriteListener(event -> {
            if(event.wasSuccess()){
                Log.d("RDSW","WriteCharacteristics: "+content);
            }else{
                Log.d("RDSW","WriteCharacteristics Failed: ");
            }
        });
    }

    /**
     * Receives characteristic values broadcast under the ACTION_AVAILABLE action. It matches the
     * "uuid" extra case-insensitively against each characteristic's string, decrypts the "data"
     * extra with the PIN, stores and displays the value, releases one readPlugDetails permit and
     * counts the result. Because it is registered without a handler, it runs on the main thread
     * and can set views directly. A missing or unmatched uuid is ignored and releases no permit.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.tio.ble.ACTION_AVAILABLE")){
                Log.d("test","ADV - PIN received");
                if(intent.getStringExtra("uuid") != null){
                    if(intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.MODEL.toString())){
                        Log.d("mRECEIVER model",(String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, testModel.getPin()));
                        plugmodel = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, testModel.getPin());
                        // The release comes before the UI update, so the next read waiting on the
                        // semaphore can go ahead at once.
                        SmartPlugBleService.readPlugDetails.release();
                        model.setText(plugmodel);
                        completeCount++;

                    }else if(intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.RF_HARDWARE.toString())){
                        Log.d("mRECEIVER rfhardware",(String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, testModel.getPin()));
                        rftext = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, testModel.getPin());
                        SmartPlugBleService.readPlugDetails.release();
                        rfboard.setText(rftext);
                        completeCount++;

                    }else if(intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.POWER_BOARD_VERSION.toString())){
                        Log.d("mRECEIVER pboard",(String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, testModel.getPin()));
                        powerboardtext = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, testModel.getPin());
                        SmartPlugBleService.readPlugDetails.release();
                        powerboard.setText(powerboardtext);
                        completeCount++;

                    }else if(intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.CC2451_SERIAL.toString())){
                        Log.d("mRECEIVER 2351 SERIAL",(String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, testModel.getPin()));
                        cc2text = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, testModel.getPin());
                        SmartPlugBleService.readPlugDetails.release();
                        cc2.setText(cc2text);
                        completeCount++;

                    }else if(intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.CC3200_SERIAL.toString())){
                        Log.d("mRECEIVER 3200 SERIAL",(String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, testModel.getPin()));
                        cc3text = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, testModel.getPin());
                        SmartPlugBleService.readPlugDetails.release();
                        cc3.setText(cc3text);
                        completeCount++;

                    }else if(intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.SERIAL_NUMBER.toString())){
                        Log.d("mRECEIVER SERIAL",(String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, testModel.getPin()));
                        String serialText = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, testModel.getPin());
                        SmartPlugBleService.readPlugDetails.release();
                        serialnumber.setText(serialText);
                        completeCount++;

                    }else if(intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.WIFI_MAC_ADDRESS.toString())){
                        // The MAC branches decode with decryptHex instead of decryptData, and the
                        // result is trimmed before display.
                        Log.d("mRECEIVER WIFI",SmartPlugs.decryptHex(intent.getByteArrayExtra("data"),testModel.getPin()));
                        wifimac = SmartPlugs.decryptHex(intent.getByteArrayExtra("data"),testModel.getPin());
                        wifimac = wifimac.trim();
                        SmartPlugBleService.readPlugDetails.release();
                        wifi.setText(wifimac);
                        completeCount++;

                    }else if(intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.BLUETOOTH_MAC_ADDRESS.toString())){
                        Log.d("mRECEIVER BL",SmartPlugs.decryptHex(intent.getByteArrayExtra("data"),testModel.getPin()));
                        blmac = SmartPlugs.decryptHex(intent.getByteArrayExtra("data"),testModel.getPin());
                        blmac = blmac.trim();
                        // This release frees the permit the background loop would need for any
                        // further read.
                        SmartPlugBleService.readPlugDetails.release();
                        bl.setText(blmac);
                        completeCount++;

                    }

                }
            }
        }
    };
}
