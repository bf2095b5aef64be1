/*
 * Collects the details of a cleaning or repair request (date, time slot and phone number), checks
 * them, asks for confirmation and sends them to the server. The service type comes from
 * SERVICE_TOGGLE, and user id and plug serial come from the launching intent. requestdate and
 * txtVdate are kept in step by the date picker listener, and the submit handler builds the JSON
 * body from them. A successful reply hides the form layout and shows the confirmation layout with
 * the returned reference number.
 */
package ph.torvanix.buddee.aftersales;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.MainActivity;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.rest.CICRestClient;

public class ServiceRequest extends AppCompatActivity {

    Button request_button;


    TextView txtVdate;

    ProgressDialog pdialog;
    EditText mobile_number;

    TextView refno;
    //Spinner
    ArrayAdapter<String> spinnerTypeAdapter;

    ArrayAdapter<String> spinnerTimeAdapter;
    Spinner time;
    TextView request_type;
    String requestdate;
    String requesttime;

    //Layout of Service Request Confirmation
    LinearLayout confirmlayout;
    Button confirm_button;

    //Layout for Service Request Data
    LinearLayout transactlayout;

    //Phone number and date shown on the confirmation screen
    TextView phonenum;
    TextView trandate;
    /**
     * Index 0 is a placeholder label; indexes 1 to 3 are the slots that the submit handler maps to
     * end hours 12, 17 and 20.
     */
    final String[] time_text = {"Choose Time", "Morning (9 - 12)","Afternoon (12 - 5)","Evening (5 - 8)"};
    final List<String> timeList = new ArrayList<String>(Arrays.asList(time_text));

    DateFormat df = new DateFormat();
    String datestring;
    Date datevalue;

    String plugserial;
    int userid;
    /**
     * End hour of the chosen slot on a 24-hour clock, used to reject slots that are already over
     * for today.
     */
    int maxTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_request);

        //Confirmation Layout and Validatation Layout, defaults to validation layout
        confirmlayout = (LinearLayout) findViewById(R.id.confirm_layout);
        transactlayout = (LinearLayout) findViewById(R.id.transact_layout);

        request_type = (TextView) findViewById(R.id.request_type);
        // With no key listener the service type label takes no typed input, so only the toggle
        // value decides it.
        request_type.setKeyListener(null);

        //Get Intent Toggle Value, Set Default to Cleaning, value states are 1(Cleaning) and 2(Repair)
        int toggle = getIntent().getIntExtra("SERVICE_TOGGLE", 1);
        userid = getIntent().getIntExtra("USER_ID",1);
        plugserial = getIntent().getStringExtra("PLUG_SERIAL");
        time = (Spinner) findViewById(R.id.service_time);

        mobile_number = (EditText) findViewById(R.id.txt_phonenumber);
        pdialog = new ProgressDialog(this);
        pdialog.setCancelable(false);

        phonenum = (TextView) findViewById(R.id.confirm_mobilenum);
        trandate = (TextView) findViewById(R.id.trandate);

        refno = (TextView) findViewById(R.id.refnumber);

        if(toggle == 2){
            request_type.setText("REPAIR");
        }
        else{
            request_type.setText("CLEANING");
        }
        //DATE PICKER PART
        txtVdate = (TextView) findViewById(R.id.txt_date);

        datevalue = new Date();

        // requestdate holds the server format yyyy-MM-dd, while the visible text uses MMM dd yyyy;
        // both start at today.
        requestdate = df.format("yyyy-MM-dd",datevalue).toString();
        txtVdate.setText(df.format("MMM dd yyyy", datevalue));

        txtVdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateFormat df = new DateFormat();
                Calendar cal = Calendar.getInstance();
                // The dialog opens on the currently chosen date; the month is lowered by one
                // because DatePickerDialog months count from 0.
                int year = Integer.parseInt(df.format("yyyy", datevalue).toString());
                int month = Integer.parseInt(df.format("MM", datevalue).toString()) - 1;
                int day = Integer.parseInt(df.format("dd", datevalue).toString());
                DatePickerDialog dialog = new DatePickerDialog(ServiceRequest.this,
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth, mDateSetListener, year, month, day);

                // Subtracting one second keeps today selectable while blocking earlier days.
                dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.show();
            }
        });
        //ON Date Select
        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                // Turns the zero-based month back into 1 to 12 and zero-pads month and day; for
                // example m=2, d=5 gives "03" and "05".
                m = m+1;

                String month = m < 10 ? "0" + m : String.valueOf(m);
                String day = d < 10 ? "0" + d : String.valueOf(d);
                datestring = y + "-" + month + "-" + day;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                try{
                    // If parsing fails, datevalue keeps its previous date, yet requestdate below
                    // still takes the new string.
                    datevalue = format.parse(datestring);
                }catch(Exception e){
                    e.printStackTrace();
                }

                requestdate = datestring;

                txtVdate.setText(df.format("MMM dd yyyy", datevalue));
                Log.d("test","onDateSet: "+datestring);
                Log.d("test","onDateSet: "+datevalue.toString());

            }
        };

        //END OF DATE PICKER PART

        //SERVICE TIME PART
        spinnerTimeAdapter = new ArrayAdapter<String>(this, R.layout.appliance_frag, timeList) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTV = (TextView) mView;
                // Shows the placeholder row in grey so it reads as a hint rather than a choice.
                if (position == 0) {

                    mTV.setTextColor(Color.GRAY);
                } else {
                    mTV.setTextColor(Color.BLACK);
                }
                return mView;
            }

            @Override
            public boolean isEnabled(int position) {
                // Disabling position 0 stops it being picked from the dropdown, but the spinner
                // still shows it until the user chooses a slot.
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        spinnerTimeAdapter.setDropDownViewResource(R.layout.spinner_month);

        time.setAdapter(spinnerTimeAdapter);

        //END OF SERVICE TIME PART


        request_button = (Button) findViewById(R.id.btn_save);
        request_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("test","request date is : "+requestdate);

                // With the placeholder selected, requesttime gets the first slot's label, but the
                // seltime check further down blocks sending in that case.
                if(time.getSelectedItemPosition() == 0){
                    requesttime = "Morning (9 - 12)";
                }
                else{
                    requesttime = time.getSelectedItem().toString();
                }
                JSONObject requestobj = new JSONObject();

                try{
                    requestobj.put("user_id",userid);
                    requestobj.put("serial",plugserial);
                    requestobj.put("service_type",request_type.getText());
                    requestobj.put("contact_number",mobile_number.getText());
                    requestobj.put("date",requestdate);
                    requestobj.put("time",requesttime);
                }
                catch(JSONException e){
                    e.printStackTrace();
                }

                Log.d("test","request object : "+requestobj.toString());

                Date today = new Date();
                DateFormat df = new DateFormat();

                String currdate = df.format("yyyy-MM-dd",today).toString();
                df.format("yyyy-MM-dd",today);

                Log.d("test","request date : "+requestdate);
                Log.d("test","current date : "+currdate);


                int seltime = time.getSelectedItemPosition();

                Log.d("test","SELECTED POSITION IS "+seltime);

                // Maps the slot to its end hour: 1 gives 12, 2 gives 17, anything else (including
                // 0) gives 20.
                if(seltime == 1){
                    maxTime = 12;
                }
                else if(seltime == 2){
                    maxTime = 17;
                }
                else{
                    maxTime = 20;
                }

                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY);

                Log.d("test","CURRENT HOUR IS "+ hour);

                Log.d("test","MAX TIME IS : "+maxTime);


                boolean timerestrict = false;

                // Both dates are yyyy-MM-dd strings, so equality means the request is for today;
                // at hour 13, Morning (end 12) is refused while Afternoon (end 17) passes.
                if(requestdate.equalsIgnoreCase(currdate) && (hour >= maxTime)){
                    timerestrict = true;
                }

                boolean proceed = false;

                // All three checks must hold to go on: the slot has not passed, a real slot is
                // chosen and the phone field is not empty.
                if(!timerestrict && seltime != 0
                && !mobile_number.getText().toString().isEmpty()){

                    proceed = true;

                    //Set Values in Confirmation Screen
                    String phone = "(+63) "+mobile_number.getText();
                    phonenum.setText(phone);

                    String txdate = "Please expect a call on "+txtVdate.getText()+" at";
                    trandate.setText(txdate);
                }
                else{
                    String errmsg = "Please make sure the time of your request is within our set time frames.";
                    // When several checks fail, a missing time slot is reported first, then a
                    // missing phone number; the time-frame message shows only when both are
                    // present.
                    if(seltime == 0){
                        errmsg = "Please Select Service Time.";
                    }
                    else if(mobile_number.getText().toString().isEmpty()){
                        errmsg = "Please enter Phone Number.";
                    }

                    TextView myMsg = new TextView(ServiceRequest.this);
                    myMsg.setText("Error");
                    myMsg.setGravity(Gravity.CENTER);

                    myMsg.setTextSize(20);
                    myMsg.setTextColor(Color.BLACK);
                    myMsg.setTypeface(Typeface.DEFAULT_BOLD);
                    myMsg.setPadding(0, 30, 0, 0);


                    new AlertDialog.Builder(ServiceRequest.this)
                            .setCustomTitle(myMsg)
                            .setMessage(errmsg)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }

                            }).show();
                }

                if(proceed)
                {
                    Log.d("test","CONFIRMATION FOR REQUEST PROCESSING");

                    TextView myMsg = new TextView(ServiceRequest.this);
                    myMsg.setText("Confirm Service Request");
                    myMsg.setGravity(Gravity.CENTER);

                    myMsg.setTextSize(20);
                    myMsg.setTextColor(Color.BLACK);
                    myMsg.setTypeface(Typeface.DEFAULT_BOLD);
                    myMsg.setPadding(0, 30, 0, 0);


                    // Nothing is sent until the user presses Proceed here; Cancel only closes the
                    // dialog and leaves the form as it was.
                    new AlertDialog.Builder(ServiceRequest.this)
                            .setCustomTitle(myMsg)
                            .setMessage("Your request will be sent to our support team and will contact you regarding your service request")
                            .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    Log.d("OBJECT IS", requestobj.toString());
                                    processRequest(requestobj);


                                }

                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();


                                }

                            }).show();

                }



            }
        });

        confirm_button = (Button) findViewById(R.id.confirm_button);
        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Leaves the confirmation screen by starting MainActivity.
                Intent intent = new Intent(ServiceRequest.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }

    //Process with Server
    public void processRequest(JSONObject requestobj){

        // Shows the non-cancelable progress dialog, which stays up and blocks the screen until one
        // of the response callbacks dismisses it.
        pdialog.setMessage("Sending Request...");
        pdialog.show();

        try {

            // Passes the body and a response handler to CICRestClient.ServiceRequest; the outcome
            // arrives only through the callbacks below.
            CICRestClient.ServiceRequest(this,requestobj, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    String ref = "";
                    try {
                        // If the reply has no ref_num, ref stays an empty string and the
                        // confirmation shows a blank reference.
                        ref = response.getString("ref_num");
                    }catch(JSONException e) {
                        e.printStackTrace();
                    }
                    refno.setText(ref);
                    // Hides the form and shows the confirmation layout, whose phone and date texts
                    // were filled in before sending.
                    transactlayout.setVisibility(View.GONE);
                    confirmlayout.setVisibility(View.VISIBLE);

                    pdialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    super.onFailure(statusCode, headers, e, response);
                    Log.d("test","HTTP Error Code : "+statusCode);
                    pdialog.dismiss();
                    TextView myMsg = new TextView(ServiceRequest.this);
                    myMsg.setText("Error Sending Request");
                    myMsg.setGravity(Gravity.CENTER);

                    myMsg.setTextSize(20);
                    myMsg.setTextColor(Color.BLACK);
                    myMsg.setTypeface(Typeface.DEFAULT_BOLD);
                    myMsg.setPadding(0, 30, 0, 0);

                    new AlertDialog.Builder(ServiceRequest.this)
                            .setCustomTitle(myMsg)
                            .setMessage("Check your internet connection")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();


                                }

                            }).show();
                    pdialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.d("test","HTTP Error Code : "+statusCode);
                    pdialog.dismiss();
                }
            });
        } catch (UnsupportedEncodingException e1) {
            // Both catches only print the stack trace.
            e1.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }

    }




    private DatePickerDialog.OnDateSetListener mDateSetListener;
}
