/*
 * Runs the sign-in screen, which logs a user in by typed username and password, by Facebook, or,
 * when opened with verification extras, by a single button on a verified page. On Android M and
 * later, login requests go through AuthService. On older versions they go through login(), which
 * uses AsyncHttpClient. A successful login stores the session id, JWT and logged-out flag in
 * shared preferences, saves the profile through DBManager, downloads the user's plugs, rebuilds
 * the SmartPlugs list in initPlugs and opens MainActivity. One progress dialog and one alert
 * builder are shared by all these flows, and the AuthService callbacks switch to the UI thread
 * before touching them.
 */
package ph.torvanix.buddee.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HTTP;

import io.fabric.sdk.android.Fabric;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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

/**
 * Activity whose fields hold the shared dialog, views and request constants that the anonymous
 * callbacks in onCreate, login, getProfile, getAllDevices and ShowLoginUI read and write. Nearly
 * all work happens inside those nested callbacks, so most state lives in these fields rather than
 * in locals.
 */
public class SignUp extends AppCompatActivity {

    private Context context;
    /**
     * Single non-cancelable progress dialog reused by every login path shown here. Each path sets
     * its own message and shows it, then relies on a failure handler or on initPlugs to dismiss
     * it.
     */
    ProgressDialog dialog;
    private CallbackManager callbackManager;
    /**
     * Input fields of the sign_up layout. After the verified page replaces that layout they still
     * refer to the old, no longer displayed views, and the 401 handler in login() reads their
     * text.
     */
    private EditText username, password;
    private Button btnLogin, btnFacebook;
    private TextView forgot, createOne, version;
    /**
     * Filled from the package info only in the normal sign-in branch of onCreate, so it stays
     * empty on the verified page.
     */
    String versionName = "";
    /**
     * Values sent with every login body: platform is fixed, phone_model joins Build.MANUFACTURER
     * and Build.MODEL with one space, and apiurl is the base that getProfile appends /profile to.
     */
    final String platform ="ANDROID", phone_model = Build.MANUFACTURER + " " + Build.MODEL,apiurl = "https://app.plugcloud.example/tio/app";
    /**
     * Package versionName, sent as app_version in every login body. onCreate sets it to a fixed
     * fallback string if the package lookup throws.
     */
    String appversion;
    /**
     * Endpoint that login() posts JSON credentials to, used only on devices below Android M.
     */
    final String url = "https://app.plugcloud.example/tio/app/login";
    /**
     * Shared dialog builder. The empty-field warning and the JSON failure handler in login() each
     * set the title, message and button again before showing it, so values from an earlier use are
     * overwritten rather than kept.
     */
    AlertDialog.Builder builder;
    JSONObject fbObj =null;
    /**
     * Facebook profile values written by the Graph callback. They are fields so the nested
     * anonymous classes can assign them.
     */
    String email,fbID,access_token,name,birthday,textRegister;
    StringBuilder first_name;
    /**
     * Preferences file holding session:LoggedOut, session:fromWelcome and jwt_access_token. The
     * session id itself is stored in a separate file named session.
     */
    final String PREFS_FILENAME = "ph.torvanix.buddee.prefs";
    String cheatUserID;
    String cheatEmail;

    /**
     * Builds the screen and wires every listener. The launching intent picks the branch: with a
     * username extra it shows the verified page and its one-tap login, and otherwise it shows the
     * normal form with the email and Facebook buttons. The Facebook callback is registered in both
     * cases.
     */
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is kept as a field because the AuthService calls inside anonymous listeners need
        // the activity, and the builder is created once here for reuse by later prompts.
        context=this;builder = new AlertDialog.Builder(this);
        Fabric.with(this, new Crashlytics());

        try{
            // The versionName of this package feeds appversion. A failed lookup falls back to a
            // fixed string instead of aborting onCreate.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appversion = pInfo.versionName;
        }catch (Exception e){
            appversion="12341";
        }
        // Device identifier sent as phone_id in each login body. It is final so the anonymous
        // callbacks below can capture it.
        final String phone_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // The Facebook SDK is initialized before CallbackManager and LoginManager are used below,
        // and debug logging is switched on right after.
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.setIsDebugEnabled(true);
        dialog = new ProgressDialog(SignUp.this);
        // Non-cancelable, so a back press cannot hide it while a request is running. It closes
        // only when the code calls dismiss.
        dialog.setCancelable(false);

        Log.d("FB INIT",String.valueOf(FacebookSdk.isInitialized()));
        // Inflates the normal sign-in layout first. The views are looked up from it even when the
        // verified page later replaces the content.
        setContentView(R.layout.sign_up);
        createOne = (TextView) findViewById(R.id.textView8);
        btnLogin = (Button) findViewById(R.id.login);
        btnFacebook = (Button) findViewById(R.id.fbLogin);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        forgot = (TextView) findViewById(R.id.forgot_password);
        textRegister = "No account yet? Register now.";
        // Both labels go through Html.fromHtml and are set as spannable text. The strings carry no
        // markup, so they show as written.
        createOne.setText(Html.fromHtml(textRegister), TextView.BufferType.SPANNABLE);
        forgot.setText(Html.fromHtml("Forgot Password?"), TextView.BufferType.SPANNABLE);
        // Login body shared by the email button's handler. Being final lets the listener reuse one
        // object, and each tap overwrites the same keys. The Facebook callback declares its own
        // local object with the same name and does not touch this one.
        final JSONObject jsonObject = new JSONObject();
        // On API 21 and later the window draws the status bar itself, tinted with statusBarBlue.
        // Older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusBarBlue));
        }
        forgot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The forgot-password link logs an analytics event and opens the reset page in an
                // external browser through ACTION_VIEW. This screen stays on the back stack.
                Log.d("EventTracker", "tapped_forgot_password");
                FirebaseAnalytics.getInstance(SignUp.this).logEvent("tapped_forgot_password", null);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.plugcloud.example/forgot-password"));
                startActivity(browserIntent);
            }
        });
        // Created before the callback is registered. onActivityResult forwards Facebook results to
        // this same instance, so it must exist before any Facebook login starts.
        callbackManager = CallbackManager.Factory.create();


        // Callback registration
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                            Log.d("TEST LOGIN","1");
                        Log.d("TOKEN ALPHA",String.valueOf(loginResult.getAccessToken()));
                        // The dialog stays up across the Graph request and the following server
                        // login. The JSON and encoding error paths in onCompleted dismiss it, and
                        // so do the failure and success handlers further down.
                        dialog.setMessage("Please wait...");
                        dialog.show();

                        // Asks the Graph API for the current user's profile with the fresh token.
                        // The field list is set further down before executeAsync, and onCompleted
                        // runs when the reply arrives.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        Log.v("LoginActivity", response.toString());
                                        // Local body for the server login. It hides the
                                        // activity-level jsonObject inside this callback, so a
                                        // Facebook login leaves the email form's object untouched.
                                        JSONObject jsonObject=new JSONObject();
                                        // Registration payload handed to EmailRegistration when
                                        // the server answers FbLogin with error 6. It carries
                                        // names, email and birth date, which the login body lacks.
                                        JSONObject fbObjValue=new JSONObject();

                                        try{
                                                        // The token sent as access_token is read from
                                                        // AccessToken.getCurrentAccessToken rather than from
                                                        // loginResult. The null check only affects the log
                                                        // line.
                                                        com.facebook.AccessToken accessToken= AccessToken.getCurrentAccessToken();
                                                        if(accessToken!=null){
                                                            Log.d("AC TOKEN IS", "****");
                                                        }

                                                        // This value is used when the Graph result has no
                                                        // birthday field. A present birthday has every
                                                        // backslash removed, so an escaped value such as
                                                        // 01\/31\/1990 becomes 01/31/1990.
                                                        birthday="0000-00-00";
                                                        if(object.has("birthday")){
                                                            String bday = object.getString("birthday");
                                                            birthday=bday.replace("\\","");
                                                        }
                                                        // email and name are read with getString, which
                                                        // throws JSONException when the field is missing.
                                                        // The catch at the end of onCompleted then dismisses
                                                        // the dialog, and no server login is attempted.
                                                        email=object.getString("email");

                                                        Log.d("BIRTHDAY IS",birthday);
                                                        name=object.getString("name");
                                                    fbID = object.getString("id");
                                            access_token=accessToken.getToken();

                                            // The name is split on single spaces. Every word but
                                            // the last forms first_name, joined with spaces, and
                                            // the last word becomes last_name. For example, "Ana
                                            // Maria Cruz" gives a split length of 3 and length 2,
                                            // so first_name is "Ana Maria" and last_name is
                                            // "Cruz". A one-word name gives an empty first_name,
                                            // and the whole name goes to last_name.
                                            String[] split = name.split(" ");
                                            first_name = new StringBuilder();

                                            final int length = split.length-1;
                                            for (int i=0;i<length; i++) {
                                                if (i==0) {
                                                    first_name.append(split[i]);
                                                } else {

                                                    first_name.append(" "+split[i]);
                                                }
                                            }
                                            // username and fb_oauth_id both hold the Facebook id,
                                            // and password is empty. This matches the auto-login
                                            // body built below, so a later registration can log in
                                            // the same way.
                                            fbObjValue.put("username",fbID);
                                            fbObjValue.put("email_address", email);
                                            fbObjValue.put("password","");
                                            fbObjValue.put("fb_oauth_id", fbID);
                                            fbObjValue.put("access_token", access_token);
                                            fbObjValue.put("first_name", first_name);
                                            fbObjValue.put("last_name", split[length]);
                                            fbObjValue.put("birth_date",birthday);
                                            fbObjValue.put("platform", platform);
                                            fbObjValue.put("model",phone_model);
                                            // The Firebase registration token can be null. With
                                            // org.json on Android, put with a null value removes
                                            // the key, so the body then carries no
                                            // push_notification_id.
                                            String recentToken = FirebaseInstanceId.getInstance().getToken();
                                            Log.d("test","RECENT TOKEN : "+ (recentToken != null ? "****" : null));
                                            fbObjValue.put("push_notification_id",recentToken);
                                            fbObjValue.put("phone_id", phone_id);
                                            fbObjValue.put("app_version", appversion);
                                            // Final copy so the nested AuthService callback can
                                            // hand the registration payload to EmailRegistration.
                                            final JSONObject fbVal = fbObjValue;
                                            // The Facebook session is logged out once the needed
                                            // values are copied. From here on, only the server
                                            // login with the captured token continues.
                                            LoginManager.getInstance().logOut();

                                                        //AUTO -LOGIN VALUES
                                                        jsonObject.put("username", fbID);
                                                        jsonObject.put("password", "");
                                                        jsonObject.put("fb_oauth_id", object.getString("id"));
                                                        jsonObject.put("access_token", access_token);
                                                        jsonObject.put("platform", platform);
                                                        jsonObject.put("model",phone_model);
                                                        jsonObject.put("push_notification_id",recentToken);
                                                        jsonObject.put("phone_id", phone_id);
                                                        jsonObject.put("app_version", appversion);

                                            Log.d("FACEBOOK", "Logging out of facebook ...");
                                            LoginManager.getInstance().logOut();
                                            // API M and later log in through AuthService.FbLogin.
                                            // Older versions clear the logged-out flag and post
                                            // the same body through login().
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                try {
                                                    dialog.setMessage("Please wait...");
                                                    dialog.show();
                                                    Log.d("STATUS:","Logging in...");
                                                    AuthService.FbLogin(context, jsonObject, new AuthService.OKHttpNetwork() {
                                                        @Override
                                                        public void onSuccess(final JSONObject response) {
                                                            runOnUiThread(new Runnable()
                                                            {
                                                                public void run()
                                                                {
                                                                    try {
                                                                        Log.d("BUDDEEFBLOGIN","FbLoginResponse:"+withoutSecrets(response));
                                                                        // Error code 6 from FbLogin sends the user to
                                                                        // EmailRegistration with the Facebook payload as the
                                                                        // fbObj string extra. The new-task and clear-task
                                                                        // flags, plus finish, remove this screen from the
                                                                        // stack. Any other code is treated as a successful
                                                                        // login.
                                                                        int Error= 0;

                                                                            Error = response.getInt("error");

                                                                        if(Error == 6){
                                                                            dialog.dismiss();
                                                                            Intent i = new Intent(SignUp.this,EmailRegistration.class);
                                                                            i.putExtra("fbObj",fbVal.toString());
                                                                            Log.d("BUDDEEFBLOGIN","FBValues:"+withoutSecrets(fbVal));
                                                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                            startActivity(i);
                                                                            finish();
                                                                        }else{
                                                                            runOnUiThread(new Runnable() {
                                                                                public void run() {
                                                                                    // Marks the session as logged in before ShowLoginUI
                                                                                    // continues with the profile and device download.
                                                                                    getSharedPreferences(PREFS_FILENAME, 0);

                                                                                    SharedPreferences.Editor setSession = getSharedPreferences(PREFS_FILENAME, 0).edit();
                                                                                    setSession.putBoolean("session:LoggedOut", false);
                                                                                    setSession.apply();

                                                                                    ShowLoginUI(response);
                                                                                }
                                                                            });
                                                                        }

                                                                    } catch (JSONException e) {

                                                                    }
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onFailure() {
                                                            // A network failure from FbLogin dismisses the
                                                            // dialog on the UI thread and shows a connectivity
                                                            // prompt. The user stays on the sign-in form.
                                                            Log.d("BUDDEEFAIL","onFailure: EmailLogin");
                                                            runOnUiThread(new Runnable()
                                                            {
                                                                public void run()
                                                                {
                                                                    dialog.dismiss();
                                                                    showPrompt("Error", "Check your internet connection and try again.");
                                                                }
                                                            });
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                                                // On older versions the flag is cleared here before
                                                // login() runs. login() clears it again after its
                                                // verification check succeeds.
                                                getSharedPreferences(PREFS_FILENAME, 0);

                                                SharedPreferences.Editor setSession = getSharedPreferences(PREFS_FILENAME, 0).edit();
                                                setSession.putBoolean("session:LoggedOut", false);
                                                setSession.apply();
                                                login(jsonObject);
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            dialog.dismiss();
                                            e.printStackTrace();
                                        } catch (JSONException e) {
                                            dialog.dismiss();
                                            e.printStackTrace();
                                        }


                                    }
                                });

                        // The fields must be set before executeAsync. Of those requested,
                        // onCompleted reads id, name, email and birthday.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email,gender,birthday");
                        request.setParameters(parameters);
                        request.executeAsync();


                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error both log out of Facebook so no half-finished session
                        // remains. Neither shows a message to the user, and the dialog was never
                        // shown on these paths.
                        LoginManager.getInstance().logOut();
                        Log.v("LoginActivity", "cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        LoginManager.getInstance().logOut();
                        Log.d("FB ERROR 1",String.valueOf(exception));
                    }
                });
        createOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The register link logs an analytics event and opens WelcomePage on top of this
                // activity without finishing it.
                Log.d("EventTracker", "tapped_register");
                FirebaseAnalytics.getInstance(SignUp.this).logEvent("tapped_register", null);
                Intent gotoIntro = new Intent(SignUp.this, WelcomePage.class);
                startActivity(gotoIntro);
            }
        });


        // The launching intent decides the branch. A non-null username extra means this screen was
        // opened after verification, and the verified page then replaces the sign-in layout.
        Intent intent = getIntent();
        Log.d("BDVerify", "USERNAME : " + intent.getStringExtra("username"));
        Log.d("BDVerify", "PASSWORD : " + (intent.getStringExtra("password") != null ? "****" : null));

        if(intent.getStringExtra("username") != null){
            setContentView(R.layout.verified_page);
            // Final alias of the launching intent, so the click listener can read its extras.
            final Intent finalIntent = intent;
            Button verifiedButton = (Button) findViewById(R.id.btnVerified);
            verifiedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.setMessage("Logging you in please wait...");
                    dialog.show();
                    // Body for the one-tap login after verification. Its keys match those of the
                    // other login bodies, so both the M and pre-M senders accept it.
                    JSONObject verifiedJSON = new JSONObject();
                    String recentToken = FirebaseInstanceId.getInstance().getToken();
                    Log.d("test","RECENT TOKEN : "+ (recentToken != null ? "****" : null));
                    try {
                        // A non-empty fb_oauth_id selects a Facebook-style login: the username is
                        // the Facebook id and the password is empty. Otherwise the username and
                        // password extras are sent.
                        if(intent.getStringExtra("fb_oauth_id") != null && !(intent.getStringExtra("fb_oauth_id").isEmpty())){
                            verifiedJSON.put("username", finalIntent.getStringExtra("fb_oauth_id"));
                            verifiedJSON.put("password", "");
                            verifiedJSON.put("fb_oauth_id", intent.getStringExtra("fb_oauth_id"));
                            verifiedJSON.put("access_token", intent.getStringExtra("access_token"));
                            verifiedJSON.put("platform", platform);
                            verifiedJSON.put("model",phone_model);
                            verifiedJSON.put("push_notification_id",recentToken);
                            verifiedJSON.put("phone_id", phone_id);
                            verifiedJSON.put("app_version", appversion);
                        }else{
                            verifiedJSON.put("username", finalIntent.getStringExtra("username"));
                            verifiedJSON.put("password", finalIntent.getStringExtra("password"));
                            verifiedJSON.put("fb_oauth_id", finalIntent.getStringExtra("fb_oauth_id"));
                            verifiedJSON.put("access_token", finalIntent.getStringExtra("access_token"));
                            verifiedJSON.put("platform", platform);
                            verifiedJSON.put("model",phone_model);
                            verifiedJSON.put("push_notification_id",recentToken);
                            verifiedJSON.put("phone_id", phone_id);
                            verifiedJSON.put("app_version", appversion);
                        }
                        Log.d("TEST", "LOGIN DETAILS : " + withoutSecrets(verifiedJSON));
                        Log.d("BUDDEEVERIFICATION","LOGIN DETAILS : " + withoutSecrets(verifiedJSON));
                        // The same API split as the other paths: AuthService.EmailLogin on M and
                        // later, and login() below M.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Log.d("BUDDEEVERIFICATION", "It went here");
                            try {
                                Log.d("BUDDEEVERIFICATION",withoutSecrets(verifiedJSON));
                                dialog.setMessage("Please wait...");
                                dialog.show();
                                Log.d("STATUS:","Logging in...");
                                AuthService.EmailLogin(context, verifiedJSON, new AuthService.OKHttpNetwork() {
                                    @Override
                                    public void onSuccess(final JSONObject response) {

                                        Log.d("BUDDEELOGIN",withoutSecrets(response));
                                        runOnUiThread(new Runnable()
                                        {
                                            public void run(){
                                                try {
                                                    int Error;
                                                    Error = response.getInt("error");
                                                    // Here error 6 is shown as wrong credentials, and
                                                    // the user stays on the verified page. Any other
                                                    // code clears the logged-out flag and continues in
                                                    // ShowLoginUI with this response.
                                                    if (Error == 6){
                                                        dialog.dismiss();
                                                        showPrompt("Error", "Incorrect username or password. Please try again.");
                                                    }else{
                                                        SharedPreferences.Editor setSession = getSharedPreferences(PREFS_FILENAME, 0).edit();
                                                        setSession.putBoolean("session:LoggedOut", false);
                                                        setSession.apply();
                                                        ShowLoginUI(response);

                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();

                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {
                                        // A network failure dismisses the dialog and shows the
                                        // connectivity warning on the UI thread.
                                        Log.d("BUDDEEFAIL","onFailure: EmailLogin");
                                        runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                dialog.dismiss();
                                                showPrompt("Warning", "Check your internet connection and try again.");
                                            }
                                        });
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            login(verifiedJSON);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
        }else{

            //facebook login
            btnFacebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("EventTracker","tapped_login_facebook");
                    FirebaseAnalytics.getInstance(SignUp.this).logEvent("tapped_login_facebook",null);
                    // Requests the public_profile and email read permissions. The result comes
                    // back through onActivityResult to the callback registered above.
                    LoginManager.getInstance().logInWithReadPermissions(SignUp.this, Arrays.asList("public_profile", "email"));
                }
            });

            //login
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   Log.d("EventTracker","tapped_login");
                    FirebaseAnalytics.getInstance(SignUp.this).logEvent("tapped_login",null);
                    // Hides the keyboard before the request, so the dialog and any prompt are not
                    // covered.
                    InputMethodManager imm = (InputMethodManager) getSystemService(SignUp.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                    String recentToken = FirebaseInstanceId.getInstance().getToken();
                    Log.d("test","LOGIN BTN RECENT TOKEN : "+ (recentToken != null ? "****" : null));
                    // Both fields must be non-empty. Otherwise the shared builder shows a warning,
                    // and nothing is sent.
                    if (!(username.getText().toString().isEmpty()) && !(password.getText().toString().isEmpty())) {
                        try {
                            String upperCase_user = username.getText().toString();
                            String lowerCase_user = upperCase_user.toLowerCase();
                            Log.d("EMAILLOWER","EMAIL IN LOWERCASE:"+lowerCase_user);
                            jsonObject.put("username", lowerCase_user);
                            jsonObject.put("password", password.getText());
                            // Empty fb_oauth_id and access_token mark this as a password login,
                            // unlike the Facebook and verified bodies.
                            jsonObject.put("fb_oauth_id", "");
                            jsonObject.put("access_token", "");
                            jsonObject.put("platform", platform);
                            jsonObject.put("model",phone_model);
                            jsonObject.put("push_notification_id",recentToken);
                            jsonObject.put("phone_id", phone_id);
                            jsonObject.put("app_version", appversion);
                            Log.d("USERNAME LOGIN VALUES",withoutSecrets(jsonObject));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                dialog.setMessage("Please wait...");
                                dialog.show();
                                // EmailLogin success leads to a second call. Error 6 shows a
                                // credential prompt. Otherwise the user id is checked with
                                // CheckVerification before the session is accepted.
                                AuthService.EmailLogin(context, jsonObject, new AuthService.OKHttpNetwork() {
                                        @Override
                                        public void onSuccess(final JSONObject response) {
                                            try {
                                                int Error;
                                                Error = response.getInt("error");
                                                if (Error == 6){
                                                    dialog.dismiss();
                                                    runOnUiThread(new Runnable(){
                                                        public void run(){
                                                            showPrompt("Error", "Incorrect username or password. Please try again.");
                                                        }
                                                    });

                                                }else{
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                final String rSessionID;

                                                                // The user_id from the login response is the key for
                                                                // the verification check, and ShowLoginUI later
                                                                // reads it again for the profile and device calls.
                                                                rSessionID = response.getString("user_id");
                                                                Log.d("BUDDEELOGIN RES",withoutSecrets(response));
                                                                // fbValues holds only userid. VerificationActivity
                                                                // receives it as the fbObj extra, together with the
                                                                // lowercased username and the typed password.
                                                                final JSONObject fbValues = new JSONObject();
                                                                fbValues.put("userid",rSessionID);

                                                                AuthService.CheckVerification(context, rSessionID, new AuthService.OKHttpNetwork() {
                                                                    @Override
                                                                    public void onSuccess(final JSONObject responseCheck) throws JSONException {
                                                                        runOnUiThread(new Runnable(){
                                                                            public void run(){
                                                                                try {
                                                                                    Log.d("BUDDEEVERIFICATION RES",withoutSecrets(response));
                                                                                    int Error;
                                                                                    Error = responseCheck.getInt("error");
                                                                                    // Verification error 6 sends the user to
                                                                                    // VerificationActivity and finishes this screen. Any
                                                                                    // other code accepts the login.
                                                                                    if (Error == 6){
                                                                                        dialog.dismiss();
                                                                                        Log.d("TALVIK","ChkVerify:"+responseCheck.toString());
                                                                                        Intent i = new Intent(SignUp.this,VerificationActivity.class);
                                                                                        i.putExtra("fbObj",fbValues.toString());
                                                                                        i.putExtra("username", username.getText().toString().toLowerCase());
                                                                                        i.putExtra("password", password.getText().toString());
                                                                                        startActivity(i);
                                                                                        finish();
                                                                                    } else {
                                                                                        SharedPreferences.Editor setSession = getSharedPreferences(PREFS_FILENAME, 0).edit();
                                                                                        setSession.putBoolean("session:LoggedOut", false);
                                                                                        setSession.apply();
                                                                                        // Passes the login response, not the verification
                                                                                        // one, because ShowLoginUI reads user_id, session
                                                                                        // and jwt_access_token from it.
                                                                                        ShowLoginUI(response);
                                                                                    }
                                                                                }catch (JSONException e){
                                                                                    Log.d("BUDDEE", "onFailure5: EmailLogin -> "+ e.toString());
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        });

                                                                    }

                                                                    @Override
                                                                    public void onFailure() {
                                                                        runOnUiThread(new Runnable(){
                                                                            public void run(){
                                                                                // A failed verification request dismisses the dialog
                                                                                // and shows the connectivity warning.
                                                                                Log.d("BUDDEE", "onFailure4: EmailLogin");
                                                                                dialog.dismiss();
                                                                                showPrompt("Warning", "Check your internet connection and try again.");
                                                                            }
                                                                        });

                                                                    }
                                                                });
                                                            }catch (JSONException e){
                                                                Log.d("BUDDEE", "onFailure3: EmailLogin -> "+ e.toString());
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });

                                                }
                                            }catch (Exception e){
                                                // Any exception in this handler, such as a missing
                                                // error key, is only logged here.
                                                Log.d("BUDDEE", "onFailure2: EmailLogin -> "+ e.toString());
                                            }
                                        }
                                        @Override
                                        public void onFailure() {
                                            // A network failure of EmailLogin itself dismisses the
                                            // dialog and shows the connectivity warning on the UI
                                            // thread.
                                            Log.d("BUDDEE", "onFailure1: EmailLogin");
                                            runOnUiThread(new Runnable(){
                                                public void run(){
                                                    dialog.dismiss();
                                                    showPrompt("Warning", "Check your internet connection and try again.");
                                                }
                                            });

                                        }
                                    });

                            }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                                login(jsonObject);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The shared builder gets a fresh title, message and no-op OK button each
                        // time this warning is shown.
                        builder.setTitle("Warning");
                        builder.setMessage("Please enter username and password");
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                }
            });

            try {
                // versionName is read only in this branch. A failed lookup leaves it empty.
                versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

    }


// forward results to the facebook callback manager
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("DATAAAA",String.valueOf(resultCode)+"   REQUEST->>"+requestCode);
        // Without this hand-off, the LoginManager callback registered in onCreate never receives
        // the Facebook login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // copy of a request or response body with the credentials hidden, for logging
    private static String withoutSecrets(JSONObject json) {
        try {
            // The copy is made by serializing and reparsing, so masking never changes the object
            // that is later sent or passed on. Each of the five keys is replaced only when
            // present, so {username:a, password:x} is logged as {username:a, password:****}.
            JSONObject copy = new JSONObject(json.toString());
            if (copy.has("password")) {
                copy.put("password", "****");
            }
            if (copy.has("access_token")) {
                copy.put("access_token", "****");
            }
            if (copy.has("jwt_access_token")) {
                copy.put("jwt_access_token", "****");
            }
            if (copy.has("session")) {
                copy.put("session", "****");
            }
            if (copy.has("push_notification_id")) {
                copy.put("push_notification_id", "****");
            }
            return copy.toString();
        } catch (JSONException e) {
            // A parse failure logs an empty string instead of the raw body.
            return "";
        }
    }

// for login transactions
    private void login(JSONObject json) throws UnsupportedEncodingException {
        // Used below Android M. It posts the body as UTF-8 JSON to url, and on success stores the
        // session, checks verification and then loads the profile. The two failure shapes end with
        // a prompt, and the JSON one maps status codes to messages.
        dialog.setMessage("Please wait...");
        dialog.show();
        Log.d("test", "login object" + withoutSecrets(json));
        AsyncHttpClient client = new AsyncHttpClient();
        // getBytes with a charset name can throw UnsupportedEncodingException, so login declares
        // it to its callers.
        ByteArrayEntity entity = new ByteArrayEntity(json.toString().getBytes("UTF-8"));
        entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        client.post(getApplicationContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    Log.d("test", "LOGIN RESPONSE : " + withoutSecrets(response));
                    Log.i("test", "SIGN IN SUCCESS!");
                    String phone_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    Log.d("RESPONSE USER ID",String.valueOf(response.get("user_id")));
                    // user_id and session are read with getString. A missing key throws, and the
                    // outer catch shows the error prompt. The session is stored only when it is
                    // neither the text null nor empty. It goes to the session file under
                    // session_id, which getAllDevices reads, and commit writes it synchronously.
                    final String user_id = response.getString("user_id");

                    //replace stored session
                    if (!response.getString("session").equalsIgnoreCase("null") && response.getString("session") != null && !response.getString("session").isEmpty()) {
                        SharedPreferences session = getSharedPreferences("session", 0);
                        SharedPreferences.Editor session_editor = session.edit();
                        session_editor.putString("session_id", response.getString("session"));
                        session_editor.commit();
                    }

                    final String finalPhone_id = phone_id;
                    // Verification check for the user. On success the logged-out flag is cleared
                    // and getProfile starts. A JSON 401 sends the user to VerificationActivity,
                    // and other failures end in the generic prompt.
                    CICRestClient.CheckVerification(user_id, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {
                                getSharedPreferences(PREFS_FILENAME, 0).edit().putBoolean("session:LoggedOut", false).apply();
                                getProfile(user_id, finalPhone_id);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                            Log.d("test-http", responseString);
                            dialog.dismiss();
                            sendGenericPrompt();
                        }


                        //for 401 or not verified
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.d("test-http", "error sending request : " + statusCode);

                            if (statusCode == 401){
                                // username and password come from the sign-in fields. fb_oauth_id
                                // and access_token come from the extras this activity was started
                                // with, and are null when those are absent. This screen is not
                                // finished here.
                                Intent intent = getIntent();
                                Intent i = new Intent(SignUp.this,VerificationActivity.class);
                                i.putExtra("username", username.getText().toString());
                                i.putExtra("password", password.getText().toString());
                                i.putExtra("user_id", user_id);
                                i.putExtra("fb_oauth_id", intent.getStringExtra("fb_oauth_id"));
                                i.putExtra("access_token", intent.getStringExtra("access_token"));
                                dialog.dismiss();
                                startActivity(i);
                                } else {
                                    dialog.dismiss();
                                    sendGenericPrompt();
                                }


                        }
                    });
                } catch (Exception e) {
                    // Any exception while reading the login response or starting the verification
                    // request shows this error prompt and closes the dialog.
                    showPrompt("Error!", "There was an error on your request. Please try again.");
                    dialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("HTTP Failure", responseString);
                dialog.dismiss();
                sendGenericPrompt();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Status codes are mapped to messages: 401, 403 and 404 read as wrong credentials,
                // 500 as a server error, and anything else as a connection problem.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dialog.dismiss();
                builder.setTitle("Error");
                if (statusCode == 404) {
                    builder.setMessage("Incorrect Username or Password. Please try again.");

                    Log.d("ERROR RESPONSE", errorResponse.toString());
                } else if (statusCode == 500) {
                    builder.setMessage("Server Error Occured");
                } else if (statusCode == 403) {
                    builder.setMessage("Incorrect Username or Password. Please try again.");
                } else if (statusCode == 401) {
                    builder.setMessage("Incorrect Username or Password. Please try again.");
                } else {
                    builder.setMessage("There was an error logging in please check your internet connection.");
                    // Only the fallback branch logs throwable and errorResponse. The try keeps an
                    // exception from either call from stopping the prompt below.
                    try {
                        Log.d("LOGIN ERROR", throwable.toString());
                        Log.d("ERROR RESPONSE", errorResponse.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });
    }


    //get profile value with userId and phone id use for login user_id(from login) && finalphone_id = android_id.
    private void getProfile(final String user_id, final String finalPhone_id) throws UnsupportedEncodingException {
        // Sends a GET to apiurl plus /profile with user_id and phone_id as query parameters, saves
        // the customer details through DBManager and continues to getAllDevices. Both failure
        // shapes dismiss the dialog and show the generic prompt.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("user_id", user_id);
        params.add("phone_id", finalPhone_id);
        Log.d("test","GETTING PROFILE" );
        client.get(getApplicationContext(), apiurl + "/profile", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.i("GET PROFILE SUCCESS", "HERE!");
                    Log.d("RETURN VALUES", response.toString());

                    String phoneNum;
                    // mobile_number is used only when email_address is not the text null.
                    // Otherwise a fixed number is stored.
                    if (!response.getString("email_address").equalsIgnoreCase("null")) {
                        phoneNum = response.getString("mobile_number");
                    } else {
                        phoneNum = "6930000000";
                    }

                    // getString throws if any listed field is missing, and the catch below only
                    // logs it, so getAllDevices is then skipped.
                    DBManager.getInstance().setCustomerDetails(user_id, response.getString("first_name"), response.getString("last_name"), response.getString("birth_date"), response.getString("gender"), phoneNum, response.getString("email_address"));
                    Log.d("test","PROGILE RESPONSE : " + response.toString());
                    getAllDevices(user_id);
                } catch (Exception e) {
                    Log.d("PROFILE ERROR", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("HTTP Failure", responseString);
                dialog.dismiss();
                sendGenericPrompt();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("test","error response : "+ statusCode + " : " + errorResponse);
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dialog.dismiss();
                sendGenericPrompt();
            }
        });
    }

    //for get all device
    public void getAllDevices(final String user_id) {


        try {
            // Session id saved by login or ShowLoginUI. A fixed default string is used when none
            // was stored.
            SharedPreferences session = getSharedPreferences("session", 0);
            String session_id = session.getString("session_id", "1234");

            // On M and later, PlugService returns both own and shared devices. Below M,
            // CICRestClient is read only for the device array, so shared devices are neither
            // tagged nor recorded on that path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlugService.getAllDevices(SignUp.this, user_id, session_id, new PlugService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                try {
                                    Log.d("BUDDEE DEVICES RESPONSE",response.toString());
                                    // Both arrays are merged into one list, and each object is
                                    // tagged with isShared as the text false or true. For example,
                                    // two own devices and one shared device give three entries,
                                    // with the shared one last. The tag is written into the
                                    // response objects themselves.
                                    List<String> deviceList = new ArrayList<String>();
                                    JSONArray deviceJSONArray =  new JSONArray();
                                    JSONArray deviceArry = response.getJSONArray("device");
                                    JSONArray sharedJSONArry = response.getJSONArray("shared_device");

                                    for (int i = 0; i < deviceArry.length(); i++) {
                                        JSONObject temp = deviceArry.getJSONObject(i);
                                        temp.put("isShared","false");
                                        deviceJSONArray.put(temp);
                                    }
                                    for (int i = 0; i < sharedJSONArry.length(); i++) {
                                        JSONObject temp = sharedJSONArry.getJSONObject(i);
                                        temp.put("isShared","true");
                                        deviceJSONArray.put(temp);
                                    }

                                    Log.d("JSON ARRAY LENGTH",String.valueOf(deviceJSONArray.length()));
                                    for (int i = 0; i <= (deviceJSONArray.length() - 1); i++) {
                                        JSONObject temp = null;
                                        try {
                                            temp = deviceJSONArray.getJSONObject(i);
                                            try {
                                                Log.d("shared-sp","main testing shared : "+ temp.getString("serial") + " "+temp.getString("isShared"));
                                                // Shared devices are recorded against this user
                                                // through setSharedPlug. An error here is logged,
                                                // and the device is still processed.
                                                if(temp.getString("isShared").equalsIgnoreCase("true")){
                                                    DBManager.getInstance().setSharedPlug(temp.getString("serial"), user_id);
                                                }
                                            } catch(Exception e){
                                                e.printStackTrace();
                                            }

                                            Log.d("test", temp.toString());
                                            deviceList.add(temp.toString());
                                            int wifi_state = 0;
                                            // wifi_state is 1 only for the exact text ON, so
                                            // values such as on or OFF give 0.
                                            if (temp.getString("wifi_state").equals("ON")) {
                                                Log.d("WIFI STATE IS","ON");
                                                wifi_state = 1;
                                            }
                                            // A plug already stored with this serial is left
                                            // unchanged. Only unknown serials create a new
                                            // SmartPlug.
                                            SmartPlug sp = DBManager.getInstance().getSmartPlugBySerial(temp.getString("serial"));
                                            if (sp == null) {
                                                Log.d("gg CREATE NEW PLUG", "OK");
                                                // Inserts a colon after every two characters except
                                                // the last pair, so AABBCCDDEEFF becomes
                                                // AA:BB:CC:DD:EE:FF. It is then uppercased when
                                                // logged and stored.
                                                String blueMacAdd = temp.getString("bl_mac_address").replaceAll("..(?!$)", "$0:");
                                                Log.d("BL MAC ADDRESS",blueMacAdd.toUpperCase());
                                                // The pin saved earlier for this serial, or null
                                                // when there is none.
                                                PlugPins pin = DBManager.getInstance().getPin(temp.getString("serial"));
                                                String setPin = (pin != null)? pin.getPin() : null;

                                                // date_of_purchase must parse as yyyy-MM-dd. A
                                                // ParseException skips creating this plug, and the
                                                // loop moves on. user_id must also be numeric for
                                                // Integer.parseInt.
                                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

                                                Date dateOfPurchase;
                                                try {
                                                    dateOfPurchase=formatter.parse(temp.getString("date_of_purchase").toString());
                                                    // The new plug is also appended to the shared
                                                    // SmartPlugs list. initPlugs later clears that list
                                                    // and refills it from the database.
                                                    SmartPlug sp2 = DBManager.getInstance().setNewSmartPlug(Integer.parseInt(user_id), temp.getString("model"), blueMacAdd.toUpperCase(), temp.getString("room_name"), temp.getString("serial"), temp.getString("name"), wifi_state, 0, temp.getString("power_state"), temp.getString("firmware"), setPin, temp.getString("appliance_name"), temp.getString("appliance_type"), temp.getString("misc"), temp.getString("appliance_model"), temp.getString("appliance_brand"), dateOfPurchase, temp.getString("location_name"), temp.getString("street"), temp.getString("province"), temp.getString("city"));

                                                    Log.d("gad-test", String.valueOf(SmartPlugs.getInstance().getBleDevices().size()));
                                                    SmartPlugs.getInstance().getBleDevices().add(sp2);
                                                    Log.d("gad-test", String.valueOf(SmartPlugs.getInstance().getBleDevices().size()));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }

                                            } else {
                                                Log.d("gad-test", "ALREADY REGISTERED");
                                                Log.d("gad-test",sp.getDeviceSerial().toString());
                                                Log.d("gad-test",sp.getDeviceId().toString());
                                            }


                                        } catch (JSONException e) {
                                            // A JSON error on one device skips only that device.
                                            e.printStackTrace();
                                        }
                                    }
                                    // Called once after the loop, even when some devices were
                                    // skipped.
                                    initPlugs(user_id);



                                } catch (JSONException e) {
                                    // A missing device or shared_device array ends here: the
                                    // dialog closes, and the generic prompt is shown.
                                    Log.d("gg JSON ERROR",e.toString());
                                    dialog.dismiss();
                                    sendGenericPrompt();
                                } catch (Exception e) {
                                    // Other exceptions, such as a NumberFormatException from a
                                    // non-numeric user_id, are only logged here.
                                    e.printStackTrace();

                                    Log.d("gg EXCEPTION ERROR", e.toString());
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        runOnUiThread(new Runnable()
                        {
                            public void run(){
                                dialog.dismiss();
                                showPrompt("Warning", "Check your internet connection and try again.");
                            }
                        });
                    }
                });



            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                CICRestClient.GetAllDevice(user_id, session_id,  new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.i("test", "response is : " + statusCode + " " + response.toString());
                        try {
                            List<String> deviceList = new ArrayList<String>();
                            // Only the device array is read on this path. Each entry goes through
                            // the same wifi, lookup, MAC, pin and date steps as in the M branch,
                            // but without the shared tagging.
                            JSONArray deviceArry = response.getJSONArray("device");

                            Log.d("JSON ARRAY LENGTH",String.valueOf(deviceArry.length()));
                            for (int i = 0; i <= (deviceArry.length() - 1); i++) {
                                JSONObject temp = null;
                                try {
                                    temp = deviceArry.getJSONObject(i);
                                    Log.d("test", temp.toString());
                                    deviceList.add(temp.toString());
                                    int wifi_state = 0;
                                    if (temp.getString("wifi_state").equals("ON")) {
                                        Log.d("WIFI STATE IS","ON");
                                        wifi_state = 1;
                                    }
                                    //CHECK IF DEVICE ALREADY EXISTS
                                    SmartPlug sp = DBManager.getInstance().getSmartPlugBySerial(temp.getString("serial"));
                                    if (sp == null) {
                                        Log.d("gg CREATE NEW PLUG", "OK");
                                        String blueMacAdd = temp.getString("bl_mac_address").replaceAll("..(?!$)", "$0:");

                                        Log.d("BL MAC ADDRESS", blueMacAdd.toUpperCase());
                                        PlugPins pin = DBManager.getInstance().getPin(temp.getString("serial"));
                                        String setPin = (pin != null)? pin.getPin() : null;

                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

                                        Date dateOfPurchase;
                                        try {
                                            dateOfPurchase=formatter.parse(temp.getString("date_of_purchase").toString());
                                            SmartPlug sp2 = DBManager.getInstance().setNewSmartPlug(Integer.parseInt(user_id), temp.getString("model"), blueMacAdd.toUpperCase(), temp.getString("room_name"), temp.getString("serial"), temp.getString("name"), wifi_state, 0, temp.getString("power_state"), temp.getString("firmware"), setPin, temp.getString("appliance_name"), temp.getString("appliance_type"), temp.getString("misc"), temp.getString("appliance_model"), temp.getString("appliance_brand"), dateOfPurchase, temp.getString("location_name"), temp.getString("street"), temp.getString("province"), temp.getString("city"));

                                            Log.d("gad-test", String.valueOf(SmartPlugs.getInstance().getBleDevices().size()));
                                            SmartPlugs.getInstance().getBleDevices().add(sp2);
                                            Log.d("gad-test", String.valueOf(SmartPlugs.getInstance().getBleDevices().size()));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        Log.d("gad-test", "ALREADY REGISTERED");
                                        Log.d("gad-test",sp.getDeviceSerial().toString());
                                        Log.d("gad-test",sp.getDeviceId().toString());
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            initPlugs(user_id);
                        } catch (JSONException e) {
                            Log.d("gg JSON ERROR",e.toString());
                            dialog.dismiss();
                            sendGenericPrompt();
                        } catch (Exception e) {
                            e.printStackTrace();

                            Log.d("gg EXCEPTION ERROR", e.toString());
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.d("HTTP Failure", responseString);
                        dialog.dismiss();
                        sendGenericPrompt();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        try {

                            // errorResponse can be null, so logging it sits in its own try before
                            // the dialog is closed and the prompt is shown.
                            Log.i("GET ALL DEVICE ERROR", errorResponse.toString());
                        } catch (Exception e) {
                            Log.i("GET ALL DEVICE ERROR 2", e.toString());
                        }
                        dialog.dismiss();
                        sendGenericPrompt();
                    }
                });
            }
        }catch( Exception e){
            // Any exception thrown while reading preferences or starting the request is only
            // logged.
            Log.d("GET ALL DEVICE API FAIL", e.toString());
        }

    }

    //for initialization transaction in app
    public void initPlugs(String user_id) {
        // Ends the login flow: it closes the progress dialog, rebuilds SmartPlugs from the plugs
        // stored for the user, and opens MainActivity.
        dialog.dismiss();
        Log.d("test","INITIALIZING PLUGS");
        Log.d("test", "SHOULD DISMISS DIALOG IN THIS FUNCTION");
        RealmResults<SmartPlug> dbPlugs = DBManager.getInstance().getPlugsByUserId(user_id);
        // The list is cleared first, so it holds exactly the database results for this user,
        // without duplicates of plugs appended in getAllDevices.
        SmartPlugs.getInstance().getBleDevices().clear();
        for (SmartPlug p : dbPlugs) {
            // Each plug gets its device id as backgroundIdentifier before it joins the list.
            p.backgroundIdentifier = p.getDeviceId();
            Log.d("REALM", "Plug fetched:" + p.toString());
            SmartPlugs.getInstance().getBleDevices().add(p);
        }


        // Both branches start MainActivity and finish this screen. The count only changes what is
        // logged.
        if (SmartPlugs.getInstance().getBleDevices().size() == 0) {
            Log.d("SMART PLUGS", String.valueOf(SmartPlugs.getInstance().getBleDevices().size()));
            Log.d("GG", "CONNECT PLUG ACTIVITY");
            JSONObject cheatingResponse = new JSONObject();
            JSONObject customerDetails = new JSONObject();
            try {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } catch (Exception e) {
                Log.d("BDCheat", "Cheat Error: " + e.toString());
            }
        } else {
            Log.d("GG", "MAIN ACTIVITY");
            JSONObject cheatingResponse = new JSONObject();
            try {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } catch (Exception e) {
                Log.d("BDCheat", "Cheat Error: " + e.toString());
            }

        }

    }

    //Dialog prompt
    private void showPrompt(String title, final String msg) {
        // Builds a new dialog on each call instead of using the shared builder. The positive
        // button has no action, so tapping it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(SignUp.this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Custom title: centered bold black text at size 20, in scaled pixels by default, with 30
        // pixels of top padding.
        TextView alertTitle = new TextView(this);
        alertTitle.setText(title);
        alertTitle.setGravity(Gravity.CENTER);
        alertTitle.setTextSize(20);
        alertTitle.setTextColor(Color.BLACK);
        alertTitle.setTypeface(Typeface.DEFAULT_BOLD);
        alertTitle.setPadding(0,30,0,0);
        builder.setCustomTitle(alertTitle);
        builder.show();
    }

    //Generic dialog
    private void sendGenericPrompt() {
        // Fixed error title and message used by the HTTP failure handlers.
        showPrompt("Error", "There is an error on your request.");
    }


    //Show log in
    private void ShowLoginUI(final JSONObject response){
        try {
            // Takes a login response, stores its JWT and session, fetches the profile with
            // AuthService.GetProfile and continues to getAllDevices. user_id and session are read
            // with getString. If either is missing, JSONException is caught at the end, so no
            // profile request is made.
            String phone_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            final String user_id;

            user_id = response.getString("user_id");


            // jwt_access_token stays an empty string when the response has none.
            Boolean hasJwt = response.has("jwt_access_token");
            String jwt_access_token = "";
            if(hasJwt == true){
                jwt_access_token=response.getString("jwt_access_token");
            }



            //jwt token
            SharedPreferences.Editor setJwt = context.getSharedPreferences(PREFS_FILENAME, 0).edit();
            // The token is always written, so a response without one replaces any earlier token
            // with an empty string.
            setJwt.putString("jwt_access_token",jwt_access_token);
            setJwt.apply();

            //storing of session id
            if(!response.getString("session").equalsIgnoreCase("null") && response.getString("session") != null && !response.getString("session").isEmpty()){
                SharedPreferences session = getSharedPreferences("session", 0);
                SharedPreferences.Editor session_editor = session.edit();
                session_editor.putString("session_id", response.getString("session"));
                // The session is stored only when it is neither the text null nor empty. The
                // session file and session_id key are the same ones login() uses and getAllDevices
                // reads.
                session_editor.commit();
            }



            // GetProfile sends the JWT stored above along with user_id and phone_id.
            AuthService.GetProfile(context, user_id, phone_id, jwt_access_token, new AuthService.OKHttpNetwork() {
                @Override
                public void onSuccess(final JSONObject response) {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            try {
                                // A response with a code field proceeds only when that code is the
                                // text 200. Any other code shows the server message, and tapping
                                // OK ends the session. A response with no code field is treated
                                // like 200.
                                if(Boolean.valueOf(response.has("code"))){
                                    if("200".equals(response.getString("code"))){
                                        Log.d("BUDDEEPROFILE RESPONSE",response.toString());

                                        String phoneNum = "6930000000";
                                        try {
                                            // mobile_number is stored only when email_address is
                                            // not the text null. A missing field keeps the fixed
                                            // number, and the details are still saved.
                                            if (!response.getString("email_address").equalsIgnoreCase("null")) {
                                                phoneNum = response.getString("mobile_number");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            DBManager.getInstance().setCustomerDetails(user_id, response.getString("first_name"), response.getString("last_name"), response.getString("birth_date"), response.getString("gender"), phoneNum, response.getString("email_address"));
                                            cheatUserID = user_id;
                                            cheatEmail = response.getString("email_address");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        getAllDevices(user_id);
                                    }else{
                                        new AlertDialog.Builder(SignUp.this)
                                                .setMessage(response.getString("message"))
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // endSession is called on a MainActivity created
                                                        // with new, with this activity passed as the
                                                        // context.
                                                        MainActivity mainActivity = new MainActivity();
                                                        mainActivity.endSession(SignUp.this);
                                                    }
                                                })
                                                .show();
                                    }
                                }else{
                                    Log.d("BUDDEEPROFILE RESPONSE",response.toString());

                                    String phoneNum = "6930000000";
                                    try {
                                        if (!response.getString("email_address").equalsIgnoreCase("null")) {
                                            phoneNum = response.getString("mobile_number");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        DBManager.getInstance().setCustomerDetails(user_id, response.getString("first_name"), response.getString("last_name"), response.getString("birth_date"), response.getString("gender"), phoneNum, response.getString("email_address"));
                                        cheatUserID = user_id;
                                        cheatEmail = response.getString("email_address");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    getAllDevices(user_id);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                @Override
                public void onFailure() {
                    Log.d("BUDDEE","onFailure: GetProfile");
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            dialog.dismiss();
                            showPrompt("Warning", "Check your internet connection and try again.");
                        }
                    });
                }
            });

        }catch (JSONException e){
            e.printStackTrace();
        }


    }
    @Override
    protected void onResume() {
        // Every return to this screen runs the app version check through a new MainActivity
        // instance and reports Login_Page as the current analytics screen.
        super.onResume();
        Log.d("PageTracker","Login_Page");
        MainActivity mainActivity = new MainActivity();
        mainActivity.checkAppVersion(this);
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Login_Page", "Login");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // WelcomePage's "Log in" goes back to this screen only while it is alive.
        getSharedPreferences(PREFS_FILENAME, 0).edit().putBoolean("session:fromWelcome", false).apply();
    }
}
