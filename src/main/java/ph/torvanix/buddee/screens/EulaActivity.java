/*
 * Collects the sign-up fields passed in the launching intent into a JSON body and, when the accept
 * button is tapped, registers the account: AuthService on Android 6.0 (API 23) and newer, or an
 * AsyncHttpClient post in register() on older releases. A successful reply stores the session id.
 * Email sign-ups then move on to VerificationActivity. Facebook sign-ups are logged in at once and
 * pass through ShowLoginUI, getAllDevices and initPlugs, which save the profile and plugs locally
 * and open MainActivity. Callbacks switch to the UI thread before touching the shared progress
 * dialog, and errors end in showPrompt, whose OK button closes this screen.
 */
package ph.torvanix.buddee.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.MainActivity;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.AuthService;
import ph.torvanix.buddee.Services.PlugService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.PlugPins;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.rest.CICRestClient;

public class EulaActivity extends AppCompatActivity{
    /**
     * Tapping it starts the whole registration flow; its listener is attached at the end of
     * onCreate.
     */
    Button accept;
    /**
     * Created once in onCreate with setCancelable(false), so the back key cannot close it; the
     * same instance is shown again for the Facebook login step and dismissed from the various
     * callbacks.
     */
    ProgressDialog dialog;
    /**
     * Registration request body, filled once in onCreate from the intent extras and sent as it
     * stands by both the AuthService path and register().
     */
    JSONObject values = new JSONObject();
    /**
     * Set to this activity in onCreate so the anonymous callbacks can hand it to AuthService and
     * use it for preference reads.
     */
    private Context context;
    /**
     * Server-assigned id from a successful registration reply, forwarded to VerificationActivity;
     * ShowLoginUI declares its own local of the same name, taken from the login reply instead.
     */
    String user_id;
    /**
     * Boxed flag set in onCreate from the presence of the is_fb_user extra; it decides whether a
     * successful registration goes to verification or straight to login.
     */
    Boolean isFacebookUser ;

    /**
     * Base address of the plug service; url appends the register path and is used only by
     * register() on pre-API-23 devices.
     */
    final String apiurl = "https://app.plugcloud.example/tio/app";
    final String url = apiurl + "/register";
    /**
     * Name of the app-wide preferences file holding the logged-out flag and the JWT access token;
     * the session id goes to a separate file named session.
     */
    final String PREFS_FILENAME = "ph.torvanix.buddee.prefs";


    @Override
    protected void onCreate(Bundle savedInstanceData) {
        super.onCreate(savedInstanceData);
        context = this;
        setContentView(R.layout.eula_activity);

        accept = (Button) findViewById(R.id.accept);
        // Built here and reused for every network step, so each later dismiss and show acts on
        // this one dialog.
        dialog = new ProgressDialog(EulaActivity.this);
        dialog.setCancelable(false);

        Intent intent = getIntent();
        // Only the presence of the extra counts and its value is never read, so even an extra
        // holding false marks the sign-up as a Facebook one.
        if (intent.hasExtra("is_fb_user")) {
            Log.d("BuddeeNoFBVerification","User is registering with FB account...");
            isFacebookUser = true;
        } else {
            Log.d("BuddeeNoFBVerification","User is registering with email account...");
            isFacebookUser = false;
        }

        // JSONObject.put removes the key when the value is null, so any extra absent from the
        // intent is left out of the body rather than sent as null; platform is the only fixed
        // value written here.
        try {
            values.put("username",intent.getStringExtra("username"));
            values.put("email_address",intent.getStringExtra("email_address"));
            values.put("password",intent.getStringExtra("password"));
            values.put("fb_oauth_id",intent.getStringExtra("fb_oauth_id"));
            values.put("access_token",intent.getStringExtra("access_token"));
            values.put("first_name",intent.getStringExtra("first_name"));
            values.put("last_name",intent.getStringExtra("last_name"));
            values.put("birth_date",intent.getStringExtra("birth_date"));
            values.put("mobile_number",intent.getStringExtra("mobile_number"));
            values.put("gender",intent.getStringExtra("gender"));
            values.put("platform","ANDROID");
            values.put("model",intent.getStringExtra("model"));
            values.put("push_notification_id",intent.getStringExtra("push_notification_id"));
            values.put("phone_id",intent.getStringExtra("phone_id"));
        } catch (Exception ex) {}

        // Every tap logs an analytics event, shows the progress dialog and sends one registration
        // request; the dialog is modal and not cancelable, which keeps further taps off the button
        // while the request runs.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d("EventTracker", "tapped_accept_register_eula");
                FirebaseAnalytics.getInstance(EulaActivity.this).logEvent("tapped_accept_register_eula",null);

                // show it
                dialog.setMessage("Please Wait...");
                dialog.show();
                Log.d("BUDDEEREGISTER","REGISTERING");
                try {

                    // AuthService is used from API 23 up; older releases take register() below,
                    // which posts the same values with AsyncHttpClient.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        AuthService.Register(context, values, new AuthService.OKHttpNetwork() {
                            @Override
                            public void onSuccess(final JSONObject response) throws JSONException {
                                // The AuthService callback is not assumed to arrive on the main
                                // thread, so all dialog, preference and navigation work is posted
                                // with runOnUiThread.
                                EulaActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // error 0 means the account was created; any other
                                            // code shows the server's message. A reply lacking
                                            // error, user_id or session throws and lands in the
                                            // outer catch, which shows a generic failure prompt.
                                            if(response.getInt("error") == 0){
                                                user_id = response.get("user_id").toString();
                                                // Saved under session_id in the session preferences
                                                // file, which getAllDevices later reads and
                                                // ShowLoginUI may overwrite.
                                                SharedPreferences session = EulaActivity.this.getSharedPreferences("session", 0);
                                                SharedPreferences.Editor session_edit = session.edit();
                                                session_edit.putString("session_id", response.getString("session"));
                                                // commit writes synchronously, so the session id is
                                                // on disk before the next screen or request reads
                                                // it.
                                                session_edit.commit();
                                                dialog.dismiss();
                                                // Email sign-ups go to VerificationActivity carrying
                                                // username and password from the launching intent,
                                                // the new user_id and any Facebook extras.
                                                if (isFacebookUser == false) {
                                                    Intent intent = getIntent();
                                                    Intent verify = new Intent(EulaActivity.this, VerificationActivity.class);
                                                    verify.putExtra("username", intent.getStringExtra("username"));
                                                    verify.putExtra("password", intent.getStringExtra("password"));
                                                    verify.putExtra("user_id", user_id);
                                                    verify.putExtra("fb_oauth_id", intent.getStringExtra("fb_oauth_id"));
                                                    verify.putExtra("access_token", intent.getStringExtra("access_token"));
                                                    Log.d("BUDDEEREGISTER", "REGISTERING EULA 3");
                                                    Log.d("ELDRIN", "customer_ID: ********** " + user_id);
                                                    // Started for a result with request code 1; this
                                                    // activity stays underneath with the dialog already
                                                    // dismissed.
                                                    startActivityForResult(verify, 1);
                                                } else {

                                                    // Facebook sign-ups skip verification and log in at
                                                    // once with a fresh body: username is the
                                                    // fb_oauth_id, while model, push token, phone id and
                                                    // app version are read from the device here rather
                                                    // than from the intent.
                                                    JSONObject facebook_login_values = new JSONObject();
                                                    // Current Firebase instance ID token, sent as
                                                    // push_notification_id; getToken returns null before
                                                    // a token exists, and put then leaves the key out.
                                                    String This_token = FirebaseInstanceId.getInstance().getToken();
                                                    String model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
                                                    // ANDROID_ID, sent as phone_id; ShowLoginUI reads
                                                    // the same setting again for the profile request.
                                                    String UDID = Settings.Secure.getString(EulaActivity.this.getApplicationContext().getContentResolver(),
                                                            Settings.Secure.ANDROID_ID);
                                                    // Fallback used only when the package lookup below
                                                    // throws; otherwise the installed versionName
                                                    // replaces it.
                                                    String VERSION_NAME = "12341";
                                                    try {
                                                        VERSION_NAME = getPackageManager()
                                                                .getPackageInfo(getPackageName(), 0).versionName;
                                                    } catch (Exception e) {
                                                    }

                                                    Log.d("BuddeeNoFBVerification", "RECENT TOKEN : " + This_token);

                                                    // intent here is the local read in onCreate, which
                                                    // is the same launching intent.
                                                    facebook_login_values.put("username", intent.getStringExtra("fb_oauth_id"));
                                                    facebook_login_values.put("password", intent.getStringExtra("password"));
                                                    facebook_login_values.put("fb_oauth_id", intent.getStringExtra("fb_oauth_id"));
                                                    facebook_login_values.put("access_token", intent.getStringExtra("access_token"));
                                                    facebook_login_values.put("platform", "ANDROID");
                                                    facebook_login_values.put("model", model);
                                                    facebook_login_values.put("push_notification_id", This_token);
                                                    facebook_login_values.put("phone_id", UDID);
                                                    // app_version carries the installed versionName, or
                                                    // the fallback above if the lookup failed.
                                                    facebook_login_values.put("app_version", VERSION_NAME);

                                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                                        Log.d("BUDDEEVERIFICATION","It went here");
                                                        try {
                                                            //UI
                                                            dialog.setMessage("Please wait...");
                                                            // The dialog was dismissed after saving the session,
                                                            // so it is shown again to cover the login request.
                                                            dialog.show();
                                                            Log.d("STATUS:", "Logging in...");

                                                            //API
                                                            AuthService.EmailLogin(context, facebook_login_values, new AuthService.OKHttpNetwork() {
                                                                @Override
                                                                public void onSuccess(final JSONObject loginResponse) {
                                                                    EulaActivity.this.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                // Login error code 6 is treated as bad credentials;
                                                                                // every other reply, including other non-zero codes,
                                                                                // clears the logged-out flag and goes on to
                                                                                // ShowLoginUI, which ends in its own catch if
                                                                                // user_id is absent.
                                                                                if(loginResponse.getInt("error") == 6){
                                                                                    showPrompt("Error", "Incorrect username or password. Please try again.");
                                                                                }
                                                                                else{
                                                                                    // apply writes in the background; this flag lives in
                                                                                    // PREFS_FILENAME, not in the session file.
                                                                                    getSharedPreferences(PREFS_FILENAME, 0).edit().putBoolean("session:LoggedOut", false).apply();
                                                                                    ShowLoginUI(loginResponse);
                                                                                }

                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    });

                                                                }

                                                                @Override
                                                                public void onFailure() {
                                                                    // A transport failure on login dismisses the dialog
                                                                    // and shows a prompt whose OK button finishes this
                                                                    // screen.
                                                                    Log.d("BUDDEEFAIL", "onFailure: EmailLogin");
                                                                    EulaActivity.this.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            dialog.dismiss();
                                                                            showPrompt("Error", "Check your internet connection and try again.");
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                            else{
                                                // A non-zero registration code shows the server's
                                                // message as it stands; if message is absent the
                                                // JSONException is only printed and no prompt
                                                // appears.
                                                EulaActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.dismiss();
                                                        try {
                                                            showPrompt("Error", response.getString("message"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });

                                            }
                                        }catch (final Exception e){
                                            // Catches anything thrown while handling the reply,
                                            // including an absent key or a failure starting the
                                            // next activity, and replaces it with a generic prompt
                                            // after dismissing the dialog.
                                            EulaActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    dialog.dismiss();
                                                    Log.d("BUDDEEREGISTER","ERROR REGISTERING EULA -> "+e.toString());
                                                    showPrompt("Error", "Error Registering Account");
                                                }
                                            });
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                // AuthService reported a transport failure, so no server text
                                // exists and a fixed message is shown.
                                EulaActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        showPrompt("Error", "Error Registering Account");
                                    }
                                });
                            }
                        });
                    }
                    else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                        // Pre-API-23 path; register declares UnsupportedEncodingException for its
                        // UTF-8 conversion, which the first catch below receives.
                        register(values);
                    }
                }
                catch (UnsupportedEncodingException ex){
                    Log.d("UNSUPPORTED EXCEPTION",ex.toString());
                }

                catch (Exception e){
                    Log.d("EXCEPTION",e.toString());
                }


            }
        });

    }

    /**
     * The action-bar home button closes the screen without registering.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Sends values as a raw UTF-8 JSON body to url and repeats the AuthService success handling,
     * except that a successful registration always goes to VerificationActivity; there is no
     * Facebook login branch here.
     */
    private void register(JSONObject values1) throws UnsupportedEncodingException {

        // Arguments are fixNoHttpResponseException, the HTTP port and the HTTPS port; false keeps
        // the SSL certificate checks (true would skip them).
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        // The body is built as bytes so the JSON goes out as it stands instead of as form
        // parameters; the entity's Content-Type header and the post argument both say
        // application/json.
        ByteArrayEntity entity = new ByteArrayEntity(values1.toString().getBytes("UTF-8"));
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        Log.d("BUDDEEREGISTER","REGISTERING API 1");
        // post returns at once; the handler methods below run when the request completes.
        client.post(this.getApplicationContext(), url,entity,"application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try{

                    Log.d("BUDDEEREGISTER","REGISTERING API 2");
                    // error 0 stores the session id and opens VerificationActivity with request
                    // code 1, as in the AuthService path; other codes show the server's message.
                    if(response.getInt("error") == 0){
                        user_id = response.get("user_id").toString();
                        SharedPreferences session = EulaActivity.this.getSharedPreferences("session", 0);
                        SharedPreferences.Editor session_edit = session.edit();
                        session_edit.putString("session_id", response.getString("session"));
                        session_edit.commit();
                        dialog.dismiss();
                        Intent intent = getIntent();
                        Intent verify = new Intent(EulaActivity.this, VerificationActivity.class);
                        verify.putExtra("username",intent.getStringExtra("username"));
                        verify.putExtra("password", intent.getStringExtra("password"));
                        verify.putExtra("user_id", user_id);
                        verify.putExtra("fb_oauth_id", intent.getStringExtra("fb_oauth_id"));
                        verify.putExtra("access_token", intent.getStringExtra("access_token"));
                        startActivityForResult(verify,1);
                    }
                    else{
                        // runOnUiThread runs the prompt immediately when already on the main
                        // thread and posts it otherwise.
                        EulaActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showPrompt("Error", response.getString("message"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }catch (final Exception e){
                    EulaActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            dialog.dismiss();
                            Log.d("BUDDEEREGISTER","Error -> "+e.toString());
                            showPrompt("Error", "Error Registering Account");
                        }
                    });
                }
            }
            @Override
            public void onFailure(final int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                        Log.d("BUDDEEREGISTER","ERROR REGISTERING API 1");
                        Log.d("test", "status error : " + statusCode);
                        // err starts as a fixed text and is replaced by the reply's message field
                        // when present; with a null errorResponse the getString call throws, the
                        // catch swallows it, and the prompt reads Request Failed.
                        String err = "Request Failed.";

                        try{
                            err = errorResponse.getString("message").toString();
                            Log.d("test","409 error : " + err);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }

                        showPrompt("Error!", err);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failure bodies are routed to the JSON overload with a null object, so
                // they end with the fixed Request Failed text.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
    /**
     * The title is a custom TextView, bold, centred, black, 20sp, with 30 px of top padding; the
     * positive button finishes the activity, so after any error the user leaves this screen rather
     * than retrying on it.
     */
    private void showPrompt(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton (android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        return;
                    }
                });
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20);
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(Typeface.DEFAULT_BOLD);

        tv.setPadding(0,30,0,0);
        builder.setCustomTitle(tv);
        builder.show();
    }
    /**
     * Reports this screen to Firebase Analytics each time it comes to the front, under screen name
     * Register_EULA_Page with Register_EULA as the class override.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String screen = "Register_EULA_Page";
        Log.d("PageTracker", screen);
        //        Gets the Firebase instance
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        //Sets the current screen, giving it a name
        mFirebaseAnalytics.setCurrentScreen(this, screen, "Register_EULA");
    }

    /**
     * Continues a Facebook login: saves the JWT and session from the login reply, then chains
     * CheckVerification, GetProfile and getAllDevices, each started from the previous one's
     * success callback, so any network failure stops the chain with a prompt.
     */
    private void ShowLoginUI(final JSONObject loginResponse){
        try {

            final String phone_id = Settings.Secure.getString(EulaActivity.this.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // A missing user_id throws JSONException, which the outer catch handles by
            // dismissing the progress dialog and showing an error prompt.
            final String user_id = loginResponse.getString("user_id");
            // jwt_access_token is optional; when absent an empty string is saved and passed to
            // GetProfile.
            String jwt_token = "";
            if(loginResponse.has("jwt_access_token")){
                jwt_token = loginResponse.getString("jwt_access_token");
            }
            final String jwtToken = jwt_token;

            Log.d("BUDDEEVERIFICATION","showLogin:"+user_id);
            // Context.MODE_PRIVATE is 0, the same mode used by the other preference reads, so the
            // same private files are addressed.
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefs_edit = prefs.edit();
            prefs_edit.putString("jwt_access_token", jwtToken);
            prefs_edit.apply();

            // The session from the login reply replaces the one saved after registration only when
            // it is non-empty and not the text null; otherwise the registration session stays in
            // place.
            if(!loginResponse.getString("session").equalsIgnoreCase("null") && loginResponse.getString("session")!=null && !loginResponse.getString("session").isEmpty()) {
                SharedPreferences session = EulaActivity.this.getSharedPreferences("session", 0);
                SharedPreferences.Editor session_edit = session.edit();
                session_edit.putString("session_id", loginResponse.getString("session"));
                session_edit.commit();
            }

            // The verification reply is not inspected; any successful response moves on to
            // fetching the profile with the user id, ANDROID_ID and JWT.
            AuthService.CheckVerification(context, user_id, new AuthService.OKHttpNetwork()  {
                @Override
                public void onSuccess(JSONObject response) {
                    AuthService.GetProfile(context, user_id, phone_id, jwtToken, new AuthService.OKHttpNetwork()  {
                        @Override
                        public void onSuccess(final JSONObject response) {
                            EulaActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // mobile_number is read from the profile only when
                                    // email_address is present and not the text null; otherwise
                                    // the fixed constant is kept.
                                    String mobile_number = "6930000000";
                                    try {
                                        mobile_number= !response.getString("email_address").equalsIgnoreCase("null") ? response.getString("mobile_number") : "6930000000";
                                    } catch (JSONException e) {
                                        mobile_number = "6930000000";
                                        e.printStackTrace();
                                    }
                                    try {
                                        // A profile lacking first_name, last_name, birth_date,
                                        // gender or email_address only prints the exception and
                                        // skips this save.
                                        DBManager.getInstance().setCustomerDetails(user_id, response.getString("first_name"), response.getString("last_name"), response.getString("birth_date"), response.getString("gender"), mobile_number, response.getString("email_address"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Device loading runs even when the details save above failed.
                                    getAllDevices(user_id);
                                }
                            });

                        }

                        @Override
                        public void onFailure() {
                            Log.d("BUDDEE","onFailure: GetProfile");
                            EulaActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    showPrompt("Error", "Check your internet connection and try again.");
                                }
                            });

                        }
                    });
                }

                @Override
                public void onFailure() {
                    Log.d("BUDDEE","onFailure: CheckVerification");
                    EulaActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            showPrompt("Error", "Check your internet connection and try again.");
                        }
                    });

                }
            });

        } catch (JSONException e) {
            // Reached only from the synchronous part above, such as a login reply without user_id
            // or session, so no network call has started yet.
            e.printStackTrace();
            dialog.dismiss();
            sendGenericPrompt();
        }

    }
    /**
     * Downloads the customer's plugs, stores any whose serial is not yet in the local database,
     * then hands over to initPlugs. Both API paths expect the same reply shape: a device array of
     * plug objects.
     */
    public void getAllDevices(String customerId){
        try {
            Log.d("BDDevices","Get All Devices - EULA");
            // Session id saved by registration or login; the literal default is sent only if
            // nothing was stored.
            String sessionID = EulaActivity.this.getSharedPreferences("session", 0).getString("session_id", "1234");

            // Same API 23 split as registration: PlugService from 6.0 up, CICRestClient below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                PlugService.getAllDevices(this, customerId, sessionID, new PlugService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        // The database writes and the following navigation are run on the main
                        // thread through runOnUiThread.
                        EulaActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    //JSON ARRAY
                                    ArrayList<String> jsonArr = new ArrayList<String>(); //initialize arraylist to be filled with items on arrayList.add

                                    // A reply without a device array throws JSONException, caught
                                    // below with the dialog dismissed and a generic prompt; an
                                    // empty array skips the loop and goes straight to initPlugs.
                                    JSONArray Jarray = response.getJSONArray("device");
                                    int array_lenghth = Jarray.length();
                                    Log.d("JSON ARRAY LENGTH",String.valueOf(array_lenghth));
                                    // Runs i from 0 to length minus 1; each item has its own try,
                                    // so one malformed plug object is skipped without stopping the
                                    // others.
                                    for (int i = 0; i <= array_lenghth - 1; i++) {

                                        try {
                                            boolean toggleButtonState;
                                            JSONObject Jasonobject = Jarray.getJSONObject(i);
                                            Log.d("test",Jasonobject.toString());
                                            jsonArr.add(Jasonobject.toString());



                                            // wifi_state equal to ON, case-sensitive, is stored as
                                            // 1; any other text is stored as 0.
                                            if(Jasonobject.getString("wifi_state").equals("ON")){
                                                Log.d("WIFI STATE IS", "ON");
                                                toggleButtonState = true;
                                            }
                                            else{

                                                toggleButtonState = false;
                                            }

                                            // The serial is the de-duplication key: a plug already
                                            // stored locally is left as it is, even if the
                                            // server's copy differs.
                                            final SmartPlug existing = DBManager.getInstance().getSmartPlugBySerial(Jasonobject.getString("serial"));
                                            if(existing == null) {
                                                Log.d("gg CREATE NEW PLUG","OK");
                                                String BlMac = Jasonobject.getString("bl_mac_address");
                                                // Inserts a colon after every pair of characters
                                                // except the last pair, then upper-cases, so
                                                // aabbccddeeff becomes AA:BB:CC:DD:EE:FF; an odd
                                                // length leaves one character at the end, so abc
                                                // becomes AB:C.
                                                BlMac = BlMac.replaceAll("..(?!$)", "$0:");
                                                Log.d("BL MAC ADDRESS",BlMac.toUpperCase());
                                                // A PIN stored earlier for this serial is attached;
                                                // with none, the plug is saved with a null PIN.
                                                PlugPins pin = DBManager.getInstance().getPin(Jasonobject.getString("serial"));
                                                String PIN = null;
                                                if(pin != null){
                                                    PIN = pin.getPin();
                                                }
                                                // date_of_purchase must begin in yyyy-MM-dd form;
                                                // text that does not parse throws ParseException,
                                                // and since setNewSmartPlug sits in the same try,
                                                // that plug is not saved.
                                                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                                Date newDate = null;
                                                try {
                                                    newDate = sDateFormat.parse(Jasonobject.getString("date_of_purchase").toString());
                                                    // customerId is parsed as an int here; a non-numeric
                                                    // id throws NumberFormatException, which passes the
                                                    // per-item catches and reaches the outer
                                                    // catch(Exception), so initPlugs is not called.
                                                    SmartPlug plug = DBManager.getInstance().setNewSmartPlug(
                                                            Integer.parseInt(customerId),
                                                            Jasonobject.getString("model"),
                                                            BlMac.toUpperCase(),
                                                            Jasonobject.getString("room_name"),
                                                            Jasonobject.getString("serial"),
                                                            Jasonobject.getString("name"),
                                                            toggleButtonState ? 1 : 0,
                                                            0,
                                                            Jasonobject.getString("power_state"),
                                                            Jasonobject.getString("firmware"),
                                                            PIN,
                                                            Jasonobject.getString("appliance_name"),
                                                            Jasonobject.getString("appliance_type"),
                                                            Jasonobject.getString("misc"),
                                                            Jasonobject.getString("appliance_model"),
                                                            Jasonobject.getString("appliance_brand"),
                                                            newDate,
                                                            Jasonobject.getString("location_name"),
                                                            Jasonobject.getString("street"),
                                                            Jasonobject.getString("province"),
                                                            Jasonobject.getString("city")
                                                    );

                                                    Log.d("gad-test",String.valueOf(SmartPlugs.getInstance().getBleDevices().size()));
                                                    // The new plug is also appended to the shared
                                                    // SmartPlugs list, though initPlugs clears that list
                                                    // and refills it from the database afterwards.
                                                    SmartPlugs.getInstance().getBleDevices().add(plug);
                                                    Log.d("gad-test",String.valueOf(SmartPlugs.getInstance().getBleDevices().size()));


                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            else {
                                                // Plugs already stored are only logged.
                                                Log.d("gad-test","ALREADY REGISTERED");
                                                Log.d("gad-test",existing.getDeviceSerial().toString());
                                                Log.d("gad-test",existing.getDeviceId().toString());
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Called once after the loop, whether or not any plug was
                                    // added.
                                    initPlugs(customerId);
                                }

                                catch(JSONException e){
                                    Log.d("gg JSON ERROR",e.toString());
                                    dialog.dismiss();
                                    sendGenericPrompt();
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                    Log.d("gg EXCEPTION ERROR",e.toString());
                                }
                            }
                        });
                    }
                    @Override
                    public void onFailure() {
                        // A transport failure dismisses the dialog and shows a prompt whose OK
                        // button finishes the screen.
                        EulaActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                showPrompt("Error", "Check your internet connection and try again.");
                            }
                        });
                    }
                });
            }
            else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                // Pre-API-23 path through CICRestClient; its handler repeats the parsing and
                // storing of the branch above, with the same de-duplication by serial, MAC
                // formatting and date rule.
                CICRestClient.GetAllDevice(customerId, sessionID, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.i("test", "response is : " + statusCode + " " + response.toString());
                        try{
                            //JSON ARRAY
                            ArrayList<String> jsonArr = new ArrayList<String>(); //initialize arraylist to be filled with items on arrayList.add

                            JSONArray Jarray = response.getJSONArray("device");
                            int array_lenghth = Jarray.length();
                            Log.d("JSON ARRAY LENGTH",String.valueOf(array_lenghth));
                            // Same per-item try as above, so a malformed plug object is skipped
                            // and the rest still load.
                            for (int i = 0; i <= array_lenghth - 1; i++) {

                                try {
                                    boolean toggleButtonState;
                                    JSONObject Jasonobject = Jarray.getJSONObject(i);
                                    Log.d("test",Jasonobject.toString());
                                    jsonArr.add(Jasonobject.toString());

                                    if(Jasonobject.getString("wifi_state").equals("ON")){
                                        Log.d("WIFI STATE IS", "ON");
                                        toggleButtonState = true;
                                    }
                                    else{
                                        toggleButtonState = false;
                                    }
                                    final SmartPlug existing = DBManager.getInstance().getSmartPlugBySerial(Jasonobject.getString("serial"));
                                    if(existing == null) {
                                        Log.d("gg CREATE NEW PLUG","OK");
                                        String BlMac = Jasonobject.getString("bl_mac_address");
                                        // Same colon formatting as the API 23 branch, for example
                                        // aabbccddeeff becomes AA:BB:CC:DD:EE:FF.
                                        BlMac = BlMac.replaceAll("..(?!$)", "$0:");
                                        Log.d("BL MAC ADDRESS",BlMac.toUpperCase());
                                        PlugPins pin = DBManager.getInstance().getPin(Jasonobject.getString("serial"));
                                        String PIN = null;
                                        if(pin != null){
                                            PIN = pin.getPin();
                                        }
                                        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        Date newDate = null;
                                        try {
                                            newDate = sDateFormat.parse(Jasonobject.getString("date_of_purchase").toString());
                                            SmartPlug plug = DBManager.getInstance().setNewSmartPlug(
                                                    Integer.parseInt(customerId),
                                                    Jasonobject.getString("model"),
                                                    BlMac.toUpperCase(),
                                                    Jasonobject.getString("room_name"),
                                                    Jasonobject.getString("serial"),
                                                    Jasonobject.getString("name"),
                                                    toggleButtonState ? 1 : 0,
                                                    0,
                                                    Jasonobject.getString("power_state"),
                                                    Jasonobject.getString("firmware"),
                                                    PIN,
                                                    Jasonobject.getString("appliance_name"),
                                                    Jasonobject.getString("appliance_type"),
                                                    Jasonobject.getString("misc"),
                                                    Jasonobject.getString("appliance_model"),
                                                    Jasonobject.getString("appliance_brand"),
                                                    newDate,
                                                    Jasonobject.getString("location_name"),
                                                    Jasonobject.getString("street"),
                                                    Jasonobject.getString("province"),
                                                    Jasonobject.getString("city")
                                            );
                                            Log.d("gad-test",String.valueOf(SmartPlugs.getInstance().getBleDevices().size()));
                                            SmartPlugs.getInstance().getBleDevices().add(plug);
                                            Log.d("gad-test",String.valueOf(SmartPlugs.getInstance().getBleDevices().size()));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else{
                                        Log.d("gad-test","ALREADY REGISTERED");
                                        Log.d("gad-test",existing.getDeviceSerial().toString());
                                        Log.d("gad-test",existing.getDeviceId().toString());
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // As above, reached after the loop even when nothing new was stored.
                            initPlugs(customerId);
                        }
                        catch(JSONException e){
                            Log.d("gg JSON ERROR",e.toString());
                            dialog.dismiss();
                            sendGenericPrompt();
                        }
                        catch(Exception e){
                            e.printStackTrace();
                            Log.d("gg EXCEPTION ERROR",e.toString());
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        // Failure with a non-JSON body dismisses the dialog and shows the generic
                        // prompt.
                        Log.d("HTTP Failure", String.valueOf(res));
                        dialog.dismiss();
                        sendGenericPrompt();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, e, errorResponse);
                        // errorResponse can be null; the log call is wrapped so that case only
                        // logs the exception text before the same generic prompt.
                        try {
                            Log.i("GET ALL DEVICE ERROR", errorResponse.toString());
                        }catch(Exception ex){
                            Log.i("GET ALL DEVICE ERROR 2",ex.toString());
                        }
                        dialog.dismiss();
                        sendGenericPrompt();

                    }
                });
            }


        }
        catch(Exception e){
            // Exceptions thrown while starting either request are only logged here.
            Log.d("GET ALL DEVICE API FAIL",e.toString());
        }

    }

    private void sendGenericPrompt()
    {
        // Shared message for failures without server text; like every prompt here, its OK button
        // finishes the activity.
        showPrompt("Error", "There is an error on your request.");
    }


    public void initPlugs(String customerId) {

        // Ends the flow: dismisses the dialog, reloads every plug stored for this customer from
        // the database into the shared SmartPlugs list, replacing whatever it held, and opens
        // MainActivity.
        dialog.dismiss();
        Log.d("test", "INITIALIZING PLUGS");

        Log.d("test", "SHOULD DISMISS DIALOG IN THIS FUNCTION");
        // getPlugsByUserId receives the id as a string, while getAllDevices saved the plugs with
        // the id parsed to an int.
        RealmResults<SmartPlug> allPlugs = DBManager.getInstance().getPlugsByUserId(customerId);
        SmartPlugs.getInstance().getBleDevices().clear();
        for (SmartPlug plug : allPlugs) {
            // backgroundIdentifier is set from the device id on each fetched plug before it is
            // added to the list.
            plug.backgroundIdentifier = plug.getDeviceId();
            Log.d("REALM", "Plug fetched:" + plug.toString());
            SmartPlugs.getInstance().getBleDevices().add(plug);

        }

            // Either branch starts MainActivity and finishes this screen; the plug count only
            // changes which log lines are written.
            if(SmartPlugs.getInstance().getBleDevices().size() == 0){
                Log.d("SMART PLUGS",String.valueOf(SmartPlugs.getInstance().getBleDevices().size()));
                Log.d("GG", "CONNECT PLUG ACTIVITY");

                startActivity(new Intent(EulaActivity.this, MainActivity.class));
                finish();
            }
            else{
                Log.d("GG", "MAIN ACTIVITY");

                startActivity(new Intent(EulaActivity.this, MainActivity.class));
                finish();
            }

    }



}
