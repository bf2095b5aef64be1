/*
 * Lets the user pick a maintenance alert frequency and start date for one device, store them in
 * the local database, and send them to the server with an on or off status. onCreate reads the
 * user, plug serial and device id from the launching intent, wires the date picker and save
 * button, then fills the form from any stored row for that device. Saving writes the row with
 * status "OFF", and only with a connected network asks whether to turn alerts on. Either answer
 * updates the stored status and passes the JSON payload to processRequest, whose success dialog
 * closes the screen.
 */
package ph.torvanix.buddee.screens;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.model.MaintenanceAlertConfig;
import ph.torvanix.buddee.rest.CICRestClient;

public class MaintenanceAlert extends AppCompatActivity {

    Spinner interval;
    Button btn_save;
    ProgressDialog dialog;
    /**
     * Falls back to 1 when the launching intent carries no "USER_ID" extra.
     */
    int customer_id;
    String plug_serial;
    String deviceid;
    /**
     * The chosen start date, kept in step with datestring: datevalue is stored locally and shown,
     * while datestring, in yyyy-MM-dd form, goes into the request payload.
     */
    Date datevalue;
    TextView txtVdate;
    String datestring;
    AlertDialog alertDialog;
    /**
     * Rows for this device, loaded once in onCreate; their count decides whether saving creates a
     * new row or updates configObj.
     */
    RealmResults<MaintenanceAlertConfig> alertconfig;
    /**
     * The stored row that the save and status calls write to; it is set at the end of onCreate
     * when a row exists, or right after the first save creates one.
     */
    MaintenanceAlertConfig configObj;
    private DatePickerDialog.OnDateSetListener mDateSetListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintenance_alert);

        this.dialog = new ProgressDialog(this);
        this.dialog.setMessage("Sending Request...");

        interval = (Spinner) findViewById(R.id.spn_frequency);

        Intent prevIntent = getIntent();
        // With no "USER_ID" extra the default of 1 is used.
        this.customer_id = prevIntent.getIntExtra("USER_ID", 1);
        this.plug_serial = prevIntent.getStringExtra("PLUG_SERIAL");
        this.deviceid = prevIntent.getStringExtra("DEVICE_ID");
        Log.d("test", "CUSTOMER ID : " + this.customer_id);
        Log.d("test", "PLUG SERIAL : " + this.plug_serial);
        Log.d("test", "DEVICE ID : " + this.deviceid);

        // Today is the start date until the stored row or the picker replaces it.
        datevalue = new Date();

        //frequency Adapter
        ArrayAdapter<CharSequence> intervalAdapter = ArrayAdapter.createFromResource(this,
                R.array.maintenance_alert_frequency, R.layout.spinner_item);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        txtVdate = (TextView) findViewById(R.id.txt_date);

        alertconfig  = DBManager.getInstance().getMaintenanceAlertConfig(this.deviceid);
        Log.d("test", "ALERTCONFIG SIZE : " + alertconfig.size());

        DateFormat date;
        date = new DateFormat();
        // Locale.US keeps the digits ASCII, so the payload date does not depend on the device
        // locale.
        this.datestring = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(this.datevalue);

        // The listener reads mDateSetListener only when tapped, after onCreate has assigned it
        // below, so the later assignment is still in place in time.
        txtVdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DateFormat formatter;
                formatter = new DateFormat();


                Calendar c = Calendar.getInstance();

                // The picker is seeded from datevalue, so it opens on the current choice rather
                // than always on today.
                int year = Integer.parseInt(formatter.format("yyyy", datevalue).toString());
                // DatePickerDialog takes zero-based months, so the formatted month 1..12 is
                // lowered by one.
                int month = Integer.parseInt(formatter.format("MM", datevalue).toString()) - 1;
                int day = Integer.parseInt(formatter.format("dd", datevalue).toString());
                // Create a new instance of DatePickerDialog
                DatePickerDialog dialog = new DatePickerDialog(MaintenanceAlert.this,
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth, mDateSetListener, year, month, day);
                // The lower bound is set one second before now, which disables earlier days while
                // today stays selectable.
                dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                // A transparent window background lets only the Holo dialog's own frame show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        });

        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // Day and month are zero-padded to two digits; month argument 2 with day 5 gives
                // the suffix "-03-05", matching the yyyy-MM-dd pattern parsed below.
                String dayText = day < 10 ? "0" + day : String.valueOf(day);
                // The picker's month is zero-based, hence the +1.
                datestring = year + "-" + (month + 1) + "-" + dayText;
                if ((month+1) < 10) {
                    datestring = year + "-" + "0" + (month + 1) + "-" + dayText;
                }


                // If parsing fails, the exception is only printed and datevalue keeps its previous
                // value.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    datevalue = sdf.parse(datestring);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                DateFormat date = new DateFormat();
                // The label shows a readable form such as "Mar 05" plus the year, while datestring
                // keeps the numeric form.
                txtVdate.setText(date.format("MMM dd yyyy", datevalue));

                Log.d("test", "onDateSet: " + datestring);
                Log.d("test", "onDateSet: " + datevalue.toString());

            }
        };

        // The adapter is attached before the stored frequency is restored at the end of onCreate,
        // so setSelection has items to select.
        interval.setAdapter(intervalAdapter);

        btn_save = (Button)findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no stored row a new config is created and its stored row kept in configObj;
                // otherwise the row loaded at the end of onCreate is updated. Status is saved as
                // "OFF" until the user answers the prompt.
                if (alertconfig.size() == 0) {
                    // The frequency is stored as the spinner's visible text, which is the same
                    // string the restore step compares against.
                    DBManager.getInstance().setMaintenanceAlertConfig(deviceid, "OFF", interval.getSelectedItem().toString(), datevalue);
                    // The row is read back so later status updates act on the stored object.
                    configObj = DBManager.getInstance().getMaintenanceAlertConfig(deviceid).first();
                } else {
                    DBManager.getInstance().setMaintenanceAlertConfig(configObj, "OFF", interval.getSelectedItem().toString(), datevalue);
                }

                // The save above has already happened, so without a connection the settings stay
                // local with status "OFF" and no prompt or request follows.
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);

                NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();

                if (activeNetInfo != null && activeNetInfo.isConnected()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MaintenanceAlert.this);
                    builder.setTitle("Success");
                    builder.setMessage("Maintenance alert settings are now saved. Do you want to turn alerts on?");
                    TextView title = new TextView(MaintenanceAlert.this);
                    title.setText("Turn On Alert?");
                    title.setGravity(Gravity.CENTER);
                    title.setTextSize(20);
                    title.setTextColor(Color.BLACK);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    title.setPadding(0,30,0,0);


                    builder.setCustomTitle(title);

                    // The payload is built once here and shared by both answer handlers, which
                    // each add only the "status" key before sending.
                    final JSONObject object = new JSONObject();
                    try {
                        object.put("user_id", customer_id);
                        object.put("serial", plug_serial);
                        // The server gets the frequency as a 1-based index: the first spinner
                        // entry is sent as 1, the third as 3.
                        object.put("interval", interval.getSelectedItemPosition() + 1);
                        object.put("startDate", datestring);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d("test", "device id : " + deviceid);



                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The local status is set before the request goes out, so it records
                            // the user's answer whatever the server replies.
                            DBManager.getInstance().setConfigStatus(configObj, "ON");
                            Log.d("test", "OK CLICKED");
                            try {
                                object.put("status", "ON");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            processRequest(object);
                        }

                    });

                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining still sends the request, so the server receives the new
                            // frequency and date with status "OFF".
                            DBManager.getInstance().setConfigStatus(configObj, "OFF");
                            Log.d("test", "NO CLICKED");
                            try {
                                object.put("status", "OFF");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            processRequest(object);
                        }
                    });

                    builder.show();
                }



            }
        });

        // Runs after the listeners are registered and restores the stored row into the spinner,
        // date label and both date fields.
        if (alertconfig.size() != 0) {
            configObj = alertconfig.first();

            Log.d("test", "Customer frequency Setting : " + configObj.getFrequency());
            // Map the stored frequency to its spinner position
            int spinnerpos = 0;
            // Matching ignores case; "6 months" selects position 1, "yearly" position 2, and any
            // other stored text falls back to position 0.
            if (configObj.getFrequency().equalsIgnoreCase("6 months")){
                spinnerpos = 1;
            } else if (configObj.getFrequency().equalsIgnoreCase("yearly")) {
                spinnerpos = 2;
            }
            Log.d("test", "Customer frequency position : " + spinnerpos);
            interval.setSelection(spinnerpos);

            // The stored start date replaces today's default, and datestring is rebuilt from it so
            // a save without opening the picker sends the stored date.
            datevalue = configObj.getStartdate();
            date = new DateFormat();
            txtVdate.setText(date.format("MMM dd yyyy", datevalue));
            this.datestring = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(this.datevalue);

            Log.d("test", "datestring is : " + this.datestring);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_info, menu);
        return true;
    }

    /**
     * Every menu item shows the same information dialog and the event is always reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The dialog layout is inflated with a null parent, so its size is set by the minimum
        // height here and by the window layout below.
        View dialogLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.confirmation_dialog, null);
        dialogLayout.setMinimumHeight(1200);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);

        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.dialogtitle);
        TextView dialogText = (TextView) dialogLayout.findViewById(R.id.dialogtext);
        Button btn_cancel = (Button) dialogLayout.findViewById(R.id.btn_cancel);
        Button btn_ok = (Button) dialogLayout.findViewById(R.id.btn_ok);

        // Only the OK button is shown, and it just dismisses the dialog.
        btn_cancel.setVisibility(View.GONE);
        dialogTitle.setText(getResources().getString(R.string.str_maintenance_alertinfo_title));
        dialogText.setText(getResources().getString(R.string.str_maintenance_alertinfo));
        // The built dialog is kept in a field so the OK listener can dismiss it.
        alertDialog = builder.create();

        btn_ok.setText("OK");
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("test", "OK CLICKED");
                alertDialog.dismiss();
            }
        });
        // The window is given a fixed 500 by 1200 pixel size before it is shown.
        alertDialog.getWindow().setLayout(500,1200);
        alertDialog.show();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Shows the progress dialog, then posts the payload through CICRestClient; each response
     * callback dismisses the progress dialog before showing its own result dialog.
     */
    public void processRequest(JSONObject customerObj) {

        this.dialog.show();
        Log.d("TEST", "REQUEST OBJECT : " + customerObj.toString());

        try {
            CICRestClient.MaintenanceAlert(this, customerObj, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            // The progress dialog is dismissed before the result dialog appears.
                            dialog.dismiss();

                            Log.d("test", "request successfully processed");
                            TextView title = new TextView(MaintenanceAlert.this);
                            title.setText("Success");
                            title.setGravity(Gravity.CENTER);
                            title.setTextSize(20);
                            title.setTextColor(Color.BLACK);
                            title.setTypeface(Typeface.DEFAULT_BOLD);
                            title.setPadding(0,30,0,0);
                            AlertDialog alertDialog;
                            alertDialog = new AlertDialog.Builder(MaintenanceAlert.this).setCustomTitle(title)
                                    .setMessage("Settings are now saved.")
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Tapping Ok on the success dialog closes this screen.
                                            finish();
                                        }
                                    })
                                    .show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // The progress dialog is dismissed before the error dialog is shown.
                            super.onFailure(statusCode, headers, throwable, errorResponse);

                            // After a failure the screen stays open, so the user can change the
                            // settings and save again.
                            dialog.dismiss();

                            Log.d("test", "HTTP Error Code : " + statusCode);

                            TextView title = new TextView(MaintenanceAlert.this);
                            title.setText("Error");
                            title.setGravity(Gravity.CENTER);
                            title.setTextSize(20);
                            title.setTextColor(Color.BLACK);
                            title.setTypeface(Typeface.DEFAULT_BOLD);
                            title.setPadding(0,30,0,0);
                            AlertDialog alertDialog;
                            alertDialog = new AlertDialog.Builder(MaintenanceAlert.this).setCustomTitle(title).setMessage("There was an error processing your request. ")
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Do nothing but close the dialog
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A failure whose body is not JSON is forwarded to the JSON variant
                            // with a null body, so both kinds show the same error dialog.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    }
            );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
