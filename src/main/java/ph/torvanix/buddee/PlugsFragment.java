/*
 * Shows the customer's smart plugs grouped under location headers, and lets the user open a
 * per-plug settings drawer, toggle power with a long press, and manage consumption alerts,
 * Bluetooth pairing, sharing and firmware updates. The list data lives in items, a list of maps
 * from location name to plugs. loadOwnDevices fills it from SmartPlugs.getBleDevices() and
 * loadSharedDevices fills it from the sharing service, while GenericModelAdapter renders it and
 * refreshPage or startDelayedRefresh notify it on the main thread. A tap stores the chosen plug in
 * SmartPlugs.configureModel and MainActivity.model, fills the six-row drawer through
 * setToggleSwitchValues and GetSettingsUI, and reads plug values over Bluetooth; the broadcast
 * receiver hands those results back and releases the read semaphore. A long press runs eight
 * chained polygon animations before write sends the power change over Bluetooth or the web API,
 * and network calls use PlugService on API 23 and above and CICRestClient below.
 */
package ph.torvanix.buddee;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import cz.msebera.android.httpclient.Header;

import im.delight.android.location.SimpleLocation;

import io.realm.RealmResults;
import io.realm.Sort;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.Services.PlugService;
import ph.torvanix.buddee.Services.SharingService;
import ph.torvanix.buddee.ble.SmartPlugBleService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.deviceSharing.SharePlug;
import ph.torvanix.buddee.model.Appliance;
import ph.torvanix.buddee.model.ConsumptionAlertConfig;
import ph.torvanix.buddee.model.Customer;
import ph.torvanix.buddee.model.Location;
import ph.torvanix.buddee.model.MaintenanceAlertConfig;
import ph.torvanix.buddee.model.PowerState;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.realtime.RealTimeData;
import ph.torvanix.buddee.rest.CICRestClient;
import ph.torvanix.buddee.sched.ListScheduleActivity;
import ph.torvanix.buddee.sched.ScheduleActivity;
import ph.torvanix.buddee.sched.ScheduleByteArrayModel;
import ph.torvanix.buddee.screens.ConsumptionAlert;
import ph.torvanix.buddee.screens.MaintenanceAlert;
import ph.torvanix.buddee.tutorial.PlugDetailsTutorial;

/**
 * The host must be a MainActivity: onCreateView and the click handlers cast getActivity() to it
 * and use its sliding layout, drawer list, selected model, progress dialog and MQTT manager.
 */
public class PlugsFragment extends Fragment implements PlugDetailsTutorial.OnFragmentInteractionListener {
    /**
     * Holds the same preference file name that write1 and loadSharedDevices pass as a literal to
     * getSharedPreferences, so the hasRemote and appOpenCounter keys live in one file.
     */
    public static final String PREF_COUNTER = "ph.torvanix.counter";

    /**
     * Passed to GenericModelAdapter as the number of plugs per row; the click listeners use the
     * view's row tag to pick the row and its column tag to index into that row's plug list.
     */
    private static final int NUMBER_OF_COLS = 2;
    /**
     * Each element maps location names to plug lists. Element 0 is the map built in onCreateView
     * for every stored location, and loadOwnDevices treats it as the slot for owned plugs. Later
     * elements are single-key maps added for new locations or for SHARED. The adapter holds this
     * same list, so clearing and refilling it in place is what the list shows after a notify.
     */
    public List<Map<String, List<Object>>> items;
    TextView emptyText;
    ListView listView;
    GenericModelAdapter adapter;
    MainActivity mainActivity;
    /**
     * Set only when the user submits a six-character PIN in the pairing dialog and reset to null
     * at the start of each Bluetooth long press; a non-null value makes ACTION_PLUG_CONNECTED
     * trigger a serial-number read.
     */
    String currentpin;
    FrameLayout loader;
    /**
     * pgon is the drawable the long-press animation paints into loader; both are replaced on every
     * long click.
     */
    PolygonDrawable pgon;
    /**
     * Stage flags for start(): each animation end sets the first false flag in this order, so the
     * flags work as a counter through eight shapes; the long-click handler clears them all before
     * starting.
     */
    boolean firstQA, firstQB, secondQA, secondQB, thirdQA, thirdQB, fourthQA, fourthQB;
    /**
     * Set true on every long click and checked 150 ms after the last animation stage; write(model)
     * runs only when it is still true at that moment.
     */
    boolean enabled = false;
    /**
     * Milliseconds per animation stage; with eight stages and the final 150 ms delay, a long press
     * reaches write after roughly 8 × 100 + 150 = 950 ms.
     */
    int animationDuration = 100;
    FrameLayout bleMessageView;
    /**
     * Given to GenericModelAdapter; onCreateView, loadOwnDevices and loadSharedDevices add each
     * location name, including SHARED, as both key and title.
     */
    Map<String, String> sectionHeaderTitles = new HashMap<String, String>();
    SlidingUpPanelLayout mLayout;
    TextView barTitle;
    ListView plugDrawerList;
    /**
     * Six drawer rows with fixed meaning by index: 0 Consumption, 1 Consumption Alert, 2
     * Scheduler, 3 Bluetooth, 4 Share Device, 5 Maintenance Alert. Updates replace entries with
     * set(index, ...), and PlugListAdapter reads this field directly.
     */
    ArrayList<PlugItem> plugNavItems;
    PlugListAdapter plugadapter;
    LinearLayout plugLoader;
    ProgressDialog dialog;
    /**
     * One progress dialog shared by the details load and the alert and scheduler requests; the
     * message is changed before each show, and every success or failure path of those requests
     * dismisses it.
     */
    ProgressDialog wait;
    String userid, schedState;
    TextView wifi;
    Switch schedToggle;
    android.app.AlertDialog alertDialog;
    PlugModel model;
    /**
     * 1 means the scheduler is on and 0 off; the tap handler derives it from the stored scheduler
     * state, and the receiver overwrites it when a SCHEDULE_TOGGLE read arrives.
     */
    int scheduleState;
    private Handler mHandler = new Handler();
    /**
     * Guards reloads: while true, checkForNewUIChanges skips its reload and checkForNewUIChanges2
     * skips its request. checkForNewUIChanges2 sets it before the request, and refreshPage and
     * startDelayedRefresh clear it.
     */
    Boolean isFetching = false;

    /**
     * The lists are created here so that onCreateView can hand the same instances to both
     * adapters; later code mutates them in place instead of replacing them.
     */
    public PlugsFragment() {

        items = new ArrayList<>();
        plugNavItems = new ArrayList<PlugItem>();
    }

    /**
     * The plug last tapped for the drawer; its values are passed to setToggleSwitchValues.
     */
    SmartPlug currentPlug;

    /**
     * cm is obtained once in onCreateView; networkInfo is re-read from it just before the
     * scheduler screen is opened, so a stale connection state is never used.
     */
    ConnectivityManager cm;
    NetworkInfo networkInfo;
    /**
     * Customer loaded in onCreateView; the firmware timeout dialog uses its id to reload all
     * devices.
     */
    Customer c;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the list layout; the drawer, title, switch and sliding panel are looked up from
        // the activity instead, because they live outside this fragment's view.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);
        emptyText = (TextView) rootView.findViewById(android.R.id.empty);
        bleMessageView = (FrameLayout) rootView.findViewById(R.id.bleMessageView);
        Log.d("GGG!!", "PlugsFragment onCreateView");

        // Cached for the remote prompt, PIN error prompt, progress dialog dismissals and MQTT
        // publishing.
        mainActivity = (MainActivity) getActivity();

        // getCustomer() must return a customer here, since its id is read on the next line and a
        // null would throw.
        c = DBManager.getInstance().getCustomer();
        userid = c.getCustomerId();
        cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.d("NETWORK", "DONE");


        // The three listener fields are initialised before the constructor body runs, so they
        // already exist when the adapter receives them here.
        adapter = new GenericModelAdapter(getActivity(), R.layout.list_item, items, sectionHeaderTitles, NUMBER_OF_COLS, mItemClickListener, mItemLongClickListener, mItemTouchListener);
        // The empty view appears when the adapter reports no rows, for example before any location
        // has been loaded.
        listView.setEmptyView(emptyText);
        listView.setAdapter(adapter);

        // Not cancelable, so the user cannot dismiss it by tapping outside while a request is
        // running.
        dialog = new ProgressDialog(getContext());
        dialog.setCancelable(false);

        // Also not cancelable; each request path dismisses it when its callback arrives.
        wait = new ProgressDialog(getContext());
        wait.setCancelable(false);
        wait.setMessage("Connecting...");


        // The panel comes from the activity's view hierarchy, so the activity's content view must
        // already be set when this fragment creates its view.
        mLayout = (SlidingUpPanelLayout) getActivity().findViewById(R.id.sliding_layout);
        barTitle = (TextView) mLayout.findViewById(R.id.toolbar_title);
        schedToggle = (Switch) mLayout.findViewById(R.id.sched_onoff);
        wifi = (TextView) mLayout.findViewById(R.id.wifi_ssid);
        // The drawer list belongs to the activity; this fragment installs its own adapter and item
        // listeners on it.
        plugDrawerList = (ListView) ((MainActivity) getActivity()).findViewById(R.id.plugMenu);

        // The adapter wraps plugNavItems itself, so set() calls on that list followed by
        // notifyDataSetChanged are enough to update the drawer.
        plugadapter = new PlugListAdapter(getContext(), plugNavItems);
        plugDrawerList.setAdapter(plugadapter);

        // The order of these six adds defines the index of each row used by setToggleSwitchValues,
        // GetSettingsUI and the drawer click handlers; the Scheduler default of ON is replaced
        // with a blank subtitle by setToggleSwitchValues.
        plugNavItems.clear();
        plugNavItems.add(new PlugItem("Consumption", "", R.drawable.sc_icon_consumption));
        plugNavItems.add(new PlugItem("Consumption Alert", "OFF", R.drawable.sc_icon_alert));
        plugNavItems.add(new PlugItem("Scheduler", "ON", R.drawable.sc_icon_schedule));
        plugNavItems.add(new PlugItem("Bluetooth", "NOT CONNECTED", R.drawable.sc_icon_bt));
        plugNavItems.add(new PlugItem("Share Device", "", R.drawable.sc_icon_share));
        plugNavItems.add(new PlugItem("Maintenance Alert", "OFF", R.drawable.sc_icon_repair));


        // Locations come from the local database, sorted by name in descending order, and each
        // becomes an empty plug list in a single map.
        RealmResults<Location> locations = DBManager.getInstance().getLocations().sort("name", Sort.DESCENDING);
        Log.d("BDInitializeDevice", "Locations: " + locations.toString());
        // Cleared before the loop, and the new map is added only after it, so hasDuplicate below
        // scans an empty list and returns false; a repeated name in this loop simply replaces its
        // empty list in map.
        items.clear();
        Map<String, List<Object>> map = new HashMap<>();
        for (Location l : locations) {
            Log.d("BDInitializeDevice", "Found location:" + l.getName() + ", " + l.getAddress());
            // The title is recorded even for names skipped below; a HashMap accepts a null key.
            sectionHeaderTitles.put(l.getName(), l.getName());
            List<Object> gList = new ArrayList<>();
            // Locations named the literal text null, or with a null name, are logged and get no
            // list, so their plugs cannot be placed under them in element 0.
            if (!"null".equals(l.getName())){
                if (l.getName() != null) {
                    if (!hasDuplicate(l.getName(), items)) {
                        map.put(l.getName(), gList);
                    }
                }else {
                    Log.d("BDInitializeDevice", "Location name is " + l.getName() );
                }
            }else{
                Log.d("BDInitializeDevice", "Location name is " + l.getName() );
            }

        }

        Log.d("BDInitializeDevice", "Adding to items: " + map.toString());
        // This one map becomes items element 0, the slot loadOwnDevices fills with owned plugs.
        items.add(map);
        Log.d("BDInitializeDevice", "items: " + items.toString());

        return rootView;
    }

    /**
     * Removes trailing space characters only; tabs and other whitespace stay. For example "Desk
     * Plug  " becomes "Desk Plug". The loop scans from the end and cuts after the first non-space
     * character it finds. An empty or all-space input has no such character and is returned
     * unchanged, so "   " stays "   ".
     */
    public String trimEnd(String input) {
        String strtRet;
        String str = input;
        for (int i = str.length() - 1; i >= 0; i--) {
            if (str.charAt(i) != ' ') {

                strtRet = str.substring(0, i + 1);
                return strtRet;
            }
        }
        return str;
    }


    /**
     * Always returns false so the touch still reaches the click and long-click listeners; it only
     * logs the finger lift.
     */
    View.OnTouchListener mItemTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.d("BDclicktest", "Action up!");
                return false;
            }
            return false;
        }
    };

    /**
     * A long press starts the power-toggle animation. All eight stage flags are cleared and
     * enabled set true first, so every press replays the full shape sequence from the start.
     * Returning true consumes the long press, so the tap listener does not also fire.
     */
    View.OnLongClickListener mItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            enabled = true;
            fourthQA = false;
            fourthQB = false;
            thirdQA = false;
            thirdQB = false;
            secondQA = false;
            secondQB = false;
            firstQA = false;
            firstQB = false;

            // The overlay is the animatingCircle child of the pressed cell; the field is replaced
            // each time, so the final stage of start() clears the background of the most recently
            // pressed cell.
            loader = (FrameLayout) v.findViewById(R.id.animatingCircle);

            // Sizes the overlay to the full cell so the drawn polygon covers the whole tile.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(v.getWidth(), v.getHeight());
            loader.setLayoutParams(params);
            // A fresh black drawable per press; alpha 0.3 keeps the tile readable under it.
            pgon = new PolygonDrawable(Color.BLACK);

            loader.setBackground(pgon);
            loader.setAlpha(0.3f);
            loader.bringToFront();
            // The row and column tags must be present on the cell view; the casts to int throw if
            // they are missing.
            int position = (int) v.getTag(R.id.row);
            int col = (int) v.getTag(R.id.col);
            Menu menus2 = ((MainActivity) getActivity()).menu2;

            // The adapter row is a map, and the key for that row comes from getItemTypeAtPosition;
            // the column indexes into that map's plug list.
            List<Object> listModel = adapter.getItem(position).get(adapter.getItemTypeAtPosition(position));
            SmartPlug sm = (SmartPlug) listModel.get(col);

            SmartPlug configModel = SmartPlugs.getInstance().configureModel;

            Log.d("MODEL TEST", sm.toString());

            // Starts the first animation stage with the pressed plug; the power change itself
            // happens only when the last stage ends.
            start(animationDuration, sm);

            Log.d("BLE STATUS IS", String.valueOf(sm.getBtStatus()));
            Log.d("MODEL CHARMAP", sm.charMap.toString());
            Log.d("CHARMAP", sm.charMap.values().toString());

            return true;
        }
    };


    /**
     * A tap on an owned plug opens the settings panel for it, refreshes the drawer from local data
     * and the server, starts Bluetooth reads, and rebinds the drawer listeners to this plug.
     * Shared plugs are logged and otherwise ignored.
     */
    View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.d("PURPLE", "GETTING PLUG DETAILS");
            final SmartPlug m;

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Captured by the Bluetooth pairing handlers below, which collapse this panel after
            // starting a connection.
            SlidingUpPanelLayout slidingPaneLayout = ((MainActivity) getActivity()).slideLayout;

            // Final because the drawer listeners created below capture the position and column.
            final int position =  (int) view.getTag(R.id.row);
            final int col = (int) view.getTag(R.id.col);

            List<Object> listModel = adapter.getItem(position).get(adapter.getItemTypeAtPosition(position));
            SmartPlug model = (SmartPlug) listModel.get(col);


            ((MainActivity) getActivity()).model = model;

            Log.d("PURPLE", "MODEL IS : " + model.toString());

            // Shared plugs are built by loadSharedDevices and have no drawer actions here.
            if (model.isShared) {

                Log.d("shared-test", "do nothing");

            } else {

                //panel
                mLayout.setAnchorPoint(1.0f);
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                // configureModel is what the Bluetooth read thread, the broadcast receiver and
                // onResume use to find the selected plug.
                SmartPlugs.getInstance().configureModel = (SmartPlug) listModel.get(col);

                // Reads back the plug just stored in MainActivity.model, so m and model refer to
                // the same plug.
                m = ((MainActivity)getActivity()).model;
                final String roomName = ((MainActivity)getActivity()).model.getRoomName().toString();

                Log.d("PURPLE", "SCHEDULE STATE IS : - " + scheduleState);

                // Only a stored value equal to ON, ignoring case, gives 1; null or any other text
                // gives 0. For example "on" gives 1 and "OFF" gives 0.
                if (m.getSchedulerState() != null) {

                    if ((m.getSchedulerState().equalsIgnoreCase("ON"))) {

                        scheduleState = 1;

                    } else {

                        scheduleState = 0;
                    }
                } else {

                    scheduleState = 0;
                }

                // Kept in a field so the drawer values can be rebuilt for this plug later.
                currentPlug = m;
                // waitflag 1 shows the Loading Details dialog for owned plugs; GetSettingsUI or
                // the failure callback dismisses it.
                setToggleSwitchValues(currentPlug, 1); // waitflag

                // Reads run only when the plug has a live GATT connection, and they run off the UI
                // thread because each tryAcquire can block for up to 10 seconds.
                if (m.getDevice() != null && m.getDevice().getBleGatt() != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.d("PURPLE", "Reading PLUG credentials," + SmartPlugBleService.readPlugDetails.availablePermits());

                                //read sched toggle

                                SmartPlugBleService.readPlugDetails.tryAcquire(10, TimeUnit.SECONDS);
                                // Before this read a permit is taken from readPlugDetails; the
                                // receiver releases it when the SCHEDULE_TOGGLE value arrives. The
                                // next tryAcquire therefore waits for that reply, or for 10
                                // seconds, before the Wi-Fi SSID read is issued.
                                m.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SCHEDULE_TOGGLE.toString())));

                                //read wifi ssid
                                SmartPlugBleService.readPlugDetails.tryAcquire(10, TimeUnit.SECONDS);
                                // The WIFI_SSID reply also releases a permit in the receiver.
                                // Exceptions from either read, such as a missing characteristic,
                                // are logged and end the thread.
                                m.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.WIFI_SSID.toString())));
                            } catch (Exception e) {
                                Log.d("ERROR READ PLUG BETA", e.toString());
                            }
                        }

                    }).start();

                }


                // If setting the room name fails, the bar shows PLUG instead.
                try {
                    barTitle.setText(roomName);
                } catch (Exception e) {
                    barTitle.setText("PLUG");
                    Log.d("TITLE ERROR", e.toString());

                }


                // Rebound on every tap so each handler captures the currently tapped plug m. Any
                // firmware status other than LATEST, UPDATING or ONGOING, ignoring case, opens the
                // update prompt instead of the drawer action; for example OUTDATED prompts, while
                // ONGOING lets the action through.
                plugDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        if ((!m.getFirmwareStatus().equalsIgnoreCase("LATEST")) && (!m.getFirmwareStatus().equalsIgnoreCase("UPDATING")) && (!m.getFirmwareStatus().equalsIgnoreCase("ONGOING"))) {
                            promptFirmwareUpdate(m);
                        } else {
                            // Row 0 opens the real-time consumption screen with no extras. Every
                            // row except Bluetooth and the unhandled ones logs a Firebase
                            // Analytics event with empty parameters.
                            if (position == 0) {
                                Log.d("test", "Loading Consumption Screen");
                                Log.d("EventTracker", "tapped_consumption");
                                Bundle params = null;
                                FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_consumption", params);

                                Intent RealTimeData = new Intent(getActivity(), RealTimeData.class);
                                startActivity(RealTimeData);
                            } else if (position == 1) {
                                Log.d("test", "Consumption Alert Screen");
                                Log.d("EventTracker", "tapped_consumption_alert");
                                Bundle params = null;
                                FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_consumption_alert", params);
                                Intent ConsumptionAlert = new Intent(getActivity(), ConsumptionAlert.class);
                                // The alert screen receives customer id, serial and device id, the
                                // same three extras the long-press No Alert dialog sends.
                                ConsumptionAlert.putExtra("USER_ID", m.getCustomerId());
                                ConsumptionAlert.putExtra("PLUG_SERIAL", m.getDeviceSerial());
                                ConsumptionAlert.putExtra("DEVICE_ID", m.getDeviceId());

                                startActivity(ConsumptionAlert);

                            } else if (position == 2) {
                                Log.d("test", "Loading Scheduler Screen");
                                Log.d("EventTracker", "tapped_scheduler");
                                Bundle params = null;
                                FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_scheduler", params);

                                // The scheduler opens only when the phone has a connected network
                                // and the plug reports wifiStatus 1; otherwise a warning dialog is
                                // shown and nothing else happens.
                                networkInfo = cm.getActiveNetworkInfo();

                                if (networkInfo != null && networkInfo.isConnected() && ((SmartPlug) model).getWifiStatus() == 1) {
                                    Intent ScheduleIntent = new Intent(getContext(), ListScheduleActivity.class);
                                    // Opened with request code 1; the same code is used when a
                                    // schedule screen is opened from the dialogs below.
                                    startActivityForResult(ScheduleIntent, 1);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle("Warning");
                                    builder.setMessage("The plug should be connected to the Wi-Fi.");
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    builder.show();
                                }

                            } else if (position == 4) {


                                Log.d("test", "Loading Share Device Screen");

                                // Share Device receives the customer id as a string, unlike the
                                // alert screens, which pass the raw value.
                                Intent SharePlugIntent = new Intent(getContext(), SharePlug.class);
                                SharePlugIntent.putExtra("USER_ID", String.valueOf(m.getCustomerId()));
                                SharePlugIntent.putExtra("PLUG_SERIAL", m.getDeviceSerial());
                                startActivity(SharePlugIntent);

                            } else if (position == 5) {
                                // Maintenance Alert receives the same three extras as the
                                // consumption alert screen.
                                Intent maintenanceAlert = new Intent(getActivity(), MaintenanceAlert.class);
                                maintenanceAlert.putExtra("USER_ID", m.getCustomerId());
                                maintenanceAlert.putExtra("PLUG_SERIAL", m.getDeviceSerial());
                                maintenanceAlert.putExtra("DEVICE_ID", m.getDeviceId());
                                startActivity(maintenanceAlert);
                            } else {
                                // Row 3 (Bluetooth) has no tap action; connecting and
                                // disconnecting are done with a long press.
                                Log.d("test", "Loading BT Screen");
                            }
                        }
                    }
                });

                // Looks up the first loaderbar under the drawer list only while plugLoader is
                // still null; it returns false so item clicks and long clicks still fire.
                plugDrawerList.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {


                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (plugLoader == null) {
                                plugLoader = (LinearLayout) v.findViewById(R.id.loaderbar);

                            }
                        }
                        return false;
                    }
                });

                // A long press on rows 1, 3 and 5 fills a progress bar across the row and then
                // acts on the row; rows 0, 2 and 4 are consumed with no action. The same firmware
                // gate as for taps applies first.
                plugDrawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                        if ((!m.getFirmwareStatus().equalsIgnoreCase("LATEST")) && (!m.getFirmwareStatus().equalsIgnoreCase("UPDATING")) && (!model.getFirmwareStatus().equalsIgnoreCase("ONGOING"))) {
                            promptFirmwareUpdate(m);
                            return true;
                        } else {

                            if ((position != 0) && (4 != position) && (2 != position)) {
                                // The bar and subtitle come from the pressed row, so the status
                                // text read when the animation ends is that row's subtitle.
                                plugLoader = (LinearLayout) view.findViewById(R.id.loaderbar);
                                final TextView statusTxtView = (TextView) view.findViewById(R.id.subtitle);


                                // The bar widens from its current width to the row's full width
                                // over one second with an ease-in-out curve;
                                // TimeUnit.MILLISECONDS.toMillis(1000) is simply 1000.
                                plugLoader.setAlpha(0.3f);
                                plugLoader.bringToFront();
                                ViewGroup vg = (ViewGroup) plugLoader.getParent();
                                int parentWidth = vg.getWidth();
                                ValueAnimator animator = ValueAnimator.ofInt(plugLoader.getWidth(), parentWidth);
                                animator.setDuration(TimeUnit.MILLISECONDS.toMillis(1000));
                                animator.setInterpolator(new AccelerateDecelerateInterpolator());

                                // Each frame writes the animated width into the bar's layout
                                // params and requests a layout, because changing the params alone
                                // does not redraw the bar.
                                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        int val = (Integer) animation.getAnimatedValue();
                                        ViewGroup.LayoutParams layoutParams = plugLoader.getLayoutParams();
                                        layoutParams.width = val;
                                        plugLoader.requestLayout();
                                    }
                                });

                                animator.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                        Boolean isChecked;
                                        String nextValue;
                                        // The toggle target comes from the row's current subtitle:
                                        // exactly OFF, ignoring case, gives ON with isChecked
                                        // true. Any other text, such as "ON | DAILY | 5 kWh",
                                        // CONNECTED or an empty string, gives OFF.
                                        String curStatusValue = statusTxtView.getText().toString();

                                        Log.d("test", plugLoader.toString());
                                        Log.d("test", "Status Bar Value : " + curStatusValue);

                                        if (curStatusValue.equalsIgnoreCase("OFF") && !(curStatusValue.equalsIgnoreCase(""))) {
                                            isChecked = true;
                                            nextValue = "ON";


                                        } else {
                                            isChecked = false;
                                            nextValue = "OFF";
                                        }

                                        Log.d("test", "NEXT VALUE SHOULD BE : " + nextValue);
                                        Log.d("test", "isChecked Value is : " + isChecked.toString());

                                        // The bar is shrunk back to zero before the action runs,
                                        // so it is hidden whatever the action does next.
                                        ViewGroup.LayoutParams layoutParams = plugLoader.getLayoutParams();
                                        layoutParams.width = 0;
                                        plugLoader.requestLayout();

                                        if (position != 0 && position != 4 && position != 2) {

                                            // Row 1 toggles the consumption alert using the alert
                                            // config stored for this device id.
                                            if (position == 1) {
                                                Log.d("test", "(something should happen) Long click Consumption Alert");
                                                Log.d("EventTracker", "toggle_consumption_alert_" + nextValue.toLowerCase());
                                                Bundle params = null;
                                                FirebaseAnalytics.getInstance(getContext()).logEvent("toggle_consumption_alert_" + nextValue.toLowerCase(), params);

                                                RealmResults ca = DBManager.getInstance().getcAlertConfig(m.getDeviceId());

                                                // With no stored config there is nothing to switch
                                                // on, so a dialog offers to open the alert screen
                                                // with the plug's ids; No just closes it.
                                                if (ca.size() == 0) {

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                                    builder.setMessage("Please set an alert.");

                                                    TextView alertTitle = new TextView(getContext());
                                                    alertTitle.setText("No Alert Settings Configured");
                                                    alertTitle.setGravity(Gravity.CENTER);
                                                    alertTitle.setTextSize(20);
                                                    alertTitle.setTextColor(Color.BLACK);
                                                    alertTitle.setTypeface(Typeface.DEFAULT_BOLD);
                                                    alertTitle.setPadding(0, 30, 0, 0);

                                                    builder.setCustomTitle(alertTitle).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {


                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Log.d("test", "Open Consumption Alert Screen");
                                                            Intent ConsumptionAlert = new Intent(getActivity(), ConsumptionAlert.class);
                                                            ConsumptionAlert.putExtra("USER_ID", m.getCustomerId());
                                                            ConsumptionAlert.putExtra("PLUG_SERIAL", m.getDeviceSerial());
                                                            ConsumptionAlert.putExtra("DEVICE_ID", m.getDeviceId());

                                                            startActivity(ConsumptionAlert);
                                                        }
                                                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            return;
                                                        }
                                                    });

                                                    AlertDialog dialog = builder.create();
                                                    dialog.show();

                                                } else {

                                                    //toggle button
                                                    final ConsumptionAlertConfig cc = (ConsumptionAlertConfig) ca.first();

                                                    // Copied into finals because the two network
                                                    // callbacks below capture the value.
                                                    final String configVal = nextValue;

                                                    // The request repeats the stored frequency, unit and
                                                    // threshold and changes only the status, so the
                                                    // server keeps the existing alert settings.
                                                    JSONObject gs = new JSONObject();

                                                    try {
                                                        gs.put("user_id", m.getCustomerId());
                                                        gs.put("serial", m.getDeviceSerial());
                                                        gs.put("interval", cc.getFrequency());
                                                        gs.put("unit", cc.getUnit());
                                                        gs.put("value", cc.getThreshold());
                                                        gs.put("status", nextValue);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // The dialog stays up until a success or failure
                                                    // callback dismisses it.
                                                    wait.setMessage("Sending Request");
                                                    wait.show();

                                                    try {
                                                        // API 23 and above uses PlugService, whose callbacks
                                                        // move to the UI thread explicitly; older versions
                                                        // use the loopj client through CICRestClient.
                                                        if (Build.VERSION.SDK_INT >= 23) {

                                                            final String finalNextValue = nextValue;
                                                            PlugService.SetConsumptionAlert(getContext(), gs, new PlugService.OKHttpNetwork() {
                                                                @Override
                                                                public void onSuccess(final JSONObject response) {


                                                                    // If the fragment is detached when the reply
                                                                    // arrives, the callback stops, and the wait dialog
                                                                    // and the stored status are left unchanged.
                                                                    if (getActivity() == null) return;
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // The new status is written locally only after the
                                                                            // server accepts it; setToggleSwitchValues with
                                                                            // waitflag 0 then rebuilds the drawer without
                                                                            // showing the wait dialog.
                                                                            DBManager.getInstance().setConfigStatus(cc, finalNextValue);

                                                                            wait.dismiss();
                                                                            setToggleSwitchValues(m, 0);

                                                                        }
                                                                    });


                                                                }

                                                                @Override
                                                                public void onFailure() {

                                                                    // Failure keeps the old local status and shows an
                                                                    // error dialog telling the user to check the
                                                                    // connection.
                                                                    if (getActivity() == null) return;
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {

                                                                            wait.dismiss();
                                                                            TextView alertTitle = new TextView(getContext());
                                                                            alertTitle.setText("Error Sending Request");
                                                                            alertTitle.setGravity(Gravity.CENTER);
                                                                            alertTitle.setTextSize(20);
                                                                            alertTitle.setTextColor(Color.BLACK);
                                                                            alertTitle.setTypeface(Typeface.DEFAULT_BOLD);
                                                                            alertTitle.setPadding(0, 30, 0, 0);

                                                                            new AlertDialog.Builder(getContext())
                                                                                    .setCustomTitle(alertTitle)
                                                                                    .setMessage("Check your internet connection")
                                                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                            dialog.dismiss();
                                                                                        }
                                                                                    }).show();
                                                                        }
                                                                    });

                                                                }
                                                            });
                                                        } else {

                                                            if (Build.VERSION.SDK_INT < 23) {

                                                                CICRestClient.ConsumptionAlert(getContext(), gs, new JsonHttpResponseHandler() {
                                                                    @Override
                                                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                                                        Log.d("test", "request successfully processed");
                                                                        // On this path the status is stored before the
                                                                        // detach check, so it is saved even when the
                                                                        // fragment has gone.
                                                                        DBManager.getInstance().setConfigStatus(cc, configVal);
                                                                        if (getActivity() == null) return;
                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                wait.dismiss();
                                                                                setToggleSwitchValues(m, 0);

                                                                            }
                                                                        });

                                                                    }

                                                                    @Override
                                                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                                                                        // The super call runs first; the rest of the handler
                                                                        // hides the wait dialog and shows the same error
                                                                        // dialog as the PlugService path.
                                                                        super.onFailure(statusCode, headers, throwable, errorResponse);
                                                                        Log.d("test", "HTTP Error Code : " + statusCode);

                                                                        wait.dismiss();
                                                                        TextView alertTitle = new TextView(getContext());
                                                                        alertTitle.setText("Error Sending Request");
                                                                        alertTitle.setGravity(Gravity.CENTER);
                                                                        alertTitle.setTextSize(20);
                                                                        alertTitle.setTextColor(Color.BLACK);
                                                                        alertTitle.setTypeface(Typeface.DEFAULT_BOLD);
                                                                        alertTitle.setPadding(0, 30, 0, 0);

                                                                        new AlertDialog.Builder(getContext())
                                                                                .setCustomTitle(alertTitle)
                                                                                .setMessage("Check your internet connection")
                                                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        dialog.dismiss();
                                                                                    }
                                                                                }).show();

                                                                    }

                                                                    @Override
                                                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                                        // Failures with a text body are routed to the JSON
                                                                        // overload with a null body, so both kinds show the
                                                                        // same dialog.
                                                                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    } catch (UnsupportedEncodingException e) {
                                                        e.printStackTrace();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();

                                                    }
                                                }

                                            }

                                            else if (position == 99) {
                                                Log.d("test", "(something should happen) Long click Scheduler");
                                                Log.d("EventTracker", "toggle_scheduler_" + nextValue.toLowerCase());
                                                Bundle params = null;
                                                FirebaseAnalytics.getInstance(getContext()).logEvent("toggle_scheduler_".toLowerCase(), params);

                                                networkInfo = cm.getActiveNetworkInfo();
                                                Log.d("test", "plug wifi status :" + model.getWifiStatus());
                                                Log.d("test", "network info status :" + networkInfo.isConnected());
                                                Log.d("test", "plug network info :" + networkInfo);

                                                if (networkInfo == null || !networkInfo.isConnected() || model.getWifiStatus() != 1) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                                    builder.setTitle("Warning");
                                                    builder.setMessage("The plug should be connected to the Wi-Fi.");
                                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    });
                                                    builder.show();
                                                    return;
                                                }

                                                ScheduleByteArrayModel scheduleArray = DBManager.getInstance().getScheduleArray(m.getDeviceSerial());

                                                if (scheduleArray == null) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                                    builder.setTitle("Error");
                                                    builder.setMessage("Please set a schedule.");
                                                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    });
                                                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent ScheduleIntent = new Intent(getContext(), ScheduleActivity.class);
                                                            startActivityForResult(ScheduleIntent, 1);
                                                        }
                                                    });
                                                    builder.show();
                                                    return;
                                                }

                                                // an empty schedule: every slot is 0x80
                                                String emptySchedule = "808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080";
                                                String amSched = emptySchedule;
                                                String pmSched = emptySchedule;

                                                if (scheduleArray.getAmSched() != null) {
                                                    Log.d("test", "sched am model is : " + scheduleArray.getAmSched().toString());
                                                    amSched = bytesToHex(scheduleArray.getAmSched());
                                                }

                                                if (scheduleArray.getPMschedule() != null) {
                                                    Log.d("test", "sched pm model is : " + scheduleArray.getPMschedule().toString());
                                                    pmSched = bytesToHex(scheduleArray.getPMschedule());
                                                }

                                                Log.d("test", "AM SCHED VALUE :" + amSched);
                                                Log.d("test", "PM SCHED VALUE :" + pmSched);

                                                if (amSched.equalsIgnoreCase(emptySchedule) && pmSched.equalsIgnoreCase(emptySchedule)) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                                    builder.setTitle("Error");
                                                    builder.setMessage("Please set a schedule.");
                                                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    });
                                                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent ScheduleIntent = new Intent(getContext(), ScheduleActivity.class);
                                                            startActivityForResult(ScheduleIntent, 1);
                                                        }
                                                    });
                                                    builder.show();
                                                    return;
                                                }

                                                try {
                                                    scheduleState = 0;
                                                    String schedValue = "OFF";
                                                    if (isChecked) {
                                                        scheduleState = 1;
                                                        schedValue = "ON";
                                                    }

                                                    Log.d("test", "BT Adapter disabled, now setting toggle via Web API.");

                                                    JSONObject jsonObject = new JSONObject();
                                                    jsonObject.put("user_id", m.getCustomerId());
                                                    jsonObject.put("serial", m.getDeviceSerial());
                                                    jsonObject.put("platform", "ANDROID");
                                                    jsonObject.put("state", schedValue);

                                                    Log.d("SCHED TOGGLE OBJECT", jsonObject.toString());

                                                    wait.setMessage("Sending Request");
                                                    wait.show();

                                                    if (Build.VERSION.SDK_INT >= 23) {
                                                        PlugService.ToggleSched(getActivity(), jsonObject, new PlugService.OKHttpNetwork() {
                                                            @Override
                                                            public void onSuccess(final JSONObject response) {

                                                                if (getActivity() == null) return;
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (mBluetoothAdapter.isEnabled() && m.getBtStatus() == 1) {
                                                                            try {
                                                                                Log.d("test", "Writing Toggle for Schedule");
                                                                                SmartPlugBleService.writeScheduleToggleLock.tryAcquire(10, TimeUnit.SECONDS);
                                                                                BluetoothGattCharacteristic schedToggleChar = m.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SCHEDULE_TOGGLE.toString()));
                                                                                schedToggleChar.setValue(SmartPlugs.encryptData(scheduleState, 16, m.getPin()));
                                                                                m.getDevice().getBleGatt().writeCharacteristic(schedToggleChar);
                                                                            } catch (InterruptedException e) {
                                                                                Log.e("WRITE ERROR", "TOGGLE FAILED: " + e.toString());
                                                                            } catch (Exception e) {
                                                                                Log.e("WRITE ERROR", "TOGGLE FAILED: " + e.toString());
                                                                            }
                                                                        }
                                                                        wait.dismiss();
                                                                        setToggleSwitchValues(m, 0);
                                                                        dialog.dismiss();
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onFailure() {
                                                                wait.dismiss();
                                                                try {
                                                                    Log.d("BUDDEE", "ToggleSched");
                                                                    dialog.dismiss();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        if (Build.VERSION.SDK_INT < 23) {
                                                            CICRestClient.ToggleSched(getActivity(), jsonObject, new JsonHttpResponseHandler() {
                                                                @Override
                                                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                                    super.onSuccess(statusCode, headers, response);
                                                                    if (mBluetoothAdapter.isEnabled() && m.getBtStatus() == 1) {
                                                                        try {
                                                                            Log.d("test", "Writing Toggle for Schedule");
                                                                            SmartPlugBleService.writeScheduleToggleLock.tryAcquire(10, TimeUnit.SECONDS);
                                                                            BluetoothGattCharacteristic schedToggleChar = m.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SCHEDULE_TOGGLE.toString()));
                                                                            schedToggleChar.setValue(SmartPlugs.encryptData(scheduleState, 16, m.getPin()));
                                                                            m.getDevice().getBleGatt().writeCharacteristic(schedToggleChar);
                                                                        } catch (InterruptedException e) {
                                                                            Log.e("WRITE ERROR", "TOGGLE FAILED: " + e.toString());
                                                                        } catch (Exception e) {
                                                                            Log.e("WRITE ERROR", "TOGGLE FAILED: " + e.toString());
                                                                        }
                                                                    }
                                                                    wait.dismiss();
                                                                    setToggleSwitchValues(m, 0);
                                                                    dialog.dismiss();
                                                                    Log.d("SUCCESS RESPONSE IS", String.valueOf(statusCode) + " : " + response.toString());
                                                                }

                                                                @Override
                                                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                                                    wait.dismiss();
                                                                    try {
                                                                        Log.d("FAIL RESPONSE IS", String.valueOf(statusCode) + " : " + errorResponse.toString());
                                                                        dialog.dismiss();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                                                                }
                                                            });
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                }

                                            }

                                            else if (position == 3) {

                                                Log.d("sps-test", "---------- LONG CLICK");

                                                // Row 3 manages Bluetooth for the plug held in
                                                // MainActivity.model. There are three cases: a plug
                                                // with no PIN gets the pairing dialog; a
                                                // disconnected plug, with the phone adapter on, gets
                                                // a connection through the service; a connected
                                                // plug, with the adapter on, gets a disconnect
                                                // confirmation. With the adapter off, a plug that
                                                // already has a PIN gets no action.
                                                final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                                SmartPlug model = ((MainActivity) getActivity()).model;
                                                // Reloads the list before acting, and clearing
                                                // currentpin means a later connected broadcast
                                                // starts a serial read only if a PIN is entered in
                                                // this dialog.
                                                checkForNewUIChanges();
                                                currentpin = null;

                                                Log.d("sps-test", "PLUG PIN SET : " + (model.getPin() != null));
                                                // A null PIN is taken to mean the plug was never
                                                // paired, so the user must type the PIN printed on
                                                // the box.
                                                if (model.getPin() == null) {
                                                    Log.d("sps-test", "Assuming new device. PIN is null");
                                                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());
                                                    View view = layoutInflaterAndroid.inflate(R.layout.ble_pairing_screen, null);
                                                    TextView device_model = (TextView) view.findViewById(R.id.device_name);
                                                    device_model.setText(trimEnd(model.getDeviceName()) + " would like to pair with your phone enter the pin shown on the box.");
                                                    final EditText usr = (EditText) view.findViewById(R.id.pin);
                                                    Button ok = (Button) view.findViewById(R.id.btn_ok);
                                                    Button cancel = (Button) view.findViewById(R.id.btn_cancel);
                                                    AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getContext());
                                                    alertDialogBuilderUserInput.setView(view);
                                                    final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
                                                    final SmartPlug finalModel = model;
                                                    cancel.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            Log.d("BluetoothNeedFix", "CANCEL CLICKED");
                                                            alertDialog.dismiss();

                                                        }
                                                    });
                                                    ok.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Log.d("BluetoothNeedFix", "Pairing Screen..");
                                                            Log.d("BluetoothNeedFix", "OK CLICKED");


                                                            // The PIN must be exactly six characters; for
                                                            // example "12345" closes the dialog and shows an
                                                            // error prompt through MainActivity without
                                                            // connecting.
                                                            if (usr.getText().length() != 6) {
                                                                alertDialog.dismiss();
                                                                mainActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {

                                                                        mainActivity.showPrompt("Error", "Incorrect PIN. Please try again!");

                                                                    }
                                                                });
                                                                return;
                                                            }

                                                            // isConnecting is set before the reload so the list
                                                            // redraws with the plug marked as connecting.
                                                            finalModel.isConnecting = true;
                                                            checkForNewUIChanges();

                                                            // Storing the PIN here makes the next
                                                            // ACTION_PLUG_CONNECTED broadcast read the plug's
                                                            // serial number.
                                                            currentpin = usr.getText().toString();
                                                            Log.d("BluetoothNeedFix", "Current Pin entered");
                                                            // mReceiver is registered again with a filter that
                                                            // includes the connecting and connected actions, so
                                                            // those broadcasts reach it for this pairing.
                                                            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                                                            filter.addAction("com.tio.ble.ACTION_PLUG_CONNECTING");
                                                            filter.addAction("com.tio.ble.ACTION_PLUG_CONNECTED");
                                                            getActivity().registerReceiver(mReceiver, filter);

                                                            Log.d("BluetoothNeedFix", "DISCONNECTED - CONNECTING TO PLUG");
                                                            // The service connects by MAC address, passed as
                                                            // bl_macaddress and taken from the plug's device id.
                                                            Intent connectPlugIntent = new Intent(getActivity().getApplicationContext(), SmartPlugBleService.class);
                                                            connectPlugIntent.setAction(SmartPlugBleService.ACTION_CONNECT_TO_A_PLUG);
                                                            connectPlugIntent.putExtra("bl_macaddress", finalModel.getDeviceId());
                                                            getActivity().getApplicationContext().startService(connectPlugIntent);
                                                            // This dismisses the fragment's ProgressDialog
                                                            // field, not the pairing dialog, which is closed at
                                                            // the end of this handler.
                                                            dialog.dismiss();
                                                            Log.d("BluetoothNeedFix", "Dialog Closed");
                                                            // The panel is collapsed so the list, where the
                                                            // connection progress appears, is visible.
                                                            slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                                                            Log.d("BluetoothNeedFix", "BT pin entered");

                                                            alertDialog.dismiss();
                                                        }
                                                    });


                                                    alertDialog.show();
                                                } else if (model.getBtStatus() == 0 && mBluetoothAdapter.isEnabled()) {
                                                    Log.d("sps-test", "Device not connected to bluetooth");
                                                    Log.d("EventTracker", "toggle_bluetooth_on");
                                                    Bundle params = null;
                                                    FirebaseAnalytics.getInstance(getContext()).logEvent("toggle_bluetooth_on", params);

                                                    Intent connectPlugIntent = new Intent(getActivity().getApplicationContext(), SmartPlugBleService.class);
                                                    connectPlugIntent.setAction(SmartPlugBleService.ACTION_CONNECT_TO_A_PLUG);
                                                    connectPlugIntent.putExtra("bl_macaddress", model.getDeviceId());
                                                    getActivity().getApplicationContext().startService(connectPlugIntent);
                                                    final SmartPlug finalModel = model;
                                                    finalModel.isConnecting = true;
                                                    checkForNewUIChanges();
                                                    slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                                                } else if (model.getBtStatus() == 1 && mBluetoothAdapter.isEnabled()) {
                                                    // A connected plug asks for confirmation before
                                                    // disconnecting.
                                                    Log.d("sps-test", "Device connected to bluetooth");
                                                    Log.d("EventTracker", "toggle_bluetooth_off");
                                                    Bundle params = null;
                                                    FirebaseAnalytics.getInstance(getContext()).logEvent("toggle_bluetooth_off", params);

                                                    // This dialog uses the platform AlertDialog class
                                                    // rather than the support one used elsewhere; both
                                                    // take the same builder calls here.
                                                    android.app.AlertDialog.Builder alertDialogBuilderUserInput = new android.app.AlertDialog.Builder(getContext());
                                                    alertDialogBuilderUserInput.setTitle("Disconnect");
                                                    alertDialogBuilderUserInput.setMessage("Are you sure you want to disconnect this device?");
                                                    final SmartPlug finalModel = model;
                                                    alertDialogBuilderUserInput.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            // isConnecting is cleared before the GATT link is
                                                            // closed directly, bypassing the service.
                                                            finalModel.isConnecting = false;
                                                            finalModel.getDevice().getBleGatt().disconnect();
                                                            slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    alertDialogBuilderUserInput.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    android.app.AlertDialog stopPlugBT = alertDialogBuilderUserInput.create();
                                                    stopPlugBT.show();
                                                }


                                            }

                                        } else {
                                            Log.d("test", "(nothing should happen) Long click Consumption ");
                                        }

                                    }

                                    // A cancelled animation also returns the bar to zero width, so
                                    // no partly filled bar remains.
                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        Log.d("test", "animation cancelled");
                                        ViewGroup.LayoutParams layoutParams = plugLoader.getLayoutParams();
                                        layoutParams.width = 0;
                                        plugLoader.requestLayout();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });


                                animator.start();


                                // Both branches return true so a long press never also fires the
                                // item click.
                                return true;
                            } else {
                                return true;
                            }

                        }


                    }

                });


            }
        }
    };




    private void initDummyItems(){
        List<Object> header1 = new ArrayList<>();
        header1.add("Rest House");
        header1.add("Home");

        sectionHeaderTitles.put("Rest House", "Rest House");
        sectionHeaderTitles.put("Home", "Home");

        /* Rest House item */
        Map<String, List<Object>> restMap  =  new HashMap<>();
        List<Object> restPlug = new ArrayList<>();

        restMap.put("Rest House", restPlug);

        items.add(restMap);

    }




    /**
     * Registers mReceiver for the BLE broadcasts while the fragment is resumed, then redraws the
     * drawer for the plug in configureModel.
     */
    @Override
    public void onResume() {
        Log.d("sps-test", "ON RESUME FRAGMENT!!!");
        super.onResume();

        // Four custom actions are listened for; onPause unregisters the receiver, so broadcasts
        // sent while paused are not received.
        IntentFilter filter = new IntentFilter("com.tio.ble.ACTION_AVAILABLE");
        filter.addAction("com.tio.ble.ACTION_PLUG_CONNECTING");
        filter.addAction("com.tio.ble.ACTION_PLUG_CONNECTED");
        filter.addAction("com.tio.ble.ACTION_STATE_REFRESH");
        getActivity().registerReceiver(mReceiver, filter);

        try {

            Log.d("test", "setting toggle values on fragment resume");

            // configureModel is null until a plug has been tapped; then nothing is reloaded.
            SmartPlug configPlug = SmartPlugs.getInstance().configureModel;
            if (configPlug != null) {
                DBManager.getInstance().getSmartPlugBySerial(configPlug.getDeviceSerial());
                if (configPlug.getDeviceSerial() != null) {

                    Log.d("test", "fragment resume model :" + configPlug.getDeviceSerial());
                    // waitflag 1 shows the loading dialog again for owned plugs; any exception is
                    // only printed, so resume continues.
                    setToggleSwitchValues(configPlug, 1);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     * Matches the registration in onResume; unregistering a receiver that is not registered would
     * throw IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mReceiver);

    }

    /**
     * Rebuilds the owned-plug list from memory. It returns early when no customer is stored. While
     * isFetching is set it does nothing; otherwise it clears every list in items while keeping the
     * keys, so headers and map count stay the same. It then reloads owned plugs and posts a
     * notify.
     */
    public void checkForNewUIChanges() {

        // a plug event after sign-out finds no customer: the session ended, nothing to reload
        if (DBManager.getInstance().getCustomer() == null) return;
        String custID = DBManager.getInstance().getCustomer().getCustomerId();

        if (isFetching == true) {
            Log.d("BDPowerToggle", "isFetching...");
        } else {

            // Clearing in place rather than rebuilding keeps the adapter's references valid and
            // keeps loadOwnDevices from adding a plug twice.
            for (Map<String, List<Object>> map : items) {
                for (Map.Entry<String, List<Object>> entry : map.entrySet()) {
                    entry.getValue().clear();
                }
            }
            loadOwnDevices();
            // refreshPage also clears isFetching once the notify runs on the main thread.
            refreshPage();
        }

    }

    /**
     * Loads shared plugs from the sharing service and then owned plugs. It requires a stored
     * customer, since the id is read at once. It does nothing when items is empty, that is before
     * onCreateView has built element 0, or while another fetch is running.
     */
    public void checkForNewUIChanges2() {

        String custID = DBManager.getInstance().getCustomer().getCustomerId();

        if (items == null || items.size() == 0) {
        } else {

            Log.d("xxBDShareDevice", "User ID: " + custID.toString());
            if (isFetching == true) {
                Log.d("BDPowerToggle", "isFetching...");
            } else {
                Log.d("BDPowerToggle", "now Fetching...");
                // Set before the request so a second call, or checkForNewUIChanges, does not
                // reload while the reply is pending.
                isFetching = true;
                // Asks for received devices filtered by the two status values accepted and active.
                SharingService.GetReceivedDevices(getContext(), custID, "accepted", "active", new SharingService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(final JSONObject response) {


                        // A reply arriving after the fragment is detached is dropped, and
                        // isFetching stays true until a later refresh clears it.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("BDTestShared", "Response: " + response.toString());


                                try {

                                    // Resets gctr on the shared SmartPlugs instance before the
                                    // lists are rebuilt.
                                    SmartPlugs.getInstance().gctr = 0;

                                    // All plug lists are emptied before either loader runs, so the
                                    // reply rebuilds the whole list without duplicates.
                                    for (Map<String, List<Object>> map : items) {
                                        for (Map.Entry<String, List<Object>> entry : map.entrySet()) {
                                            entry.getValue().clear();

                                        }
                                    }

                                    Log.d("BDDevices", "Items: " + items.toString());
                                    Log.d("BDDevices", "Items Size: " + items.size());

                                    // A statusCode field of 402 in the reply loads only owned
                                    // plugs; any other value goes through loadSharedDevices, which
                                    // also loads owned plugs at its end.
                                    if (Integer.parseInt(response.getString("statusCode")) == 402) {
                                        Log.d("BDPowerToggle", "Loading own devices... ");
                                        loadOwnDevices();
                                    } else {
                                        Log.d("BDPowerToggle", "Loading shared devices... ");
                                        loadSharedDevices(response);
                                    }

                                } catch (Exception e) {
                                    // Parse errors close the activity's progress dialog; a failure
                                    // there is ignored so the delayed refresh below still runs.
                                    try {

                                        mainActivity.dialog.dismiss();

                                    } catch (Exception e1) {

                                    }
                                    Log.d("BDPowerToggle", "Error 1... " + e.toString());

                                    Log.d("BDTestShared", "ERROR: " + e.toString());
                                }
                                // Runs after both success and error, so isFetching is cleared and
                                // the list notified one second later.
                                startDelayedRefresh();
                            }
                        });
                    }


                    @Override
                    public void onFailure() {

                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // isFetching was set before the request, so owned plugs load here
                                // only if a refresh cleared it in the meantime;
                                // startDelayedRefresh clears it a second later either way.
                                if (isFetching == false) {
                                    loadOwnDevices();
                                }

                                startDelayedRefresh();
                            }
                        });

                    }
                });

            }
        }

    }


    /**
     * Handles plug broadcasts from the BLE service: characteristic reads, connecting and connected
     * events, and refresh requests. The target plug is configureModel unless the intent carries a
     * device_id for a different plug, in which case the in-memory plug with that MAC is used,
     * compared ignoring case.
     */
    final private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BT STATUS TEST MAI", "broadcast receiver");

            String action = intent.getAction();
            Log.d("test", "Broadcast received " + action);
            // Read locally so that switching to another plug for this broadcast does not change
            // the shared selection.
            SmartPlug configModel = SmartPlugs.getInstance().configureModel;
            String newdevicemac = intent.getStringExtra("device_id");
            Log.d("test", "device id from broadcast : " + newdevicemac);


            if (newdevicemac != null) {
                // With nothing selected yet, the broadcast's device is looked up; if no in-memory
                // plug matches, configModel stays null and the broadcast is ignored.
                if (configModel == null) {
                    List<SmartPlug> list = SmartPlugs.getInstance().getBleDevices();
                    for (SmartPlug plug : list) {

                        if (plug.getDeviceId().equalsIgnoreCase(newdevicemac)) {

                            configModel = plug;
                            break;
                        }
                    }

                } else {
                    // For example, when plug A is selected and a read from plug B arrives, plug B
                    // is used for this broadcast only.
                    if (!configModel.getDeviceId().equalsIgnoreCase(newdevicemac)) {

                        List<SmartPlug> list = SmartPlugs.getInstance().getBleDevices();
                        for (SmartPlug plug : list) {
                            if (plug.getDeviceId().equalsIgnoreCase(newdevicemac)) {
                                configModel = plug;
                                break;
                            }
                        }
                    }


                }

            }

            // No plug to apply the broadcast to, so nothing is updated.
            if (configModel == null) return;

            Log.d("sps-test", "---------" + action);

            // ACTION_AVAILABLE carries a characteristic value in data and its UUID in uuid. Each
            // recognised read releases one readPlugDetails permit, which lets the tap handler's
            // read thread issue its next read.
            if (action.equals("com.tio.ble.ACTION_AVAILABLE")) {


                if (intent.getStringExtra("uuid") != null) {
                    if (intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.SCHEDULE_TOGGLE.toString())) {

                        // The raw bytes are decrypted with the plug's PIN; the result is cast to
                        // int and used as the scheduler flag.
                        Object stateValue = intent.getByteArrayExtra("data");

                        scheduleState = (int) SmartPlugs.decryptData((byte[]) stateValue, true, configModel.getPin());

                        Log.d("test","schedule satate is : " + scheduleState);


                        String state = "OFF";

                        // Only 1 means ON; any other decrypted value is stored as OFF.
                        if (scheduleState == 1) {
                            state = "ON";
                        }


                        DBManager.getInstance().setScheduleState(configModel, state);
                        Log.d("test","new schedule satate is : " + configModel.getSchedulerState());

                        // This release answers the tryAcquire taken before the SCHEDULE_TOGGLE
                        // read in the tap handler.
                        SmartPlugBleService.readPlugDetails.release();

                        Log.d("MREC", "schedule toggle received");



                    } else if (intent.getStringExtra("uuid").equalsIgnoreCase(SmartPlugs.plugCharacteristics.WIFI_SSID.toString())) {

                        // The SSID value is not stored; the release only lets the read sequence
                        // continue.
                        SmartPlugBleService.readPlugDetails.release();
                    }

                }

                // Every ACTION_AVAILABLE broadcast, recognised or not, reloads the list so changed
                // plug values appear.
                checkForNewUIChanges();

            } else if (action.equals("com.tio.ble.ACTION_PLUG_CONNECTING")) {
                Log.d("sps-test", "ACTION_PLUG_CONNECTING");
                // This action carries the MAC in the id extra, not device_id. A missing extra
                // throws inside the try and is only printed.
                final String plugMacAddress2 = intent.getStringExtra("id");

                Log.d("GG PLUG SIZE", String.valueOf(SmartPlugs.getInstance().getBleDevices().size()) );

                try {

                    List<SmartPlug> list = SmartPlugs.getInstance().getBleDevices();
                    for (SmartPlug plug : list) {

                        // Every matching in-memory plug is marked as connecting, and the list is
                        // reloaded once per match.
                        if (plugMacAddress2.equalsIgnoreCase(plug.getDeviceId())) {

                            plug.isConnecting = true;
                            checkForNewUIChanges();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (action.equals("com.tio.ble.ACTION_PLUG_CONNECTED")) {
                Log.d("TEST", "PLUG CONNECTED");
                Log.d("sps-test", "PLUG CONNECTED");
                final String plugMacAddress = intent.getStringExtra("id");
                Log.d("TEST", "Plug size : " + String.valueOf(SmartPlugs.getInstance().getBleDevices().size()));

                // A PIN entered in the pairing dialog means this connection came from pairing, so
                // the serial number characteristic is read to confirm the plug.
                if (currentpin != null) {
                    final BluetoothGattCharacteristic c = SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SERIAL_NUMBER.toString()));
                    // The characteristic is looked up now, but the read is issued 300 ms later
                    // through configureModel's GATT, on a Handler bound to the thread that
                    // delivers the broadcast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SmartPlugs.getInstance().configureModel.getDevice().getBleGatt().readCharacteristic(c);
                        }
                    }, 300);

                }

                checkForNewUIChanges();
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }

            } else if (action.equals("com.tio.ble.ACTION_STATE_REFRESH")) {
                // The service asks for a redraw; the list is reloaded from memory.
                Log.d("sps-test", "REFRESH UI");
                checkForNewUIChanges();
            }
        }
    };

    /**
     * Runs one stage of the long-press animation: a linear 0-to-1 animator whose update draws the
     * shape for the first stage flag still false. Each end sets that flag and calls start again,
     * giving eight stages in the order progress, trapezoid, inverse trapezoid, pentagon, inverse
     * pentagon, hexagon, inverse hexagon, square. After the square, write runs 150 ms later if
     * enabled is still true.
     */
    public void start(final int durationMs, final SmartPlug model) {
        // A new animator per stage; the recursive calls pass animationDuration rather than
        // durationMs, and both are 100 here.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(
                TimeUnit.MILLISECONDS.toMillis(durationMs)
        );
        animator.setInterpolator(new LinearInterpolator());
        // The if-else chain picks the shape from the flags, so the same listener code draws a
        // different polygon in each stage.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // calculate the value for the progress
                if (!firstQA) {

                    pgon.drawProgress((float) animation.getAnimatedValue());
                } else if (!firstQB) {
                    pgon.drawProgressTrapezoid((float) animation.getAnimatedValue());
                } else if (!secondQA) {
                    pgon.drawProgressInverseTrapezoid((float) animation.getAnimatedValue());
                } else if (!secondQB) {
                    pgon.drawProgressPentagon((float) animation.getAnimatedValue());
                } else if (!thirdQA) {
                    pgon.drawProgressInversePentagon((float) animation.getAnimatedValue());
                } else if (!thirdQB) {
                    pgon.drawProgressHexagon((float) animation.getAnimatedValue());
                } else if (!fourthQA) {
                    pgon.drawProgressInverseHexagon((float) animation.getAnimatedValue());
                } else if (!fourthQB) {
                    pgon.drawProgressSquare((float) animation.getAnimatedValue());
                }


            }

        });


        // start the animation.
        animator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each end marks the current stage done before starting the next one. fourthQB is
                // never set here, so the square stage is always the last.
                if (!firstQA) {
                    firstQA = true;
                    start(animationDuration, model);
                } else if (!firstQB) {
                    firstQB = true;
                    start(animationDuration, model);
                } else if (!secondQA) {
                    secondQA = true;
                    start(animationDuration, model);
                } else if (!secondQB) {
                    secondQB = true;
                    start(animationDuration, model);
                } else if (!thirdQA) {
                    thirdQA = true;
                    start(animationDuration, model);
                } else if (!thirdQB) {
                    thirdQB = true;
                    start(animationDuration, model);
                } else if (!fourthQA) {
                    fourthQA = true;
                    start(animationDuration, model);
                } else if (!fourthQB) {
                    // The short delay lets the finished square remain visible before the toggle
                    // runs and the overlay is removed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Log.d("test", "ENABLED FLAG : " + enabled);
                            // Only a press whose enabled flag is still set sends the toggle; write
                            // chooses Bluetooth or the web API.
                            if (enabled) {
                                write(model);
                            }
                            // Clears the overlay on the cell held in loader, which is the most
                            // recently long-pressed cell.
                            loader.setBackground(null);
                        }
                    }, 150);

                }


            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        animator.start();

    }


    /**
     * Rebuilds the drawer subtitles. Indices follow the order items were added in onCreateView: 0
     * Consumption, 1 Consumption Alert, 2 Scheduler, 3 Bluetooth, 4 Share Device, 5 Maintenance
     * Alert. When waitflag is 1 the wait dialog is shown, and GetSettingsUI or the failure callback
     * dismisses it.
     */
    public void setToggleSwitchValues(final SmartPlug configPlug, int waitflag) {

        // A device without a Bluetooth adapter makes getDefaultAdapter return null, so the
        // isEnabled calls below need an adapter.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.d("BT STATUS TEST MAI", "BT status: " + configPlug.getBtStatus());
        Log.d("BT STATUS TEST MAI", "Bluetooth adapter status: " + String.valueOf(mBluetoothAdapter.isEnabled()));

        // Bluetooth row: status 0 shows NOT CONNECTED whether or not the adapter is on; status 1
        // with the adapter on shows CONNECTED. Status 1 with the adapter off leaves the row as it
        // was.
        if ((configPlug.getBtStatus() == 0) && (!mBluetoothAdapter.isEnabled())) {
            Log.d("BluetoothNeedFix", "DISCONNECTED");
            plugNavItems.set(3, new PlugItem("Bluetooth", "NOT CONNECTED", R.drawable.sc_icon_bt));

        } else if (mBluetoothAdapter.isEnabled() && (configPlug.getBtStatus() == 0)) {
            Log.d("BluetoothNeedFix", "DISCONNECTED");
            plugNavItems.set(3, new PlugItem("Bluetooth", "NOT CONNECTED", R.drawable.sc_icon_bt));

        } else if (mBluetoothAdapter.isEnabled() && (configPlug.getBtStatus() == 1)) {
            Log.d("BluetoothNeedFix", "CONNECTED");
            plugNavItems.set(3, new PlugItem("Bluetooth", "CONNECTED", R.drawable.sc_icon_bt));
        }

        //scheduler status
        Log.d("test", "SCHEDULE STATE IS -- " + scheduleState);

        // The Scheduler subtitle is always blank here; GetSettingsUI also ends by setting it
        // blank.
        plugNavItems.set(2, new PlugItem("Scheduler", "", R.drawable.sc_icon_schedule));

        // Both alert rows are reset to OFF before local data and the server reply are applied, so
        // a plug without alert data never shows another plug's values.
        plugNavItems.set(1, new PlugItem("Consumption Alert", "OFF", R.drawable.sc_icon_alert));
        plugNavItems.set(5, new PlugItem("Maintenance Alert", "OFF", R.drawable.sc_icon_repair));

        //consumption alert check
        RealmResults ca = DBManager.getInstance().getcAlertConfig(configPlug.getDeviceId());

        Log.d("test", "ALERTCONFIG SIZE : " + ca.size());


        // The locally stored consumption config fills the row at once, before the server reply
        // arrives.
        if (ca.size() != 0) {

            Log.d("test", "found realm for consumption");
            ConsumptionAlertConfig caConfig = (ConsumptionAlertConfig) (ca.first());
            Log.d("test", "CONSUMPTION ALERT STATUS : " + caConfig.getStatus());

            // A null or OFF status shows OFF; any status other than ON or OFF leaves the OFF set
            // above.
            if (caConfig.getStatus() == null) {
                plugNavItems.set(1, new PlugItem("Consumption Alert", "OFF", R.drawable.sc_icon_alert));
            } else {
                if (caConfig.getStatus().equalsIgnoreCase("OFF")) {
                    plugNavItems.set(1, new PlugItem("Consumption Alert", "OFF", R.drawable.sc_icon_alert));
                } else if (caConfig.getStatus().equalsIgnoreCase("ON")) {
                    // For example, frequency daily, threshold 5 and unit kWh display as "ON |
                    // DAILY | 5 kWh".
                    plugNavItems.set(1, new PlugItem("Consumption Alert", "ON | " + caConfig.getFrequency().toUpperCase() + " | " + caConfig.getThreshold() + " " + caConfig.getUnit(), R.drawable.sc_icon_alert));
                }
            }
            Log.d("BLACK", "++++++++++" + caConfig.getFrequency().toUpperCase());


        }


        plugadapter.notifyDataSetChanged();


        if (waitflag == 1) {
            // Plugs from loadSharedDevices have a location named SHARED and get no analytics
            // screen or wait dialog. The plug must have a location, since its name is read here.
            if (configPlug.getLocation().getName().equalsIgnoreCase("SHARED")) {
                Log.d("BDTappedShared", "Tapped Shared Device 2");

            } else {

                Log.d("PageTracker", "Device_Menu_Page");
                FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Device_Menu_Page", "Device_Menu");

                wait.setMessage("Loading Details");
                wait.show();
            }
        }

        try {

            // Requests the plug's alert and schedule settings by customer id and serial; the reply
            // is applied by GetSettingsUI on the UI thread.
            if (Build.VERSION.SDK_INT >= 23) {

                PlugService.GetSettings(getActivity(), Integer.toString(configPlug.getCustomerId()),
                        configPlug.getDeviceSerial(), new PlugService.OKHttpNetwork() {
                            @Override
                            public void onSuccess(final JSONObject response) {

                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // waitflag is captured so GetSettingsUI dismisses the
                                        // dialog only when this call showed it.
                                        GetSettingsUI(response, configPlug, waitflag);
                                    }
                                });

                            }

                            @Override
                            public void onFailure() {

                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Failure leaves the locally derived subtitles in place
                                        // and only closes the dialog this call opened.
                                        if (waitflag == 1) {
                                            wait.dismiss();
                                        }
                                    }
                                });

                            }
                        });
            } else {
                if (Build.VERSION.SDK_INT < 23) {

                    // The loopj client calls its handlers on the main thread here, so
                    // GetSettingsUI is called directly without runOnUiThread.
                    CICRestClient.GetSettings(Integer.toString(configPlug.getCustomerId()), configPlug.getDeviceSerial(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response_outer) {
                            super.onSuccess(statusCode, headers, response_outer);

                            GetSettingsUI(response_outer, configPlug, waitflag);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String
                                res, Throwable t) {
                            super.onFailure(statusCode, headers, res, t);
                            if (waitflag == 1) {
                                wait.dismiss();
                            }

                        }
                    });
                }
            }
        } catch (Exception e) {
            // If sending the request throws, the dialog is closed whether or not this call showed
            // it.
            wait.dismiss();
            e.printStackTrace();
        }

        // This notify shows the local values; the server values arrive later and GetSettingsUI
        // notifies again.
        plugadapter.notifyDataSetChanged();
    }


    /**
     * Flips the plug's power. Over Bluetooth it writes the encrypted 0 or 1 to the TOGGLE_POWER
     * characteristic and updates the state at once. Otherwise it sends an on or off request
     * through TogglePowerApi, which updates the state after the server replies.
     */
    public void write(SmartPlug model) {
        Log.d("write-test", "Toggling switch");

        // A plug without a characteristics map cannot be toggled at all, not even through the web
        // API, so the method returns.
        Map<UUID, BluetoothGattCharacteristic> charMap = model.charMap;
        if (charMap == null) {
            Log.e("write-test", "Characteristics map is null");
            return;
        }

        Log.d("test", "PLUG Firmware Status : " + model.getFirmwareStatus());
        // prompt for firmware upgrade
        if ((!model.getFirmwareStatus().equalsIgnoreCase("LATEST")) && (!model.getFirmwareStatus().equalsIgnoreCase("UPDATING")) && (!model.getFirmwareStatus().equalsIgnoreCase("ONGOING"))) {
            // The firmware prompt is only shown; the toggle still continues below.
            promptFirmwareUpdate(model);
        }

        // Coordinates stay empty strings when location is disabled, and the request then carries
        // empty long and lat.
        String long_ = "";
        String lat = "";

        SimpleLocation location = new SimpleLocation(getContext());

        // get user coordinates
        if (location.hasLocationEnabled()) {

            long_ = Double.toString(location.getLongitude());
            lat = Double.toString(location.getLatitude());

        }
        Log.d("test-loc", "Longitude : " + long_);

        Log.d("test-loc", "Latitude : " + lat);


        // Null when the plug's characteristics do not include TOGGLE_POWER, which sends the method
        // to the web-only branch below.
        BluetoothGattCharacteristic clicked_char = charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.TOGGLE_POWER.toString()));
        String currentStatus = model.getPowerState();
        String toggleTo = "";

        Log.d("write-test", "POWER STATE IS : " + currentStatus);

        // A Bluetooth-connected plug with no known state is treated as Off, so the write below
        // turns it on.
        if (currentStatus == null) {
            if (model.getBtStatus() == 1) {
                currentStatus = PowerState.Off.toString();
            }

        }
        // Here On, compared ignoring case, becomes an encrypted 0 and target Off, and any other
        // state becomes an encrypted 1 and target On.
        if (clicked_char != null && currentStatus != null) {

            String newState;
            // Toggle logic for power.
            if (currentStatus.equalsIgnoreCase(PowerState.On.toString())) {
                //currently on set to off: write hex 0x00
                clicked_char.setValue(SmartPlugs.encryptData(0, 16, model.getPin()));
                Log.d("write-test", "Will write OFF..");
                newState = PowerState.Off.toString();
                toggleTo = "off";
            } else {
                // Set hex 0x01
                clicked_char.setValue(SmartPlugs.encryptData(1, 16, model.getPin()));
                Log.d("write-test", "Will write ON..");
                newState = PowerState.On.toString();
                toggleTo = "on";

            }

            Log.d("write-test", "BT STATUS : " + model.getBtStatus());

            // Bluetooth status 1 writes over the plug's GATT connection and sets the new state
            // locally at once, without waiting for the plug to confirm.
            if (model.getBtStatus() == 1) {
                Log.d("write-test", "BT WRITING TO PLUG : " + String.valueOf(model.getBtStatus()));
                Log.d("write-test", "Writing characteristic on char: " + clicked_char.getUuid().toString() + " value: " + clicked_char.getValue());
                model.getDevice().getBleGatt().writeCharacteristic(clicked_char);

                model.setPowerState(newState);
                refreshPage();

            } else {

                Log.d("write-test", "WIFI WRITING TO PLUG : " + String.valueOf(model.getBtStatus()));

                // A plug that is not Bluetooth-connected sends the same target through the web
                // API; the state changes only when TogglePowerApi's request succeeds.
                JSONObject jsonObject = new JSONObject();
                String custID = null;
                try {

                    // Pads the customer id to ten digits, so 123 becomes "0000000123"; the request
                    // carries the id unpadded, as on the other path, so the MQTT topic matches.
                    custID = StringUtils.leftPad(String.valueOf(model.getCustomerId()), 10, "0");

                    Log.d("write-test", "STATE REQUEST " + toggleTo);
                    jsonObject.put("user_id", model.getCustomerId());
                    jsonObject.put("serial", model.getDeviceSerial());
                    jsonObject.put("platform", "ANDROID");
                    jsonObject.put("state", toggleTo);
                    jsonObject.put("long", long_);
                    jsonObject.put("lat", lat);

                    Log.d("write-test", "OBJECT IS : " + jsonObject.toString());

                    // The request carries the raw customer id, serial, platform, target state and
                    // coordinates.
                    TogglePowerApi(jsonObject, model);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else {
            // The web-only branch runs when the characteristic or the state is missing. on gives
            // off and off gives on. A null or empty state gives on. Any other text, such as
            // unknown, leaves the target as an empty string.
            Log.d("write-test", "WIFI STATUS WRITE : " + String.valueOf(model.getBtStatus()));


            if (!"".equals(model.getPowerState()) && model.getPowerState() != null) {


                if (model.getPowerState().equalsIgnoreCase("on")) {
                    toggleTo = "off";
                    Log.d("write-test", "toggling : " + model.getPowerState().toString());

                } else if (model.getPowerState().equalsIgnoreCase("off")) {

                    toggleTo = "on";
                    Log.d("write-test", "toggling : " + model.getPowerState().toString());

                }

            } else {
                Log.d("write-test", "NULL OR BLANK");
                toggleTo = "on";

            }
            Log.d("write-test", "POWER : " + toggleTo);
            Log.d("write-test", "MODEL POWER  : " + model.getPowerState());

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("user_id", model.getCustomerId());
                jsonObject.put("serial", model.getDeviceSerial());
                jsonObject.put("platform", "ANDROID");
                jsonObject.put("state", toggleTo);
                jsonObject.put("long", long_);
                jsonObject.put("lat", lat);

                Log.d("write-test", "request object : " + jsonObject.toString());

                // Sent through the same TogglePowerApi as the Bluetooth-less path above.
                TogglePowerApi(jsonObject, model);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A variant of write with the same branches. It adds analytics events and a one-time remote
     * prompt before switching on, publishes an MQTT message after Bluetooth writes, and notifies
     * the list itself. Any exception in the whole body is logged and swallowed.
     */
    public void write1(SmartPlug model) {
try {
    Log.d("BDPowerToggle", "Model: " + model.toString());
    Log.d("write-test", "Toggling switch");

    // Without a characteristics map the method returns before any prompt, analytics or request.
    Map<UUID, BluetoothGattCharacteristic> charMap = model.charMap;

    if (charMap == null) {
        Log.e("write-test", "Characteristics map is null");
        return;
    }

    Log.d("test", "PLUG Firmware Status : " + model.getFirmwareStatus());
    // prompt for firmware upgrade
    if ((!model.getFirmwareStatus().equalsIgnoreCase("LATEST")) && (!model.getFirmwareStatus().equalsIgnoreCase("UPDATING")) && (!model.getFirmwareStatus().equalsIgnoreCase("ONGOING"))) {
        promptFirmwareUpdate(model);
    }

    String long_ = "";
    String lat = "";
    SimpleLocation location = new SimpleLocation(getContext());
    // get user coordinates
    if (location.hasLocationEnabled()) {
        long_ = Double.toString(location.getLongitude());
        lat = Double.toString(location.getLatitude());
    }
    Log.d("test-loc", "Longitude : " + long_);

    Log.d("test-loc", "Latitude : " + lat);

    BluetoothGattCharacteristic clicked_char = charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.TOGGLE_POWER.toString()));
    String currentStatus = model.getPowerState();
    String toggleTo = "";

    // As in write, the characteristic path needs both the TOGGLE_POWER characteristic and a known
    // power state.
    if (clicked_char != null && currentStatus != null) {

        // Toggle logic for power.
        if (currentStatus.equalsIgnoreCase(PowerState.On.toString())) {
            //currently on set to off: write hex 0x00
            clicked_char.setValue(SmartPlugs.encryptData(0, 16, model.getPin()));
            Log.d("BDPowerToggle", "Will write OFF..");
            currentStatus = PowerState.Off.toString();
            toggleTo = "off";

            Log.d("EventTracker", "toggle_device_plug_off");
            Bundle params = null;
            FirebaseAnalytics.getInstance(getContext()).logEvent("toggle_device_plug_off", params);

        } else {

            // Reads the same preference file as PREF_COUNTER names.
            SharedPreferences settings = getActivity().getSharedPreferences("ph.torvanix.counter", Context.MODE_PRIVATE);
            Boolean prompt;

            try {

                // A stored hasRemote of true shows the remote prompt once and writes false, so the
                // next switch-on skips the prompt; on that call the value and target are not set.
                // A missing key or false switches on normally.
                if(settings.contains("hasRemote")){
                    prompt = settings.getBoolean("hasRemote", false);

                    if(prompt){
                        Log.d("BDRemotePrompt", "Your device has remote!");
                        mainActivity.showRemotePrompt();
                        // apply() saves in the background, so the flag is cleared without blocking
                        // the UI thread.
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("ph.torvanix.counter", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("hasRemote",false);
                        editor.apply();
                    }else {
                        // Set hex 0x01
                        clicked_char.setValue(SmartPlugs.encryptData(1, 16, model.getPin()));
                        Log.d("write-test", "Will write ON..");
                        currentStatus = PowerState.On.toString();
                        toggleTo = "on";

                        Log.d("EventTracker", "toggle_device_plug_on");
                        Bundle params = null;

                        FirebaseAnalytics.getInstance(getContext()).logEvent("toggle_device_plug_on", params);
                    }
                }else {
                    // Set hex 0x01
                    clicked_char.setValue(SmartPlugs.encryptData(1, 16, model.getPin()));
                    Log.d("BDPowerToggle", "Will write ON..");
                    currentStatus = PowerState.On.toString();
                    toggleTo = "on";

                    Log.d("EventTracker", "toggle_device_plug_on");
                    Bundle params = null;

                    FirebaseAnalytics.getInstance(getContext()).logEvent("toggle_device_plug_on", params);
                }
            }catch (Exception e){
                Log.d("BDRemotePrompt", "Remote Prompt ERROR: " + e.toString());
            }

        }

        Log.d("BDPowerToggle", "BT STATUS : " + model.getBtStatus());

        if (model.getBtStatus() == 1) {
            Log.d("write-test", "BT WRITING TO PLUG : " + String.valueOf(model.getBtStatus()));
            Log.d("write-test", "Writing characteristic on char: " + clicked_char.getUuid().toString() + " value: " + clicked_char.getValue());
            model.getDevice().getBleGatt().writeCharacteristic(clicked_char);

            // The local state changes at once to the value chosen above, as in write.
            model.setPowerState(currentStatus);

            Customer customer = DBManager.getInstance().getCustomer();
            // The topic is built from the plug's customer id, and the payload names the signed-in
            // customer who triggered the change.
            String topic = "BuddeeApp/cortexToggle/" + model.getCustomerId() + "/switch";
            Log.d("BDmqtt", "Sending to Topic: " + topic);
            // Published with QoS 0, so the message is sent at most once with no delivery
            // acknowledgement.
            mainActivity.mqttManager.publishString("TriggeredBy" + customer.getCustomerId(), topic, AWSIotMqttQos.QOS0);

        } else {

            Log.d("BDPowerToggle", "WIFI WRITING TO PLUG : " + String.valueOf(model.getBtStatus()));

            JSONObject jsonObject = new JSONObject();
            String custID = null;


            try {

                custID = StringUtils.leftPad(String.valueOf(model.getCustomerId()), 10, "0");
                Log.d("BDPowerToggle", "STATE REQUEST " + toggleTo);
                Log.d("BDPowerToggle", "Toggled Model: " + model.toString());
                jsonObject.put("user_id", model.getCustomerId());
                jsonObject.put("serial", model.getDeviceSerial());
                jsonObject.put("platform", "ANDROID");
                jsonObject.put("state", toggleTo);
                jsonObject.put("long", long_);
                jsonObject.put("lat", lat);

                Log.d("BDPowerToggle", "OBJECT IS : " + jsonObject.toString());
                TogglePowerApi(jsonObject, model);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Notifies the list adapter directly, so this method is expected to run on the UI thread.
        adapter.notifyDataSetChanged();

    } else {

        Log.d("write-test", "WIFI STATUS WRITE : " + String.valueOf(model.getBtStatus()));

        Log.d("write-test", "bt status " + Integer.toString(model.getBtStatus()));

        // Same mapping as in write: on gives off, off gives on, null or empty gives on, and any
        // other value leaves an empty target.
        if (!"".equals(model.getPowerState()) && model.getPowerState() != null) {


            if (model.getPowerState().equalsIgnoreCase("on")) {
                toggleTo = "off";
                Log.d("BDPowerToggle", "toggling : " + model.getPowerState().toString());

            } else if (model.getPowerState().equalsIgnoreCase("off")) {

                toggleTo = "on";
                Log.d("BDPowerToggle", "toggling : " + model.getPowerState().toString());

            }

        } else {
            Log.d("BDPowerToggle", "NULL OR BLANK");
            toggleTo = "on";

        }

        if (model.getBtStatus() == 1) {
            Log.d("write-test", "BT WRITING TO PLUG : " + String.valueOf(model.getBtStatus()));

            Log.d("write-test", "Writing characteristic on char: " + clicked_char.getUuid().toString() + " value: " + clicked_char.getValue());
            model.getDevice().getBleGatt().writeCharacteristic(clicked_char);

            model.setPowerState(currentStatus);

            Customer customer = DBManager.getInstance().getCustomer();
            String topic = "BuddeeApp/cortexToggle/" + model.getCustomerId() + "/switch";
            Log.d("BDmqtt", "Sending to Topic: " + topic);
            mainActivity.mqttManager.publishString("TriggeredBy" + customer.getCustomerId(), topic, AWSIotMqttQos.QOS0);

        } else {

            Log.d("BDPowerToggle", "POWER : " + toggleTo);
            Log.d("BDPowerToggle", "MODEL POWER  : " + model.getPowerState());

            JSONObject jsonObject = new JSONObject();

            try {
                Log.d("BDPowerToggle", "Toggled Model: " + model.toString());
                jsonObject.put("user_id", model.getCustomerId());
                jsonObject.put("serial", model.getDeviceSerial());
                jsonObject.put("platform", "ANDROID");
                jsonObject.put("state", toggleTo);
                jsonObject.put("long", long_);
                jsonObject.put("lat", lat);

                Log.d("BDPowerToggle", "plug location : " + model.getLocation().getName());
                Log.d("BDPowerToggle", "request object : " + jsonObject.toString());
                TogglePowerApi(jsonObject, model);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}catch (Exception e){
    // Every failure inside write1, including a null plug field, ends here and is only logged.
    Log.d("BDPowerToggle", "Write ERROR: " + e.toString());
}
    }


    /**
     * Digits in nibble order, used by bytesToHex; the uppercase letters make the output uppercase.
     */
    protected final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Turns each pair of hex characters into one byte, high nibble first: "0A1f" gives {0x0A,
     * 0x1F}. The length must be even, since an odd length makes charAt(i + 1) read past the end
     * and throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit with radix 16 accepts upper and lower case, and the first digit is
            // shifted left by four to form the high nibble.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Writes each byte as two uppercase hex digits, so {0x0A, (byte) 0xFF} gives "0AFF"; an empty
     * array gives "".
     */
    public String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0 to 255; for example (byte) 0xFF is -1
            // but becomes 255, which gives F and F.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Sends the on or off request built by write or write1 and, on success, stores the resulting
     * power state and redraws the list. The PlugService path also publishes an MQTT message naming
     * the signed-in user.
     */
    public void TogglePowerApi(final JSONObject jsonObject, final SmartPlug m) {

        try {

            // The topic uses the plug owner's id from the request, which for shared plugs is the
            // parent id; myID is the signed-in customer.
            final String ID = jsonObject.getString("user_id");
            final String myID = userid;

            // API 23 and above uses PlugService; older versions use CICRestClient, whose success
            // path updates the state without publishing to MQTT.
            if (Build.VERSION.SDK_INT >= 23) {
                PlugService.OnOffPlug(getActivity(), jsonObject, new PlugService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(final JSONObject response) {

                        // A reply after the fragment is detached is dropped, so the local state
                        // stays as before the request.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {

                                    String pwrState = jsonObject.getString("state") == "on" ? PowerState.On.toString() : PowerState.Off.toString();
                                    // The state is changed only after the server accepts the
                                    // request, and refreshPage redraws the list on the main
                                    // thread.
                                    m.setPowerState(pwrState);
                                    refreshPage();

                                    // Same topic and QoS as the Bluetooth path in write1, so the
                                    // notification looks the same whichever way the plug was
                                    // switched.
                                    String topic = "BuddeeApp/cortexToggle/" + ID + "/switch";
                                    Log.d("BDmqtt", "Sending to Topic: " + topic);
                                    mainActivity.mqttManager.publishString("TriggeredBy" + myID, topic, AWSIotMqttQos.QOS0);
                                } catch (JSONException e) {
                                    Log.d("BDTestMQTT", "ERROR: " + e.toString());
                                    Log.d("BDPowerToggle", "ERROR: " + e.toString());
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        // Failure is only logged, so the plug keeps its previous local state.
                        Log.d("BUDDEE", "onFailure: OnOffPlug");
                    }
                });
            } else {
                if (Build.VERSION.SDK_INT < 23) {

                    CICRestClient.OnOffPlug(getActivity(), jsonObject, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response_outer) {
                            super.onSuccess(statusCode, headers, response_outer);
                            // The loopj handler runs on the main thread here, so refreshPage only
                            // posts the notify.
                            Log.d("write-test", "response is : " + response_outer.toString());
                            try {
                                String pwrState = jsonObject.getString("state") == "on" ? PowerState.On.toString() : PowerState.Off.toString();
                                m.setPowerState(pwrState);
                                refreshPage();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response_outer) {
                            super.onFailure(statusCode, headers, t, response_outer);
                            try {
                                // A failure with no JSON body makes toString throw, and that is
                                // caught and logged instead.
                                Log.d("write-test", String.valueOf(statusCode) + " " + response_outer.toString());
                            } catch (Exception e) {
                                Log.d("write-test", e.toString());
                            }


                        }
                    });
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.d("write-test", "ERROR " + e.toString());

        } catch (Exception e) {
            Log.d("write-test", "ERROR " + e.toString());
        }
    }


    /**
     * Asks the user to start a firmware update. On Yes it sends the request, and on success marks
     * the plug ONGOING in both the plug object and the stored record, reloads the list and starts
     * a two-minute timeout. On No nothing changes.
     */
    private void promptFirmwareUpdate(final SmartPlug model) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage("The firmware for this plug must be updated to function properly");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {

                    // The request needs only the customer id, serial and platform.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user_id", model.getCustomerId());
                    jsonObject.put("serial", model.getDeviceSerial());
                    jsonObject.put("platform", "ANDROID");

                    if (Build.VERSION.SDK_INT >= 23) {

                        PlugService.UpdateFirmware(getContext(), jsonObject, new PlugService.OKHttpNetwork() {
                            @Override
                            public void onSuccess(final JSONObject response) {

                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The status is written both through the plug object and
                                        // by serial, so the plug being shown and the stored record
                                        // agree. ONGOING passes the firmware gate, so drawer
                                        // actions work while the update runs.
                                        DBManager.getInstance().setFirmwareStatus(model, "ONGOING");
                                        DBManager.getInstance().setFirmwareStatus(model.getDeviceSerial(), "ONGOING");
                                        checkForNewUIChanges();
                                        // 120000 ms is two minutes; if the plug is still ONGOING
                                        // then, startCounter marks it OUTDATED.
                                        startCounter(model.getDeviceSerial(), 120000);
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                Log.d("BUDDEE", "onFailure: UpdateFirmware");
                            }
                        });

                    } else {


                        if (Build.VERSION.SDK_INT < 23) {

                            // The older client's success handler runs the same sequence without a
                            // UI-thread hop.
                            CICRestClient.UpdateFirmware(getContext(), jsonObject, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response_outer) {
                                    super.onSuccess(statusCode, headers, response_outer);
                                    Log.d("test", "FIRMWARE UPDATE REQUEST SUCCESS " + response_outer);

                                    DBManager.getInstance().setFirmwareStatus(model, "ONGOING");
                                    DBManager.getInstance().setFirmwareStatus(model.getDeviceSerial(), "ONGOING");
                                    checkForNewUIChanges();
                                    startCounter(model.getDeviceSerial(), 120000);

                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response_outer) {
                                    super.onFailure(statusCode, headers, t, response_outer);
                                    Log.d("test", "FIRMWARE UPDATE  REQUEST FAIL " + response_outer.toString());
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Here dialog is the click listener's parameter, so a failure to build or send
                    // the request closes the prompt.
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }

            }
        });
        // No closes the prompt and leaves the firmware status and the drawer unchanged.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        builder.show();
    }


    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Counts down timeoutDuration milliseconds with a tick every 5 seconds, which only logs. At
     * the end, a plug still ONGOING is marked OUTDATED and the user is told the update timed out.
     * For 120000 ms the ticks log about 120, 115, 110 seconds remaining and so on.
     */
    public void startCounter(final String serial, final int timeoutDuration) {
        CountDownTimer quickTimer = new CountDownTimer(timeoutDuration, 5000) {

            public void onTick(long millisUntilFinished) {
                Log.d("test", "COUNTDOWN : " + (millisUntilFinished / 1000));
            }

            public void onFinish() {
                Log.d("test", "COUNTDOWN DONE :" + serial);

                DBManager db = DBManager.getInstance();
                SmartPlug m = db.getSmartPlugBySerial(serial);

                // If the update finished in the meantime and the status is no longer ONGOING, or
                // the serial has no stored plug, the timer ends silently.
                if (m != null && m.getFirmwareStatus().equalsIgnoreCase("ONGOING")) {

                    // The stored record and every in-memory plug with the same serial, compared
                    // ignoring case, are marked OUTDATED, so the firmware gate prompts again on
                    // the next action.
                    DBManager.getInstance().setFirmwareStatus(m, "OUTDATED");
                    List<SmartPlug> list = SmartPlugs.getInstance().getBleDevices();
                    for (SmartPlug plug : list) {
                        Log.d("mqtt-test", "smartplug found modifying firmware, wifi and powerstate");
                        if (plug.getDeviceSerial().toString().equalsIgnoreCase(serial)) {
                            DBManager.getInstance().setFirmwareStatus(plug, "OUTDATED");
                        }
                    }
                    // Reloads the list so the plug shows its OUTDATED status before the dialog
                    // appears.
                    checkForNewUIChanges();


                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Firmware update for " + m.getRoomName() + " timed out");
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Confirming reloads every device for the customer loaded in
                            // onCreateView.
                            mainActivity.getAllDevices(c.getCustomerId());

                        }
                    });


                    TextView alertTitle = new TextView(getContext());
                    alertTitle.setText("Firmware Update Notice");
                    alertTitle.setGravity(Gravity.CENTER);
                    alertTitle.setTextSize(20);
                    alertTitle.setTextColor(Color.BLACK);
                    alertTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    alertTitle.setPadding(0, 30, 0, 0);

                    builder.setCustomTitle(alertTitle);
                    builder.show();


                }
            }
        };

        quickTimer.start();

    }

    /**
     * Applies the server settings reply to the database and the drawer. Each of consumption,
     * schedule and maintenance is parsed only when getJSONArray on it throws, which is the object
     * case. A section that is missing or lacks a field throws again inside its catch, so the outer
     * catch skips the remaining sections; the wait dialog is still dismissed at the end.
     */
    private void GetSettingsUI (JSONObject response_outer, SmartPlug configPlug, Integer waitFlag) {
        try {

            Log.d("test", "config details : " + response_outer.toString());
            // each section is an object when configured, an array otherwise
            try {
                response_outer.getJSONArray("consumption");

            } catch (Exception e) {

                JSONObject consumption = response_outer.getJSONObject("consumption");
                Log.d("BLACK", consumption.toString());
                Log.d("test", "setting consumption");
                // The reply is stored as this device's consumption alert config, and the returned
                // object supplies the subtitle fields.
                ConsumptionAlertConfig c_obj = DBManager.getInstance().setConsumptionAlertConfig(configPlug.getDeviceId(), consumption.getString("interval"), consumption.getString("status"), consumption.getString("value"), consumption.getString("unit"));
                Log.d("test", "CONSUMPTION ALERT STATUS IS :" + consumption.getString("status"));

                // OFF or an empty status shows OFF; anything else shows the stored frequency
                // uppercased with the value and unit, for example "ON | WEEKLY | 10 kWh".
                if (consumption.getString("status").equalsIgnoreCase("OFF") || consumption.getString("status").isEmpty()) {
                    Log.d("test", "consumption is off");
                    plugNavItems.set(1, new PlugItem("Consumption Alert", "OFF", R.drawable.sc_icon_alert));
                } else {
                    Log.d("test", "consumption is on");
                    Log.d("test", "consumption is on");
                    plugNavItems.set(1, new PlugItem("Consumption Alert", "ON | " + c_obj.getFrequency().toUpperCase() + " | " + c_obj.getThreshold() + " " + c_obj.getUnit(), R.drawable.sc_icon_alert));
                }

                plugadapter.notifyDataSetChanged();
            }


            try {
                response_outer.getJSONArray("schedule");

            } catch (Exception e) {
                JSONObject schedule = response_outer.getJSONObject("schedule");
                String schedstate = schedule.getString("schedule_status");

                Log.d("test", "setting schedule");
                // The schedule status is saved for the plug, so the next tap derives scheduleState
                // from it.
                DBManager.getInstance().setScheduleState(configPlug, schedstate);

                // The row is set twice, and the second call with a blank subtitle is the one
                // shown, matching setToggleSwitchValues.
                plugNavItems.set(2, new PlugItem("Scheduler", schedule.getString("schedule_status"), R.drawable.sc_icon_schedule));

                plugNavItems.set(2, new PlugItem("Scheduler", "", R.drawable.sc_icon_schedule));
                plugadapter.notifyDataSetChanged();
            }


            try {
                response_outer.getJSONArray("maintenance");

            } catch (Exception e) {
                JSONObject jo_maintenance = response_outer.getJSONObject("maintenance");
                Log.d("test", "setting maintenance");

                // Interval 1 maps to 3 Months and 2 to 6 Months; any other value, including a
                // missing digit, becomes Yearly.
                String mInterval = "Yearly";
                if (jo_maintenance.getString("interval").equalsIgnoreCase("1")) {
                    mInterval = "3 Months";
                } else if (jo_maintenance.getString("interval").equalsIgnoreCase("2")) {
                    mInterval = "6 Months";
                }

                DateFormat webapp = new SimpleDateFormat("yyyy-MM-dd");
                // starting_date must be year-month-day text; a parse failure throws to the outer
                // catch before the config is saved.
                MaintenanceAlertConfig m_obj  = DBManager.getInstance().setMaintenanceAlertConfig(configPlug.getDeviceId(), jo_maintenance.getString("status"), mInterval, webapp.parse(jo_maintenance.getString("starting_date")));


                SimpleDateFormat quarterlyformat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat yearlyformat = new SimpleDateFormat("yyyy-MM-dd");


                Log.d("test", "MAINTENANCE ALERT STATUS IS :" + jo_maintenance.getString("status"));
                Log.d("test", "MALERT CONSUMPTION IS " + m_obj.getStatus());


                // Only a stored status other than OFF with a non-empty reply status shows ON and
                // the frequency, for example "ON | 6 MONTHS"; otherwise the OFF set earlier stays.
                if (!m_obj.getStatus().equalsIgnoreCase("OFF") && !jo_maintenance.getString("status").isEmpty()) {
                    plugNavItems.set(5, new PlugItem("Maintenance Alert", "ON | " + m_obj.getFrequency().toUpperCase(), R.drawable.sc_icon_repair));
                }

                plugadapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }



        // Closes the dialog only when the caller showed it, that is when waitflag was 1.
        if (waitFlag == 1){
            wait.dismiss();
        }
    }




    /**
     * One drawer row: title, subtitle and icon resource, read by PlugListAdapter.
     */
    class PlugItem {
        int mIcon;
        String mTitle;
        String mSubTitle;

        public PlugItem(String title, String sub_title, int icon)
        {
            this.mTitle = title;
            this.mSubTitle = sub_title;
            this.mIcon = icon;
        }
    }
    /**
     * Returns true if key matches any key in any map of items, ignoring case, or if key is the
     * literal text null. For example home against an existing Home gives true, and an empty items
     * list gives false. break leaves only the inner loop, but the flag stays true.
     */
    public Boolean hasDuplicate(String key, List<Map<String, List<Object>>> items){
        Log.d("BDCheckDuplicate", "Checking -> " + key + " for possible duplicate...");

        Boolean flag = false;

        for (Map<String, List<Object>> map : items) {
            for (Map.Entry<String, List<Object>> entry : map.entrySet()) {

                // The reference comparison catches identical strings first; the case-insensitive
                // comparison covers the rest.
                if (key == entry.getKey() || key.equalsIgnoreCase(entry.getKey()) || key.equalsIgnoreCase("null") || key == null) {
                    Log.d("BDShareDevice", "Key:" + key + " -> Duplicate of " + entry.getKey());
                    flag = true;
                    break;
                }


            }
        }

        return flag;
    }

    /**
     * Places a plug under a matching key and reports whether any key matched. The plug's location
     * name, not key, is compared with each entry key, ignoring case. On the first match the plug
     * is appended unless that entry's list already equals value. It returns false only when no key
     * matches, which tells the caller to add a new map.
     */
    public Boolean isExisting(String key, List<Object> value, SmartPlug smartPlug, List<Map<String, List<Object>>> items){


        Log.d("BDCheckDuplicate", "Checking existence of " + key + "...");
        Boolean flag = false;

        for (Map<String, List<Object>> map : items) {
            for (Map.Entry<String, List<Object>> entry : map.entrySet()) {
                // A plug whose location name is the literal text null matches the first entry
                // checked, whatever its key.
                if (smartPlug.getLocation().getName() == entry.getKey() || smartPlug.getLocation().getName().equalsIgnoreCase(entry.getKey()) || smartPlug.getLocation().getName().equalsIgnoreCase("null") || smartPlug.getLocation().getName() == null) {
                    Log.d("BDCheckDuplicate", "Key Exists! -> Value is " + entry.getValue());
                    Log.d("BDCheckDuplicate", "Checking if Value is identical...");
                    Log.d("BDCheckDuplicate", "Current Value: " + entry.getValue() + " - New Value: " + value.toString());
                    // List equality compares elements, so a list already holding exactly this one
                    // plug counts as identical and nothing is added.
                    if (entry.getValue().equals(value) || entry.getValue() == value) {
                        Log.d("BDCheckDuplicate", "Value is identical!!");
                        flag = true;
                        break;
                    }
                    else {
                        Log.d("BDCheckDuplicate", "Updating ITEMS -> " + entry.getKey() + "=" + entry.getValue() + " ADDING " + smartPlug.toString());

                        // For example, the second shared plug finds the SHARED key created for the
                        // first and is appended to that list.
                        entry.getValue().add(smartPlug);

                        Log.d("BDCheckDuplicate", "New Value -> " + entry.getValue().toString());

                        flag = true;
                        break;
                    }
                }
            }
        }

        return flag;
    }

    /**
     * Copies the map into a TreeMap, which orders keys by String natural order, which is
     * case-sensitive; for example "Zone" comes before "attic".
     */
    public Map<String, List<Object>> sortedMap(Map<String, List<Object>> map){
        Map<String, List<Object>> sorted = new TreeMap<String, List<Object>>();

        for (Map.Entry entry : map.entrySet()){
            sorted.put((String) entry.getKey(), (List<Object>) entry.getValue());
        }

        return sorted;
    }

    /**
     * Builds an in-memory SmartPlug for each device shared with the customer, files it under a
     * SHARED location in items, and then loads owned plugs. A parse error stops at the failing
     * device, and owned plugs are still loaded.
     */
    public void loadSharedDevices(JSONObject response) {
        try {

                    JSONObject dataResponse = new JSONObject();

                    JSONArray dataArray = new JSONArray();

                    dataResponse = response;


                    // The reply must contain a data array; without it the catch below runs and
                    // only owned plugs load.
                    dataArray = dataResponse.getJSONArray("data");

                    int dataCount = dataArray.length();

                    for (int j = 0; j < dataCount; j++) {

                        JSONObject deviceResponse = new JSONObject();
                        deviceResponse = dataArray.getJSONObject(j);

                        SmartPlug sharedDevice = new SmartPlug();
                        // Each shared device's parent id is handed to MainActivity for MQTT
                        // handling before the plug is built.
                        mainActivity.mqttForSharedDevices(deviceResponse.getString("parentID"));

                        // The parent id becomes the plug's customer id, so toggles and MQTT topics
                        // use the owner's id; a non-numeric value throws and ends the loop.
                        sharedDevice.setCustomerId(Integer.parseInt(deviceResponse.getString("parentID")));
                        sharedDevice.setDeviceModel("SHARED");
                        sharedDevice.setDeviceName(deviceResponse.getString("room_name"));
                        // Inserts a colon after every two characters except the last pair, then
                        // uppercases: "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6".
                        sharedDevice.setDeviceId(deviceResponse.getString("bl_macaddress").replaceAll("..(?!$)", "$0:").toUpperCase());
                        sharedDevice.setDeviceSerial(deviceResponse.getString("deviceID"));

                        sharedDevice.setName(deviceResponse.getString("room_name"));
                        sharedDevice.setRoomName(deviceResponse.getString("room_name"));

                        // Only the exact text ON marks Wi-Fi connected; on or any other value
                        // gives 0.
                        int wifiStatus = 0;

                        if (deviceResponse.getString("wifi_state").equals("ON")) {
                            wifiStatus = 1;
                            Log.d("BDSharedTest", "WIFI STATE : " + deviceResponse.getString("wifi_state").toString());

                        }

                        sharedDevice.setWifiStatus(wifiStatus);
                        // Shared plugs start with Bluetooth status 0, so write sends their toggles
                        // through the web API, and LATEST firmware keeps the update prompt away.
                        sharedDevice.setBtStatus(0);
                        sharedDevice.setPowerState(deviceResponse.getString("power_state"));
                        sharedDevice.setFirmwareStatus("LATEST");

                        // Placeholder appliance and location data fill the fields a SmartPlug
                        // needs; only the SHARED location name is relied on, by
                        // setToggleSwitchValues and the adapter headers.
                        Appliance sharedAppliance = new Appliance();

                        DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
                        Date gg = format1.parse("2019-02-27");

                        sharedAppliance.setApplianceName("SHARED");
                        sharedAppliance.setApplianceType("SHARED");
                        sharedAppliance.setBrand("SHARED");
                        sharedAppliance.setMisc("SHARED");
                        sharedAppliance.setModel("SHARED");
                        sharedAppliance.setPurchaseDate(gg);

                        sharedDevice.setAppliance(sharedAppliance);

                        Location sharedLocation = new Location();

                        sharedLocation.setCity("Shared Device");
                        sharedLocation.setProvince("Shared Device");
                        sharedLocation.setName("SHARED");
                        sharedLocation.setStreet("Share Device");
                        sharedLocation.setAddress("Share Device Shared Device Shared Device Philippines");

                        sharedDevice.setLocation(sharedLocation);

                        sectionHeaderTitles.put(sharedDevice.getLocation().getName(), sharedDevice.getLocation().getName());

                        Map<String, List<Object>> sharedMap  =  new HashMap<>();
                        List<Object> sharedDevice1 = new ArrayList<>();
                        sharedDevice1.add(sharedDevice);

                        Log.d("BDTestShared", "sharedDevice LIST: " + sharedDevice1.toString());

                        // isExisting appends to an existing SHARED list when there is one; only
                        // the first shared device creates the SHARED map.
                        if (isExisting(sharedDevice.getLocation().getName(), sharedDevice1, sharedDevice, items)) {
                            Log.d("BDCheckDuplicate", "IT IS EXISTING ALREADY GG");
                        } else {
                            Log.d("BDTestShared", "Adding to items");
                            sharedMap.put("SHARED", sharedDevice1);
                            Log.d("BDTestShared", "sharedDevice Map: " + sharedMap.toString());
                            items.add(sharedMap);
                        }

                    }

            // Resets appOpenCounter to 0 in the counter preference file after a successful load.
            SharedPreferences settings = mainActivity.getSharedPreferences("ph.torvanix.counter", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("appOpenCounter", 0);
            Log.d("BDAppOpenCounter", "appOpenCounter: " + 0);
            editor.apply();
            // Owned plugs load after shared ones, so SHARED exists as a key when owned plugs
            // without a location name go to the SHARED list.
            loadOwnDevices();

                } catch (Exception e) {
            // Whatever failed, including the dialog dismiss, owned plugs are still loaded.
            try {

                mainActivity.dialog.dismiss();
                loadOwnDevices();

            } catch (Exception e1) {
                loadOwnDevices();
            }
                    Log.d("BDPowerToggle", "Loading shared devices... ERROR: " + e.toString());

                    Log.d("BDLoadSharedDevices", "ERROR: " + e.toString());
                }
    }

    /**
     * Adds each valid in-memory plug to the list for its location name. A name found in element 0
     * gets the plug directly. Otherwise the plug joins a matching key elsewhere in items, ignoring
     * case, or starts a new single-key map. Nothing happens while items is empty.
     */
    public void loadOwnDevices() {
        try {

            if (items.size() > 0) {

                for (SmartPlug plug : SmartPlugs.getInstance().getBleDevices()) {
                    // Plugs for which isValid() returns false are skipped, so they never reach the
                    // adapter.
                    if (plug.isValid()) {

                        try {

                            Log.d("cui-test", "Items Size: " + items.size());

                            // Element 0 is the map built in onCreateView from stored locations.
                            if (items.get(0) != null) { // 0 for owned devices
                                Log.d("BDShareDevice", "item: " + items.get(0).toString());

                                // HashMap lookup is case-sensitive; for example a plug in home,
                                // when element 0 holds Home, misses here and is placed by the
                                // case-insensitive search below.
                                if (items.get(0).get(plug.getLocation().getName()) != null) {

                                    Log.d("BDShareDevice", "items is not null : " + plug.getLocation().getName());

                                    if (!items.contains(plug.getLocation().getName())) {
                                        items.get(0).get(plug.getLocation().getName()).add(plug);
                                    }

                                } else {
                                    // The name is not a key in element 0; the plug goes through
                                    // the duplicate check, the new-map branch or the SHARED
                                    // fallback below.
                                    Log.d("BDShareDevice", "items is null : " + plug.getLocation().getName());
                                    Map<String, List<Object>> restMap = new HashMap<>();
                                    sectionHeaderTitles.put(plug.getLocation().getName(), plug.getLocation().getName());

                                    List<Object> restPlug = new ArrayList<>();
                                    restPlug.add(plug);

                                    Log.d("BDTestShare", "List: " + restPlug.toString());
                                    Log.d("BDTestShare", "Dev: " + plug.toString());

                                    Log.d("BDShareDevice", "Items: " + items.toString());
                                    Log.d("BDShareDevice", "Items Size: " + items.size());


                                    if (plug.getLocation().getName() != "null" && plug.getLocation().getName() != null) {
                                        // hasDuplicate is true for a case-insensitive match in any
                                        // map, so the plug is appended to every list whose key
                                        // matches.
                                        if (hasDuplicate(plug.getLocation().getName(), items)) {
                                            for (Map<String, List<Object>> map : items) {
                                                for (Map.Entry<String, List<Object>> entry : map.entrySet()) {
                                                    if (plug.getLocation().getName().equalsIgnoreCase(entry.getKey())) {
                                                        entry.getValue().add(plug);
                                                        Log.d("BDShareDevice", "Updating ITEM Content: " + (String)entry.getKey() + " - " + entry.getValue());
                                                    }
                                                }
                                            }
                                        } else {
                                            Log.d("BDShareDevice", "Inserting into MAP: " + plug.getLocation().getName() + " - " + restPlug);
                                            // A new location gets its own map appended to items,
                                            // and its header title was recorded above.
                                            restMap.put(plug.getLocation().getName(), restPlug);
                                            items.add(restMap);
                                        }
                                    } else {
                                        // Plugs without a usable location name join every list
                                        // keyed SHARED, if one exists; otherwise they are not
                                        // shown.
                                        for (Map<String, List<Object>> map : items) {
                                            for (Map.Entry<String, List<Object>> entry : map.entrySet()) {
                                                if (entry.getKey().equalsIgnoreCase("SHARED")) {
                                                    List<Object> ll = new ArrayList<>();
                                                    entry.getValue().add(plug);
                                                    Log.d("BDShareDevice", "Updating ITEM Content: " + (String)entry.getKey() + " - " + entry.getValue());
                                                }
                                            }
                                        }

                                    }

                                }
                            }

                        } catch (Exception e) {

                            // A failure with one plug closes the activity's dialog and the loop
                            // continues with the next plug.
                            mainActivity.dialog.dismiss();
                            Log.d("BDPowerToggle", "Loading own devices ERROR 1... " + e.toString());
                            Log.d("BDShareDevice", "Error -> " + e.toString());
                            e.printStackTrace();
                        }

                    }
                }
            }
        } catch (Exception e) {
            // An error outside the per-plug handling also closes the dialog, and a failure while
            // closing it is ignored.
            try {

                mainActivity.dialog.dismiss();

            } catch (Exception e1) {

            }
            Log.d("BDPowerToggle", "Loading own devices ERROR 2... " + e.toString());

            Log.d("BDShareDevice", "Error --> " + e.toString());
        }

    }
    /**
     * Waits one second on a Timer thread, then on the UI thread clears isFetching, notifies the
     * list, closes the activity's progress dialog and cancels the timer.
     */
    public void startDelayedRefresh(){
        Log.d("BDPowerToggle", "Starting delayed refresh... ");

        final Timer timer = new Timer();


        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Nothing is refreshed if the fragment has been detached by the time the delay
                // ends.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        isFetching = false;
                        adapter.notifyDataSetChanged();
                        mainActivity.dialog.dismiss();
                        // Cancelling ends the Timer's background thread after this single run.
                        timer.cancel();

                    }
                });
            }
        }, 1000);
    }
    /**
     * Can be called from Bluetooth or network threads, since the notify is posted to the main
     * looper; it also clears isFetching so the next reload is allowed.
     */
    public void refreshPage() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing the flag here ends the reload guard once the list has been redrawn.
                    isFetching = false;
                    adapter.notifyDataSetChanged();
                    Log.d("UI THREAD", "I am the UI thread");
                } catch (Exception e) {
                    Log.d("UI THREAD", "ERROR");
                    e.printStackTrace();
                }

            }
        };
        mainHandler.post(myRunnable);


    }


    /**
     * Adapter for the six drawer rows. It is built with plugNavItems and also reads that field
     * directly when binding, so both refer to the same list.
     */
    class PlugListAdapter extends BaseAdapter{
        Context plugContext;
        ArrayList<PlugItem> mPlugItems;
        public PlugListAdapter(Context context, ArrayList<PlugItem> plugItems)
        {
            plugContext = context;
            mPlugItems = plugItems;
        }

        @Override
        public int getCount() {
            return mPlugItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mPlugItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0; handlers use the row position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // A recycled row view is reused, and only a missing one is inflated, with no parent
            // attached.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)plugContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.plug_menu_item, null);

            }

            TextView title = (TextView)vi.findViewById(R.id.title);
            TextView subtitle = (TextView)vi.findViewById(R.id.subtitle);
            ImageView icon = (ImageView)vi.findViewById(R.id.icon);

            // Every bind rereads the entry at this position, so a set() on plugNavItems followed
            // by a notify shows the new subtitle.
            title.setText(plugNavItems.get(position).mTitle);
            subtitle.setText(plugNavItems.get(position).mSubTitle);
            icon.setImageResource(plugNavItems.get(position).mIcon);

            return vi;
        }
    }
}
