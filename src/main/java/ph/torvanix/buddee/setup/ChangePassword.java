/*
 * Lets the signed-in customer change their password. onCreate reads the device's ANDROID_ID and
 * the stored customer id, and wires the button. The button handler checks the three fields, then
 * sends the old and new password, device id and saved session id. On API 23 and up the request
 * goes through AuthService, whose callbacks are moved onto the UI thread; below 23 it goes through
 * CICRestClient with a JsonHttpResponseHandler. Every callback closes the shared progress dialog
 * and shows an alert, and pressing OK closes the screen only after a success.
 */
package ph.torvanix.buddee.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.AuthService;
import ph.torvanix.buddee.rest.CICRestClient;

public class ChangePassword extends AppCompatActivity {
    /**
     * Holds the activity itself so the anonymous click listener can pass it to AuthService without
     * qualifying this.
     */
    private Context context;
    EditText password;
    EditText newpassword;
    EditText confirmpass;
    String pass;
    /**
     * The device's Settings.Secure.ANDROID_ID, read in onCreate and sent with every request as
     * phone_id.
     */
    String phone_id;
    TextInputLayout input1,input2,input3;
    Button change;
    /**
     * One progress dialog shared by both request paths: it is shown just before a request is sent,
     * and each success or failure callback must dismiss it.
     */
    ProgressDialog dialog;

    /**
     * Customer id captured once in onCreate; it is sent in the request and passed back to
     * DBManager after a successful reply.
     */
    String user_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        context = this;
        // Read once per creation; the value does not change while the activity lives, so it is not
        // read again per click.
        phone_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        password = (EditText) findViewById(R.id.old_password);
        newpassword = (EditText)findViewById(R.id.new_password);
        confirmpass = (EditText)findViewById(R.id.confirm_password);
        change = (Button)findViewById(R.id.change_password);
        dialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot hide it with back or an outside tap while a request
        // is in flight; only the callbacks close it.
        dialog.setCancelable(false);
        // getCustomerId() is called directly on the result of getCustomer(), so a customer record
        // must already be stored when this screen opens.
        user_id = DBManager.getInstance().getCustomer().getCustomerId();
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPass, newPass, conPass;
                oldPass = password.getText().toString();
                newPass = newpassword.getText().toString();
                conPass = confirmpass.getText().toString();
                // All three fields must be non-empty before any other check runs; isEmpty() only
                // rejects a zero-length string, so a field holding just spaces passes.
                if ((!oldPass.isEmpty()) &&
                        (!newPass.isEmpty()) &&
                        (!conPass.isEmpty())) {
                    // The confirm check runs before the old/new comparison: new "abc1" with
                    // confirm "abc2" shows this warning and returns without contacting the server.
                    if (newPass.equals(conPass) == false) {
                        TextView title = new TextView(ChangePassword.this);
                        title.setText("Warning");
                        title.setGravity(Gravity.CENTER);
                        title.setTextSize(20);
                        title.setTextColor(Color.BLACK);
                        title.setTypeface(Typeface.DEFAULT_BOLD);
                        title.setPadding(0, 30, 0, 0);

                        new AlertDialog.Builder(ChangePassword.this)
                                .setCustomTitle(title)
                                .setMessage("New Password and Confirm Password did not match.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                        // Returning here leaves the progress dialog unshown and the fields
                        // untouched so the user can correct them.
                        return;

                    } else if (oldPass.equals(newPass)) {
                        TextView title = new TextView(ChangePassword.this);
                        title.setText("Warning");
                        title.setGravity(Gravity.CENTER);
                        title.setTextSize(20);
                        title.setTextColor(Color.BLACK);
                        title.setTypeface(Typeface.DEFAULT_BOLD);
                        title.setPadding(0, 30, 0, 0);

                        new AlertDialog.Builder(ChangePassword.this)
                                .setCustomTitle(title)
                                .setMessage("Old Password and New Password should not match.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                        return;
                    } else {
                        // The dialog is shown before the request is built, so every path after
                        // this point must reach a dismiss call.
                        dialog.setMessage("Please wait...");
                        dialog.show();
                        try {
                            // The session id comes from the private "session" preferences; when no
                            // session_id key is stored, the fixed default string is sent instead.
                            SharedPreferences prefs = getSharedPreferences("session", MODE_PRIVATE);
                            String session_ = prefs.getString("session_id", "1234");
                            // Request body keys expected by both clients: user_id, password (the
                            // new one), old_password, phone_id and session.
                            JSONObject params = new JSONObject();
                            params.put("user_id", user_id);
                            params.put("password", newPass);
                            params.put("old_password", oldPass);
                            params.put("phone_id", phone_id);
                            params.put("session", session_);
                            Log.d("PARAMS",user_id.toString()+" "+phone_id);

                            // The two conditions are exact complements, so exactly one client is
                            // used per tap: AuthService from API 23, CICRestClient below.
                            if (Build.VERSION.SDK_INT >= 23) {  //okhttp for 23 and greater
                                AuthService.ChangePassword(context, params,
                                        new AuthService.OKHttpNetwork() {
                                            @Override
                                            public void onSuccess(final JSONObject response) throws JSONException {
                                                // UI work is posted with runOnUiThread because this
                                                // callback is not assumed to run on the main thread;
                                                // touching dialogs off it would fail.
                                                ChangePassword.this.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        // Called with the id before the reply is inspected,
                                                        // so it runs whether or not the server reports an
                                                        // error.
                                                        DBManager.getInstance().getCustomer(user_id);

                                                        // Dismissed before parsing, so if reading "error"
                                                        // throws, the spinner is still gone and only a log
                                                        // line records the problem.
                                                        dialog.dismiss();
                                                        try {
                                                            Log.d("BUDDEECHANGEPASS", "Changing password..");
                                                            Log.d("BUDDEECHANGEPASS", "Status:" + response.toString());

                                                            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(ChangePassword.this);
                                                            // An "error" value of 0 means success; getInt throws
                                                            // when the key is absent or not a number, which
                                                            // lands in the catch below with no alert shown.
                                                            if (response.getInt("error")==0) {
                                                                TextView title = new TextView(ChangePassword.this);
                                                                title.setGravity(Gravity.CENTER);
                                                                title.setTextSize(20);
                                                                title.setTextColor(Color.BLACK);
                                                                title.setTypeface(Typeface.DEFAULT_BOLD);
                                                                title.setPadding(0, 30, 0, 0);
                                                                alertDialogBuilder.setCustomTitle(title);
                                                                alertDialogBuilder.setMessage("Your password has been updated.");
                                                                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                                        // Closing the activity on OK returns the user to the
                                                                        // previous screen only after a confirmed change.
                                                                        finish();
                                                                    }
                                                                });
                                                                alertDialogBuilder.show();
                                                            } else {
                                                                TextView title = new TextView(ChangePassword.this);
                                                                title.setText("Change Password Error");
                                                                title.setGravity(Gravity.CENTER);
                                                                title.setTextSize(20);
                                                                title.setTextColor(Color.BLACK);
                                                                title.setTypeface(Typeface.DEFAULT_BOLD);
                                                                title.setPadding(0, 30, 0, 0);
                                                                alertDialogBuilder.setCustomTitle(title);
                                                                alertDialogBuilder.setMessage("Incorrect password. Please try again.");
                                                                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface arg0, int arg1) {

                                                                    }
                                                                });
                                                                alertDialogBuilder.show();
                                                            }
                                                        } catch (JSONException e) {
                                                            Log.e("error", "error parsing json string");
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure() {
                                                ChangePassword.this.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        dialog.dismiss();
                                                        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(ChangePassword.this);
                                                        alertDialogBuilder.setMessage("Change Password Request Failed");
                                                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface arg0, int arg1) {
                                                            }
                                                        });
                                                        alertDialogBuilder.show();
                                                    }
                                                });
                                            }
                                        });
                            } else if (Build.VERSION.SDK_INT < 23){
                                // Pre-23 path: the handler's callbacks touch dialogs directly
                                // without runOnUiThread.
                                CICRestClient.ChangePassword(ChangePassword.this, params, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        // A JSON reply with a success status counts as a
                                        // successful change unless its "error" flag is set. The
                                        // body's "message" is shown as given.
                                        super.onSuccess(statusCode, headers, response);
                                        // optInt defaults to 0, so a reply without an "error" key
                                        // counts as success; for example {"message":"Updated"}
                                        // gives the title "Success" and OK then closes the screen.
                                        final boolean failed = response.optInt("error", 0) != 0;
                                        Log.d("STATUS CODE IS", String.valueOf(statusCode));
                                        // Like the other path, this is called before the outcome
                                        // decides which alert appears.
                                        DBManager.getInstance().getCustomer(user_id);
                                        dialog.dismiss();
                                        try {
                                            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(ChangePassword.this);
                                            TextView title = new TextView(ChangePassword.this);
                                            // The same dialog layout serves both outcomes; only
                                            // the title text and the OK behaviour depend on
                                            // failed.
                                            title.setText(failed ? "Change Password Error" : "Success");
                                            title.setGravity(Gravity.CENTER);
                                            title.setTextSize(20);
                                            title.setTextColor(Color.BLACK);
                                            title.setTypeface(Typeface.DEFAULT_BOLD);
                                            title.setPadding(0, 30, 0, 0);
                                            alertDialogBuilder.setCustomTitle(title);
                                            // The server's "message" is shown as given; if the key
                                            // is missing, getString throws and the catch logs it,
                                            // leaving no alert but the spinner already dismissed.
                                            alertDialogBuilder.setMessage(response.getString("message").toString());
                                            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    // failed is final so the OK listener can read it; a
                                                    // failed change keeps the screen open with the
                                                    // fields as entered.
                                                    if (!failed) {
                                                        finish();
                                                    }
                                                }
                                            });

                                            alertDialogBuilder.show();
                                        } catch (JSONException e) {
                                            Log.e("error", "error parsing json string");
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable
                                            error, JSONObject response) {
                                        // Handles HTTP errors that carry a JSON body; the server's
                                        // "message" is preferred over the generic text.
                                        super.onFailure(statusCode, headers, error, response);
                                        dialog.dismiss();
                                        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(ChangePassword.this);
                                        alertDialogBuilder.setTitle("Error");
                                        try {
                                            // response is null when called from the String
                                            // overload below, so response.toString() throws
                                            // NullPointerException, which the generic catch turns
                                            // into the fallback message.
                                            Log.d("test", "HTTP Error Code : " + statusCode + " " + response.toString());
                                            alertDialogBuilder.setMessage(response.getString("message").toString());
                                        } catch (JSONException e) {
                                            // Used when the error body has no readable "message";
                                            // the dialog is still shown so the user always gets
                                            // feedback.
                                            alertDialogBuilder.setMessage("Change Password Request Failed");
                                            Log.e("error", "error parsing json string");
                                        } catch (Exception e) {
                                            alertDialogBuilder.setMessage("Change Password Request Failed");
                                            Log.e("error", "error");
                                        }
                                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {

                                            }
                                        });
                                        alertDialogBuilder.show();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        // Non-JSON failure bodies are routed into the JSON
                                        // overload with a null body, so both failure kinds share
                                        // one dialog and end with the generic message.
                                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                                    }
                                });
                            }
                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e) {

                        }

                    }
                } else {
                    // Reached when at least one of the three fields is empty; nothing is sent and
                    // the progress dialog is never shown.
                    TextView title = new TextView(ChangePassword.this);
                    title.setText("Warning");
                    title.setGravity(Gravity.CENTER);
                    title.setTextSize(20);
                    title.setTextColor(Color.BLACK);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    title.setPadding(0, 30, 0, 0);

                    new AlertDialog.Builder(ChangePassword.this)
                            .setCustomTitle(title)
                            .setMessage("There are missing required fields.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only on first creation, so each visit is
        // logged and reported.
        Log.d("PageTracker", "Change_Password_Page");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Reports this screen to Firebase Analytics under a fixed screen name and class override,
        // rather than the activity's class name.
        mFirebaseAnalytics.setCurrentScreen(this, "Change_Password_Page", "Change_Password");
    }

}
