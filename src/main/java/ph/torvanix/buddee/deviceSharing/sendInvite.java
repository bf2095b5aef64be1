/*
 * Runs the screen where the signed-in customer shares a device by entering an email and a first
 * name. On the button click it checks the fields, builds a JSON invite from them, the customer
 * record and a stored device serial, and sends it through SharingService. A 30-second Timer acts
 * as a timeout: unless the success or failure callback cancels it first, it shows a
 * connection-error dialog. Both pressing Back and confirming the server's response dialog open
 * devicesShared and finish this activity.
 */
package ph.torvanix.buddee.deviceSharing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.SharingService;
import ph.torvanix.buddee.model.Customer;

public class sendInvite extends AppCompatActivity {

    EditText Email,Firstname;
    Button sendInvite;
    /**
     * Progress dialog created anew on each valid click; the timeout, success, failure and
     * JSON-error paths all dismiss it.
     */
    ProgressDialog sending;

    /**
     * Name of the SharedPreferences file that the click handler reads the "deviceSerial" value
     * from.
     */
    public static final String PREF_COUNTER = "ph.torvanix.counter";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_invite);

        setTitle("Share Device");
        Email = (EditText) findViewById(R.id.txtEmail);
        Firstname= (EditText) findViewById(R.id.txtFname);
        sendInvite=(Button)findViewById(R.id.btnInvite);

        /**
         * Button click function for Send Invite
         */
        sendInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //set up progress dialog
                sending = new ProgressDialog(sendInvite.this);
                // Not cancelable, so the user cannot close it while the request is pending; only
                // the code paths below dismiss it.
                sending.setCancelable(false);
                sending.setMessage("Sending invite...");

                String Deviceserial;
                // The customer record supplies the parent_id and parentName values sent in the
                // invite.
                Customer customer = DBManager.getInstance().getCustomer();
                String parentID = customer.getCustomerId();
                // The typed email is sent under the key childEmailAdd in the JSON below.
                String ParentEmail = Email.getText().toString();
                String pfname;


                SharedPreferences preferences = sendInvite.this.getSharedPreferences(PREF_COUNTER, Context.MODE_PRIVATE);

                // Both branches give the stored serial or an empty string, so with no
                // "deviceSerial" saved the invite carries device_id "".
                if(preferences.getString("deviceSerial", "").isEmpty() || preferences.getString("deviceSerial" , "").equalsIgnoreCase("")){
                    Deviceserial="";
                }
                else{
                    Deviceserial = preferences.getString("deviceSerial", "");

                }

                pfname=customer.getFirstname();
                String childFName = Firstname.getText().toString();


                // Empty-field check runs before the format check, so an empty email gets "missing
                // required fields" rather than the invalid-address message.
                if((ParentEmail=="" || ParentEmail.isEmpty() || ParentEmail==null || ParentEmail.equalsIgnoreCase("")) ||
                        (childFName=="" ||childFName.isEmpty() || childFName==null || childFName.equalsIgnoreCase("")))
                {

                    // Warning dialog with a custom centered bold title; its OK button only closes
                    // the dialog and the user stays on the form.
                    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(sendInvite.this);


                    TextView tv1 = new TextView(sendInvite.this);
                    tv1.setText("Warning");
                    tv1.setGravity(Gravity.CENTER);
                    tv1.setTextSize(20);
                    tv1.setTextColor(Color.BLACK);

                    //Additional Settings
                    android.graphics.Typeface boldTypeface =
                            Typeface.DEFAULT_BOLD;

                    tv1.setTypeface(boldTypeface);
                    // Only the top gets 30 pixels of padding, to space the custom title from the
                    // dialog edge.
                    tv1.setPadding(0, 30, 0, 00);
                    dlgAlert.setCustomTitle(tv1);

                    dlgAlert.setMessage("There are missing required fields.");

                    dlgAlert.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    dlgAlert.show();

                }
                else if(!isValidEmail(ParentEmail))
                {
                    // Reached only when both fields are non-empty but isValidEmail rejects the
                    // address; nothing is sent.
                    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(sendInvite.this);
                    TextView tv1 = new TextView(sendInvite.this);

                    tv1.setText("Warning");
                    tv1.setGravity(Gravity.CENTER);
                    tv1.setTextSize(20);
                    tv1.setTextColor(Color.BLACK);
                    //Additional Settings
                    android.graphics.Typeface boldTypeface =
                            Typeface.DEFAULT_BOLD;
                    tv1.setTypeface(boldTypeface);
                    tv1.setPadding(0, 30, 0, 00);
                    dlgAlert.setCustomTitle(tv1);

                    dlgAlert.setMessage("Please enter a valid email address!");

                    dlgAlert.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    dlgAlert.show();

                }
                else {
                    // The progress dialog is shown before the timeout is scheduled and the request
                    // is sent, so every later path has a dialog to dismiss.
                    sending.show();
                    // TimerTask runs on the Timer's background thread, so its dialog work is
                    // posted to the UI thread with runOnUiThread.
                    final Timer timer = new Timer();
                    // Fires once after 30000 ms (30 s) if neither callback has cancelled the
                    // timer, and shows the same connection message as onFailure.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run()
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {

                                        sending.dismiss();
                                        android.app.AlertDialog.Builder dlgAlert  = new android.app.AlertDialog.Builder(sendInvite.this);

                                        TextView tv1 = new TextView(sendInvite.this);
                                        tv1.setText("Error");
                                        tv1.setGravity(Gravity.CENTER);
                                        tv1.setTextSize(20);
                                        tv1.setTextColor(Color.BLACK);

                                        //Additional Settings
                                        android.graphics.Typeface boldTypeface =
                                                Typeface.DEFAULT_BOLD;

                                        tv1.setTypeface(boldTypeface);
                                        tv1.setPadding(0, 30, 0, 00);
                                        dlgAlert.setCustomTitle(tv1);
                                        dlgAlert.setMessage("Unable to send invite. Please check your internet connection.");
                                        // Confirming only closes the dialog; the form stays filled
                                        // in so the user can try again.
                                        dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        dlgAlert.show();

                                    }
                                    catch (Exception e) {
                                    }
                                }
                            });

                            // Cancelling after the single run stops the Timer's thread.
                            timer.cancel();
                        }
                    }, 30000);


                    // Payload keys sent to the server: parent id, invitee email, device serial,
                    // and the parent's and child's first names.
                    JSONObject json = new JSONObject();
                    try
                    {
                        json.put("parent_id",parentID);
                        json.put("childEmailAdd",ParentEmail);
                        json.put("device_id",Deviceserial);
                        json.put("parentName",pfname);
                        json.put("childName",childFName);

                        Log.d("BDShareDevice", "JSONObject Values: "+json.toString());
                        // The request gets the application context; each callback switches to the
                        // UI thread before touching dialogs or views.
                        SharingService.SendInvite(getApplicationContext(), json, new SharingService.OKHttpNetwork()
                        {

                            // Cancels the timeout first, so the timeout's error dialog cannot
                            // appear after the server's result.
                            @Override
                            public void onSuccess(final JSONObject response)
                            {
                                timer.cancel();
                                Log.d("BDShareDevice", "Response: "+response.toString());
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            sending.dismiss();
                                            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(sendInvite.this);

                                            TextView tv1 = new TextView(sendInvite.this);

                                            // statusCode arrives as a string and is parsed. For
                                            // example, "200" gives the title Success and "400"
                                            // gives Error. A non-numeric value throws, and the
                                            // catch below then dismisses the progress dialog and
                                            // logs without showing a dialog.
                                            if (Integer.parseInt(response.getString("statusCode"))==200) {
                                                tv1.setText("Success");
                                            }
                                            else
                                            {
                                                tv1.setText("Error");
                                            }

                                            tv1.setGravity(Gravity.CENTER);
                                            tv1.setTextSize(20);
                                            tv1.setTextColor(Color.BLACK);

                                            //Additional Settings
                                            android.graphics.Typeface boldTypeface =
                                                    Typeface.DEFAULT_BOLD;

                                            tv1.setTypeface(boldTypeface);
                                            tv1.setPadding(0, 30, 0, 00);
                                            dlgAlert.setCustomTitle(tv1);
                                            // Shows the server's own "message" text for both
                                            // success and error.
                                            dlgAlert.setMessage(response.getString("message"));
                                            // Confirming goes to devicesShared and finishes,
                                            // whatever the status code was.
                                            dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent myIntent = new Intent(getApplicationContext(), devicesShared.class);
                                                    startActivity(myIntent);
                                                    finish();

                                                }
                                            });
                                            dlgAlert.show();

                                        } catch(Exception e)
                                        {
                                            sending.dismiss();
                                            Log.d("BDShareDevice", "Invite ERROR: "+e.toString());
                                        }
                                    }
                                });
                            }

                            // Cancels the timeout and shows the same connection-error text the
                            // timeout would.
                            @Override
                            public void onFailure()
                            {
                                timer.cancel();
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {

                                        try
                                        {
                                            sending.dismiss();
                                            android.app.AlertDialog.Builder dlgAlert  = new android.app.AlertDialog.Builder(sendInvite.this);

                                            TextView tv1 = new TextView(sendInvite.this);
                                            tv1.setText("Error");
                                            tv1.setGravity(Gravity.CENTER);
                                            tv1.setTextSize(20);
                                            tv1.setTextColor(Color.BLACK);

                                            //Additional Settings
                                            android.graphics.Typeface boldTypeface =
                                                    Typeface.DEFAULT_BOLD;

                                            tv1.setTypeface(boldTypeface);
                                            tv1.setPadding(0, 30, 0, 00);
                                            dlgAlert.setCustomTitle(tv1);
                                            dlgAlert.setMessage("Unable to send invite. Please check your internet connection.");
                                            dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                            dlgAlert.show();

                                        }
                                        catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        });

                    } catch(Exception e)
                    {
                        // Covers exceptions thrown while building the JSON or starting the
                        // request; it hides the progress dialog and logs the error.
                        sending.dismiss();
                        Log.d("BDShareDevice", "Setting Values ERROR: "+e.toString());
                    }
                }
            }

        });

    }

    /**
     * Back always opens devicesShared and finishes this activity, so the user never returns to
     * whichever screen opened it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), devicesShared.class);
        startActivity(intent);
        finish();
        return;
    }

    /**
     * matches() requires the whole string to fit the pattern.
     */
    public boolean isValidEmail(String email)
    {
        String regex = "[^@ ]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]{2,}";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
}
