/*
 * Test screen for the SweetBlue library. It runs the library's Bluetooth enabling flow and, once
 * that flow is done, starts a 10-second scan. Every scan result is appended to the text view, and
 * only devices whose normalized name contains "Buddee" are acknowledged. Discovery events go to
 * DeviceDiscoveryListener, which connects to each device.
 */
package ph.torvanix.buddee;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.cyritro.sweetblue.DiscoveryListener;
import com.cyritro.sweetblue.ScanFilter;
import com.cyritro.sweetblue.utils.BluetoothEnabler;
import com.cyritro.sweetblue.utils.Interval;

public class SweetBlueActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sweet_blue);
        final TextView tv = findViewById(R.id.txt_devices);
        Toast.makeText(this,"Testing sweetblue library", Toast.LENGTH_SHORT).show();
        Log.d("sb-tst","testing for sweetblue library");




        final ScanFilter scanFilter = new ScanFilter() {

            @Override public Please onEvent(ScanEvent e)
            {
                tv.append(e.macAddress()+" : "+e.name_normalized().toString()+" - "+e.name_normalized()+"\n");
                // Acknowledging tells the manager to report the device as discovered; every other
                // device only appears in the text view.
                return Please.acknowledgeIf(e.name_normalized().contains("Buddee"));
            }
        };

        DiscoveryListener discoveryListener = new DiscoveryListener() {
            @Override
            public void onEvent(DiscoveryEvent e) {
                Log.d("sb-tst", "discovered " +e.macAddress().toString()+" - "+e.device().getName_native());
            }
        };
        final DiscoveryListener deviceDiscoveryListener = new DeviceDiscoveryListener(this);


        BluetoothEnabler.start(this, new BluetoothEnabler.DefaultBluetoothEnablerFilter() {

            @Override public Please onEvent(BluetoothEnablerEvent e)
            {
                if( e.isDone() )
                {
                    // The scan starts only once the enabler flow reports that it is done, and it
                    // runs for 10 seconds.
                    e.bleManager().startScan(Interval.secs(10.0), scanFilter, deviceDiscoveryListener);
                }

                // Handing every event back to the default filter lets it carry out the rest of the
                // enabling flow.
                return super.onEvent(e);
            }
        });
    }
}
