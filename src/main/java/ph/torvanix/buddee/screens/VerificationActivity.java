/*
 * Shows the account-verification screen and waits until the server reports the account as
 * verified. The user id comes either from a JSON string extra "fbObj" (its "userid" key) or from a
 * plain "user_id" extra, and it is wrapped as {"user_id": id} for resend requests. At the end of
 * onCreate, checkVerification starts a chain of status requests. The chain repeats every 10
 * seconds while the error code is 6. Once another answer arrives, the username, password,
 * fb_oauth_id and access_token extras are forwarded to SignUp and the screen finishes. The back,
 * resend and verify buttons work alongside this polling. API 23 and above go through AuthService,
 * and older levels go through CICRestClient.
 */
package ph.torvanix.buddee.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.AuthService;
import ph.torvanix.buddee.rest.CICRestClient;

public class VerificationActivity extends AppCompatActivity {

	Button btnback;
	Button resend;
	/**
	 * verify first holds btnVerify, then its own click handler reassigns it to btnVerified after
	 * the layout swap.
	 */
	Button verify;

	/**
	 * Parsed from the "fbObj" extra when present; otherwise it stays null and only customer_id is
	 * used.
	 */
	JSONObject fbObj = null;
	/**
	 * User id sent by both the resend and the check requests; null when neither extra exists, and
	 * it is still passed to checkVerification.
	 */
	String customer_id = null;
	/**
	 * Single progress dialog reused by every resend tap; each response callback dismisses it
	 * before showing a result dialog.
	 */
	ProgressDialog wait;
	/**
	 * The activity itself, kept so inner listeners can pass it to AuthService.
	 */
	private Context context;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verification_page);
		this.context = this;
		wait = new ProgressDialog(this);
		Log.d("CASPIAN","***** VerificationActivity *****");
		Log.d("PageTracker","Register_Verification_Page");
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VerificationActivity.this);
		mFirebaseAnalytics.setCurrentScreen(VerificationActivity.this, "Register_Verification_Page", "Register_Verification");

		// Request body for resend, built once here and captured by the resend listener, so every
		// tap sends the same user id.
		final JSONObject object = new JSONObject();
		try{
			// A "fbObj" extra takes priority over "user_id"; its "userid" value goes through
			// toString, so a numeric id becomes its decimal text.
			if(getIntent().hasExtra("fbObj")){

				fbObj = new JSONObject(getIntent().getStringExtra("fbObj"));
				customer_id = fbObj.get("userid").toString();
				object.put("user_id", customer_id);

			} else {
				customer_id = getIntent().getStringExtra("user_id");
				object.put("user_id", customer_id);
			}
		} catch (JSONException e) {
			// On a bad fbObj string or a missing userid key the error is only printed; customer_id
			// then stays null and object may have no user_id.
			e.printStackTrace();
		}

		// setup OK button
		verify = (Button) findViewById(R.id.btnVerify);
		// setContentView replaces the whole view tree, so after this tap the back and resend
		// buttons are no longer on screen and only btnVerified is wired.
		verify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// switch to the verified page
				setContentView(R.layout.verified_page);
				Log.d("PageTracker","Account_Verified_Page");
				FirebaseAnalytics fbAnalytics = FirebaseAnalytics.getInstance(VerificationActivity.this);
				fbAnalytics.setCurrentScreen(VerificationActivity.this, "Account_Verified_Page", "Account_Verified");

				// Looked up after the swap, so findViewById searches verified_page.
				verify = (Button) findViewById(R.id.btnVerified);
				// The launching intent supplies the credentials forwarded to SignUp.
				final Intent intent = getIntent();

				verify.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// RESULT_OK goes to the parent when this activity is embedded, otherwise
						// to this activity.
						if (getParent() == null)
							setResult(Activity.RESULT_OK);
						else
							getParent().setResult(Activity.RESULT_OK);
						Intent v = null;
						v = new Intent(VerificationActivity.this, SignUp.class);
						v.putExtra("username", intent.getStringExtra("username"));
						v.putExtra("password", intent.getStringExtra("password"));

						v.putExtra("fb_oauth_id", intent.getStringExtra("fb_oauth_id"));
						v.putExtra("access_token", intent.getStringExtra("access_token"));

						// SignUp starts only when both username and password are non-null,
						// non-empty and not the text "null" in any letter case; otherwise a log
						// line is written and the screen stays as it is.
						if(intent.hasExtra("username") && intent.getStringExtra("username") != null && !intent.getStringExtra("username").equalsIgnoreCase("null") && intent.getStringExtra("username") != "" && !intent.getStringExtra("username").isEmpty()){
							if(intent.hasExtra("password") && intent.getStringExtra("password") != null && !intent.getStringExtra("password").equalsIgnoreCase("null") && intent.getStringExtra("password") != "" && !intent.getStringExtra("password").isEmpty()){
								try {
									startActivity(v);
									finish();
								}catch (Exception e){
									Log.d("BDCheat", "Cheat Error: " + e.toString());
								}
							}else {
								try {
									Log.d("BDVerify", "Password: " + intent.getStringExtra("password").toString());
								}catch (Exception e){
									Log.d("BDVerify", "Password Error: " + e.toString());
								}
							}
						}else {
							try {
								// When username is absent, getStringExtra returns null, so
								// toString throws and the catch logs that error instead.
								Log.d("BDVerify", "Username: " + intent.getStringExtra("username").toString());
							}catch (Exception e){
								Log.d("BDVerify", "Username Error: " + e.toString());
							}
						}
					}
				});
			}
		});

		// setup back button
		btnback = (Button) findViewById(R.id.btnBack);
		btnback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// back button
				Log.d("EventTracker","tapped_go_back");
				FirebaseAnalytics fbAnalytics = FirebaseAnalytics.getInstance(VerificationActivity.this);
				fbAnalytics.logEvent("tapped_go_back", null);
				// go back to welcome page
				Intent intent = new Intent(VerificationActivity.this, WelcomePage.class);
				// CLEAR_TOP removes activities above an existing WelcomePage in the task instead
				// of stacking a new one on top; finish also removes this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		// setup resend button
		resend = (Button) findViewById(R.id.btnResend);
		resend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// ask for resent request
				Log.d("EventTracker","tapped_resend_verification");
				FirebaseAnalytics fbAnalytics = FirebaseAnalytics.getInstance(VerificationActivity.this);
				fbAnalytics.logEvent("tapped_resend_verification", null);

				wait.setMessage("Processing");
				// Not cancelable, so only a callback's dismiss can close it.
				wait.setCancelable(false);
				wait.show();

				try {
					Log.d("test", "request body : " + object.toString());
					// Both branches send the same body, but they differ in how they report results
					// back to this screen.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						AuthService.ResendVerificationEmail(context, object, new AuthService.OKHttpNetwork() {
							@Override public void onSuccess(final JSONObject jsonObject) throws JSONException {
								// The dialog work is posted with runOnUiThread, so the views and
								// dialogs are touched from the UI thread whatever thread delivers
								// this callback.
								runOnUiThread(new Runnable() {
									@Override public void run() {
										wait.dismiss();
										try {
											Log.d("CASPIAN", jsonObject.toString());
											// Error 0 gets a custom bold, centered "Success"
											// title; any other code shows only the server message
											// without a title. Both lowercase the message.
											if (jsonObject.getInt("error") == 0) {
												AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
												TextView title = new TextView(VerificationActivity.this);
												title.setText("Success");
												title.setGravity(Gravity.CENTER);
												title.setTextSize(20);
												title.setTextColor(Color.BLACK);
												title.setTypeface(Typeface.DEFAULT_BOLD);
												title.setPadding(0, 30, 0, 0);

												builder.setCustomTitle(title);
												builder.setMessage(jsonObject.getString("message").toLowerCase());
												builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int i) { }
												});
												builder.show();
											} else {
												AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
												builder.setMessage(jsonObject.getString("message").toLowerCase());
												builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int i) { }
												});
												builder.show();
											}
										} catch (JSONException jsonException) {
											// A missing "error" or "message" key ends up here
											// after wait is already dismissed, so no dialog
											// appears.
											Log.e("error", "error parsing json string");
										}
									}
								});
							}
							@Override public void onFailure() {
								runOnUiThread(new Runnable() {
									@Override public void run() {
										// The AuthService failure carries no details, so a fixed
										// message is shown.
										wait.dismiss();
										AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
										builder.setTitle("Error");
										builder.setMessage("Resend Verification Request Failed");
										builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int i) { }
										});
										builder.show();
									}
								});
							}
						});
					}
					else
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
					CICRestClient.resendVerificationEmail(VerificationActivity.this, object, new JsonHttpResponseHandler() {
						@Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							Log.d("test", "request for resend done : " + response.toString());
							wait.dismiss();
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
								TextView title = new TextView(VerificationActivity.this);
								// optInt treats a missing error key as 0, so the title reads
								// "Success" in that case; "message" is still required and
								// getString throws without it.
								title.setText(response.optInt("error") == 0 ? "Success" : "Error");
								title.setGravity(Gravity.CENTER);
								title.setTextSize(20);
								title.setTextColor(Color.BLACK);
								title.setTypeface(Typeface.DEFAULT_BOLD);
								title.setPadding(0, 30, 0, 0);

								builder.setCustomTitle(title);
								builder.setMessage(response.getString("message").toLowerCase());
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int i) { }
								});
								builder.show();
							} catch (JSONException jsonException) {
								Log.e("error", "error parsing json string");
							}
						}
						@Override public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
							super.onFailure(statusCode, headers, e, response);
							wait.dismiss();
							AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
							builder.setTitle("Error");
							try {
								// response can be null when the failure has no JSON body; toString
								// then throws, and the generic catch below shows the fixed
								// message.
								Log.d("test", "HTTP Error Code : " + statusCode + " " + response.toString());
								builder.setMessage(response.getString("message").toString());
							} catch (JSONException jsonException) {
								builder.setMessage("Resend Verification Request Failed");
								Log.e("error", "error parsing json string");
							} catch (Exception jsonException) {
								builder.setMessage("Resend Verification Request Failed");
								Log.e("error", "error");
							}
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) { }
							});
							builder.show();
						}
						// Reached when the failure body is not JSON; it always shows the fixed
						// message.
						@Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
							wait.dismiss();
							AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
							builder.setTitle("Error");
							builder.setMessage("Resend Verification Request Failed");
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) { }
							});
							builder.show();
						}
					});
				}
				} catch (UnsupportedEncodingException unsupportedEncodingException) {
					unsupportedEncodingException.printStackTrace();
				} catch (Exception Exception) {
					Exception.printStackTrace();
				}
			}
		});

		// check verification status
		Log.d("CASPIAN", "customer_ID: " + customer_id);
		// Starts the polling chain; later checks are scheduled only from inside
		// checkVerification's callbacks.
		checkVerification(customer_id);
	}

	/**
	 * Each call sends one status request, and only its response schedules the next call. As a
	 * result, one request is in flight at a time, and they are spaced by 10 seconds plus response
	 * time rather than by a fixed timer.
	 */
	private void checkVerification(final String customer_id) {
		// the screen has closed: its checks stop
		if (isFinishing() || isDestroyed()) return;
		Log.d("test", "checking verification");
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				Log.d("CASPIAN", "Starting Check Verification: " + customer_id);
				// The callback may arrive off the UI thread, so success work is wrapped in
				// runOnUiThread and failure work posts to the main looper.
				AuthService.CheckVerification(context, customer_id, new AuthService.OKHttpNetwork() {
					@Override public void onSuccess(final JSONObject jsonObject) throws JSONException {
						runOnUiThread(new Runnable() {
							@Override public void run() {
								try {

									JSONObject json = new JSONObject();

									// Code 6 means not yet verified, so another check is posted
									// 10000 ms later. Any other code, including 0, goes to the
									// SignUp branch, while a missing key throws and ends the
									// chain.
									if (jsonObject.getInt("error") == 6) {
										Log.d("BUDDEEVERIFICATION","Account Check Verification Please");
										// not verified yet, check again in 10 seconds
										Runnable runnable = new Runnable() {
											public void run() {
												checkVerification(customer_id);
											}
										};
										// Created inside the runOnUiThread body, so it binds to
										// the main looper.
										Handler handler = new Handler();
										handler.postDelayed(runnable, 10000);
									}
									else{
										final Intent intent = getIntent();
										// go route to signup to create user account
										Intent v = null;
										v = new Intent(VerificationActivity.this, SignUp.class);
										v.putExtra("username", intent.getStringExtra("username"));
										v.putExtra("password", intent.getStringExtra("password"));

										v.putExtra("fb_oauth_id", intent.getStringExtra("fb_oauth_id"));
										v.putExtra("access_token", intent.getStringExtra("access_token"));

										// Same credential test as the verify button; if it fails,
										// nothing is scheduled, so polling stops while the screen
										// stays open.
										if(intent.hasExtra("username") && intent.getStringExtra("username") != null && !intent.getStringExtra("username").equalsIgnoreCase("null") && intent.getStringExtra("username") != "" && !intent.getStringExtra("username").isEmpty()){
											if(intent.hasExtra("password") && intent.getStringExtra("password") != null && !intent.getStringExtra("password").equalsIgnoreCase("null") && intent.getStringExtra("password") != "" && !intent.getStringExtra("password").isEmpty()){
												try {
													startActivity(v);
													finish();
												}catch (Exception e){
													Log.d("BDCheat", "Cheat Error: " + e.toString());
												}
											}
										}

									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
					@Override public void onFailure() {
						try {
							// retry in 10 seconds
							Runnable runnable = new Runnable() {
								public void run() {
									checkVerification(customer_id);
								}
							};
							// Naming the main looper keeps the retry independent of whichever
							// thread delivered this failure.
							Handler handler = new Handler(Looper.getMainLooper());
							handler.postDelayed(runnable, 10000);
						}catch (Exception e){
							Log.i("GET ALL DEVICE ERROR 2", e.toString());
						}
					}
				});
			}
			else
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
				CICRestClient.CheckVerification(customer_id, new JsonHttpResponseHandler() {
					@Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Log.d("test", "response : " + response.toString());
						// optInt returns 0 for a missing key, so only an explicit 6 keeps polling.
						// Unlike the newer branch, a response without "error" goes straight to the
						// hand-off.
						if (response.optInt("error") == 6) {
							// not verified yet, check again in 10 seconds
							retryVerification(customer_id);
							return;
						}
						final Intent intent = getIntent();

						Intent v = null;
						v = new Intent(VerificationActivity.this, SignUp.class);
						v.putExtra("username", intent.getStringExtra("username"));
						v.putExtra("password", intent.getStringExtra("password"));

						v.putExtra("fb_oauth_id", intent.getStringExtra("fb_oauth_id"));
						v.putExtra("access_token", intent.getStringExtra("access_token"));

						if(intent.hasExtra("username") && intent.getStringExtra("username") != null && !intent.getStringExtra("username").equalsIgnoreCase("null") && intent.getStringExtra("username") != "" && !intent.getStringExtra("username").isEmpty()){
							if(intent.hasExtra("password") && intent.getStringExtra("password") != null && !intent.getStringExtra("password").equalsIgnoreCase("null") && intent.getStringExtra("password") != "" && !intent.getStringExtra("password").isEmpty()){
								startActivity(v);
								finish();
							}
						}
					}
					// Non-JSON failures retry through retryVerification.
					@Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
						Log.d("HTTP Failure", "" + responseString);
						retryVerification(customer_id);
					}
					// JSON failures schedule the same 10-second retry inline.
					@Override public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject responseString) {
						super.onFailure(statusCode, headers, e, responseString);
						try {
							// retry in 10 seconds
							Runnable runnable = new Runnable() {
								public void run() {
									checkVerification(customer_id);
								}
							};
							Handler handler = new Handler();
							handler.postDelayed(runnable, 10000);
						}catch (Exception e2){
							Log.i("GET ALL DEVICE ERROR 2", e2.toString());
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("test", "exception on calling check verification service");
		}
	}

	/**
	 * Posts checkVerification on the main looper after 10000 ms. The isFinishing/isDestroyed test
	 * at its start ends the chain once the activity closes, so a pending retry after finish does
	 * nothing.
	 */
	private void retryVerification(final String customer_id) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				checkVerification(customer_id);
			}
		}, 10000);
	}

}
