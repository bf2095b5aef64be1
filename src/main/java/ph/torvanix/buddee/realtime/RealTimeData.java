/*
 * Shows one smart plug's electricity use in two modes: a live view of watts, volts, amperes and
 * running cost, and a bar chart of hourly, daily, weekly, monthly or yearly readings. The period
 * spinner drives everything. Position 0 starts live data, either over Bluetooth GATT through
 * write() with replies arriving in mReceiver, or over AWS IoT MQTT through doMQTT(). The other
 * positions call getOverView(), which builds readings from Realm when offline or fetches them from
 * the server, saving them with saveToRealm() before renderChart() draws them. The shared state is
 * pesoMultiplier (the fetched rate), selectflag (which reading field is plotted), currentFrequency
 * (live or the period code) and writeFlag (the last Bluetooth toggle sent).
 */
package ph.torvanix.buddee.realtime;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttLastWillAndTestament;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.Services.PlugService;
import ph.torvanix.buddee.ble.SmartPlugBleService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.DailyPlugUsageData;
import ph.torvanix.buddee.model.HourlyPlugUsageData;
import ph.torvanix.buddee.model.MonthlyPlugUsageData;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.model.WeeklyPlugUsageData;
import ph.torvanix.buddee.model.YearlyPlugUsageData;
import ph.torvanix.buddee.rest.CICRestClient;

/**
 * The chart-listener callbacks at the end of the class only log; the screen's behaviour comes from
 * the spinner, the cost/kWh switch, the refresh menu and the live-data receivers.
 */
public class RealTimeData extends AppCompatActivity implements OnChartValueSelectedListener {

    /**
     * renderChart() clears and refills this chart for every period view; getOverView() also clears
     * it before loading, so old bars vanish while a request is pending.
     */
    private BarChart mChart;
    /**
     * Background thread started by feedMultiple(); it is interrupted before a new one is started
     * and again in onPause.
     */
    private Thread thread;
    private Spinner periodspinner;
    /**
     * The plug this screen reports on. onCreate dereferences it straight away for the title, so
     * one of the two lookups there must succeed.
     */
    private SmartPlug plug;
    private TextView watts,voltage,amperes,kwh;
    /**
     * Checked with isEnabled() together with the plug's Bluetooth status before every Bluetooth
     * path; when either check fails, the cloud path is used instead.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private TextView realtimeValue;
    private ListView listView;
    private TextView previousValue,currentValue,currentDesc,previousDesc;
    private TextView slcCost, slcConsumption;
    private Switch slcSwitch;
    private ImageView consumptionIndicator;
    LinearLayout prevContainer,detailLayout,graphLayout;
    private long startTime = 0;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * Rate applied to power to get cost, starting at 9.8 until GetAmount/getAmount returns an
     * "amount" that parses as a float. A failed request or parse leaves the current value in
     * place.
     */
    float pesoMultiplier = 9.8f;
    /**
     * selectflag is the JSON key read from each reading, "cost" or "power_consumption".
     * currentFrequency is "now" in live mode, otherwise the period code: "" daily, "2" hourly, "3"
     * weekly, "4" monthly, "5" yearly.
     */
    private String selectflag, currentFrequency;
    Realm realm,insertRealm;
    /**
     * Null until doMQTT() first runs; each doMQTT() call disconnects the previous manager and
     * replaces it with a new one.
     */
    AWSIotMqttManager mqttManager;
    /**
     * Last value sent to the plug's realtime toggle, starting at 0. write() skips a value equal to
     * this, so write(0) before any write(1) sends nothing.
     */
    int writeFlag=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero elevation removes the action bar shadow, so the bar sits flat on the layout
        // below.
        getSupportActionBar().setElevation(0.0f);
        setContentView(R.layout.realtime_data);
        watts = (TextView) findViewById(R.id.watts);
        voltage = (TextView) findViewById(R.id.volt);
        amperes = (TextView) findViewById(R.id.amp);
        prevContainer = (LinearLayout) findViewById(R.id.prevContainer);
        detailLayout = (LinearLayout) findViewById(R.id.detail_layout);
        graphLayout = (LinearLayout) findViewById(R.id.graph_layout);
        mChart = (BarChart) findViewById(R.id.bar_chart1);
        currentValue = (TextView) findViewById(R.id.currentVal);
        realtimeValue = (TextView) findViewById(R.id.realTimeVal);
        currentDesc = (TextView) findViewById(R.id.currentDesc);
        previousValue = (TextView) findViewById(R.id.previousVal);
        previousDesc = (TextView) findViewById(R.id.previousDesc);
        slcCost = (TextView) findViewById(R.id.slc_cost);
        slcSwitch = (Switch) findViewById(R.id.slc_switch);
        slcConsumption = (TextView) findViewById(R.id.slc_consumption);
        consumptionIndicator = (ImageView) findViewById(R.id.upIndicator);

        // Taken once here and reused by every Bluetooth check in this activity.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The plug last configured in SmartPlugs is the default; the intent can override it by
        // serial below.
        plug = SmartPlugs.getInstance().configureModel;
        // a PLUG_SERIAL given (a consumption push) decides over the plug last opened in the panel
        if(plug == null || getIntent().hasExtra("PLUG_SERIAL")) {
            //get the plug stored for the serial passed in the intent
            plug = DBManager.getInstance().getSmartPlugBySerial(getIntent().getStringExtra("PLUG_SERIAL"));
        }
        // Needs a non-null plug. If neither the shared model nor the serial lookup gave one, this
        // line throws before the screen is built.
        getSupportActionBar().setTitle(plug.getDeviceName());

        // The spinner entries come from R.array.period_array, and their positions are mapped to
        // period codes in the listener below.
        periodspinner = (Spinner) findViewById(R.id.period_spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.period_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        periodspinner.setAdapter(adapter);
        // Position order is live, hourly, daily, weekly, monthly, yearly. The codes passed on are
        // not in that order: daily is the empty string and hourly is "2", matching the switch in
        // getOverView().
        periodspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Log.d("test", "position is : " + position);
                switch (position) {
                    case 0:
                        Log.d("EventTracker", "selected_realtime_consumption");
                        FirebaseAnalytics.getInstance(RealTimeData.this).logEvent("selected_realtime_consumption", null);
                        // These visibility changes swap the chart layout out for the live detail
                        // layout and hide the cost/kWh switch, because live values are always
                        // shown as watts and running cost.
                        detailLayout.setVisibility(View.VISIBLE);
                        prevContainer.setVisibility(View.GONE);
                        graphLayout.setVisibility(View.GONE);
                        consumptionIndicator.setVisibility(View.GONE);
                        slcConsumption.setVisibility(View.GONE);
                        slcCost.setVisibility(View.GONE);
                        slcSwitch.setVisibility(View.GONE);
                        currentDesc.setText("CURRENT RUNNING COST");
                        // Setting "now" stops the cost/kWh switch and the refresh item from
                        // reloading a chart while the live view is showing.
                        currentFrequency = "now";
                        realtimeValue.setVisibility(View.VISIBLE);
                        currentValue.setVisibility(View.GONE);
                        // Bluetooth is used only when the adapter is on and the plug reports
                        // Bluetooth status 1. write(1) turns the plug's realtime stream on, and
                        // its replies reach mReceiver as ACTION_AVAILABLE broadcasts.
                        if (mBluetoothAdapter.isEnabled() && plug.getBtStatus() == 1) {
                            Log.d("test", "Bluetooth is connected enabling realtime data via BT");
                            write(1);
                        } else {
                            // Request body for the server identifies the plug by customer id and
                            // serial; a failed put is only printed, and the request is still sent.
                            JSONObject data = new JSONObject();
                            try {
                                data.put("user_id", plug.getCustomerId());
                                data.put("serial", plug.getDeviceSerial());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                // doMQTT() starts an asynchronous connect, and its subscription
                                // happens later, on the Connected status. The REST callbacks below
                                // only log, and the live values themselves arrive through that
                                // MQTT subscription.
                                doMQTT();
                                Log.d("test", "request body : " + data.toString());
                                CICRestClient.EnableRealtimeData(RealTimeData.this, data, new JsonHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                                        Log.d("test", "request for reatime data done time to subscribe : " + jsonObject.toString());
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        super.onFailure(statusCode, headers, throwable, errorResponse);
                                        Log.d("test", "HTTP Error Code : " + statusCode);
                                    }

                                });


                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        break;
                    // Each period view first sends write(0) over Bluetooth so the plug stops
                    // streaming live data. Because of writeFlag, this sends nothing if live data
                    // was never turned on.
                    case 1:
                        Log.d("EventTracker", "selected_hourly_consumption");
                        FirebaseAnalytics.getInstance(RealTimeData.this).logEvent("selected_hourly_consumption", null);
                        if (mBluetoothAdapter.isEnabled() && plug.getBtStatus() == 1) {
                            Log.d("test", "Bluetooth is connected enabling realtime data via BT");
                            write(0);
                        }
                        // Code "2" selects hourly readings in getOverView(), renderChart() and
                        // saveToRealm().
                        getOverView("2");
                        Log.d("BUDDEECONSUMPTION","Frequency: 2, Hourly");
                        break;
                    case 2:
                        Log.d("EventTracker", "selected_daily_consumption");
                        FirebaseAnalytics.getInstance(RealTimeData.this).logEvent("selected_daily_consumption", null);
                        if (mBluetoothAdapter.isEnabled() && plug.getBtStatus() == 1) {
                            Log.d("test", "Bluetooth is connected enabling realtime data via BT");
                            write(0);
                        }
                        // The empty string is the daily code; every method that switches on
                        // frequency treats "" as daily.
                        getOverView("");
                        Log.d("BUDDEECONSUMPTION","Frequency: blank, Daily");
                        break;
                    case 3:
                        Log.d("EventTracker", "selected_weekly_consumption");
                        FirebaseAnalytics.getInstance(RealTimeData.this).logEvent("selected_weekly_consumption", null);
                        if (mBluetoothAdapter.isEnabled() && plug.getBtStatus() == 1) {
                            Log.d("test", "Bluetooth is connected enabling realtime data via BT");
                            write(0);
                        }
                        getOverView("3");
                        Log.d("BUDDEECONSUMPTION","Frequency: 3, Weekly");
                        break;
                    case 4:
                        Log.d("EventTracker", "selected_monthly_consumption");
                        FirebaseAnalytics.getInstance(RealTimeData.this).logEvent("selected_monthly_consumption", null);
                        if (mBluetoothAdapter.isEnabled() && plug.getBtStatus() == 1) {
                            Log.d("test", "Bluetooth is connected enabling realtime data via BT");
                            write(0);
                        }
                        getOverView("4");
                        Log.d("BUDDEECONSUMPTION","Frequency: 4, Monthly");
                        break;
                    case 5:
                        Log.d("EventTracker", "selected_yearly_consumption");
                        FirebaseAnalytics.getInstance(RealTimeData.this).logEvent("selected_yearly_consumption", null);
                        if (mBluetoothAdapter.isEnabled() && plug.getBtStatus() == 1) {
                            Log.d("test", "Bluetooth is connected enabling realtime data via BT");
                            write(0);
                        }
                        getOverView("5");
                        Log.d("BUDDEECONSUMPTION","Frequency: 5, Yearly");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Fetches the cost rate used for live running cost. The empty RequestParams is only used
        // by the pre-Marshmallow client.
        try {
            RequestParams requestParams = new RequestParams();

            // On API 23 and up PlugService is used, and its callback switches to the UI thread
            // before changing pesoMultiplier. Older versions use the loopj-based CICRestClient
            // instead.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                PlugService.GetAmount(this, Integer.toString(plug.getCustomerId()), plug.getDeviceSerial(), new PlugService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A missing "amount" key or a non-numeric value throws here;
                                    // the exception is printed and the rate keeps its previous
                                    // value.
                                    String amount = response.getString("amount");
                                    pesoMultiplier = Float.parseFloat(amount);
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        Log.d("BUDDEE","onFailure: Get Amount");
                    }
                });

            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // The pre-Marshmallow request sends only the empty params, unlike the PlugService
                // call, which passes the customer id and serial.
                CICRestClient.getAmount(requestParams, new JsonHttpResponseHandler() {


                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.d("test", "SUCCESSFUL API CALL " + response.toString());
                        try {
                            String amount = response.getString("amount");
                            pesoMultiplier = Float.parseFloat(amount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // A failed rate request only logs, so live cost keeps using the current
                    // pesoMultiplier.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        super.onFailure(statusCode, headers, errorResponse, throwable);

                        Log.d("Failed: ", "" + statusCode);
                        Log.d("Error : ", "" + throwable);

                    }
                });
            }
        }catch(Exception e){
            // Catches exceptions thrown while building or starting either rate request; an
            // exception reported later in a callback does not reach this handler.
            Log.d("TEST","Overview API Exception Thrown" + e.toString());
        }


        // Defaults are cost mode and live frequency. The spinner selection below moves the screen
        // to the daily chart.
        selectflag = "cost";
        currentFrequency = "now";
        // MULTIPLY tints the switch drawables so the thumb shows white and the track grey,
        // whatever colours the theme gives them.
        slcSwitch.getThumbDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY );
        slcSwitch.getTrackDrawable().setColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY);
        // Checked means kWh and unchecked means cost. The labels are dimmed to 0.3 alpha to show
        // the inactive unit, and selectflag picks the JSON field that renderChart() reads.
        slcSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d("test", "boolean : " + b);
                if (b) {
                    Log.d("EventTracker", "toggle_kwh");
                    FirebaseAnalytics.getInstance(RealTimeData.this).logEvent("toggle_kwh", null);
                    slcCost.setAlpha(0.3f);
                    slcConsumption.setAlpha(1f);
                    selectflag = "power_consumption";
                    // Re-renders the current period with the new field by fetching it again. In
                    // live mode nothing is reloaded, because the live view does not use
                    // selectflag.
                    if (!currentFrequency.equalsIgnoreCase("now")) {
                        getOverView(currentFrequency);
                    }
                } else {
                    Log.d("EventTracker", "toggle_php");
                    FirebaseAnalytics.getInstance(RealTimeData.this).logEvent("toggle_php", null);
                    slcCost.setAlpha(1f);
                    slcConsumption.setAlpha(0.3f);
                    selectflag = "cost";
                    if (!currentFrequency.equalsIgnoreCase("now")) {
                        getOverView(currentFrequency);
                    }
                }
            }
        });
        // Both branches do the same thing: the spinner is put on daily (position 2) and the daily
        // overview is loaded.
        if(getIntent().getStringExtra("PLUG_SERIAL") != null) {
            //default to daily
            periodspinner.setSelection(2);
            getOverView("");
            Log.d("BUDDEECONSUMPTION","DefaultFrequency: blank, Daily");
        } else {
            periodspinner.setSelection(2);
            getOverView("");
            Log.d("BUDDEECONSUMPTION","NullDefaultFrequency: blank, Daily");
        }
    }

    /**
     * Turns the plug's realtime stream on (1) or off (0) over Bluetooth GATT. For example, with
     * writeFlag at 0, write(1) goes through and sets the flag to 1; a second write(1) returns
     * here, and write(0) goes through again.
     */
    private void write(int newData) {
        if (newData == writeFlag) {
            return;
        }
        // The flag is updated before any GATT call, so it records the requested state whether or
        // not the writes below succeed.
        writeFlag = newData;
        // This local plug comes from SmartPlugs configureModel, not from the field, which onCreate
        // may have loaded from the database by serial.
        SmartPlug plug = SmartPlugs.getInstance().configureModel;
        // The toggle characteristic is looked up in the plug's discovered characteristics by its
        // UUID.
        BluetoothGattCharacteristic bluetoothGattCharacteristic = plug.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.REALTIME_TOGGLE.toString()));
        // Notifications are enabled on every descriptor of the toggle characteristic before the
        // value is written, so the plug's realtime replies reach the receiver registered in
        // onCreate. GATT takes one operation at a time, so each write waits for onDescriptorWrite.
        for(BluetoothGattDescriptor descriptor: bluetoothGattCharacteristic.getDescriptors()) {
            Log.d("test","setting descriptor...");
            // This sets the standard client configuration value that enables notifications on the
            // descriptor.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Draining resets the semaphore to zero, so a permit left from an earlier write cannot
            // end this wait early.
            SmartPlugBleService.writeDescriptorLock.drainPermits();
            boolean written = plug.getDevice().getBleGatt().writeDescriptor(descriptor);
            Log.d("test", "Descriptor written:" + written);
            try {
                // Waits up to 5 seconds, and only when writeDescriptor accepted the request. The
                // result of tryAcquire is not checked, so after a timeout the loop still moves on.
                if (written) SmartPlugBleService.writeDescriptorLock.tryAcquire(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // This enables local delivery of notifications for the characteristic, alongside the
        // descriptor writes above.
        plug.getDevice().getBleGatt().setCharacteristicNotification(bluetoothGattCharacteristic,true);
        Log.d("test","pin is set");
        // The toggle value is encrypted with the plug's PIN before it is written.
        byte[] enableRealTimeData = SmartPlugs.encryptData(newData,16,plug.getPin());
        bluetoothGattCharacteristic.setValue(enableRealTimeData);
        Log.d("test", "Will write REAL TIME DATA ON " + newData);
        // The value is written through the configureModel device's GATT connection, the same one
        // used for the descriptor writes above.
        SmartPlugs.getInstance().configureModel.getDevice().getBleGatt().writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Connects to AWS IoT over MQTT using a certificate loaded from a raw keystore resource. It
     * subscribes to the customer's realtime topic and writes each message for this plug into the
     * live views.
     */
    private void doMQTT() {

        Log.d("test","CONNECTING TO MQTT");
        // A random client id makes every call a separate MQTT client session.
        final String CLIENT_ID = UUID.randomUUID().toString();
        String CUSTOMER_SPECIFIC_IOT_ENDPOINT = this.getResources().getString(R.string.iot_buddeeendpoint);
        String CERTIFICATE_ID = this.getResources().getString(R.string.iot_certid);
        final String KEYSTORE_PASSWORD = this.getResources().getString(R.string.iot_keystorepass);

        // The topic holds the customer id but not the serial, which is why incoming messages are
        // filtered by serial further down. A dev flag of "1" switches the certificate id, the
        // topic prefix and, below, the keystore resource together.
        String mqttTopic = "SmartCoolApp/update/"+plug.getCustomerId()+"/realtime";
        if(this.getResources().getString(R.string.mqttdevflag).equalsIgnoreCase("1")) {
            CERTIFICATE_ID = this.getResources().getString(R.string.iot_buddeecertid);
            mqttTopic = "BuddeeApp/update/"+plug.getCustomerId()+"/realtime";
        }

        // The previous connection is closed before the new manager replaces mqttManager, so
        // opening live mode again does not leave an older client connected.
        closeMQTT();
        mqttManager = new AWSIotMqttManager(CLIENT_ID, CUSTOMER_SPECIFIC_IOT_ENDPOINT);

        // Keep-alive interval in seconds.
        mqttManager.setKeepAlive(10);
        // A last-will message the broker publishes at QoS 0 if this client drops without
        // disconnecting.
        AWSIotMqttLastWillAndTestament lastWillAndTestament = new AWSIotMqttLastWillAndTestament("my/lwt/topic",
                "Android client lost connection", AWSIotMqttQos.QOS0);

        mqttManager.setMqttLastWillAndTestament(lastWillAndTestament);

        Log.d("mqtt-test","topic is : " + mqttTopic);

        try {
            Log.d("mqtt-test","getting Keystore...");
            // The default keystore stream is opened first; in dev mode it is closed and replaced,
            // so only one stream stays open.
            InputStream keystoreInputStream = this.getResources().openRawResource(R.raw.androidmqtt);
            if(this.getResources().getString(R.string.mqttdevflag).equalsIgnoreCase("1")) {
                keystoreInputStream.close();
                keystoreInputStream = this.getResources().openRawResource(R.raw.buddeeappdev);
            }
            Log.d("mqtt-test","certificate id : " + CERTIFICATE_ID);
            Log.d("mqtt-test", "keystore pass loaded");
            KeyStore ks;
            try {
                // Loads the keystore entry stored under CERTIFICATE_ID, unlocked with the resource
                // password. The finally block closes the stream whether or not loading succeeds.
                ks = AWSIotKeystoreHelper.getIotKeystore(CERTIFICATE_ID, keystoreInputStream,
                        KEYSTORE_PASSWORD);
            } finally {
                keystoreInputStream.close();
            }
            // This copy is final so the anonymous callbacks below can use the topic.
            final String topic = mqttTopic;
            // connect() returns at once. Status changes arrive on an SDK thread, so each one is
            // handed to the UI thread before views or mqttManager are touched.
            mqttManager.connect(ks, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status,
                                            final Throwable throwable) {
                    Log.d("mqtt-test","Status = " + String.valueOf(status));

                    RealTimeData.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (status == AWSIotMqttClientStatus.Connecting) {
                                Log.e("mqtt-test","Connecting to MQTT.");

                            } else if (status == AWSIotMqttClientStatus.Connected) {
                                // The topic is subscribed on every Connected status, so it is
                                // subscribed again after a reconnect.
                                Log.e("mqtt-test","Connected to MQTT.");
                                // Subscribe to real time feed
                                mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                                        new AWSIotMqttNewMessageCallback() {
                                            @Override
                                            public void onMessageArrived(final String topic, final byte[] data) {
                                                // Message callbacks also arrive off the UI thread,
                                                // so parsing and view updates run on it.
                                                RealTimeData.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            String message = new String(data, "UTF-8");
                                                            Log.d("mqtt-test","Message arrived:");
                                                            Log.d("mqtt-test","   Topic: " + topic);
                                                            Log.d("mqtt-test"," Message: " + message);
                                                            JSONObject jsonObject = new JSONObject(message);
                                                            Log.d("mqtt-test","object is : " + jsonObject.toString());
                                                            // A message for another plug of the same customer is
                                                            // ignored. A message without "serial", "P", "V" or
                                                            // "C" throws JSONException, which the catch below
                                                            // logs, and the views stay as they are.
                                                            if(jsonObject.getString("serial").equalsIgnoreCase(plug.getDeviceSerial())){
                                                                // The payload's P field is divided by 1000 to get
                                                                // watts, and by 1000000 (kW) times pesoMultiplier to
                                                                // get the running cost per hour. For example, P =
                                                                // 60000 gives 60.0 W, and at the default 9.8 that
                                                                // shows as "PHP 0.59".
                                                                Float realtimecost = jsonObject.getLong("P") / 1000000.0f * pesoMultiplier;
                                                                Log.d("BDConsumptionTest", "POWER VALUE IS : " + Float.toString(realtimecost));
                                                                Log.d("BDConsumptionTest","PESO VALUE IS : "+pesoMultiplier);
                                                                realtimeValue.setText("PHP " + String.format("%.2f", realtimecost));
                                                                Log.d("BDConsumptionTest","PESO VALUE IS : "+ realtimeValue.toString());
                                                                // Scales shown values: P/1000 gives watts, V/100
                                                                // volts and C/1000 amperes. For example, V = 23000
                                                                // shows 230.0 volts and C = 500 shows 0.5 amperes.
                                                                watts.setText(Float.toString(jsonObject.getLong("P") / 1000.0f) + " " + getString(R.string.str_lbl_watts));
                                                                voltage.setText(Float.toString((float) jsonObject.getLong("V") / 100f) + " " + getString(R.string.str_lbl_volts));
                                                                amperes.setText(Float.toString((float) jsonObject.getLong("C") / 1000.0f) + " " + getString(R.string.str_lbl_ampere));
                                                            }
                                                        } catch (UnsupportedEncodingException e) {
                                                            // new String with "UTF-8" declares this checked
                                                            // exception, even though UTF-8 is always available
                                                            // on the platform.
                                                            Log.e("mqtt-test","Message encoding error.", e);
                                                        } catch (Exception ex) {
                                                            Log.e("mqtt-test","error : " + ex.getMessage());
                                                        }
                                                    }
                                                });
                                            }
                                        });

                            } else if (status == AWSIotMqttClientStatus.Reconnecting) {
                                if (throwable != null) {
                                    Log.e("mqtt-test","Connection error.", throwable);
                                }
                            } else if (status == AWSIotMqttClientStatus.ConnectionLost) {
                                if (throwable != null) {
                                    Log.e("mqtt-test","Connection error.", throwable);
                                }
                            } else {
                                Log.e("mqtt-test","Disconnected.");
                            }
                        }
                    });
                }
            });
        } catch (final Exception e) {
            Log.e("mqtt-test","An error occurred retrieving cert/key from keystore.", e);
        }
    }


    /**
     * The refresh menu is inflated; returning true makes it shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_refresh, menu);
        return true;
    }

    /**
     * Every menu item is handled as refresh, because the item id is never checked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //refresh the contents
        Log.d("EventTracker", "tapped_refresh_consumption_page");
        FirebaseAnalytics.getInstance(RealTimeData.this).logEvent("tapped_refresh_consumption_page", null);
        // In a period view, refresh reloads the same period. In live mode it zeroes the displayed
        // values and asks the server again for realtime data.
        if(currentFrequency != "now") {
            getOverView(currentFrequency);
        } else {
            //reseting all the realtime data
            watts.setText("0.00" + " " + getString(R.string.str_lbl_watts));
            voltage.setText("0.00" + " " + getString(R.string.str_lbl_volts));
            amperes.setText("0.00" + " " + getString(R.string.str_lbl_ampere));
            realtimeValue.setText("PHP 0.00");
            // With an active Bluetooth connection, refresh stops after zeroing: the plug's
            // Bluetooth stream is already on and refills the views as notifications arrive.
            if (mBluetoothAdapter.isEnabled() && plug.getBtStatus() == 1) {
                return true;
            }

            // The body is the same customer id and serial as in onCreate's live request.
            JSONObject data = new JSONObject();
            try {
                data.put("user_id", plug.getCustomerId());
                data.put("serial", plug.getDeviceSerial());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {

                Log.d("test", "request body : " + data.toString());
                // Same API split as the rate request. Refresh sends only the REST request and does
                // not call doMQTT() again, so it relies on the MQTT connection opened when live
                // mode was picked.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    PlugService.EnableRealtimeData(this, data, new PlugService.OKHttpNetwork() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Log.d("BUDDEE","request for reatime data done time to subscribe : " + response.toString());
                        }

                        @Override
                        public void onFailure() {
                            Log.d("BUDDEE","onFailure: EnableRealtimeData");
                        }
                    });
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    CICRestClient.EnableRealtimeData(this, data, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {

                            Log.d("test","request for reatime data done time to subscribe : " + jsonObject.toString());

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.d("test","HTTP Error Code : " + statusCode);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }


    /**
     * Reads the chart data and does nothing else with it.
     */
    private void addEntry() {

        BarData data = mChart.getData();

    }

    private void addBarEntry(float newEntry) {
        BarData data = mChart.getData();

    }

    /**
     * Builds a green line series on the left axis with no point circles and no value labels.
     */
    private LineDataSet createSet() {

        LineDataSet set = new LineDataSet(null, "Kilowatts");
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setLineWidth(1f);
        set.setDrawCircles(false);
        set.setColor(Color.GREEN);
        set.setDrawValues(false);

        return set;

    }

    /**
     * Stops any earlier feeder, then starts a thread that posts addEntry to the UI thread up to
     * 1000 times, 200 ms apart, which is about 200 seconds.
     */
    private void feedMultiple() {
        if (thread != null) thread.interrupt();

        // One runnable is created and reused for every post.
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                addEntry();
            }
        };

        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // 1000 iterations at 200 ms each set how long the feeder runs.
                for (int i = 0; i < 1000; i++) {

                    // Don't generate garbage runnables inside the loop.
                    runOnUiThread(runnable);

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Only logs the selected entry.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        Log.i("Entry selected", e.toString());
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    /**
     * The receiver is registered in onResume and unregistered here, so Bluetooth updates resume
     * after a pause.
     */
    @Override
    protected void onPause() {
        // Interrupting the feeder here stops it from posting to the UI while the activity is
        // paused.
        super.onPause();
        if (thread != null) {
            thread.interrupt();
        }
        // unregisterReceiver throws if the receiver is not registered, so the failure is caught
        // and logged instead of crashing onPause.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.d("unregister receiver", e.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filter takes both actions that mReceiver handles: plain notifications and
        // characteristic data.
        IntentFilter intentFilter = new IntentFilter("com.tio.ble.ACTION_NOTIFICATION");
        intentFilter.addAction("com.tio.ble.ACTION_AVAILABLE");
        registerReceiver(mReceiver, intentFilter);
        Log.d("PageTracker", "Consumption_Page");
        FirebaseAnalytics.getInstance(RealTimeData.this).setCurrentScreen(this, "Consumption_Page", "Consumption");
    }

    @Override
    protected void onDestroy() {
        // The MQTT connection is closed before the activity is destroyed.
        closeMQTT();
        super.onDestroy();
    }

    /**
     * Handles broadcasts from the Bluetooth layer. ACTION_NOTIFICATION is only logged.
     * ACTION_AVAILABLE carries encrypted data that is decrypted with the plug PIN and shown as
     * live values.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // getAction() is compared without regard to case, against the two actions registered
            // in onResume.
            if(action.equalsIgnoreCase("com.tio.ble.ACTION_NOTIFICATION")) {
                Log.d("test","Notification found:"+intent.getIntExtra("data",-1));
            }

            else if(action.equalsIgnoreCase("com.tio.ble.ACTION_AVAILABLE")) {
                //update the realtime value for power consumption
                Log.d("test", "UUID STRING : " + intent.getStringExtra("uuid"));
                Log.d("test","UUID Comparison : "+ SmartPlugs.plugCharacteristics.REALTIME_DATA.toString());
                // The UUID test only decides whether the decrypted data is logged; the payload
                // below is decrypted and parsed for every ACTION_AVAILABLE broadcast.
                if(intent.getStringExtra("uuid") != null && intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.REALTIME_DATA.toString())) {
                    Log.d("test", "Found real time data:" + SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, plug.getPin()));
                }
                // decryptData is called with false, and its result is cast to String and parsed as
                // JSON.
                String string = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, plug.getPin());

                JSONObject jsonObject = null;
                try {
                    // A payload that is not a JSON object, or that lacks P, V or C, throws
                    // JSONException; it is printed, and the views keep their last values.
                    jsonObject = new JSONObject(string);
                    Log.d("test","JSON OBJ : " + string);
                    Log.d("ADD LINE DATA", "HERE");
                    // This uses the same scaling as the MQTT path: P/1000 is watts, P/1000000 (kW)
                    // times pesoMultiplier the cost, V/100 for volts and C/1000 for amperes.
                    Float realtimecost = jsonObject.getLong("P") / 1000000.0f * pesoMultiplier;
                    Log.d("test", "POWER VALUE IS : " + Float.toString(realtimecost));
                    Log.d("test","PESO VALUE IS : "+pesoMultiplier);
                    // Cost is formatted to two decimals after the fixed "PHP " prefix, matching
                    // the MQTT path.
                    realtimeValue.setText("PHP " + String.format("%.2f",realtimecost));
                    watts.setText(Float.toString(jsonObject.getLong("P") / 1000.0f)+ " " + getString(R.string.str_lbl_watts));
                    voltage.setText(Float.toString((float) jsonObject.getLong("V") / 100f)+ " " + getString(R.string.str_lbl_volts));
                    amperes.setText(Float.toString((float) jsonObject.getLong("C") / 1000.0f)+ " " + getString(R.string.str_lbl_ampere));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    @Override
    public void onBackPressed() {
        Log.d("test","Write 0 if there is a bluetooth connection");
        // Leaving the screen turns off whichever live feed the Bluetooth check selects: the plug
        // toggle over Bluetooth, otherwise the MQTT connection.
        if(mBluetoothAdapter.isEnabled() && plug.getBtStatus() == 1){
            Log.d("test", "setting toggle to 0 before going back");
            write(0);
        } else {
            closeMQTT();
        }
        // finish() is called directly instead of the superclass back handling, after the feed is
        // turned off.
        finish();
    }

    /**
     * Switches the screen to the chart layout for one period and records the period in
     * currentFrequency. The readings are then rebuilt from Realm when there is no network, or
     * requested from the server, and every successful path ends in renderChart().
     */
    private void getOverView(final String frequency) {
        detailLayout.setVisibility(View.GONE);
        graphLayout.setVisibility(View.VISIBLE);
        prevContainer.setVisibility(View.VISIBLE);
        consumptionIndicator.setVisibility(View.VISIBLE);
        slcConsumption.setVisibility(View.VISIBLE);
        slcCost.setVisibility(View.VISIBLE);
        slcSwitch.setVisibility(View.VISIBLE);
        realtimeValue.setVisibility(View.GONE);
        currentValue.setVisibility(View.VISIBLE);
        // Stored so the cost/kWh switch and the refresh item can reload the same period later.
        currentFrequency = frequency;
        // The old chart is cleared before loading; on a failed request it stays empty.
        mChart.clear();
        Log.d("test", "Getting " + frequency + " Overview");
        Log.d("test","device id : " + Integer.toString(plug.getCustomerId()));
        Log.d("test","device serial : " + plug.getDeviceSerial());
        // These params carry customer id and serial for the pre-Marshmallow client only;
        // PlugService gets the same values as arguments.
        RequestParams requestParams = new RequestParams();
        requestParams.add("user_id", Integer.toString(plug.getCustomerId()));
        requestParams.add("serial", plug.getDeviceSerial());
        String dailyorhourly = "";
        String currentFrequecyDescription = "";
        // Headings follow the period code; for example, "3" gives "CURRENT WEEKLY CONSUMPTION" and
        // "PREVIOUS WEEK". An unknown code leaves both words empty.
        switch (frequency){
            case "":
                dailyorhourly = "DAILY";
                currentFrequecyDescription = "DAY";
                Log.d("BUDDEECONSUMPTION","Frequency2: blank, Daily");
                break;
            case "2":
                dailyorhourly = "HOURLY";
                currentFrequecyDescription = "HOUR";
                Log.d("BUDDEECONSUMPTION","Frequency2: 2, Hourly");
                break;
            case "3":
                dailyorhourly = "WEEKLY";
                currentFrequecyDescription = "WEEK";
                Log.d("BUDDEECONSUMPTION","Frequency2: 3, Weekly");
                break;
            case "4":
                dailyorhourly = "MONTHLY";
                currentFrequecyDescription = "MONTH";
                Log.d("BUDDEECONSUMPTION","Frequency2: 4, Monthly");
                break;
            case "5":
                dailyorhourly = "YEARLY";
                currentFrequecyDescription = "YEAR";
                Log.d("BUDDEECONSUMPTION","Frequency2: 5, Yearly");
                break;
        }
        currentDesc.setText("CURRENT "+dailyorhourly+" CONSUMPTION");
        previousDesc.setText("PREVIOUS "+currentFrequecyDescription);
        Log.d("BUDDEECONSUMPTION","CHECK INTERNET CONNECTION:"+CheckInternetConnection());
        // frequency is already final; freq is a second name for it used by the pre-Marshmallow
        // callback.
        final String freq = frequency;
        // Offline, the stored rows are rebuilt into the server's shape, {"reading":[{...}]}, so
        // renderChart() handles both sources the same way. Values are stored as strings, and
        // renderChart() parses them with parseFloat/getDouble.
        if (!CheckInternetConnection()) {
            Log.d("TEST","No INTERNET MUST FETCH FROM REALM");
            JSONArray resultJSONArray = new JSONArray();
            JSONObject resultJSONObject = new JSONObject();
            RealmResults <?> results = null;
            switch (frequency){
                case "":
                    Log.d("BUDDEECONSUMPTION","Frequency3: blank, Daily");
                    // Daily rows are stored by serial; each row's millisecond date is written back
                    // as yyyy-MM-dd, the format renderChart() parses for daily labels.
                    results = DBManager.getInstance().getDailyPlugUsageData(plug.getDeviceSerial());
                    for(int i=0; i<results.size(); i++){
                        String power = Double.toString(((DailyPlugUsageData)results.get(i)).getPower_consumption());
                        String cost = Double.toString(((DailyPlugUsageData)results.get(i)).getCost());
                        JSONObject objResult = new JSONObject();
                        try {
                            objResult.put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(((DailyPlugUsageData)results.get(i)).getDate())));
                            objResult.put("power_consumption",power);
                            objResult.put("cost",cost);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        resultJSONArray.put(objResult);
                    }
                    break;
                case "2":
                    Log.d("BUDDEECONSUMPTION","Frequency3: 2, Hourly");
                    results = DBManager.getInstance().getHourlyPlugUsageData(plug.getDeviceSerial());
                    for(int i=0; i<results.size(); i++){
                        String power = Double.toString(((HourlyPlugUsageData)results.get(i)).getPower_consumption());
                        String cost = Double.toString(((HourlyPlugUsageData)results.get(i)).getCost());
                        JSONObject objResult = new JSONObject();
                        try {
                            // Hourly dates keep the time of day, because renderChart() parses them
                            // with yyyy-MM-dd HH:mm:ss to label each hour.
                            objResult.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(((HourlyPlugUsageData)results.get(i)).getDate())));
                            objResult.put("power_consumption",power);
                            objResult.put("cost",cost);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        resultJSONArray.put(objResult);
                    }
                    break;
                case "3":
                    Log.d("BUDDEECONSUMPTION","Frequency3: 3, Weekly");
                    // Weekly rows also carry a "week" field. Here the object is appended inside
                    // the try, so a row that fails to convert is left out.
                    results = DBManager.getInstance().getWeeklyPlugUsageData(plug.getDeviceSerial());
                    for(int i=0; i<results.size(); i++){
                        JSONObject objResult = new JSONObject();
                        try {
                            String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(((WeeklyPlugUsageData)results.get(i)).getDate()));
                            String week = ((WeeklyPlugUsageData)results.get(i)).getWeek();
                            String power = Double.toString(((WeeklyPlugUsageData)results.get(i)).getPower_consumption());
                            String cost = Double.toString(((WeeklyPlugUsageData)results.get(i)).getCost());
                            objResult.put("date",date);
                            objResult.put("week",week);
                            objResult.put("power_consumption",power);
                            objResult.put("cost",cost);
                            resultJSONArray.put(objResult);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
                case "4":
                    Log.d("BUDDEECONSUMPTION","Frequency3: 4, Monthly");
                    // Monthly rows carry "month", which is stored but not used by renderChart();
                    // the label comes from "date".
                    results = DBManager.getInstance().getMonthlyPlugUsageData(plug.getDeviceSerial());
                    for(int i=0; i<results.size(); i++){
                        JSONObject objResult = new JSONObject();
                        try {
                            String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(((MonthlyPlugUsageData)results.get(i)).getDate()));
                            String month = ((MonthlyPlugUsageData)results.get(i)).getMonth();
                            String power = Double.toString(((MonthlyPlugUsageData)results.get(i)).getPower_consumption());
                            String cost = Double.toString(((MonthlyPlugUsageData)results.get(i)).getCost());
                            objResult.put("date",date);
                            objResult.put("month",month);
                            objResult.put("power_consumption",power);
                            objResult.put("cost",cost);
                            resultJSONArray.put(objResult);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
                case "5":
                    Log.d("BUDDEECONSUMPTION","Frequency3: 5, Yearly");
                    // Yearly rows must carry "year", because renderChart() labels yearly bars from
                    // that field and not from "date".
                    results = DBManager.getInstance().getYearlyPlugUsageData(plug.getDeviceSerial());
                    for(int i=0; i<results.size(); i++){
                        JSONObject objResult = new JSONObject();
                        try {
                            String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(((YearlyPlugUsageData)results.get(i)).getDate()));
                            String year = ((YearlyPlugUsageData)results.get(i)).getYear();
                            String power = Double.toString(((YearlyPlugUsageData)results.get(i)).getPower_consumption());
                            String cost = Double.toString(((YearlyPlugUsageData)results.get(i)).getCost());
                            objResult.put("date",date);
                            objResult.put("year",year);
                            objResult.put("power_consumption",power);
                            objResult.put("cost",cost);
                            resultJSONArray.put(objResult);
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                    break;
            }

            // For an unknown code, results stays null, no loop runs, and the empty array makes
            // renderChart() show 0.00 for both values.
            Log.d("test","RESULT ARRAY : "+resultJSONArray.toString());
            try {
                // The array is wrapped under "reading", the key renderChart() and saveToRealm()
                // read.
                resultJSONObject.put("reading",resultJSONArray);
            } catch (Exception e){
                e.printStackTrace();
            }
            Log.d("BUDDEECONSUMPTION","Other Render..");
            renderChart(resultJSONObject,frequency);

        } else {
            try {
                // Online, the response is saved to Realm before it is drawn, so the next offline
                // view shows these readings.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    PlugService.GetReadings(this, Integer.toString(plug.getCustomerId()), plug.getDeviceSerial(), frequency, new PlugService.OKHttpNetwork() {
                        @Override
                        public void onSuccess(final JSONObject response) {
                            // The PlugService callback may not be on the UI thread, so saving and
                            // rendering are posted to it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("BUDDEECONSUMPTION","GetReadingsSuccess:"+response.toString());
                                    saveToRealm(response, frequency);
                                    renderChart(response, frequency);
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            // A failed request only logs; the chart stays cleared.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("BUDDEE","onFailure: get readings");
                                }
                            });
                        }
                    });
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // The loopj handler's success saves and renders in the same order as the other
                    // path; failure only logs.
                    CICRestClient.getReadings(requestParams, frequency, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.d("TEST", "RESPONSE IS " + Integer.toString(statusCode) + response.toString());
                            saveToRealm(response, freq);
                            renderChart(response, freq);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                            super.onFailure(statusCode, headers, errorResponse, throwable);

                            Log.d("Failed: ", "" + statusCode);
                            Log.d("Error : ", "" + throwable);

                        }
                    });
                }

            }catch (Exception e){
                // Catches exceptions from starting either request; a failure inside a callback is
                // handled there.
                Log.d("TEST","Overview API Exception Thrown" + e.toString());
            }

        }



    }

    /**
     * Reads the "reading" array and takes the selectflag field of the last two entries as current
     * and previous values. It builds one bar per entry, indexed from 0, with labels chosen by
     * frequency. Any exception, such as a missing field or a date that does not parse, is logged,
     * and the chart is left as far as it got.
     */
    private void renderChart(JSONObject response, String frequency){
        try {
            Log.d("BUDDEECONSUMPTION","Starting to render chart..");
            JSONArray jsonArray = response.getJSONArray("reading");
            Log.d("BUDDEECONSUMPTION","READING IS:"+jsonArray.toString());
            int length = jsonArray.length();
            Log.d("BUDDEECONSUMPTION","LENGTH IS:"+length);
            List<BarEntry> entries = new ArrayList<BarEntry>();

            // The newest reading is assumed to be last. For example, costs [1.2, 3.5, 2.0] show
            // current 2.00 and previous 3.50, and since 2.0 < 3.5 the indicator is turned upside
            // down.
            if(length > 1) {
                Log.d("BUDDEECONSUMPTION","Length is > 1");
                float currval = Float.parseFloat(jsonArray.getJSONObject(length-1).getString(selectflag));
                float previousval = Float.parseFloat(jsonArray.getJSONObject(length-2).getString(selectflag));
                currentValue.setText(String.format("%.2f",currval));
                previousValue.setText(String.format("%.2f",previousval));
                Log.d("test","Select Flag is : " + selectflag);
                Log.d("test", "Current Value : " + Float.toString(currval));
                Log.d("test", "Previous Value : " + Float.toString(previousval));
                // The rotation is reset every render because an earlier render may have flipped
                // it. The equal case hides the indicator, which getOverView() had made visible.
                consumptionIndicator.setRotation(0f);
                if(currval<previousval){
                    consumptionIndicator.setRotation(180f);
                } else if (currval==previousval) {
                    consumptionIndicator.setVisibility(View.GONE);
                }
            } else {
                Log.d("BUDDEECONSUMPTION","Length < 1");
                // With exactly one reading, that reading is the current value; with none, it is
                // shown as 0.00. The previous value is shown as 0.00.
                currentValue.setText(length > 0 ? jsonArray.getJSONObject(length-1).getString(selectflag) : "0.00");
                previousValue.setText("0.00");
            }
            // Labels by bar index, read by the axis formatter below.
            final ArrayList<String> xVals = new ArrayList<>();
            xVals.clear();
            int maxindex = 0;
            for(int i=0;i<length;i++){

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Log.d("BUDDEECONSUMPTION","RESULT ENTRY : "+jsonObject.toString());
                // getDouble also accepts numeric strings, so the string values from the offline
                // path plot the same as numbers from the server.
                float result = (float)jsonObject.getDouble(selectflag);
                Log.d("BUDDEECONSUMPTION","Value: "+result);
                entries.add(new BarEntry(i,result));
                Log.d("BUDDEECONSUMPTION","Entries: "+entries.toString());
                maxindex = i;
                String date = "";

                if(frequency.equalsIgnoreCase("")) {
                    Log.d("BUDDEECONSUMPTION","Plotting DAILY Data...");
                    Log.d("BUDDEECONSUMPTION","Fetching:"+jsonObject.getString("date"));
                    // Daily dates arrive as yyyy-MM-dd and are shown as MMM-dd-yyyy, with the
                    // month abbreviated.
                    Date unknowndate = new SimpleDateFormat("yyyy-MM-dd").parse(jsonObject.getString("date"));
                    date = new SimpleDateFormat("MMM-dd-yyyy").format(unknowndate);
                    Log.d("BUDDEECONSUMPTION","Frequency4: blank, Daily");
                } else if (frequency.equalsIgnoreCase("2")) {
                    Log.d("BUDDEECONSUMPTION","Plotting HOURLY Data...");
                    Log.d("BUDDEECONSUMPTION","Fetching:"+jsonObject.getString("date"));
                    Date unknowndate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonObject.getString("date"));
                    // Hourly labels show month, day and the 12-hour hour with an AM/PM marker.
                    date = new SimpleDateFormat("MMM-dd h a").format(unknowndate);
                    Log.d("BUDDEECONSUMPTION","Frequency4: 2, Hourly");
                } else if (frequency.equalsIgnoreCase("3")){
                    Log.d("BUDDEECONSUMPTION","Plotting WEEKLY Data...");
                    Log.d("BUDDEECONSUMPTION","Fetching: "+jsonObject.getString("date"));
                    Date unknowndate = new SimpleDateFormat("yyyy-MM-dd").parse(jsonObject.getString("date"));
                    // The label gives the week of the year followed by the year that week belongs
                    // to, for example "WK 14 2018".
                    Calendar weekCal = Calendar.getInstance();
                    // The week number and year come from the default-locale Calendar. A December
                    // day in week 1 belongs to the next year's week, and a January day in week 52
                    // or 53 belongs to the previous year, so the year is moved by one in those two
                    // cases.
                    weekCal.setTime(unknowndate);
                    int weekOfYear = weekCal.get(Calendar.WEEK_OF_YEAR);
                    int weekYear = weekCal.get(Calendar.YEAR);
                    if (weekOfYear == 1 && weekCal.get(Calendar.MONTH) == Calendar.DECEMBER) {
                        weekYear++;
                    } else if (weekOfYear >= 52 && weekCal.get(Calendar.MONTH) == Calendar.JANUARY) {
                        weekYear--;
                    }
                    date = "WK "+weekOfYear+" "+weekYear;
                    Log.d("BUDDEECONSUMPTION","Frequency4: 3, Weekly");
                } else if (frequency.equalsIgnoreCase("4")){
                    Log.d("BUDDEECONSUMPTION","Plotting MONTHLY Data...");
                    Log.d("BUDDEECONSUMPTION","Fetching:"+jsonObject.getString("date"));
                    Date unknowndate = new SimpleDateFormat("yyyy-MM-dd").parse(jsonObject.getString("date"));
                    // Monthly labels show the abbreviated month and the year.
                    date = new SimpleDateFormat("MMM yyyy").format(unknowndate);
                    Log.d("BUDDEECONSUMPTION","Frequency4: 4, Monthly");
                } else if (frequency.equalsIgnoreCase("5")) {
                    Log.d("BUDDEECONSUMPTION","Plotting YEARLY Data...");
                    Log.d("BUDDEECONSUMPTION","Fetching:"+jsonObject.getString("year"));
                    // Yearly bars use the "year" field as their label without parsing it.
                    date = jsonObject.getString("year");
                    Log.d("BUDDEECONSUMPTION","Frequency4: 5, Yearly");
                }
                // i equals the current list size, so this appends and keeps labels aligned with
                // bar indexes.
                xVals.add(i,date);
            }

            // One data set in a single colour, with half-width bars so there is space between
            // them.
            BarData lineData = new BarData();
            BarDataSet lineDataSet = new BarDataSet(entries, "test");
            lineDataSet.setColors(new int[] { ColorTemplate.rgb("#00A8EA")});
            lineDataSet.setValueTextColor(ColorTemplate.rgb("#474747"));
            lineData.setValueTextSize(0.5f);
            lineData.setBarWidth(0.5f);
            lineData.addDataSet(lineDataSet);
            // Clearing first means setData replaces the previous series instead of drawing over
            // it.
            mChart.clear();
            mChart.setData(lineData);
            Log.d("BUDDEECONSUMPTION","ConsumptionData: "+lineData.toString());

            // Grid lines, borders, axis lines, description and y-axis labels are all turned off,
            // so only the bars, their values and the x labels are drawn.
            mChart.getAxisLeft().setDrawGridLines(false);
            mChart.getXAxis().setDrawGridLines(false);
            mChart.getAxisRight().setDrawGridLines(false);
            mChart.setDrawBorders(false);
            mChart.getAxisLeft().setDrawAxisLine(false);
            mChart.getAxisRight().setDrawAxisLine(false);
            mChart.getXAxis().setDrawAxisLine(false);

            mChart.getDescription().setEnabled(false);
            mChart.getAxisLeft().setDrawLabels(false);
            mChart.getAxisRight().setDrawLabels(false);

            XAxis xAxis = mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setGranularity(1f); // one label per bar
            xAxis.setTextColor(ColorTemplate.rgb("#474747"));
            xAxis.setTextSize(0.5f);
            // finalMax is the reading count. The formatter returns an empty label for any axis
            // value at or past it; with 5 readings, values 0 to 4 get labels and 5.0 gets "".
            final int finalMax = maxindex+1;
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    int intVal = (int) value;
                    String retVal = "";
                    if (intVal >= finalMax) {
                        return retVal;
                    }
                    retVal = xVals.get(intVal);
                    return retVal;
                }
            });
            mChart.getLegend().setEnabled(false);

            // The data is set again and invalidate() is called so the chart redraws with the axis
            // settings made above.
            mChart.setData(lineData);
            Log.d("BUDDEECONSUMPTION","ConsumptionData: "+lineData.toString());
            mChart.invalidate();

            // Setting the visible range minimum and maximum both to 8 keeps the window exactly
            // eight bars wide, and longer series scroll.
            mChart.setVisibleXRangeMaximum(8);
            mChart.setVisibleXRangeMinimum(8);

            // Moves the view to the last bar, so the newest readings show first.
            mChart.moveViewToX(finalMax);
            // Both y axes start at zero, so bar heights are proportional to the values.
            mChart.getAxisRight().setAxisMinimum(0f);
            mChart.getAxisLeft().setAxisMinimum(0f);
            mChart.animateY(1000, Easing.EasingOption.EaseOutBounce);
            // Zoom is turned off; the user can only scroll through the fixed eight-bar window.
            mChart.setScaleEnabled(false);

        }
        catch (Exception e){
            Log.d("ERROR",e.toString());
        }

        Log.d("BUDDEECONSUMPTION","CHART RENDERED!");
    }
    /**
     * Stores each server reading in Realm under this plug's serial, choosing the DBManager setter
     * by period code; an unknown code stores nothing. The first exception, such as a missing
     * field, ends the loop, and rows already written stay stored.
     */
    private void saveToRealm(JSONObject response, String frequency){

        try {
            JSONArray jsonArray = response.getJSONArray("reading");
            Log.d("TEST", "READING IS " + jsonArray.toString());
            Log.d("test", "result length : " + jsonArray.length());
            Log.d("BUDDEECONSUMPTION","SavingToRealm...");
            for(int i = 0;i<jsonArray.length();i++) {
                Log.d("test","Result " + i + " : " + jsonArray.getJSONObject(i).toString());
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if(frequency.equalsIgnoreCase("")) {
                    Log.d("BUDDEECONSUMPTION","Saving: DAILY");
                    String consumption = jsonObject.getString("power_consumption");
                    String cost = jsonObject.getString("cost");
                    // stringToDate returns null when the date does not parse, and that null is
                    // passed to DBManager unchanged.
                    Date date = stringToDate(jsonObject.getString("date"), "yyyy-MM-dd");
                    Log.d("test", "consumption is : " + consumption);
                    Log.d("test","cost is : " + cost);
                    Log.d("test","date is : " + date);
                    DBManager.getInstance().setDailyPlugUsageData(plug.getDeviceSerial(),date,cost,consumption);
                } else if (frequency.equalsIgnoreCase("2")) {
                    Log.d("BUDDEECONSUMPTION","Saving: HOURLY");
                    String consumption = jsonObject.getString("power_consumption");
                    String cost = jsonObject.getString("cost");
                    Date date = stringToDate(jsonObject.getString("date"), "yyyy-MM-dd HH:mm:ss");
                    Log.d("test", "consumption is : " + consumption);
                    Log.d("test","cost is : " + cost);
                    Log.d("test","date is : " + date);
                    DBManager.getInstance().setHourlyPlugUsageData(plug.getDeviceSerial(),date, cost, consumption);
                } else if (frequency.equalsIgnoreCase("3")){
                    Log.d("BUDDEECONSUMPTION","Saving: WEEKLY");
                    String consumption = jsonObject.getString("power_consumption");
                    String cost = jsonObject.getString("cost");
                    // Weekly rows also keep their "week" string, which the offline path in
                    // getOverView() writes back out.
                    String week = jsonObject.getString("week");
                    Date date = stringToDate(jsonObject.getString("date"), "yyyy-MM-dd");
                    Log.d("test", "consumption is : " + consumption);
                    Log.d("test","cost is : " + cost);
                    Log.d("test","date is : " + date);
                    DBManager.getInstance().setWeeklyPlugUsageData(plug.getDeviceSerial(), date, cost, consumption, week);
                } else if (frequency.equalsIgnoreCase("4")){
                    Log.d("BUDDEECONSUMPTION","Saving: MONTHLY");
                    String consumption = jsonObject.getString("power_consumption");
                    String cost = jsonObject.getString("cost");
                    // Monthly rows keep their "month" string.
                    String month = jsonObject.getString("month");
                    Date date = stringToDate(jsonObject.getString("date"), "yyyy-MM-dd");
                    Log.d("test", "consumption is : " + consumption);
                    Log.d("test","cost is : " + cost);
                    Log.d("test","date is : " + date);
                    DBManager.getInstance().setMonthlyPlugUsageData(plug.getDeviceSerial(),date, cost, consumption, month);
                } else if (frequency.equalsIgnoreCase("5")) {
                    Log.d("BUDDEECONSUMPTION","Saving: YEARLY");
                    String consumption = jsonObject.getString("power_consumption");
                    String cost = jsonObject.getString("cost");
                    String year = jsonObject.getString("year");
                    // Yearly rows have no "date" field, so one is built from the year plus
                    // "-01-01" to give the row a first-of-year date.
                    Date date = stringToDate(jsonObject.getString("year")+"-01-01", "yyyy-MM-dd");
                    Log.d("test", "consumption is : " + consumption);
                    Log.d("test","cost is : " + cost);
                    Log.d("test","date is : " + date);
                    DBManager.getInstance().setYearlyPlugUsageData(plug.getDeviceSerial(),date, cost, consumption, year);
                }
                Log.d("BUDDEECONSUMPTION","Saving SUCCESS!!");
               }
            } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses with an explicit ParsePosition, which returns null on failure instead of throwing
     * ParseException. Parsing stops where the pattern ends, so trailing text after a matching
     * prefix is ignored.
     */
    private Date stringToDate(String dateString, String format) {
        if (dateString == null) {
            return null;
        }
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat simpledateformat = new SimpleDateFormat(
                format);
        Date stringDate = simpledateformat.parse(dateString, pos);
        return stringDate;
    }

    /**
     * True only when an active network exists and reports itself connected; it does not test
     * whether the server can be reached.
     */
    private boolean CheckInternetConnection() {
        // get Connectivity Manager object to check connection
        ConnectivityManager connec =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check for network connections
        if (connec.getActiveNetworkInfo() != null &&
                connec.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing when no manager exists. Disconnect errors are logged and swallowed, and
     * mqttManager is not set back to null, so later calls disconnect the same manager again.
     */
    public void closeMQTT() {
        try {
            if(mqttManager!=null){
                mqttManager.disconnect();
            }
        } catch (Exception e) {
            Log.e("mqtt-test","Disconnect error.", e);
        }
    }

}
