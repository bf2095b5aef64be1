/*
 * Runs the sign-up landing screen, which offers email registration, a way back to the SignUp
 * screen, and registration through Facebook. The Facebook path goes like this. The button starts
 * LoginManager, and the result comes back through onActivityResult into callbackManager. Its
 * onSuccess calls getFBDetails, which fetches the Graph /me profile, builds a registration JSON
 * and logs out of Facebook. It then hands that JSON to tryToLoginFacebookUser, which asks the
 * backend whether the account already exists. Unknown accounts go on to EmailRegistration with the
 * JSON as the "fbObj" extra, and known ones get an error prompt. The progress dialog and the
 * profile fields are shared by these steps.
 */
package ph.torvanix.buddee.screens;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.AuthService;
import ph.torvanix.buddee.rest.CICRestClient;

/**
 * Activity whose listeners and Facebook callback are all wired up in onCreate, so callbackManager
 * and dialog exist before any user action or activity result can reach them.
 */
public class WelcomePage extends AppCompatActivity {

    private PrefManager prefManager;
    /**
     * Set in onCreate and registered with LoginManager; onActivityResult forwards to it, which is
     * the only way the FacebookCallback below gets called.
     */
    private CallbackManager callbackManager;
    /**
     * One non-cancelable progress dialog shared by getFBDetails and both backend paths; it is
     * shown once per Facebook attempt.
     */
    ProgressDialog dialog;

    /**
     * Manufacturer and model joined by one space, sent to the backend as "model".
     */
    final String phone_model = Build.MANUFACTURER + " " + Build.MODEL;
    final String platform = "ANDROID";

    /**
     * Stays empty until onCreate reads ANDROID_ID into it; sent as "phone_id".
     */
    String phone_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Created before any listener can show it; setCancelable(false) keeps the back key from
        // closing it while a request runs.
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        phone_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The SDK is initialized before the layout is set and before LoginManager is used further
        // down.
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.setIsDebugEnabled(true);
		setContentView(R.layout.welcome_page);
        fbButton  = (Button) findViewById(R.id.btnContinueFB);
        // setStatusBarColor exists only from API 21. The bar-backgrounds flag has to be added and
        // the translucent flag cleared, or the color is not drawn.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBarBlue));
        }

		Button btnContinue = (Button) findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Email Registration Screen
				
				Log.d("EventTracker", "tapped_register_email");
				FirebaseAnalytics.getInstance(WelcomePage.this).logEvent("tapped_register_email", null);
				
				Intent i = new Intent(getApplicationContext(), EmailRegistration.class);
                startActivity(i);
                // Finishing here means back from EmailRegistration does not return to this screen.
                WelcomePage.this.finish();
			}
		});
		
		TextView txtLogin = (TextView) findViewById(R.id.txtLogin);
		txtLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back to Login Screen
				
				Log.d("EventTracker", "tapped_back_landing_page");
				FirebaseAnalytics.getInstance(WelcomePage.this).logEvent("tapped_back_landing_page", null);
				
				// If there is SignUp Screen here means, user went to this activity via SignUp
				// The behavior is it will go back to SignUp Screen
				SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, 0);
	            // The flag lives in the PREFS_FILENAME preferences and reads false when it was
	            // never written.
	            boolean fromWelcome = settings.getBoolean("session:fromWelcome", false);
	            // When the flag is set, the previous activity is taken to be SignUp, so a plain
	            // back press returns to it.
	            if (fromWelcome) {
	            	WelcomePage.this.onBackPressed();
	            } else {
					// Sets the flag before opening SignUp. Nothing in this class ever clears it,
					// so later taps take the back-press branch.
					SharedPreferences.Editor editor = getSharedPreferences(PREFS_FILENAME, 0).edit();
		            editor.putBoolean("session:fromWelcome", true);
		            editor.apply();
				        Intent i = new Intent(getApplicationContext(), SignUp.class);
				        startActivity(i);
				        WelcomePage.this.finish();
	            }
			}
		}); 
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d("EventTracker", "tapped_register_fb");
                FirebaseAnalytics.getInstance(WelcomePage.this).logEvent("tapped_register_fb", null);
                try {
                    // Asks only for public_profile and email. The outcome is delivered to
                    // onActivityResult, not returned here.
                    LoginManager.getInstance().logInWithReadPermissions(WelcomePage.this, Arrays.asList("public_profile", "email"));
                } catch (Exception e) {
                    Log.d("fberror", e.getMessage().toString());
                    showPrompt("Error", "Error Registering Via facebook. Please check your internet connection.");
                }
            }
            });

        // Registering against this manager ties LoginManager results to the callback below, once
        // onActivityResult passes them on.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("TEST LOGIN", "1");
                        Log.d("TOKEN ALPHA", String.valueOf(loginResult.getAccessToken()));

                        // Hands over to getFBDetails, which loads the profile for the granted
                        // token.
                        getFBDetails(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        // Logging out on cancel clears the SDK's current token and profile, so the
                        // next tap starts from a clean state.
                        LoginManager.getInstance().logOut();
                        Log.v("WelcomePageFB", "cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        showPrompt("Error", "Error Registering via Facebook. Please check your internet connection.");
                        LoginManager.getInstance().logOut();
                    }
                });

	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, none of onSuccess, onCancel or onError would run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Filled in by the Graph callback in getFBDetails and read only there.
     */
    String birthday, email, name, fbID, access_token;
    StringBuilder first_name;
    /**
     * Shows the progress dialog, then runs an async /me request. Its callback parses the profile
     * into the backend payload and calls tryToLoginFacebookUser. Any failure dismisses the dialog
     * and shows a prompt.
     */
    private void getFBDetails(LoginResult loginResult) {
        dialog.setMessage("Please wait...");
        dialog.show();

        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                Log.v("WelcomePage", response.toString());
                // A null object means the Graph call returned no profile. The user gets an error
                // and no backend request is made.
                if (object == null) {
                    dialog.dismiss();
                    showPrompt("Error", "Error Registering via Facebook. Please check your internet connection.");
                    return;
                }
                Log.d("FBObject", "FacebookObjects:" + object.toString());
                FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);

                // The dialog closes before parsing, and tryToLoginFacebookUser does not show it
                // again.
                dialog.dismiss();
                try {
                    JSONObject values = new JSONObject();

                    AccessToken alpha = AccessToken.getCurrentAccessToken();

                    // Always this fixed value, because the request asks only for id, name and
                    // email.
                    birthday = "0000-00-00";

                    // getString throws JSONException when "email" is absent, for example when the
                    // user declined that permission. In that case the catch below dismisses the
                    // dialog and shows an error prompt, and no registration follows.
                    email = object.getString("email");
                    Log.d("BIRTHDAY IS", birthday);
                    name = object.getString("name");
                    fbID = object.getString("id");
                    access_token = alpha.getToken();

                    first_name = new StringBuilder();
                    String temp_first = "";

                    // Splits on single spaces. For "Ana Maria Cruz" the loop gives first_name "Ana
                    // Maria" and the last name is "Cruz". A one-word name such as "Cruz" skips the
                    // loop and sends an empty first_name.
                    String[] name_broken = name.split(" ");

                    // every word except the last one makes up the first name
                    for (int i = 0; i < name_broken.length - 1; i++) {
                        if (i == 0) {
                            temp_first = name_broken[i];
                            first_name.append(temp_first);
                        } else {
                            temp_first = " " + name_broken[i];
                            first_name.append(temp_first);
                        }
                    }

                    String recent_token = FirebaseInstanceId.getInstance().getToken();
                    Log.d("test", "RECENT TOKEN : " + recent_token);

                    // The Facebook id is used as both username and fb_oauth_id, with an empty
                    // password.
                    values.put("username", fbID);
                    values.put("email_address", email);
                    values.put("password", "");
                    values.put("fb_oauth_id", object.getString("id"));
                    values.put("access_token", access_token);
                    values.put("first_name", first_name.toString());
                    values.put("last_name", name_broken[name_broken.length - 1]);
                    values.put("birth_date", birthday);
                    values.put("platform", platform);
                    values.put("model", phone_model);
                    values.put("push_notification_id", recent_token);
                    values.put("phone_id", phone_id);

                    //LOGOUT KAGAD YES NAKA SAVE NA!
                    LoginManager.getInstance().logOut();

                    // The complete payload, including email, names and birth date, goes on to the
                    // backend check and later to EmailRegistration.
                    tryToLoginFacebookUser(values);
                } catch (JSONException e) {
                    dialog.dismiss();
                    e.printStackTrace();
                    // Reached when email, name or id is absent from the Graph object.
                    sendGenericPrompt();
                }
            }
        });

        Bundle parameters = new Bundle();
        // Limits the /me response to these three fields, which getString then reads.
        parameters.putString("fields", "id,name,email");

        request.setParameters(parameters);
        // Returns at once; the callback above runs when the response arrives.
        request.executeAsync();

    }


    /**
     * Sends the backend only the login fields of the payload (no email, names or birth date). It
     * picks the client by API level: AuthService from 23 up, CICRestClient below. Either way, the
     * full facebookValues is kept for the registration intent.
     */
    private void tryToLoginFacebookUser(final JSONObject facebookValues) {
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("username", facebookValues.get("username").toString());
            jo.put("password", "");
            jo.put("fb_oauth_id", facebookValues.get("fb_oauth_id").toString());
            jo.put("access_token", facebookValues.get("access_token").toString());
            jo.put("platform", facebookValues.get("platform").toString());
            jo.put("model", facebookValues.get("model").toString());
            // push_notification_id is read with opt and copied without toString because the FCM
            // token may be null, in which case no key was stored and it is left out here too.
            jo.put("push_notification_id", facebookValues.opt("push_notification_id"));
            jo.put("phone_id", facebookValues.get("phone_id").toString());
            try {

                if (Build.VERSION.SDK_INT >= 23) { // marhsmallow up
                    AuthService.FbLogin(WelcomePage.this, jo, new AuthService.OKHttpNetwork() {
                        @Override
                        public void onSuccess(final JSONObject response) throws JSONException {
                            // Each result is moved onto the UI thread before the dialog, prompts
                            // or activities are touched.
                            WelcomePage.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dialog.dismiss();
                                        //need muna iregister
                                        if (response.getInt("error")!=0) {
                                            Log.d("BuddeeNoFBVerification", "Need to register FB Account...");
                                            //Start an explicity intent
                                            Intent fbAccountVerify = new Intent(getApplicationContext(), EmailRegistration.class);
                                            // The whole Facebook payload travels as a JSON string
                                            // under "fbObj".
                                            fbAccountVerify.putExtra("fbObj", facebookValues.toString());
                                            // NEW_TASK with CLEAR_TASK removes this activity and
                                            // the rest of the task, so back cannot return here.
                                            fbAccountVerify.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(fbAccountVerify);
                                        } else {
                                            Log.d("BUDDEEFB","Response: " + response.toString());
                                            showPrompt("Error", "Facebook Account Already Exists. Try logging in using your Facebook account.");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }

                        @Override
                        public void onFailure() {
                            WelcomePage.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent fbAccountVerify = new Intent(getApplicationContext(), EmailRegistration.class);
                                    fbAccountVerify.putExtra("fbObj", facebookValues.toString());
                                    fbAccountVerify.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(fbAccountVerify);
                                }
                            });

                        }
                    });


                } else if (Build.VERSION.SDK_INT < 23) {

                    CICRestClient.fbLogin(WelcomePage.this, jo, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // On this path any success response, whatever its body, means the
                            // account already exists.
                            super.onSuccess(statusCode, headers, response);

                            dialog.dismiss();
                            showPrompt("Error", "Facebook Account Already Exists. Try logging in using your Facebook account.");

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A reply that is not JSON is handled like a JSON failure with no body.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            // Only 404 and 401 mean "not registered" here. Other failure codes show
                            // an error prompt.
                            if (statusCode != 404 && statusCode != 401) {
                                dialog.dismiss();
                                sendGenericPrompt();
                            }
                            // Only these codes open registration, with the same payload and flags
                            // as the API 23+ path.
                            if (statusCode == 404 || statusCode == 401) {
                                //Start an explicity intent
                                Intent fbAccountVerify = new Intent(getApplicationContext(), EmailRegistration.class);
                                fbAccountVerify.putExtra("fbObj", facebookValues.toString());
                                fbAccountVerify.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(fbAccountVerify);

                            }
                        }
                    });

                }
                // Runs as soon as the request is dispatched, before any callback, on both API
                // paths.
                dialog.dismiss();
            } catch (UnsupportedEncodingException e) {
                dialog.dismiss();
                e.printStackTrace();
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds an AlertDialog with a centered, bold, black title view and one positive button. The
     * local variable named dialog shadows the progress dialog field.
     */
    private void showPrompt(String title, String text) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(text);

        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The listener does nothing, so the button only closes the alert.
                return;
            }
        });

        TextView txtTitle = new TextView(this);
        txtTitle.setText(title);
        txtTitle.setGravity(Gravity.CENTER);
        txtTitle.setTextSize(20);
        txtTitle.setTextColor(Color.BLACK);
        txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
        // 30 pixels of top padding and none on the other sides.
        txtTitle.setPadding(0, 30, 0, 0);

        dialog.setCustomTitle(txtTitle);
        dialog.show();
    }

    private void sendGenericPrompt() {
        showPrompt("Error", "There is an error on your request.");
    }

    /**
     * Preferences file holding the "session:fromWelcome" flag read and written by the txtLogin
     * listener.
     */
    final String PREFS_FILENAME = "ph.torvanix.buddee.prefs";
    private Button fbButton;

	
		// Register EventTracker
	
		@Override
		protected void onResume() {
			super.onResume();
	
			// Runs on every resume, so the screen view is reported each time the page comes back
			// to the front.
			Log.d("PageTracker", "Landing_Page");
			FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Landing_Page", "Landing");
		}

}
