/*
 * Collects sign-up details for a new account, either typed by the user or pre-filled from a
 * Facebook profile passed as the JSON intent extra "fbObj". Tapping register validates the fields,
 * shows a summary to confirm, and forwards every value to EulaActivity as intent extras, along
 * with the device model, Android ID and Firebase push token. The register method posts a JSON body
 * to the server, keeps the returned user_id in a field, and starts VerificationActivity with
 * request code 1. onActivityResult waits for that code and, on success, saves the customer details
 * through DBManager and opens MainActivity. A shared date picker writes the birth date into the
 * birthdate field as yyyy-MM-dd text.
 */
package ph.torvanix.buddee.screens;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.MainActivity;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.validation.Validation;

public class EmailRegistration extends AppCompatActivity{
    Button register;
    private SimpleDateFormat dateFormatter;
    /**
     * Sent as the "platform" extra on both the email and the Facebook path.
     */
    final String platform = "ANDROID";
    /**
     * Device maker and model joined by one space, computed once per instance and sent as the
     * "model" extra.
     */
    final String phone_model = Build.MANUFACTURER + " " +Build.MODEL;
    /**
     * Filled in onCreate with Settings.Secure.ANDROID_ID before any click handler can read it.
     */
    String phone_id = "";
    EditText password,confirmPassword,name,email,username,last_name,birthdate,gender,mobile_number;
    final String apiurl = "https://app.shop.example/tio/app";
    /**
     * Endpoint that register posts its JSON body to.
     */
    final String url = "https://app.shop.example/tio/app/register";
    Validation validation = new Validation();
    /**
     * Parsed Facebook profile from the "fbObj" extra; stays null when the activity was not started
     * with that extra. registerFB reads fb_oauth_id and access_token from it.
     */
    JSONObject fbObj = null;
    /**
     * Chooses the path the register button takes: when true, the tap goes to registerFB and skips
     * all password checks.
     */
    Boolean isFacebookUser = false;
    /**
     * Cannot be cancelled by the user; the register success callback dismisses it before moving
     * on.
     */
    ProgressDialog dialog;
    TextView terms;
    /**
     * Set from the server's register response and read later in onActivityResult, so it holds a
     * value only after a successful register call.
     */
    String user_id;
    Fragment fragment;
    /**
     * One picker instance shared by the birthdate field's click and focus listeners.
     */
    private DatePickerDialog birthdayDatePickerDialog;
    /**
     * Looks up the form fields, applies the Facebook pre-fill, and wires the login link, the
     * register button and the birthday picker; every handler later reads the fields found here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_registration);
        name = (EditText) findViewById(R.id.name);
        birthdate = (EditText) findViewById(R.id.birthdate);
        email = (EditText) findViewById(R.id.email);
        gender = (EditText) findViewById(R.id.gender);
        last_name = (EditText) findViewById(R.id.last_name);
        mobile_number = (EditText) findViewById(R.id.mobile_number);
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        TextView tvHeader = (TextView)findViewById(R.id.textView3);
        // ANDROID_ID is a per-device value; it is captured once here and later sent as the
        // "phone_id" extra.
        phone_id = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        confirmPassword = (EditText) findViewById(R.id.confirm);
        // A Facebook launch pre-fills email, first name and last name from whichever of those keys
        // exist, and hides both password fields because that path never checks them.
        if (getIntent().hasExtra("fbObj")) {
            isFacebookUser = true;
            try {
                fbObj = new JSONObject(getIntent().getStringExtra("fbObj"));
                //Pre-populate email
                if (fbObj.has("email_address")) {
                    email.setText(fbObj.get("email_address").toString());
                }
                if (fbObj.has("first_name")) {
                    name.setText(fbObj.get("first_name").toString());
                }
                if (fbObj.has("last_name")) {
                    last_name.setText(fbObj.get("last_name").toString());
                }
                password.setVisibility(View.GONE);
                confirmPassword.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        TextView login = (TextView) findViewById(R.id.txtLogin);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard through the confirm-password field's window token before
                // leaving for SignUp; finish() ends this activity so Back does not return to it.
                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(confirmPassword.getWindowToken(),0);
                Intent myIntent = new Intent(getApplicationContext(), SignUp.class);
                startActivity(myIntent);
                finish();
            }
        });

        register = (Button) findViewById(R.id.btnRegister);
        // Facebook users go straight to registerFB. Everyone else goes through the validation
        // chain below and sees the summary dialog only when every check passes.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("EventTracker", "tapped_register_continue");
                FirebaseAnalytics.getInstance(EmailRegistration.this).logEvent("tapped_register_continue", null);
                if(isFacebookUser) {
                    registerFB();
                }
                else {
                    // The token may be null; only whether it is present is logged, and the value
                    // is passed unchanged as push_notification_id.
                    final String recent_token = FirebaseInstanceId.getInstance().getToken();
                    Log.d("test", "RECENT TOKEN : " + (recent_token != null ? "present" : "null"));
                    AlertDialog.Builder builder = new AlertDialog.Builder(EmailRegistration.this);
                    // The summary shows the values as they are at tap time. The dialog is built
                    // here but shown only at the end of the check chain.
                    String msg = "Below are the details that you entered : \n" +
                            "Email : " + email.getText().toString() + "\n" +
                            "First Name : " + name.getText().toString() + "\n" +
                            "Last Name : " + last_name.getText().toString() + "\n" +
                            "Mobile Number : " + mobile_number.getText().toString();
                    builder.setMessage(msg + "\n\nAre these correct?");
                    final String email_lowercase = email.getText().toString().toLowerCase();
                    //To log EMAIL in lowercase
                    Log.d("EMAILLOWER", "EMAIL IN LOWERCASE:" + email_lowercase);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d("EventTracker", "tapped_register_yes");
                            FirebaseAnalytics.getInstance(EmailRegistration.this).logEvent("tapped_register_yes", null);
                            // Nothing is sent to the server here. EulaActivity receives every
                            // field as a string extra, and empty fb_oauth_id and access_token
                            // values mark a non-Facebook sign-up.
                            Intent myIntent = new Intent(EmailRegistration.this, EulaActivity.class);
                            myIntent.putExtra("username",email_lowercase);
                            myIntent.putExtra("email_address", email_lowercase);
                            myIntent.putExtra("password",password.getText().toString());
                            myIntent.putExtra("fb_oauth_id", "");
                            myIntent.putExtra("access_token", "");
                            myIntent.putExtra("mobile_number", mobile_number.getText().toString());
                            myIntent.putExtra("first_name", name.getText().toString());
                            myIntent.putExtra("last_name", last_name.getText().toString());
                            myIntent.putExtra("birth_date", birthdate.getText().toString());
                            myIntent.putExtra("gender", gender.getText().toString());
                            myIntent.putExtra("platform",platform);
                            myIntent.putExtra("model", phone_model);
                            myIntent.putExtra("push_notification_id", recent_token);
                            myIntent.putExtra("phone_id", phone_id);
                            startActivity(myIntent);
                        }
                    });
                    // No only logs the tap; the dialog closes and the fields keep their text for
                    // editing.
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d("EventTracker", "tapped_register_no");
                            FirebaseAnalytics.getInstance(EmailRegistration.this).logEvent("tapped_register_no", null);
                        }
                    });
                    // A custom title view gives a centered, bold, black 20sp heading with 30
                    // pixels of top padding, the same styling showPrompt uses.
                    TextView tvTitle = new TextView(EmailRegistration.this);
                    tvTitle.setText("Registration Summary");
                    tvTitle.setGravity(Gravity.CENTER);
                    tvTitle.setTextSize(20);
                    tvTitle.setTextColor(Color.BLACK);
                    Typeface face = Typeface.DEFAULT_BOLD;
                    tvTitle.setTypeface(face);
                    tvTitle.setPadding(0,30,0,0);
                    builder.setCustomTitle(tvTitle);
                    // Checks run in a fixed order and stop at the first failure: email, confirm
                    // password, password, first name and last name must be non-empty; then both
                    // names are checked for allowed characters; then the passwords must match, the
                    // password must be strong enough, the email must be well formed, and its
                    // domain must not repeat a label. Each failure shows its own dialog, and all
                    // five empty-field cases share one "missing required fields" warning.
                    if (!email.getText().toString().isEmpty()) {
                        if (!confirmPassword.getText().toString().isEmpty()) {
                            if (!password.getText().toString().isEmpty()) {
                                if (!name.getText().toString().isEmpty()) {
                                    if (!last_name.getText().toString().isEmpty()) {
                                        // Allows only letters, digits, dots and spaces. "*" would
                                        // also accept an empty string, but empty names were
                                        // rejected above. For example, "Ann Marie Jr." passes and
                                        // "Ann-Marie" fails.
                                        if (name.getText().toString().matches("[a-zA-Z0-9. ]*")) {
                                            if (last_name.getText().toString().matches("[a-zA-Z0-9. ]*")) {
                                                // The match is checked before strength, so a
                                                // mismatched pair gets the mismatch message even
                                                // when both passwords are weak.
                                                if (!confirmPassword.getText().toString().equals(password.getText().toString())) {
                                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(EmailRegistration.this);
                                                    alertDialog.setMessage("Password and Confirm Password should be the same.");
                                                    alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    alertDialog.show();
                                                }
                                                else if (!isValidPassword(password.getText().toString())) {
                                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(EmailRegistration.this);
                                                    alertDialog.setMessage("Password must at least be 8 characters long and contain 1 Uppercase, " +
                                                            "1 Lowercase, and 1 Numeric.");
                                                    alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    alertDialog.show();
                                                } else if (!isValidEmail(email.getText().toString())) {
                                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(EmailRegistration.this);
                                                    alertDialog.setMessage("Please enter a valid email address.");
                                                    alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    alertDialog.show();
                                                } else if (isDuplicate(email.getText().toString())) {
                                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(EmailRegistration.this);
                                                    alertDialog.setMessage("Invalid Email Address!");
                                                    alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    alertDialog.show();
                                                } else {
                                                    // Reached only when every check passes; tapping Yes
                                                    // then forwards to EulaActivity.
                                                    builder.show();
                                                }
                                            } else {
                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(EmailRegistration.this);
                                                alertDialog.setMessage("Name must not contain special characters (e.g. ~!@#$%^&*() etc.)");
                                                alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                                alertDialog.show();
                                            }
                                        } else {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(EmailRegistration.this);
                                            alertDialog.setMessage("Name must not contain special characters (e.g. ~!@#$%^&*() etc.)");
                                            alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            alertDialog.show();
                                        }
                                    } else {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(EmailRegistration.this);
                                        alertDialog.setTitle("Warning");
                                        alertDialog.setMessage("There are missing required fields");
                                        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        alertDialog.show();

                                    }
                                } else {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(EmailRegistration.this);
                                    alertDialog.setTitle("Warning");
                                    alertDialog.setMessage("There are missing required fields");
                                    alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    alertDialog.show();

                                }
                            } else {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(EmailRegistration.this);
                                alertDialog.setTitle("Warning");
                                alertDialog.setMessage("There are missing required fields");
                                alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertDialog.show();

                            }
                        } else {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(EmailRegistration.this);
                            alertDialog.setTitle("Warning");
                            alertDialog.setMessage("There are missing required fields");
                            alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.show();

                        }
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(EmailRegistration.this);
                        alertDialog.setTitle("Warning");
                        alertDialog.setMessage("There are missing required fields");
                        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();

                    }
                }
            }
        });

        // Locale.US keeps the digits and separators of the stored birth date the same whatever the
        // device locale.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // The picker opens on the date current when onCreate runs.
        final Calendar cal = Calendar.getInstance();
        birthdate = (EditText) findViewById(R.id.birthdate);
        // TYPE_NULL stops the soft keyboard from offering text entry, so the date can come only
        // from the picker.
        birthdate.setInputType(InputType.TYPE_NULL);
        birthdayDatePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        // monthOfYear is zero-based, like Calendar: picking 5 March 2000 arrives
                        // as (2000, 2, 5) and is written as "2000-03-05".
                        newDate.set(year, monthOfYear, dayOfMonth);

                        birthdate.setText(dateFormatter.format(newDate.getTime()));
                        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden after both picking and cancelling, because
                        // focusing the field may have raised it.
                        imm.hideSoftInputFromWindow(birthdate.getWindowToken(), 0);

                    }
                }
                , cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        birthdayDatePickerDialog.getDatePicker().setSpinnersShown(true);
        // Cancelling keeps the field's previous text.
        birthdayDatePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(birthdate.getWindowToken(), 0);
            }
        });
        birthdayDatePickerDialog.getDatePicker().setLayoutMode(ViewGroup.LAYOUT_MODE_CLIP_BOUNDS);

        birthdate.setSingleLine();

        // Both a click and gaining focus open the picker. The first tap on an unfocused field
        // arrives as a focus change, and later taps on the focused field arrive as clicks.
        birthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                birthdayDatePickerDialog.show();
            }
        });

        birthdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    birthdayDatePickerDialog.show();
            }
        });
    }

    /**
     * Handles the return from VerificationActivity, which register starts with request code 1. Any
     * other code or a non-OK result leaves this screen unchanged. On success it saves the stored
     * user_id with the current field values through DBManager, then opens MainActivity and
     * finishes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Log.d("BuddeeNoFBVerification", "RESULT OK! Registered FB Account SUCCESS!!");
            Intent i = new Intent(this, MainActivity.class);

            String first_name = "";
            String last_name = "";
            String birthdate = "";

            if( this.name.getText().toString() != null ) {
                first_name = this.name.getText().toString();
            }

            if( this.birthdate.getText().toString() != null ) {
                birthdate = this.birthdate.getText().toString();
            }else{
                birthdate = "0000-00-00";
            }

            if( this.last_name.getText().toString() != null ) {
                last_name = this.last_name.getText().toString();
            }else{
                last_name = "";
            }

            DBManager.getInstance().setCustomerDetails(user_id, first_name, last_name, birthdate, "Male",
                    this.mobile_number.getText().toString(), this.email.getText().toString());

            startActivity(i);
            finish();
        }
    }

    /**
     * Sends loginData as a UTF-8 JSON body in an asynchronous POST, so the method returns before
     * any callback runs. getBytes declares UnsupportedEncodingException, which is why this method
     * declares it too.
     */
    private void register(JSONObject loginData) throws UnsupportedEncodingException {
        AsyncHttpClient client = new AsyncHttpClient();

        ByteArrayEntity entity = new ByteArrayEntity(loginData.toString().getBytes("UTF-8"));
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        client.post(getApplicationContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers,response);
                try{
                    Log.i("REGISTER SUCCESS", "HERE!");
                    Log.d("RETURN VALUES", response.toString());
                    // A response without user_id throws here and lands in the catch. The catch
                    // dismisses the progress dialog and shows the generic error instead of
                    // navigating.
                    user_id = response.get("user_id").toString();
                    Log.d("RESPONSE USER ID",String.valueOf(response.get("user_id")));
                    dialog.dismiss();
                    //Navigate user to next registration screen
                    Intent myIntent = new Intent(EmailRegistration.this, VerificationActivity.class);
                    // Request code 1 is the value onActivityResult checks before completing
                    // registration.
                    startActivityForResult(myIntent, 1);
                }catch(Exception e){
                    dialog.dismiss();
                    sendGenericPrompt();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Shows the generic error dialog for a failed request whose error body parsed as a
                // JSON object.
                sendGenericPrompt();

            }
        });
    }

    /**
     * Facebook path of the register button. It needs only email, first name and last name to be
     * non-empty. It forwards the same extras as the email path, plus the Facebook id, the access
     * token and an is_fb_user flag, to EulaActivity. Any missing field shows the shared
     * missing-fields warning.
     */
    private void registerFB() {
        if (!email.getText().toString().isEmpty()) {
            if (!name.getText().toString().isEmpty()) {
                if (!last_name.getText().toString().isEmpty()) {
                    String fb_oauth_id = "";
                    String access_token = "";
                    // If a key is missing, the JSONException stops the reads at that key, so that
                    // value and any value after it are sent as empty strings.
                    try {
                        fb_oauth_id = fbObj.get("fb_oauth_id").toString();
                        access_token = fbObj.get("access_token").toString();
                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }
                    final String email_lowercase = email.getText().toString().toLowerCase();
                    //To log EMAIL in lowercase
                    Log.d("EMAILLOWERFB", "FB EMAIL IN LOWERCASE:" + email_lowercase);
                    String token = FirebaseInstanceId.getInstance().getToken();
                    Intent myIntent = new Intent(EmailRegistration.this, EulaActivity.class);
                    myIntent.putExtra("username", email_lowercase);
                    myIntent.putExtra("email_address", email_lowercase);
                    // Forwards the hidden password field's text, which the user cannot edit on
                    // this path.
                    myIntent.putExtra("password", password.getText().toString());
                    myIntent.putExtra("fb_oauth_id", fb_oauth_id);
                    myIntent.putExtra("access_token", access_token);
                    myIntent.putExtra("first_name", name.getText().toString());
                    myIntent.putExtra("last_name", last_name.getText().toString());
                    myIntent.putExtra("birth_date", birthdate.getText().toString());
                    myIntent.putExtra("gender", gender.getText().toString());
                    myIntent.putExtra("mobile_number",mobile_number.getText().toString());
                    myIntent.putExtra("platform", platform);
                    myIntent.putExtra("model", phone_model);
                    myIntent.putExtra("push_notification_id",token);
                    myIntent.putExtra("phone_id", phone_id);
                    myIntent.putExtra("is_fb_user", isFacebookUser);
                    Log.d("BuddeeNoFBVerification", "isFBUser: TRUE TRUE TRUE");
                    startActivity(myIntent);
                } else {
                    AlertDialog.Builder alertDialogInner = new AlertDialog.Builder(EmailRegistration.this);
                    alertDialogInner.setTitle("Warning");
                    alertDialogInner.setMessage("There are missing required fields");
                    alertDialogInner.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialogInner.show();
                }
            }else{
                AlertDialog.Builder alertDialogInner = new AlertDialog.Builder(EmailRegistration.this);
                alertDialogInner.setTitle("Warning");
                alertDialogInner.setMessage("There are missing required fields");
                alertDialogInner.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialogInner.show();
            }
        }else{
            AlertDialog.Builder alertDialogInner = new AlertDialog.Builder(EmailRegistration.this);
            alertDialogInner.setTitle("Warning");
            alertDialogInner.setMessage("There are missing required fields");
            alertDialogInner.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogInner.show();
        }
    }

    /**
     * Shows a one-button alert with msg under a custom title styled like the registration summary;
     * the button only closes it.
     */
    private void showPrompt(String header, String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(EmailRegistration.this);

        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        TextView tvTitle = new TextView(this);
        tvTitle.setText(header);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setTextSize(20);
        tvTitle.setTextColor(Color.BLACK);
        Typeface face = Typeface.DEFAULT_BOLD;
        tvTitle.setTypeface(face);
        tvTitle.setPadding(0,30,0,0);
        alertDialog.setCustomTitle(tvTitle);

        alertDialog.show();
    }

    /**
     * Shared error dialog used by both register callbacks.
     */
    private void sendGenericPrompt() {
        showPrompt("Error","There is an error on your request.");
    }

    public boolean isValidEmail(String email) {
        String emailRegex = "[^@ ]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]{2,}";
        Pattern pat = Pattern.compile(emailRegex);
        return pat.matcher(email).matches();
    }
    public boolean isDuplicate(String email){
        String[] str = email.split("@");
        String NewString = str[1];
        Log.d("EMAILVERIFY","NewString:"+NewString);
        String[] EmailParts = NewString.split("\\.");
        List<String> EmailPartList = Arrays.asList(EmailParts);
        Log.d("EMAILVERIFY","EmailPartList:"+EmailPartList);
        // The set visits each distinct label once, while frequency counts that label across the
        // full list.
        Set<String> uniqueValue = new HashSet<String>(EmailPartList);
        for (String temp : uniqueValue) {
            if(Collections.frequency(EmailPartList, temp) > 1){
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only letters and digits, at least 8 of them, including at least one lowercase
     * letter, one uppercase letter and one digit. "Passw0rd" passes, "password1" fails for lacking
     * an uppercase letter, and "Passw0rd!" fails because '!' is outside the allowed set.
     */
    public boolean isValidPassword(String password) {
        Pattern pattern;
        Matcher matcher;
        String PASSWORD_PATTERN = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d]{8,}$";
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);
        return matcher.matches();
    }

    /**
     * Matches an optional leading '+' followed by 11 or 12 digits: "+12345678901" (11 digits)
     * passes, and "1234567890" (10 digits) fails.
     */
    public boolean isValidMobile(String mobile) {
        String mobilePattern = "^[+]?[0-9]{11,12}$";
        Pattern pat = Pattern.compile(mobilePattern);
        return pat.matcher(mobile).matches();
    }

    /**
     * Back always opens WelcomePage and closes this screen, instead of returning to the screen
     * that launched it.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), WelcomePage.class));
        finish();
    }

    /**
     * Reports this screen to Firebase Analytics on every resume, so coming back from another
     * activity records it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PageTracker", "Registration_Page");
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Registration_Page", "Registration");
    }
}
