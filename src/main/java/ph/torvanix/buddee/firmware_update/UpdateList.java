/*
 * Copies the plugs DBManager reports as OUTDATED, lists their room names, and on Update sends one
 * firmware request per plug. It counts the answers in pending, all on the UI thread. Accepted
 * plugs are marked ONGOING, and the first accepted serial is kept. When every request has
 * answered, answered() opens the dashboard with that serial, or shows an error if none was
 * accepted.
 */
package ph.torvanix.buddee.firmware_update;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.MainActivity;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.PlugService;
import ph.torvanix.buddee.model.SmartPlug;

/**
 * Opened from a "firmware_update" push: lists the plugs whose firmware is OUTDATED and, on Update,
 * asks the server to update each of them. Each accepted plug is marked ONGOING; then the dashboard
 * opens with "firmware_update" and the serial of the first one, for which it keeps its watchdog.
 */
public class UpdateList extends AppCompatActivity {

    ListView list;
    Button update;
    ProgressDialog dialog;
    /**
     * A snapshot taken in onCreate; later changes to the database do not alter which plugs are
     * sent.
     */
    List<SmartPlug> outdated = new ArrayList<>();
    /**
     * Number of requests still unanswered; it is set before any request is sent, so early answers
     * count down from the full total.
     */
    int pending;
    /**
     * Serial of the first plug whose request was accepted, in answer order and not list order;
     * null means none were accepted.
     */
    String serial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_list);
        list = (ListView) findViewById(R.id.update_list);
        update = (Button) findViewById(R.id.btn_update);
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("Requesting Update...");

        List<String> names = new ArrayList<>();
        for (SmartPlug plug : DBManager.getInstance().getOutdatedPlugs()) {
            outdated.add(plug);
            names.add(plug.getRoomName());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setEmptyView(findViewById(R.id.txt_empty));

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pending = outdated.size();
                // With nothing outdated, the screen goes straight to the dashboard without the
                // firmware extras.
                if (pending == 0) {
                    startActivity(new Intent(UpdateList.this, MainActivity.class));
                    finish();
                    return;
                }
                dialog.show();
                for (final SmartPlug plug : outdated) {
                    JSONObject body = new JSONObject();
                    // If a put fails, the body is still sent with the fields that were set.
                    try {
                        body.put("user_id", plug.getCustomerId());
                        body.put("serial", plug.getDeviceSerial());
                        body.put("platform", "ANDROID");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PlugService.UpdateFirmware(UpdateList.this, body, new PlugService.OKHttpNetwork() {
                        @Override
                        public void onSuccess(final JSONObject response) {
                            // The callback runs on an OkHttp thread; posting to the UI thread
                            // keeps the counter, serial, database writes and dialogs on one
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only an explicit error of 0 counts as accepted; a reply with
                                    // no error field reads as -1 and is counted as refused.
                                    if (response.optInt("error", -1) == 0) {
                                        DBManager.getInstance().setFirmwareStatus(plug, "ONGOING");
                                        if (serial == null) serial = plug.getDeviceSerial();
                                    }
                                    // Refused replies are counted too, so the dialog closes once
                                    // every plug has answered.
                                    answered();
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Network failures also count as answers; without this,
                                    // pending would never reach zero and the dialog would stay up.
                                    answered();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /** After the last answer: the dashboard, or an error when no update was accepted. */
    private void answered() {
        // For example, with 3 plugs the first two answers return here (3 to 2, 2 to 1), and the
        // third reaches 0 and proceeds.
        if (--pending > 0) return;
        dialog.dismiss();
        // No plug was accepted: the error is shown and the screen stays, and a new tap resets
        // pending.
        if (serial == null) {
            new AlertDialog.Builder(this).setTitle("Error")
                    .setMessage("There was an error requesting the firmware update. Please try again.")
                    .setPositiveButton("Ok", null).show();
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // The flag is passed as the string "true", not as a boolean extra.
        intent.putExtra("firmware_update", "true");
        intent.putExtra("serial", serial);
        startActivity(intent);
        finish();
    }
}
