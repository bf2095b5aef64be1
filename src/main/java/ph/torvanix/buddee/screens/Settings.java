/*
 * Shows and edits the signed-in customer's profile, lets the user change the password, and
 * deactivates the account. onCreate fills the form from the locally stored customer and then
 * overwrites it with the server's profile reply. Saving sends the form to the server and copies it
 * into the local customer record. Deactivating first messages each child user of accepted shared
 * devices over MQTT, then asks the server to deactivate, and on success tears down BLE
 * connections, local data and MQTT before leaving for SplashScreen. Every network step picks
 * AuthService on API 23 (M) and above and CICRestClient on older versions.
 */
package ph.torvanix.buddee.screens;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttLastWillAndTestament;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.MainActivity;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.AuthService;
import ph.torvanix.buddee.Services.SharingService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.Customer;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.rest.CICRestClient;
import ph.torvanix.buddee.setup.ChangePassword;

/**
 * View references and ids are fields, not locals, because the click handlers and network callbacks
 * built in onCreate run after it returns and must still reach them.
 */
public class Settings extends AppCompatActivity {
    private SimpleDateFormat dateFormatter;
    private DatePickerDialog birthdayDatePickerDialog;

    Button save, changepass, deactivate;
    EditText name, first_name, last_name, mobile_number, email, password;
    TextView birthday;
    /**
     * datestring starts as today's date and is replaced on each picked date; user_id is set in
     * onCreate and read by sendMqtt as the sender; userID and parentID are filled only once
     * deactivation is confirmed.
     */
    String datestring, access_token, user_id, fbID, fbName, fbEmail, fbBday, userID, parentID;
    /**
     * The date the birthday picker opens on. It starts as the current date and changes only when
     * onDateSet parses a picked date, so the stored birthday text never sets it.
     */
    Date datevalue;
    Spinner gender;
    /**
     * progressDialog is shared by the save and deactivate flows, dialog covers the profile fetch,
     * and every success or failure callback of those flows dismisses the matching one.
     */
    ProgressDialog progressDialog, dialog, signout;
    /**
     * Read once, from MainActivity's static current field, when this activity object is built.
     * Deactivation calls closeMQTT on it inside a try block, so any exception there, a null
     * reference included, is only printed.
     */
    MainActivity mainActivity = MainActivity.current;
    /**
     * Assigned later in onCreate than the birthday click listener that passes it to the picker.
     * This works because that listener reads the field only when the picker opens, after onCreate
     * has finished.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    final String phone_model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    final String platform = "ANDROID";
    LoginButton link;
    private CallbackManager callbackManager;
    /**
     * Shared preferences file, opened with mode 0 (private), that holds jwt_access_token. A
     * missing token is read as an empty string and sent as is.
     */
    final String PREFS_FILENAME = "ph.torvanix.buddee.prefs";


    /**
     * Registers the button and picker listeners, fills the form from the local customer, then
     * starts the profile request. The views are looked up after the listeners are registered,
     * which is fine because the listeners read them only when clicked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // Not cancelable, so the user cannot dismiss it while a save or deactivation request is
        // running; only the callbacks close it.
        progressDialog = new ProgressDialog(Settings.this);
        progressDialog.setCancelable(false);
        save = (Button)findViewById(R.id.save);

        // The stored customer supplies the first form values and the ids sent to the server. It is
        // final so the anonymous listeners below can capture it.
        final Customer customer = DBManager.getInstance().getCustomer();
        // Secure.ANDROID_ID identifies this device in the profile, save and deactivation requests.
        final String phone_id = Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID);

        changepass = (Button) findViewById(R.id.changepass);
        deactivate = (Button) findViewById(R.id.btn_deactivate);

        // Opens ChangePassword as a new activity on top of this one; this screen is not finished
        // and is shown again when the user comes back.
        changepass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Settings.this, ChangePassword.class);
                startActivity(i);

            }
        });

        // Builds the update body from the form and sends it through the client for this SDK level.
        // On success the local customer record gets the same values, so the form, the server and
        // the local copy agree.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject userInfo = new JSONObject();
                try{
                    // username and email_address both come from the stored customer email, never
                    // from the email field, which is disabled further down.
                    userInfo.put("user_id", String.valueOf(customer.getCustomerId()));
                    userInfo.put("username", String.valueOf(customer.getEmail()));
                    userInfo.put("phone_id", phone_id);
                    userInfo.put("email_address", String.valueOf(customer.getEmail()));
                    userInfo.put("first_name", first_name.getText().toString());
                    userInfo.put("last_name", last_name.getText().toString());
                    userInfo.put("mobile_number", mobile_number.getText().toString());
                    // birth_date is sent as the text on screen: the stored or server value, or a
                    // picked date in yyyy-MM-dd form.
                    userInfo.put("birth_date", birthday.getText().toString());
                    // gender is the label of the selected spinner item from gender_array.
                    userInfo.put("gender", gender.getSelectedItem().toString());

                    Log.d("test", "updating user settings");
                    SharedPreferences pref = getSharedPreferences(PREFS_FILENAME, 0);
                    // Read on every save, so a token stored after this screen opened is still
                    // used.
                    String accessToken = pref.getString("jwt_access_token", "");

                    // Shown before the request; each callback dismisses it, whichever branch it
                    // ends in.
                    progressDialog.setMessage("Updating Account Details...");
                    progressDialog.show();

                    // SDK branch: API 23 and above goes through AuthService with the access token;
                    // older versions use CICRestClient, which takes no token here.
                    if (VERSION.SDK_INT >= VERSION_CODES.M) {
                        AuthService.ChangeUserSettings(Settings.this, userInfo, accessToken, new AuthService.OKHttpNetwork() {
                            @Override
                            public void onSuccess(final JSONObject response) throws JSONException {
                                // The reply is handled with runOnUiThread so that the dialogs, the
                                // view reads and the local database update all happen on the main
                                // thread.
                                Settings.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The local customer record is updated from the form
                                        // only when the reply has no code or a code of "200".
                                        if (!response.has("code") || "200".equals(response.optString("code"))) {
                                            DBManager.getInstance().setCustomerDetails(customer, first_name.getText().toString(),
                                                    last_name.getText().toString(), birthday.getText().toString(), gender.getSelectedItem().toString(),
                                                    mobile_number.getText().toString());
                                        }

                                try {
                                    // The dialog choice follows the same rule as the local update
                                    // above. No code, or code "200", shows the saved message. Any
                                    // other code shows the server's message and ends the session
                                    // on Yes. If that reply has no message key, getString throws,
                                    // the catch below prints it and no dialog appears.
                                    Boolean withError = response.has("code");
                                    if(withError){
                                        String sCode = response.getString("code");
                                        Log.d("BUDDEE UPDATE PROF", "STATUS CODE: " + sCode);
                                        if("200".equals(sCode)){
                                            // SHOW AN ALERT DIALOG
                                            new android.support.v7.app.AlertDialog.Builder(Settings.this)
                                                    .setMessage("Your user settings are saved.")
                                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                                    .setNegativeButton(android.R.string.no, null).show();
                                        }else{
                                            // SHOW AN ALERT DIALOG
                                            new android.support.v7.app.AlertDialog.Builder(Settings.this)
                                                    .setMessage(response.getString("message"))
                                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Yes ends the session through endSession on a newly
                                                            // built MainActivity object, with this activity
                                                            // passed as the context.
                                                            MainActivity main = new MainActivity();
                                                            main.endSession(Settings.this);
                                                        }
                                                    }).show();
                                        }
                                    }else{
                                        // SHOW AN ALERT DIALOG
                                        new android.support.v7.app.AlertDialog.Builder(Settings.this)
                                                .setMessage("Your user settings are saved.")
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.no, null).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                        // Dismissed after the try block, so it also closes when
                                        // the reply could not be read.
                                        progressDialog.dismiss();
                                    }
                                });
                            }




                        // The request itself failed: a fixed error dialog is shown and the local
                        // customer record is left as it was.
                        @Override
                        public void onFailure(){
                            // set custom title view for the Alert Dialog
                            Settings.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    // A custom title view replaces setTitle so the heading is
                                    // centered, bold, black, size 20, with 30 pixels of top
                                    // padding. Every error dialog in this class repeats the same
                                    // block.
                                    TextView titleTV= new TextView(Settings.this);
                                    titleTV.setText("Update Account Error");
                                    titleTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                    titleTV.setTextSize(20);
                                    titleTV.setTextColor(Color.BLACK);
                                    titleTV.setTypeface(Typeface.DEFAULT_BOLD);
                                    titleTV.setPadding(0, 30, 0, 0);
                                    new AlertDialog.Builder(Settings.this)
                                            .setCustomTitle(titleTV)
                                            .setMessage("There was an error in updating your account. Please try again.")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                                    progressDialog.dismiss();
                                }
                            });
                        }

                        });
                }else if(VERSION.SDK_INT < VERSION_CODES.M) {

                        // Sends the same body without the access token, and the handler callbacks
                        // are not wrapped in runOnUiThread.
                        CICRestClient.ChangeUserSettings(Settings.this, userInfo, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                Log.d("test", "CHANGE DETAILS SUCCESS!");
                                // Unlike the newer path, any JSON success callback updates the
                                // local record here; no code field is checked.
                                DBManager.getInstance().setCustomerDetails(customer, first_name.getText().toString(), last_name.getText().toString(),
                                        birthday.getText().toString(), gender.getSelectedItem().toString(), mobile_number.getText().toString());

                                // SHOW AN ALERT DIALOG
                                new AlertDialog.Builder(Settings.this)
                                        .setTitle("Success")
                                        .setMessage("Your user settings are saved.")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null).show();
                                progressDialog.dismiss();
                            }


                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                Log.d("status code", String.valueOf(statusCode));
                                Log.d("throwable", throwable.toString());
                                // errorResponse is null when the string overload below forwards
                                // here. The exception from toString is caught and printed so the
                                // error dialog still shows.
                                try {
                                    Log.d("test", errorResponse.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // set custom title view for the Alert Dialog
                                TextView titleTV = new TextView(Settings.this);
                                titleTV.setText("Update Account Error");
                                titleTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                titleTV.setTextSize(20);
                                titleTV.setTextColor(Color.BLACK);
                                titleTV.setTypeface(Typeface.DEFAULT_BOLD);
                                titleTV.setPadding(0, 30, 0, 0);
                                new AlertDialog.Builder(Settings.this)
                                        .setCustomTitle(titleTV)
                                        .setMessage("There was an error in updating your account. Please try again.")
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // Error bodies that are not JSON are sent to the JSON overload
                                // with a null body, so both cases end in one error dialog.
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }

                        });
                    }


                }catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }







            }
        });

        // Asks for confirmation first; No closes the dialog and does nothing, and Yes runs the
        // whole deactivation sequence.
        deactivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // set custom title view for the Alert Dialog
                    TextView titleTV = new TextView(Settings.this);
                    titleTV.setText("Deactivate Account");
                    titleTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    titleTV.setTextSize(20);
                    titleTV.setTextColor(Color.BLACK);
                    titleTV.setTypeface(Typeface.DEFAULT_BOLD);
                    titleTV.setPadding(0, 30, 0, 0);

                    AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                    builder.setCustomTitle(titleTV)
                            .setMessage("All your consumption data will be deleted. Are you sure you want to deactivate your account?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        // Both ids come from the same customer id. They are fields
                                        // so the nested callbacks can still read userID after this
                                        // handler returns.
                                        userID = customer.getCustomerId();
                                        parentID = customer.getCustomerId();
                                        JSONObject serverJson = new JSONObject();
                                        // The cleanse body carries only parent_id, while the
                                        // deactivation body also carries user_id and phone_id.
                                        final JSONObject cleanseServerJson = new JSONObject();
                                        serverJson.put("user_id", String.valueOf(userID));
                                        serverJson.put("phone_id", phone_id);
                                        serverJson.put("parent_id", String.valueOf(parentID));

                                        cleanseServerJson.put("parent_id", String.valueOf(parentID));

                                        // Child users are told before the deactivation request is
                                        // sent. Nothing here waits on that step or checks its
                                        // result, so they are messaged even if deactivation then
                                        // fails.
                                        informChildren(Settings.this, String.valueOf(userID));

                                        progressDialog.setMessage("Deactivating Account...");
                                        progressDialog.show();

                                        // Same SDK split as saving. Only the newer path follows a
                                        // successful deactivation with the AccountCleanse request.
                                        if (VERSION.SDK_INT >= VERSION_CODES.M) {
                                            AuthService.DeactivateAccount(Settings.this, serverJson, new AuthService.OKHttpNetwork() {
                                                @Override
                                                        public void onSuccess(JSONObject object) throws JSONException {
                                                    Settings.this.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            // Each known smart plug that has both a device and a
                                                            // GATT object is disconnected; plugs missing either
                                                            // are skipped.
                                                            for (SmartPlug smartPlug : SmartPlugs.getInstance().getBleDevices()) {
                                                                if (smartPlug.getDevice() != null && smartPlug.getDevice().getBleGatt() != null) {
                                                                    smartPlug.getDevice().getBleGatt().disconnect();
                                                                }
                                                            }
                                                            Log.d("DEACTIVATE", "SUCCESS!");
                                                            // The database is cleared only after the server
                                                            // accepts deactivation, so a failed request leaves
                                                            // local data in place.
                                                            DBManager.getInstance().clearRealmDatabase();
                                                            try {
                                                                // Any exception from closing MQTT is printed and the
                                                                // sequence carries on to the cleanse request.
                                                                mainActivity.closeMQTT();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            // Success and failure of the cleanse lead to the
                                                            // same exit, so a failed cleanse never keeps the
                                                            // user on this screen; only the log line differs.
                                                            SharingService.AccountCleanse(Settings.this, cleanseServerJson, new SharingService.OKHttpNetwork() {
                                                                @Override
                                                                public void onSuccess(JSONObject responseObject) throws JSONException {

                                                                    // SplashScreen gets signupflag "true" and the
                                                                    // deactivated id under deactivateid.
                                                                    Intent intent = new Intent(Settings.this, SplashScreen.class);
                                                                    intent.putExtra("signupflag", "true");

                                                                    intent.putExtra("deactivateid", userID);
                                                                    Log.d("BDDeactivate", "Account Cleanse SUCCESS! -> Deactivate ID: " + userID);
                                                                    startActivity(intent);
                                                                    // RESULT_OK goes to the parent activity when there
                                                                    // is one and to this activity, which then dismisses
                                                                    // the progress dialog and finishes.
                                                                    if (Settings.this.getParent() != null) {
                                                                        Settings.this.getParent().setResult(RESULT_OK);
                                                                    }
                                                                    Settings.this.setResult(RESULT_OK);
                                                                    progressDialog.dismiss();
                                                                    finish();
                                                                }

                                                                @Override
                                                                public void onFailure() {

                                                                    Intent intent = new Intent(Settings.this, SplashScreen.class);
                                                                    intent.putExtra("signupflag", "true");

                                                                    intent.putExtra("deactivateid", userID);
                                                                    Log.d("BDDeactivate", "Account Cleanse FAILED! -> Deactivate ID: " + userID);
                                                                    startActivity(intent);
                                                                    if (Settings.this.getParent() != null) {
                                                                        Settings.this.getParent().setResult(RESULT_OK);
                                                                    }
                                                                    Settings.this.setResult(RESULT_OK);
                                                                    progressDialog.dismiss();
                                                                    finish();
                                                                }
                                                            });

                                                        }
                                                    });
                                                }

                                                // A rejected or failed deactivation leaves the BLE
                                                // connections, the local database and MQTT as they
                                                // were and only shows an error.
                                                @Override
                                                public void onFailure(){
                                                    // set custom title view for the Alert Dialog
                                                    Settings.this.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            TextView titleTV= new TextView(Settings.this);
                                                            titleTV.setText("Deactivate Account Error");
                                                            titleTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                                            titleTV.setTextSize(20);
                                                            titleTV.setTextColor(Color.BLACK);
                                                            titleTV.setTypeface(Typeface.DEFAULT_BOLD);
                                                            titleTV.setPadding(0, 30, 0, 0);
                                                            new AlertDialog.Builder(Settings.this)
                                                                    .setCustomTitle(titleTV)
                                                                    .setMessage("Failed to deactivate your account. " +
                                                                            "Please check your internet connection.")
                                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                        }
                                                                    }).show();
                                                            progressDialog.dismiss();
                                                        }
                                                    });
                                                }

                                            });


                                        }else if(VERSION.SDK_INT < VERSION_CODES.M) {
                                                // The legacy path runs the same local teardown and
                                                // exit as the newer path, but it skips the cleanse
                                                // request.
                                                CICRestClient.DeactivateAccount(Settings.this, serverJson, new JsonHttpResponseHandler() {

                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                        super.onSuccess(statusCode, headers, response);
                                                        for (SmartPlug smartPlug : SmartPlugs.getInstance().getBleDevices()) {
                                                            if (smartPlug.getDevice() != null && smartPlug.getDevice().getBleGatt() != null) {
                                                                smartPlug.getDevice().getBleGatt().disconnect();
                                                            }
                                                        }
                                                        Log.d("DEACTIVATE", "SUCCESS!");
                                                        DBManager.getInstance().clearRealmDatabase();
                                                        try {
                                                            mainActivity.closeMQTT();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                        Intent intent = new Intent(Settings.this, SplashScreen.class);
                                                        intent.putExtra("signupflag", "true");

                                                        intent.putExtra("deactivateid", userID);
                                                        Log.d("BDDeactivate", "CIC Deactivate -> Deactivate ID: " + userID);
                                                        startActivity(intent);
                                                        if (Settings.this.getParent() != null) {
                                                            Settings.this.getParent().setResult(RESULT_OK);
                                                        }
                                                        Settings.this.setResult(RESULT_OK);
                                                        progressDialog.dismiss();
                                                        finish();
                                                    }

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                        super.onFailure(statusCode, headers, throwable, errorResponse);
                                                        Log.d("status code", String.valueOf(statusCode));
                                                        Log.d("throwable", throwable.toString());
                                                        try {
                                                            // errorResponse is null when the string overload
                                                            // forwards here. The exception is caught so the
                                                            // error dialog below still shows.
                                                            Log.d("DEACTIVATE", errorResponse.toString());
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        // set custom title view for the Alert Dialog
                                                        TextView titleTV = new TextView(Settings.this);
                                                        titleTV.setText("Deactivate Account Error");
                                                        titleTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                                        titleTV.setTextSize(20);
                                                        titleTV.setTextColor(Color.BLACK);
                                                        titleTV.setTypeface(Typeface.DEFAULT_BOLD);
                                                        titleTV.setPadding(0, 30, 0, 0);
                                                        new AlertDialog.Builder(Settings.this)
                                                                .setCustomTitle(titleTV)
                                                                .setMessage("Failed to deactivate your account. " +
                                                                        "Please check your internet connection.")
                                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {

                                                                    }
                                                                }).show();
                                                        progressDialog.dismiss();
                                                    }

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                        // Lets a non-JSON error body share the JSON
                                                        // overload's logging and error dialog.
                                                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                                                    }
                                                });

                                            }

                                    }catch (JSONException e) {
                                        // If building the body throws, neither request is sent. By
                                        // then informChildren has already run and the progress
                                        // dialog is showing.
                                        e.printStackTrace();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            });

        // Looked up after the listeners are registered. The listeners read these fields only when
        // clicked, after onCreate has finished.
        birthday = (TextView) findViewById(R.id.txt_date);
        first_name = (EditText)findViewById(R.id.firstname);
        mobile_number = (EditText)findViewById(R.id.mobile_number);
        last_name = (EditText)findViewById(R.id.lastname);
        email = (EditText)findViewById(R.id.email);
        gender = (Spinner)findViewById(R.id.spn_gender);

        // Starts both the picker date and datestring at today; the android DateFormat.format call
        // turns today into yyyy-MM-dd text.
        datevalue = new Date();
        android.text.format.DateFormat df = new android.text.format.DateFormat();
        datestring = df.format("yyyy-MM-dd", datevalue).toString();


        // Opens the picker on datevalue, not on the birthday text shown, so until a date is picked
        // it opens on today.
        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.text.format.DateFormat df = new android.text.format.DateFormat();
                Calendar newCalendar = Calendar.getInstance();
                // The parts are read back from datevalue as text. MM is lowered by one because
                // DatePickerDialog takes zero-based months, so 1990-12-31 opens the picker at
                // (1990, 11, 31).
                int year = Integer.parseInt(df.format("yyyy", datevalue).toString());
                int month = Integer.parseInt(df.format("MM", datevalue).toString()) - 1;
                int day = Integer.parseInt(df.format("dd", datevalue).toString());

                // Uses the Holo light dialog theme and gives the window a transparent background.
                DatePickerDialog datePickerDialog = new DatePickerDialog(Settings.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth, mDateSetListener, year, month, day);
                datePickerDialog.getWindow().setBackgroundDrawable(new

                        ColorDrawable(android.graphics.Color.TRANSPARENT));


                datePickerDialog.show();
            }
        });


        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // DatePickerDialog months are zero-based, so adding 1 gives the calendar month.
                // Month and day are zero-padded: 5 March 2020 arrives as (2020, 2, 5) and becomes
                // "2020-03-05".
                month = month + 1;
                // Month is padded first, then day, and the order matters: the month step rebuilds
                // the whole string and would throw away an earlier day fix. (2020, 0, 9) becomes
                // month 1, then "2020-01-9", then "2020-01-09". The day step removes only the last
                // character, which is correct because a day below 10 has one digit.
                datestring = year + "-" + month + "-" + day;
                if (month < 10)
                    datestring = year + "-0" + month + "-" + day;
                if (day < 10)
                    datestring = datestring.substring(0, datestring.length() - 1) + "0" + day;

                // A failed parse is printed and leaves datevalue at its previous date, while the
                // text below still shows the new string.
                SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    datevalue = dtf.parse(datestring);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                android.text.format.DateFormat df = new android.text.format.DateFormat();
                birthday.setText(datestring);

                Log.d("test", "onDateSet: " + datestring);
                Log.d("test", "onDateSet: " + datevalue.toString());

            }
        };

        // Spinner entries come from gender_array, shown with spinner_item when closed and with the
        // platform's default drop-down layout when open.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.gender_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gender.setAdapter(adapter);

        // Local values fill the form straight away; the profile reply later replaces the names,
        // birth date and mobile number.
        first_name.setText(customer.getFirstname());
        last_name.setText(customer.getLastname());
        mobile_number.setText(customer.getMobile_number());
        email.setText(customer.getEmail());
        // Email can't be edited here; saving sends the stored customer email instead.
        email.setEnabled(false);
        birthday.setText(customer.getBirthday());
        // A gender of "male", in any letter case, selects item 0. Any other non-null value selects
        // item 1, and null keeps the adapter's default selection.
        if(customer.getGender() != null) {
            if (customer.getGender().equalsIgnoreCase("male"))
                gender.setSelection(0);
            else
                gender.setSelection(1);
        }
        // Kept in a field because sendMqtt uses it later as the sender id.
        user_id = customer.getCustomerId();

        SharedPreferences pref = getSharedPreferences(PREFS_FILENAME, 0);
        String accessToken = pref.getString("jwt_access_token", "");
        Log.d("BUDDEELOGIN AT", "BUDDEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
        // A non-cancelable dialog blocks the form until the profile reply or failure dismisses it.
        dialog = new ProgressDialog(Settings.this);
        dialog.setCancelable(false);
        dialog.setMessage("Getting User Details...");
        dialog.show();

        if (VERSION.SDK_INT >= VERSION_CODES.M) {
        // Fetches the server profile using the stored id, the device id and the access token; the
        // reply is handled on the UI thread.
        AuthService.GetProfile(Settings.this, user_id, phone_id, accessToken, new AuthService.OKHttpNetwork(){
            @Override
        public void onSuccess(final JSONObject response) throws JSONException{
            Settings.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Code rules match the save flow: no code, or "200", fills the form; any
                        // other code shows the server's message and ends the session on Yes.
                        Boolean withError = response.has("code");
                        if(withError){

                            String sCode = response.getString("code");
                            Log.d("BUDDEE UPDATE PROF", "STATUS CODE: " + sCode);
                            if("200".equals(sCode)){
                                // This local email string hides the email EditText field, so the
                                // email view keeps the stored customer value and is never set from
                                // the reply.
                                String user = response.getString("username");
                                String email = response.getString("email_address");
                                Log.d("test", "username : " + user);
                                Log.d("test", "email : " + email);

                                // Only the names, birth date and mobile number come from the
                                // reply. A missing key makes getString throw, the catch prints it,
                                // and the fields not yet set keep their local values.
                                first_name.setText(response.getString("first_name"));
                                last_name.setText(response.getString("last_name"));
                                birthday.setText(response.getString("birth_date"));
                                mobile_number.setText(response.getString("mobile_number"));

                                // Save and Change Password are set to visible only here, and only
                                // when the reply's username equals its email address, ignoring
                                // case.
                                if (user.equalsIgnoreCase(email)) {
                                    save.setVisibility(View.VISIBLE);
                                    changepass.setVisibility(View.VISIBLE);
                                }
                            }else{
                                new AlertDialog.Builder(Settings.this)
                                        .setMessage(response.getString("message"))
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Yes ends the session through endSession on a new
                                                // MainActivity object.
                                                MainActivity main = new MainActivity();
                                                main.endSession(Settings.this);
                                            }
                                        }).show();
                            }
                        }else{
                            String user = response.getString("username");
                            String email = response.getString("email_address");
                            Log.d("test", "username : " + user);
                            Log.d("test", "email : " + email);

                            first_name.setText(response.getString("first_name"));
                            last_name.setText(response.getString("last_name"));
                            birthday.setText(response.getString("birth_date"));
                            mobile_number.setText(response.getString("mobile_number"));

                            if (user.equalsIgnoreCase(email)) {
                                save.setVisibility(View.VISIBLE);
                                changepass.setVisibility(View.VISIBLE);
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Dismissed after the try block, so it closes even when the reply could not be
                    // read.
                    dialog.dismiss();
                }
            });
        }

        @Override
        public void onFailure(){
            Settings.this.runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        Log.d("BUDDEE", "onFailure: Get Profile");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
        }

        });
        }else if(VERSION.SDK_INT < VERSION_CODES.M) {
            // The legacy profile request sends no token and does not check a code field; any JSON
            // success fills the form.
            CICRestClient.getUserProfile(user_id, phone_id, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d("test", "user profile request success");
                try {
                    String user = response.getString("username");
                    String email = response.getString("email_address");
                    Log.d("test", "username : " + user);
                    Log.d("test", "email : " + email);

                    first_name.setText(response.getString("first_name"));
                    last_name.setText(response.getString("last_name"));
                    birthday.setText(response.getString("birth_date"));
                    mobile_number.setText(response.getString("mobile_number"));

                    if (user.equalsIgnoreCase(email)) {
                        save.setVisibility(View.VISIBLE);
                        changepass.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                try{
                    // errorResponse is null when the string overload forwards here; the exception
                    // is caught so the dialog is still dismissed.
                    Log.d("FAIL RESPONSE IS", String.valueOf(statusCode) + " : " + (errorResponse.toString()));
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

        }

    }

    /**
     * Reports this screen to Firebase Analytics as Profile_Settings_Page every time the activity
     * comes back to the foreground, not just when it is first created.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PageTracker", "Profile_Settings_Page");
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        firebaseAnalytics.setCurrentScreen(this, "Profile_Settings_Page", "Profile_Settings");
    }


    /**
     * Looks up devices shared by userID with status "accepted" and sends one MQTT message to the
     * childID of each entry. A failed lookup is ignored.
     */
    public void informChildren(final Context context, final String userID){
        Log.d("BDsendMqtt", "informChildren userID: " + userID.toString());
        SharingService.GetSharedDevices(context, userID, "accepted", new SharingService.OKHttpNetwork() {
            @Override
            public void onSuccess(final JSONObject responseObject) throws JSONException {
        Settings.this.runOnUiThread(new Runnable() {
        public void run() {
            try{
                Log.d("BDsendMqtt", "informChildren Response: " + responseObject.toString());
                JSONArray jsonArr = new JSONArray();
                // A reply without a data array makes getJSONArray throw; the catch below logs it
                // and no child is messaged.
                jsonArr = responseObject.getJSONArray("data");

                Log.d("BDsendMqtt", "informChildren Data Array: " + jsonArr.toString());

                Integer i;
                Integer arrSize = jsonArr.length();
                JSONObject eachDevice = new JSONObject();
                // One sendMqtt per entry, so a child listed twice gets two messages. An entry
                // without childID throws, which stops the loop, and the entries after it are not
                // messaged.
                for(i = 0; i < arrSize; i++){
                    eachDevice = jsonArr.getJSONObject(i);
                    Log.d("BDsendMqtt", "informChildren - Sending MQTT to: " + eachDevice.getString("childID"));
                    sendMqtt(eachDevice.getString("childID"));
                }

            } catch(Exception e){
                Log.d("BDsendMqtt", "informChildren ERROR: " + e.toString());
            }
        }});
            }
            @Override
            public void onFailure(){

            }
        });
    }


    /**
     * Opens a separate MQTT connection for each call, publishes one message to the receiver's
     * switch topic and disconnects once delivery reports back. Failures are only logged.
     */
    public void sendMqtt(final String receiver){
        // user_id is set in onCreate, so this must not run before onCreate has finished.
        String sender = user_id;

        // A new random client id for each call, so parallel calls from informChildren connect as
        // separate clients.
        String clientId = UUID.randomUUID().toString();

        // The endpoint, the keystore certificate id and the keystore password all come from string
        // resources.
        String customerSpecificEndpoint = getResources().getString(R.string.iot_buddeeendpoint);
        String mqttclientid = getResources().getString(R.string.iot_buddeecertid);
        String awscert = getResources().getString(R.string.iot_keystorepass);

        final AWSIotMqttManager mqttManager = new AWSIotMqttManager(clientId, customerSpecificEndpoint);
        // Keep-alive interval of 10 for this short-lived connection.
        mqttManager.setKeepAlive(10);

        // Sets a last-will message at QoS 0 on a fixed topic before connecting, so the broker has
        // it if the client drops.
        AWSIotMqttLastWillAndTestament lwt = new AWSIotMqttLastWillAndTestament("my/lwt/topic", "Android client lost connection", AWSIotMqttQos.QOS0);
        mqttManager.setMqttLastWillAndTestament(lwt);
        try {
            InputStream stream;

            // the dev flag switches to the development keystore
            KeyStore clientKeyStore;
            // A flag string of exactly "1", compared ignoring case, selects the development
            // keystore; any other value uses the bundled androidmqtt keystore.
            if (getResources().getString(R.string.mqttdevflag).equalsIgnoreCase("1"))
                stream = getResources().openRawResource(R.raw.buddeeappdev);
            else
                stream = getResources().openRawResource(R.raw.androidmqtt);
            // The finally block closes the resource stream whether or not building the keystore
            // throws.
            try {
                clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(mqttclientid, stream, awscert);
            } finally {
                stream.close();
            }


            // connect reports through this callback. Only the Connected status triggers a publish;
            // every other status is ignored.
            mqttManager.connect(clientKeyStore, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status, final Throwable throwable) {
                    if (status == AWSIotMqttClientStatus.Connected) {

                        // For receiver "42" and sender "7", this publishes "TriggeredBy7" to
                        // "BuddeeApp/cortexToggle/42/switch".
                        String topic = "BuddeeApp/cortexToggle/" + receiver + "/switch";
                        String msg = "TriggeredBy" + sender;
                        Log.d("BDsendMqtt", "Sending to Topic: " + topic);
                        // Publishes at QoS 0. Any delivery status, success or not, disconnects
                        // this manager on the UI thread.
                        mqttManager.publishString(msg, topic, AWSIotMqttQos.QOS0, new AWSIotMqttMessageDeliveryCallback() {
                            @Override
                            public void statusChanged(MessageDeliveryStatus deliveryStatus, Object userData) {
                                Settings.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mqttManager.disconnect();
                                    }
                                });
                            }
                        }, null);

                    }
                }
            });

        } catch (Exception e){
            // A failure to build the keystore or connect is only logged, and that receiver gets no
            // message.
            Log.d("BDsendMqtt", "sendMqtt ERROR: " + e.toString());
        }
    }

}
