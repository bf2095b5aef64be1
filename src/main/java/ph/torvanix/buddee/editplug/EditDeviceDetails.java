/*
 * Lets the user edit the smart plug held in SmartPlugs' configureModel: its room name, appliance,
 * brand, type, capacity and purchase date, prefilled from the plug's stored appliance. On save, a
 * location picked earlier is read from shared preferences, the selections are written into the
 * plug and its appliance through DBManager, and updateDevice sends the whole plug as JSON to the
 * web. The upload goes through PlugService on Android M and later, or through CICRestClient before
 * that. A progress dialog that cannot be cancelled stays up until a network callback closes it.
 * Success opens EditWifiActivity and closes this screen; failure shows an error prompt.
 */
package ph.torvanix.buddee.editplug;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.PlugService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.Appliance;
import ph.torvanix.buddee.model.Location;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.rest.CICRestClient;
import ph.torvanix.buddee.setup.ConfigureWifiActivity;

public class EditDeviceDetails extends AppCompatActivity {

	AutoCompleteTextView devName;
	EditText roomName;
	/**
	 * The brand, type and capacity spinners get new adapters whenever the appliance spinner
	 * changes, so their positions are only meaningful against the adapter currently set.
	 */
	Spinner applianceName, brand, type, capacity;
	Button btnSave, btnSkip;
	ArrayAdapter<CharSequence> brandadapter, capacityadapter, typeadapter;
	LinearLayout ll_select;
	/**
	 * Purchase date: set to now at first, replaced by the plug's stored purchase date at the end
	 * of onCreate, then by the date picker, and finally passed to setApplianceValues.
	 */
	Date datevalue;
	String datestring;
	TextView txtVdate;
	/**
	 * Same reference as configureModel at the time onCreate ran; used for prefilling and by
	 * updateDevice.
	 */
	SmartPlug editplug;
	/**
	 * Assigned after the txtVdate click listener that reads it, which works because clicks can
	 * only arrive once onCreate has returned.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener;
	final String PREFS_FILENAME = "ph.torvanix.buddee.prefs";
	/**
	 * Shown before saving and dismissed only inside the updateDevice callbacks.
	 */
	ProgressDialog wait;
	Switch slc_switch;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device_details);
		wait = new ProgressDialog(this);
		// Not cancellable, so the back key cannot close it; only a network callback can.
		wait.setCancelable(false);

		roomName = (EditText) findViewById(R.id.txt_roomname);
		applianceName = (Spinner) findViewById(R.id.spn_appliance);
		brand = (Spinner) findViewById(R.id.spn_brand);
		type = (Spinner) findViewById(R.id.spn_type);
		capacity = (Spinner) findViewById(R.id.spn_capacity);

		ll_select = (LinearLayout) findViewById(R.id.ll_select);
		ll_select.setVisibility(View.GONE);

		slc_switch = (Switch) findViewById(R.id.slc_switch);
		slc_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				Log.d("test","boolean : " + b);
				// Only switching on shows the setup steps; switching off just logs the new state.
				if(b) {
					showPrompt("Setting up your Remote Control Aircon", "1. Make sure the smartplug is connected to the Aircon\n" +
							"2.Issue an ON command using the app.\n" +
							"3.Confirm RED LED is OFF.\n" +
							"4. Turn on Aircon using remote control.\n" +
							"5. Confirm Aircon is turned ON.\n" +
							"6.Issue an OFF command using the app.\n" +
							"7.Confirm the Aircon is turned OFF.\n" +
							"8.If Aircon didn't turn OFF, contact customer support.");
                }
			}
		});

		// For Appliance Name

		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
				R.array.appliance_array, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		applianceName.setAdapter(spinnerAdapter);
		applianceName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Kept in a field so changeArray can read it after the listener returns.
				appliancePos = position;
				changeArray();

			}

			// Position 1 of appliance_array gets the "other" brand list and "dashdash" lists for
			// type and capacity. Every other position gets the full brand, type and capacity
			// arrays.
			private void changeArray() {
				if(appliancePos == 1) {
					ArrayAdapter<CharSequence> changeArrayAdapter = ArrayAdapter.createFromResource(EditDeviceDetails.this,
							R.array.other, android.R.layout.simple_spinner_item);
					changeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					brand.setAdapter(changeArrayAdapter);

					ArrayAdapter<CharSequence> changeArrayAdapter1 = ArrayAdapter.createFromResource(EditDeviceDetails.this,
							R.array.dashdash, android.R.layout.simple_spinner_item);
					changeArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					type.setAdapter(changeArrayAdapter1);

					ArrayAdapter<CharSequence> changeArrayAdapter2 = ArrayAdapter.createFromResource(EditDeviceDetails.this,
							R.array.dashdash, android.R.layout.simple_spinner_item);
					changeArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					capacity.setAdapter(changeArrayAdapter1);
				} else {
					ArrayAdapter<CharSequence> changeArrayAdapter = ArrayAdapter.createFromResource(EditDeviceDetails.this,
							R.array.brand_array, android.R.layout.simple_spinner_item);
					changeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					brand.setAdapter(changeArrayAdapter);
					brand.setSelection(changeArrayAdapter.getPosition(editplug.getAppliance().getBrand()));

					ArrayAdapter<CharSequence> changeArrayAdapter1 = ArrayAdapter.createFromResource(EditDeviceDetails.this,
							R.array.types_array, android.R.layout.simple_spinner_item);
					changeArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					type.setAdapter(changeArrayAdapter1);
					type.setSelection(changeArrayAdapter1.getPosition(editplug.getAppliance().getApplianceType()));

					ArrayAdapter<CharSequence> changeArrayAdapter2 = ArrayAdapter.createFromResource(EditDeviceDetails.this,
							R.array.capacity_array, android.R.layout.simple_spinner_item);
					changeArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					capacity.setAdapter(changeArrayAdapter2);
					capacity.setSelection(changeArrayAdapter2.getPosition(editplug.getAppliance().getMisc()));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		// For Brand
		ArrayAdapter<CharSequence> spinnerAdapter1 = ArrayAdapter.createFromResource(this,
				R.array.brand_array, android.R.layout.simple_spinner_item);
		spinnerAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		brand.setAdapter(spinnerAdapter1);

		// for Type
		ArrayAdapter<CharSequence> spinnerAdapter2 = ArrayAdapter.createFromResource(this,
				R.array.types_array, android.R.layout.simple_spinner_item);
		spinnerAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		type.setAdapter(spinnerAdapter2);

		// for capacity
		ArrayAdapter<CharSequence> spinnerAdapter3 = ArrayAdapter.createFromResource(this,
				R.array.capacity_array, android.R.layout.simple_spinner_item);
		spinnerAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		capacity.setAdapter(spinnerAdapter3);

		// Date
		datevalue = new Date();
		DateFormat df = new DateFormat();
		// Today's date as yyyy-MM-dd, until onDateSet overwrites it.
		datestring = df.format("yyyy-MM-dd", datevalue).toString();

		txtVdate = (TextView) findViewById(R.id.txt_date);

		txtVdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DateFormat df = new DateFormat();
				Calendar cal = Calendar.getInstance();
				// The picker opens on datevalue, split into numbers with DateFormat; for example
				// "MM" of "03" gives 3, minus 1 is 2, because DatePickerDialog counts months from
				// zero.
				int year = Integer.parseInt(df.format("yyyy", datevalue).toString());
				int month = Integer.parseInt(df.format("MM", datevalue).toString())- 1;
				int date = Integer.parseInt(df.format("dd", datevalue).toString());

				DatePickerDialog datePickerDialog = new DatePickerDialog(EditDeviceDetails.this,
						android.R.style.Theme_Holo_Light_Dialog_MinWidth,
						mDateSetListener,
						year, month, date);
				// A transparent window background, so only the Holo dialog body is drawn.
				datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				datePickerDialog.show();

				// Latest selectable date is one second before now, so future purchase dates cannot
				// be picked; it is set after show() on the live DatePicker.
				datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
			}

		});

		mDateSetListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {

				// Picker month 0 becomes 1 and is padded to "01". The day goes in unpadded, which
				// SimpleDateFormat still parses against dd.
				month = month + 1; // month is zero based
				datestring = Integer.toString(year) + "-" + month + "-" + day;
				if (month < 10) {
					datestring = Integer.toString(year) + "-0" + month + "-" + day;
				}

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				try {
					// If parsing throws, datevalue keeps its previous value and the label shows
					// that date.
					datevalue = dateFormat.parse(datestring);
				} catch (Exception e) {
					e.printStackTrace();
				}
				DateFormat df1 = new DateFormat();
				txtVdate.setText(df1.format("MMM dd yyyy", datevalue));
				Log.d("test", "onDateSet: " + datestring);
				Log.d("test", "onDateSet: " + datevalue.toString());
			}
		};

		// Save configuration
		btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a completely empty field blocks saving; whitespace counts as a name.
				if(roomName.getText().toString().isEmpty()) {
					// error
					showPrompt("Warning","Room name should not be empty.");
				} else {

					wait.setMessage("Updating Plug Details...");
					wait.show();
					// save location:
					try {
						SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, 0);
						// A missing key defaults to true, so the location step runs unless the
						// flag was stored as false.
						if (settings.getBoolean("session:fromEditPlug", true)) {
							// With the default of -1, or an index past the list, locations.get
							// throws. The catch below logs it, and saving continues without
							// changing the location.
							int pos = settings.getInt("session:fromEditPlugPosition", -1);
							List<Location> locations = DBManager.getInstance().getAllLocations();
							Location location = locations.get(pos);
							DBManager.getInstance().setSmartPlugLocation(SmartPlugs.getInstance().configureModel, location);
						}
					} catch(Exception e) {
						Log.d("BUDDEESAVELOC", "ERROR:" + e.toString());
					}


					// Runs whether or not the location step succeeded.
					configureAppliance();
				}
			}
		});

		// Skip device
		btnSkip = (Button) findViewById(R.id.btn_skip);
		// Skip opens EditWifiActivity without saving and without finishing this activity, so back
		// returns here.
		btnSkip.setVisibility(View.VISIBLE);
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EditDeviceDetails.this, EditWifiActivity.class);
				startActivity(intent);
			}
		});


		// configureModel must already be set when this activity starts, or the next line throws.
		editplug = SmartPlugs.getInstance().configureModel;
		Log.d("test","Room is : " + editplug.getRoomName());
		roomName.setText(editplug.getRoomName());

		// getPosition gives the index of the stored text in the adapter's list. changeArray, run
		// when the appliance is selected, gives brand, type and capacity their stored values again.
		int spinnerPosition = spinnerAdapter.getPosition(editplug.getAppliance().getApplianceName());
		applianceName.setSelection(spinnerPosition);

		int spinnerPosition1 = spinnerAdapter1.getPosition(editplug.getAppliance().getBrand());
		brand.setSelection(spinnerPosition1);

		int spinnerPosition3 = spinnerAdapter3.getPosition(editplug.getAppliance().getMisc());
		capacity.setSelection(spinnerPosition3);

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// The picker opens on this stored date, and saving keeps it unless the user picks another.
		datevalue = editplug.getAppliance().getPurchaseDate();
		txtVdate.setText(DateFormat.format("MMM dd yyyy", datevalue));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu resource is inflated here, so the action bar shows no items from this activity.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.

		int id = item.getItemId();
		// Home finishes the activity, then still falls through to the superclass handler.
		if (id == android.R.id.home) {
			// Respond to the action bar's Up/Home button
			finish();
		}
		// ConfigureWifiActivity starts right away, while updateDevice is still waiting on its
		// network callback.
		if (id == R.id.next) {
			wait.show();
			configureAppliance();
			Intent intent = new Intent(this, ConfigureWifiActivity.class);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	/*******************************************************
	 * Local vars
	 ******************************************************/

	int appliancePos;

	/**
	 * Reads the spinner selections and the room text, stores the plug's name and room through
	 * updateSmartPlug, writes appliance, capacity, type, brand, the fixed text "Not Applicable"
	 * and datevalue into the plug's appliance, and attaches that appliance to the plug. It then
	 * uploads editplug with its location. getSelectedItem on an empty spinner would return null
	 * and throw here.
	 */
	private void configureAppliance(){
		String name = applianceName.getSelectedItem().toString();
		SmartPlug plug = SmartPlugs.getInstance().configureModel;
		String roomNamee = roomName.getText().toString();
		DBManager.getInstance().updateSmartPlug(plug, name, roomNamee);
		Appliance app = plug.getAppliance();
		Log.d("CAPACITY AND TYPE", capacity.getSelectedItem().toString() + " " + type.getSelectedItem().toString());
		DBManager.getInstance().setApplianceValues(
				app,
				applianceName.getSelectedItem().toString(),
				capacity.getSelectedItem().toString(),
				type.getSelectedItem().toString(),
				brand.getSelectedItem().toString(),
				"Not Applicable",
				datevalue
		);
		DBManager.getInstance().setSmartPlugAppliance(plug, app);

		// editplug was taken from configureModel in onCreate, the same object read into plug
		// above.
		updateDevice(editplug, editplug.getLocation());
	}

	/**
	 * The dialog gets a built-in message and a custom centred, bold 20sp title with 30 px of top
	 * padding. Its positive button only closes the dialog.
	 */
	private void showPrompt(String title, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		TextView errTitle = new TextView(this);
		errTitle.setText(title);
		errTitle.setGravity(Gravity.CENTER);
		errTitle.setTextSize(20);
		errTitle.setTextColor(Color.BLACK);
		errTitle.setTypeface(Typeface.DEFAULT_BOLD);
		errTitle.setPadding(0,30,0,0);

		alertDialogBuilder.setCustomTitle(errTitle);

		alertDialogBuilder.show();
	}

	/******************************************************
	 * Push device to web
	 *****************************************************/
	private void updateDevice(final SmartPlug plug, Location loc) {
		// Province, city and street come from loc, while location_name comes from the plug's own
		// location; from configureAppliance both are the same object.
		final Location wifiLoc = loc;
		JSONObject d_req = new JSONObject();
		Log.d("WEB", "Starting WEB API TRANSACTION");
		// One Calendar snapshot feeds both the registered and updated stamps, so the two pairs are
		// always identical.
		Calendar c = Calendar.getInstance(Locale.getDefault());
		SimpleDateFormat df;
		df = new SimpleDateFormat("yyyy-MM-dd");
		String date = df.format(c.getTime());
		try{
			d_req.put("user_id", plug.getCustomerId());
			d_req.put("serial",plug.getDeviceSerial());
			d_req.put("device_name", plug.getDeviceName());
			d_req.put("model", plug.getAppliance().getModel());
			d_req.put("appliance_name",plug.getAppliance().getApplianceName());
			d_req.put("appliance_type", plug.getAppliance().getApplianceType());
			d_req.put("misc",plug.getAppliance().getMisc());
			d_req.put("appliance_brand", plug.getAppliance().getBrand());
			d_req.put("appliance_model", plug.getAppliance().getModel());
			// Purchase date goes in as yyyy-MM-dd, the same pattern as the date fields below.
			d_req.put("date_of_purchase",df.format(plug.getAppliance().getPurchaseDate()));
			d_req.put("location_name", plug.getLocation().getName());
			d_req.put("province", wifiLoc.getProvince());
			d_req.put("city", wifiLoc.getCity());
			d_req.put("street", wifiLoc.getStreet());
			d_req.put("date_registered", date);
			// Time parts are not zero-padded; for example 9 hours, 5 minutes and 3 seconds gives
			// "9:5:3".
			d_req.put("time_registered", new StringBuilder().append(c.get(Calendar.HOUR_OF_DAY)).append(":").append(c.get(Calendar.MINUTE)).append(":").append(c.get(Calendar.SECOND)).toString());
			d_req.put("date_updated", date);
			d_req.put("time_updated", new StringBuilder().append(c.get(Calendar.HOUR_OF_DAY)).append(":").append(c.get(Calendar.MINUTE)).append(":").append(c.get(Calendar.SECOND)).toString());
			d_req.put("longitude", "0");
			d_req.put("latitude", "0");
			d_req.put("room_name", plug.getRoomName());
		}catch(Exception e) {
			// If any put throws, the remaining keys are skipped, and the partly filled request is
			// still sent below.
			e.printStackTrace();
		}
		Log.d("cwifi-test", "Request Object" + d_req.toString());

		try {
			// Android M and later goes through PlugService; older versions use the async-http
			// CICRestClient.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				PlugService.UpdateDevice(getBaseContext(), d_req, new PlugService.OKHttpNetwork() {
					@Override
					public void onSuccess(JSONObject response) {
						// runOnUiThread posts the work to the UI thread, where dismissing the
						// dialog and starting activities must happen, whichever thread PlugService
						// calls back on.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								wait.dismiss();
								Intent intent = new Intent(EditDeviceDetails.this, EditWifiActivity.class);
								startActivity(intent);
								// Finishing after startActivity removes this screen from the back
								// stack, so back from EditWifiActivity skips it.
								finish();
							}
						});
					}

					@Override
					public void onFailure() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								wait.dismiss();
								showPrompt("Error", "Plug Web Update Failed, Please Try Again");
							}
						});

					}
				});
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				// JsonHttpResponseHandler delivers its callbacks on the thread that created it,
				// here the UI thread, so no runOnUiThread is needed.
				CICRestClient.UpdateDevice(getBaseContext(), d_req, new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						wait.dismiss();
						Log.d("cplug-test", "Update Details Status : " + statusCode + " response : " + response.toString());
						Intent intent = new Intent(EditDeviceDetails.this, EditWifiActivity.class);
						startActivity(intent);
						finish();

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// If errorResponse is null, the log call writes "null" and the error
						// prompt is still shown.
						try {

							wait.dismiss();
							Log.d("cplug-test", "Update Plug API Failed" + String.valueOf(statusCode) + " " + String.valueOf(errorResponse));
							showPrompt("Error", "Plug Web Update Failed, Please Try Again");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						wait.dismiss();
						Log.d("cplug-test", "Update Plug API Failed" + String.valueOf(statusCode) + " " + responseString);
						showPrompt("Error", "Plug Web Update Failed, Please Try Again");
					}
				});
			}
		} catch (Exception e){
			// A failure while starting the request is only logged, and the progress dialog stays
			// on screen because no callback will dismiss it.
			Log.d("cplug-test","Update Plug Failed :" + e.getMessage());
		}
	}
}
