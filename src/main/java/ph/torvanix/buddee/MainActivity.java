/*
 * Hosts the dashboard for a customer's smart plugs: a two-tab pager (plug list and summary), a
 * navigation drawer, a sliding detail panel and two toolbar menus. getAllDevices reloads the plug
 * list from the server on every resume and refresh, merges owned and shared devices, and
 * renderPlugs writes them into the local database and the live list held by SmartPlugs before the
 * BLE service is asked to connect plugs. doMQTT and mqttForSharedDevices open AWS IoT MQTT clients
 * whose messages come back either as an ACTION_PROCESS_MQTT broadcast or as a delayed device
 * reload. mReceiver is registered from onResume until onPause and handles those broadcasts
 * together with BLE characteristic reads, so plug deletion, PIN checks and firmware notices only
 * complete while this screen is in front. Sign-out, access-token checks, invitation tokens and
 * version checks are further server calls, several of which can end in endSession.
 */
package ph.torvanix.buddee;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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
import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.github.mikephil.charting.charts.BarChart;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.majeur.cling.ClingManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import cz.msebera.android.httpclient.Header;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.Services.AuthService;
import ph.torvanix.buddee.Services.PlugService;
import ph.torvanix.buddee.Services.SharingService;
import ph.torvanix.buddee.ble.SmartPlugBleService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.ble.Utils;
import ph.torvanix.buddee.buynow.BuyNow;
import ph.torvanix.buddee.dummy.DummyContent;
import ph.torvanix.buddee.editplug.EditLocationActivity;
import ph.torvanix.buddee.graph.DayAxisFormatter;
import ph.torvanix.buddee.model.Customer;
import ph.torvanix.buddee.model.Location;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.rest.CICRestClient;
import ph.torvanix.buddee.screens.About;
import ph.torvanix.buddee.screens.AdvanceActivity;
import ph.torvanix.buddee.screens.HelpCenter;
import ph.torvanix.buddee.screens.PlugMenuActivity;
import ph.torvanix.buddee.screens.PushCatcherActivity;
import ph.torvanix.buddee.screens.Settings;
import ph.torvanix.buddee.screens.SignUp;
import ph.torvanix.buddee.screens.WebView;
import ph.torvanix.buddee.setup.PlugPowerState;
import ph.torvanix.buddee.tutorial.AddPlugTutorial;
import ph.torvanix.buddee.tutorial.OnOffTutorial;
import ph.torvanix.buddee.tutorial.PlugDetailsTutorial;

/**
 * All the fragment and spinner callbacks this class promises by implementing these interfaces are
 * empty at the bottom of the class, so calls from the tutorial, BuyNow and summary fragments into
 * the activity have no effect here; the real coupling with the fragments goes through
 * plugsFragment, AddFragment and SharedPreferences flags instead.
 */
public class MainActivity extends AppCompatActivity
        implements
        SummaryFragment.OnListFragmentInteractionListener,
        AddPlugTutorial.OnFragmentInteractionListener,
        OnOffTutorial.OnFragmentInteractionListener,
        BuyNow.OnFragmentInteractionListener,
        PlugDetailsTutorial.OnFragmentInteractionListener,
        AdapterView.OnItemSelectedListener {
    /**
     * Broadcast action strings. ACTION_PROCESS_MQTT is both sent by the doMQTT message callback
     * and matched by mReceiver through the resume filter, so both sides depend on this one
     * constant; changing its value is safe only because both read it from here.
     */
    public static final String
            ACTION_FW_FAILED =
            "com.tio.ble.ACTION_FAILED",
            ACTION_FW_SUCCESS =
                    "com.tio.ble.ACTION_SUCCESS",
            ACTION_PROCESS_MQTT =
                    "com.tio.ble.ACTION_PROCESS_MQTT";

    private GoogleApiClient client;
    //MARK: - References
    FloatingActionButton fab;
    ImageButton ibLazada;
    android.support.v7.widget.Toolbar toolbar2;
    /**
     * The plug the detail panel and the panel's options menu act on. mReceiver points it at
     * whichever live plug matches the device_id extra of an incoming broadcast, and the
     * more-options, advanced, delete and edit actions read it without a null check, so they expect
     * a plug to have been chosen before the user reaches them.
     */
    public SmartPlug model;
    ListView mDrawerList;
    SlidingUpPanelLayout slideLayout;
    ArrayAdapter<String> periodAdapter;
    private DrawerLayout mDrawerLayout;
    PlugsFragment plugsFragment;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /* A {@link ViewPager} that shall be attached to the {@link SectionsPagerAdapter} */
    private ViewPager mViewPager;
    TextView location, locationAddress, horsepower, hourly, daily, monthly, applianceTxt, applianceDesc,
            totalSpent, hourlyLabel, dailyLabel, monthlyLabel, wifiSSID, weekly, weeklyLabel;
    /**
     * Customer id taken from the stored Customer once in onCreate; it keys the device reload, the
     * MQTT event topic, the shared-device subscription started from a POWER_STATE read and the
     * sign-out request body.
     */
    String refresh_custid;
    BarChart mChart;
    DayAxisFormatter xAxisFormatter;
    Spinner periodSpinner, typeSpinner;
    List<String> periodList = new ArrayList<>();
    LinearLayout profileBox;
    /**
     * Name of the preferences file holding the tutorial triggers, appOpenCounter and the pending
     * invitation token (hasToken, jwtToken) read by processToken; it is a separate file from the
     * default preferences, the session file and PREFS_FILENAME.
     */
    public static final String PREF_COUNTER = "ph.torvanix.counter";
    private static final String START_TUTORIAL_KEY = "show_tutorial";
    private SharedPreferences mSharedPreferences;
    Menu menu2,refresh_menu;
    ImageView action_set;
    MenuItem refresh,addplug, sharing;
    private ClingManager mClingManager;
    /**
     * Request code for the Settings screen. onActivityResult acts only on this code, so screens
     * started with request code 1 (plug menu, support, advanced, usage history, add device) return
     * without any effect on this activity.
     */
    final private int REQUEST_CODE_SETTINGS = 0;
    private Context context;
    /**
     * 1 while the sliding panel is open or moving, 0 when it is collapsed or hidden. onBackPressed
     * reads it to choose between collapsing the panel and shutting the app down through close().
     */
    int collapsed = 0;
    Switch schedToggle;
    int scheduleState;

    ProgressDialog dialog,signout;
    ArrayList<NavItem> mNavItems = new ArrayList<NavItem>();
    /**
     * Client built by doMQTT for the customer's event topic. Each doMQTT call replaces it after
     * closeMQTT has disconnected the previous one; until the first doMQTT it is null, so a
     * closeMQTT before then only logs the exception from disconnect.
     */
    AWSIotMqttManager mqttManager;
    /**
     * mqttForSharedDevices' clients, one per customer id, apart from doMQTT's, so doMQTT closes
     * only its own.
     */
    final Map<String, AWSIotMqttManager> sharedMqttManagers = new HashMap<>();
    final BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
    int flag = 0;
    /** The dashboard now open; Settings closes its MQTT link on deactivation. */
    public static MainActivity current;

    /**
     * Builds the screen and starts the data links. Order matters: the Customer is read from
     * DBManager before its id and names are used, the second toolbar's menu is inflated before its
     * first item gets a listener, and doMQTT runs near the end because it builds its topic from
     * refresh_custid and the callbacks of processToken call plugsFragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        current = this;
        Fabric.with(this, new Crashlytics());
        Log.d("BUDDEETEST", "MAIN ACTIVITY OPENED");
        Log.d("test", "MAIN ACTIVITY OPENED");
        // A launch that carries click_action may open PushCatcherActivity before the dashboard is
        // built. When type is missing it becomes "none" and nothing opens; when type is set but
        // DBManager finds no plug for device_id, plug is null and nothing opens either. Only both
        // a type and a stored plug lead to the new screen.
        if (getIntent().getStringExtra("click_action")!=null){
            String type = getIntent().getStringExtra("type");
            String deviceId = getIntent().getStringExtra("device_id");
            Log.d("test", "Setting Smartplug");
            SmartPlug plug = new SmartPlug();
            if (type!= null){
                plug=DBManager.getInstance().getSmartPlug(deviceId);
            } else {
                type = "none";
            }
            Log.d("test", "Setting Activity");
            if (!type.equalsIgnoreCase("none") && plug != null){
                Log.d("test", "TRIGGER CREATED");
                // PushCatcherActivity receives the event type from the intent, the serial and room
                // name from the stored plug, and the customer id exactly as it arrived in the
                // launch intent, without comparing it to the signed-in customer.
                Intent activity = new Intent(this, PushCatcherActivity.class);
                activity.putExtra("TYPE", type);
                activity.putExtra("PLUG_SERIAL", plug.getDeviceSerial());
                activity.putExtra("USER_ID", getIntent().getStringExtra("customer_id"));
                activity.putExtra("PLUG_NAME", plug.getRoomName());
                startActivity(activity);
            }
        }
        Log.d("test", "RECENT TOKEN : " + FirebaseInstanceId.getInstance().getToken());

        // Progress dialog shared by the reload ("Refreshing...") and delete ("Deleting Plug...")
        // flows. It cannot be cancelled by the user, so each flow relies on one of its callbacks,
        // catches or the 5-second timer in getAllDevices to dismiss it.
        dialog=new ProgressDialog(this);
        dialog.setCancelable(false);
        plugsFragment=new PlugsFragment();
        final Customer customer = DBManager.getInstance().getCustomer();
        setContentView(R.layout.activity_main);
        // customer must not be null here: its id, name, email and both name initials are read
        // below without checks, so an empty database at this point ends onCreate with an
        // exception.
        refresh_custid=customer.getCustomerId();
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarBlue));
        }
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mClingManager = new ClingManager(this);
        slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        toolbar2 = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar2);

        // toolbar2 is not the support action bar, so its menu is filled by hand from main_options;
        // item 0 of that menu is given its listener right after, which assumes main_options puts
        // the more-options entry first.
        menu2 = toolbar2.getMenu();

        getMenuInflater().inflate(R.menu.main_options,menu2);

        // Opens PlugMenuActivity for model's device id with request code 1; model must already be
        // chosen by a broadcast or the panel flow, otherwise getDeviceId is called on null and the
        // click throws.
        menu2.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem arg0) {
                Log.d("EventTracker", "tapped_more_options");
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                mFirebaseAnalytics.logEvent("tapped_more_options", null);
                Intent intent=new Intent(getApplicationContext(),PlugMenuActivity.class);
                intent.putExtra("deviceId",model.getDeviceId());
                startActivityForResult(intent,1);
                return true;
            }
        });
        slideLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("ALPHA", "onPanelSlide , offset" + slideOffset);
                // Any drag movement marks the panel open at once, before a state change arrives,
                // so Back pressed mid-drag collapses the panel instead of closing the app.
                collapsed = 1;
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i("ALPHA", "onPanelStateChanged " + newState);
                // Collapsed and hidden count as closed; every other state (expanded, anchored,
                // dragging) counts as open. Example: dragging up to ANCHORED sets collapsed to 1
                // and logs tapped_device_plug; returning to COLLAPSED sets it back to 0.
                collapsed = (newState == SlidingUpPanelLayout.PanelState.COLLAPSED || newState == SlidingUpPanelLayout.PanelState.HIDDEN) ? 0 : 1;
                if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    Log.d("EventTracker", "tapped_device_plug");
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                    mFirebaseAnalytics.logEvent("tapped_device_plug", null);
                    SmartPlug plug=model;
                    if(plug!=null) {
                        Log.d("DESC", "Setting data");
                    }else {
                        Log.d("DESC", "Plug is null");
                    }
                }else if(newState==SlidingUpPanelLayout.PanelState.EXPANDED){
                    if (model != null && model.getDevice() != null && model.getDevice().getBleGatt() != null) {
                        Log.d("BLE", "Reading WIFI credentials");
                    }
                }


            }
        });
        // Tapping the dimmed area outside the panel collapses it and sets collapsed directly
        // rather than waiting for onPanelStateChanged, so Back right after the tap already closes
        // the app.
        slideLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                collapsed = 0;
            }
        });
        /**
         * Build custom action bar with toolbar
         */
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerList = (ListView) findViewById(R.id.navList);
        // The adapter keeps a reference to mNavItems, so the rows added just after still appear
        // when the list is drawn; the click positions handled below depend on this insertion
        // order.
        DrawerListAdapter adapter = new DrawerListAdapter(this, mNavItems);
        mDrawerList.setAdapter(adapter);
        // Insertion order fixes the drawer positions used in the item click listener: 0 portal, 1
        // external services page, 2 help, 3 about, 4 sign out. Inserting a row here shifts every
        // later branch.
        mNavItems.add(new NavItem("Buddee Portal", R.drawable.icon_buddee));
        mNavItems.add(new NavItem("AC Services", R.drawable.sc_icon_repair));
        mNavItems.add(new NavItem("Help Center", R.drawable.icon_help));
        mNavItems.add(new NavItem("About Us", R.drawable.info));
        mNavItems.add(new NavItem("Sign Out", R.drawable.exit));

        TextView nm = (TextView) findViewById(R.id.name_placeholder);
        TextView usr = (TextView) findViewById(R.id.userName);
        TextView desc = (TextView) findViewById(R.id.desc);
        usr.setText(customer.getName());
        desc.setText(customer.getEmail());
        // Builds the two-letter avatar text from the first character of first and last name; a
        // first name starting with A and a last name starting with R give "AR". An empty first or
        // last name makes substring throw here.
        String initialLastname = customer.getLastname().substring(0,1);
        nm.setText(customer.getFirstname().substring(0,1)+initialLastname);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Drawer toggle without accessibility strings (0, 0). onPostCreate syncs its icon state,
        // and the default branch of onOptionsItemSelected lets it open and close the drawer from
        // the home button.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }
        };
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 hands an external web address to any app that handles ACTION_VIEW;
                // positions 0, 2 and 3 open screens of this app, and 4 only shows the sign-out
                // confirmation through logoutUser rather than signing out at once.
                if (position == 0) {
                    Log.d("EventTracker", "tapped_my_buddee_portal");
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                    mFirebaseAnalytics.logEvent("tapped_my_buddee_portal", null);
                    Intent intent = new Intent(MainActivity.this, WebView.class);
                    intent.putExtra("Portal","Portal");
                    startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://teko.ph/aircon-cleaning-services"));
                    startActivity(intent);

                } else if (position == 2) {
                    Intent intent = new Intent(MainActivity.this, HelpCenter.class);
                    startActivity(intent);
                }else if (position == 3) {
                    Log.d("EventTracker", "tapped_about");
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                    mFirebaseAnalytics.logEvent("tapped_about", null);
                    Intent intent = new Intent(MainActivity.this, About.class);
                    startActivity(intent);

                } else if (position == 4) {
                    Log.d("EventTracker", "tapped_logout");
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                    mFirebaseAnalytics.logEvent("tapped_logout", null);

                    logoutUser();
                }

            }
        });


        // Create the adapter that returns the plugs fragment.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        // Pages come from SectionsPagerAdapter, whose instantiateItem keeps plugsFragment bound to
        // the fragment that is actually on page 0, including after the activity is recreated.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Swaps the refresh item's behaviour by page: on the plug page the fab shows and refresh
        // only reloads devices; on the summary page the fab hides and refresh loses its listener,
        // so a tap falls through to onOptionsItemSelected, whose default branch does nothing for
        // it. refresh_menu comes from onCreateOptionsMenu and must exist before the first page
        // change.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                if(i==0){
                    fab.setVisibility(fab.VISIBLE);
                    // This listener replaces the one set in onCreateOptionsMenu, so after the user
                    // comes back to the plug page a refresh no longer calls processToken or
                    // doMQTT, and returning true ends menu handling there.
                    refresh_menu.getItem(1).setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    Log.d("PLUG REFRESH", "CLICKED");
                                    Log.d("REFRESH CUST ID", refresh_custid);
                                    getAllDevices(refresh_custid);
                                    return true;
                                }
                            }
                    );
                }else if(i==1){
                    fab.setVisibility(fab.INVISIBLE);
                    refresh_menu.getItem(1).setOnMenuItemClickListener(null);

                }
                Log.d("TEST", "FIRST INSTANCE OF ACTIVITY");
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        // The tab titles come from getPageTitle, "Smart Plugs" and "Summary", in the pager's page
        // order.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // fab is assigned after the page listener that uses it was attached; this works because
        // that listener only runs on a later page change, not during setup.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("EventTracker", "tapped_support");
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                mFirebaseAnalytics.logEvent("tapped_support", null);

                // Opens the same WebView screen as the drawer's portal entry but with a different
                // extra, with request code 1, so the result is ignored by onActivityResult.
                Intent intent = new Intent(getApplicationContext(), WebView.class);
                intent.putExtra("Olark", "Olark");
                startActivityForResult(intent,1);
            }
        });
        // App Indexing client; onStart connects it and starts a view action from
        // getIndexApiAction, and onStop ends that action and disconnects.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        profileBox = (LinearLayout) findViewById(R.id.profileBox);
        profileBox.setClickable(true);
        profileBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("EventTracker", "tapped_profile_settings");
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                mFirebaseAnalytics.logEvent("tapped_profile_settings", null);
                Intent intent = new Intent(MainActivity.this, Settings.class);
                // Started with REQUEST_CODE_SETTINGS so that an OK result from Settings shuts the
                // app down in onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_SETTINGS);
            }
        });

        // Handles a pending invitation token and opens the event MQTT link once at creation;
        // processToken runs again on every resume and both run again from the refresh menu item.
        processToken();
        doMQTT();
        if (getIntent().getStringExtra("firmware_update")!=null){
            plugsFragment.startCounter(getIntent().getStringExtra("serial"),120000);
        }
    }

    /**
     * Drops every live plug's GATT link and every shared-device MQTT client, then empties the map
     * so that a later mqttForSharedDevices call starts without stale entries. Each shared
     * disconnect has its own try, so one failing client does not stop the others.
     */
    @Override
    protected void onDestroy() {
        // Plugs without a device object or without a GATT object have no BLE link to close and are
        // skipped.
        for (SmartPlug plug: SmartPlugs.getInstance().getBleDevices()){
            if (plug.getDevice()!=null){
                if (plug.getDevice().getBleGatt()!=null){
                    plug.getDevice().getBleGatt().disconnect();
                }
            }
        }
        for (AWSIotMqttManager sharedMqttManager : sharedMqttManagers.values()) {
            try {
                sharedMqttManager.disconnect();
            } catch (Exception e) {
                Log.e("BDmqttShared", "Disconnect error.", e);
            }
        }
        sharedMqttManagers.clear();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }


    /**
     * Adds the add and refresh items and a "share from others" item whose attached intent opens
     * devicesFromOthers without a listener. refresh_menu keeps this menu so the page listener can
     * later swap item 1's listener; the code assumes item 0 is add and item 1 is refresh, in
     * inflation order.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_add,menu);
        getMenuInflater().inflate(R.menu.main_refresh,menu);

        refresh_menu=menu;

        refresh=menu.findItem(R.id.refresh);

        addplug=menu.findItem(R.id.menu_add);
        sharing=menu.add(R.string.share_from_others).setIntent(new Intent(this, ph.torvanix.buddee.deviceSharing.devicesFromOthers.class));

        refresh_menu.getItem(0).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Log.d("EventTracker", "tapped_add_device");
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                        mFirebaseAnalytics.logEvent("tapped_add_device", null);

                        // closemqtt
                        closeMQTT();
                        Intent intent1 = new Intent(getApplicationContext(), PlugPowerState.class);
                        startActivityForResult(intent1, 1);

                        // Returning false lets the menu framework also deliver the item to
                        // onOptionsItemSelected, where this id reaches the default branch and is
                        // passed on to the drawer toggle and the superclass.
                        return false;
                    }
                }


        );



        refresh_menu.getItem(1).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Log.d("EventTracker", "tapped_refresh_dashboard");
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                        mFirebaseAnalytics.logEvent("tapped_refresh_dashboard", null);
                        // Full refresh: reload devices, retry any pending invitation token, and
                        // rebuild the event MQTT client, which disconnects the previous client
                        // first.
                        getAllDevices(refresh_custid);
                        processToken();
                        doMQTT();
                        Log.d("DEV_BLE", "getAllDevices");
                        return false;
                    }
                }


        );

        return true;

    }


    /**
     * Handles the panel's options menu; advanced, delete and edit read model without checking it,
     * so they need a selected plug, while daily_usage does not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                break;
            case R.id.advanced:
                Intent intent = new Intent(this, AdvanceActivity.class);
                intent.putExtra("deviceId",model.getDeviceId());
                startActivityForResult(intent, 1);
                break;

            // Deletion is a BLE round trip: the thread below writes an encrypted fixed reset
            // string to the plug's CUSTOMER_ID characteristic and then reads that characteristic
            // back; mReceiver's CUSTOMER_ID branch decrypts the value, compares it with the same
            // string and only then unlinks the plug on the server and deletes it locally. The
            // dialog stays up until that branch or the catch dismisses it.
            case R.id.delete:

                dialog.setMessage("Deleting Plug...");
                dialog.show();
                // The waits below run off the main thread, which delivers the receiver that
                // releases the lock.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("BluetoothNeedFix", "Checking if there is bluetooth connectivity");
                            // Waits up to 10 seconds for configureWifiLock; the boolean result of
                            // tryAcquire is not checked, so the write goes ahead after the limit
                            // whether or not the lock was obtained.
                            SmartPlugBleService.configureWifiLock.tryAcquire(10,TimeUnit.SECONDS);
                            //write-command
                            String resetString = "1234567890";
                            // The value is encrypted with model's PIN over a length of 16. If
                            // model has no device, no GATT object or no CUSTOMER_ID entry in
                            // charMap, the resulting exception goes to the catch, which dismisses
                            // the dialog and ends the attempt.
                            BluetoothGattCharacteristic charFW = model.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.CUSTOMER_ID.toString()));
                            charFW.setValue(SmartPlugs.encryptData(resetString, 16, model.getPin()));
                            model.getDevice().getBleGatt().writeCharacteristic(charFW);

                            Log.d("BluetoothNeedFix", "Plug Char:" + model.getDevice().getBleGatt().toString());
                            // The second wait separates the write from the read; mReceiver's
                            // CUSTOMER_ID branch releases the lock when the read result arrives,
                            // which also lets this thread's wait end early on a later attempt.
                            SmartPlugBleService.configureWifiLock.tryAcquire(10,TimeUnit.SECONDS);
                            // The read targets the CUSTOMER_ID characteristic held in SmartPlugs'
                            // configureModel, not the one in model's own map, but is issued on
                            // model's GATT; the result is handled in mReceiver's CUSTOMER_ID
                            // branch.
                            model.getDevice().getBleGatt().readCharacteristic(SmartPlugs.getInstance().configureModel.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.CUSTOMER_ID.toString())));

                        } catch (Exception ex){
                            ex.printStackTrace();
                            dialog.dismiss();
                        }
                    }
                }).start();


                break;

            case R.id.daily_usage:
                intent = new Intent(this, UsageHistoryList.class);
                startActivityForResult(intent, 1);
                break;

            case R.id.edit:
                Log.d("DEVICE SERIAL AND NAME",model.getDeviceSerial()+" "+model.getDeviceName());
                Intent intent1 = new Intent(this, EditLocationActivity.class);
                intent1.putExtra("deviceId",model.getDeviceId().toString());
                startActivity(intent1);
                // mReceiver is unregistered while the edit screen is in front. onPause then tries
                // to unregister it again and its empty catch absorbs the error for a receiver that
                // is no longer registered; onResume registers it again on return.
                unregisterReceiver(mReceiver);
                break;


            default:
                // Any other item, including the home button, is offered to the drawer toggle
                // first; when the toggle handles it the event is logged and consumed, otherwise
                // the superclass handles it.
                if (mDrawerToggle.onOptionsItemSelected(item)) {
                    Log.d("EventTracker", "tapped_burger_menu");
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                    mFirebaseAnalytics.logEvent("tapped_burger_menu", null);

                    return true;

                }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the view action reported to the App Indexing API for this page; onStart and onStop
     * each build a new one to start and end.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    /**
     * Back collapses an open sliding panel; otherwise close() stops the BLE service, clears the
     * plug lists and finishes this activity with the ones below it in the task, instead of
     * returning to an earlier screen.
     */
    @Override
    public void onBackPressed() {
        if (collapsed == 1) {
            slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            close();
        }
    }

    /**
     * Each resume checks the app version, retries any invitation token, registers mReceiver and
     * reloads devices, so coming back from any child screen triggers a server reload with the
     * "Refreshing..." dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PageTracker", "Dashboard_Page");
        checkAppVersion(this);
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Dashboard_Page", "Dashboard");
        Log.d("TEST", "Main Activity has resumed");
        Log.d("BluetoothNeedFixing", "MainPage has resumed, BLE Services state change");
        // The filter covers BLE data reads, Bluetooth adapter state, plugs lacking a PIN, MQTT
        // events and two Wi-Fi changes. The Wi-Fi intents carry no device_id and match no branch
        // of mReceiver, so they pass through without effect.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.tio.ble.ACTION_AVAILABLE");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.tio.ble.ACTION_PLUG_NO_PIN");
        filter.addAction(ACTION_PROCESS_MQTT);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);


        processToken();
        // Registration lasts until onPause, so ACTION_PROCESS_MQTT broadcasts and BLE results sent
        // while another screen is in front never reach this receiver and are not replayed later.
        registerReceiver(mReceiver, filter);
        getAllDevices(refresh_custid);




    }


    @Override
    protected void onPause() {
        super.onPause();

        try {
            // The empty catch covers the case where the edit action already unregistered the
            // receiver before the activity paused.
            unregisterReceiver(mReceiver);
        }catch (Exception ex){

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings screen finished with OK: close the app
        if (requestCode == REQUEST_CODE_SETTINGS && resultCode == RESULT_OK) {
            close();
        }
    }

    /**
     * Central handler for every broadcast in the resume filter. It first points model at the live
     * plug named by device_id, then processes MQTT events, which need no model, returns if no plug
     * is selected, and finally handles BLE characteristic data, Bluetooth adapter changes and the
     * no-PIN notice. A receiver registered this way runs on the main thread, so its dialogs are
     * shown directly.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d("BluetoothNeedFixing", "Broadcast Receiver for Bluetooth");
            final String device_id = intent.getStringExtra("device_id");
            Log.e("MREC", "device id from broadcast : " + device_id);

            // A broadcast naming a device moves model to the live plug with that id, compared
            // without case. When model is null each comparison is wrapped so a plug without an id
            // is skipped; when no live plug matches, model keeps its previous value.
            if (device_id != null) {
                if (model==null){
                    for (SmartPlug plug: SmartPlugs.getInstance().getBleDevices()){
                        try {
                            if (plug.getDeviceId().equalsIgnoreCase(device_id)){
                                model=plug;
                                break;
                            }
                        }catch (Exception ex){
                            Log.d("MREC","Error broadcast receiver");
                        }

                    }
                } else {
                    if (!model.getDeviceId().equalsIgnoreCase(device_id)){
                        for (SmartPlug plug: SmartPlugs.getInstance().getBleDevices()){
                            if (plug.getDeviceId().equalsIgnoreCase(device_id)){
                                model = plug;
                                break;
                            }
                        }
                    }
                }

            }
            // MQTT events are JSON with a serial and a type. "status" carries wifi_status ("ON"
            // becomes 1, anything else 0) and power_status; "ota" carries status SUCCESS, ONGOING
            // or FAILED. Example: type ota with status FAILED stores OUTDATED as the firmware
            // status and asks for a "Firmware update failed!" prompt.
            if (action.equalsIgnoreCase(ACTION_PROCESS_MQTT)){
                final String mqttMsg = intent.getStringExtra("mqttmsg");
                Log.d("BDmqtt", "broadcast received message is : " + mqttMsg);



                try {
                    JSONObject object = new JSONObject(mqttMsg);
                    Log.d("BDmqtt", "object is : " + object.toString());
                    // sp is the stored plug with this serial. If none exists it is null, the first
                    // use below throws, and the outer catch only logs, so neither the list refresh
                    // nor a prompt happens for that event.
                    Realm defaultInstance = Realm.getDefaultInstance();
                    final SmartPlug sp = defaultInstance.where(SmartPlug.class)
                            .equalTo("deviceSerial", object.getString("serial"))
                            .findFirst();
                    // treat type as a condition for deciding on how to process the packet
                    String promptMessage = "nomsg";
                    if (object.getString("type").equalsIgnoreCase("status")) {
                        final int wifistat;

                        if (object.getString("wifi_status").equalsIgnoreCase("ON")) {
                            wifistat = 1;
                        } else {
                            wifistat = 0;
                        }
                        final String powerstat = object.getString("power_status");
                        // Realm objects may only be changed inside a write transaction, so both
                        // fields are set in one executeTransaction on this thread's default
                        // instance.
                        defaultInstance.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                sp.setWifiStatus(wifistat);
                                sp.setPowerState(powerstat);
                            }
                        });

                        Log.d("gad-test", "Setting Live Values");
                        // Live plugs whose serial matches receive the same Wi-Fi and power values
                        // through DBManager, alongside the stored record changed above.
                        for (SmartPlug pl : SmartPlugs.getInstance().getBleDevices()) {
                            Log.d("gad-test", "smartplug found modifying firmware, wifi and powerstate");
                            if (pl.getDeviceSerial().toString().equalsIgnoreCase(object.getString("serial"))) {
                                DBManager.getInstance().setWifiStatus(pl, wifistat);
                                DBManager.getInstance().setPowerState(pl, powerstat);
                            }
                        }

                    } else if (object.getString("type").equalsIgnoreCase("ota")) {
                        Log.d("mqttb-test", "SmartPlug firmware status : " + sp.getFirmwareStatus());
                        Log.d("mqttb-test", "SmartPlug firmware update status : " + object.getString("status"));
                        String firmware_status_update = "";
                        // SUCCESS counts only when the stored status is not already LATEST, so a
                        // repeated success event neither rewrites the record nor prompts again;
                        // ONGOING updates the status without a prompt; FAILED resets it to
                        // OUTDATED and prompts. Any other status value changes nothing.
                        if (object.getString("status").equalsIgnoreCase("SUCCESS") && !sp.getFirmwareStatus().equalsIgnoreCase("LATEST")) {
                            defaultInstance.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    sp.setFirmwareStatus("LATEST");
                                }
                            });
                            firmware_status_update = "LATEST";
                            promptMessage = "Your Smart Plug for "+sp.getRoomName()+" is now updated.";

                        } else if (object.getString("status").equalsIgnoreCase("ONGOING")) {
                            firmware_status_update = "ONGOING";
                            defaultInstance.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    sp.setFirmwareStatus("ONGOING");
                                }
                            });
                        } else if (object.getString("status").equalsIgnoreCase("FAILED")){
                            defaultInstance.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    sp.setFirmwareStatus("OUTDATED");
                                }
                            });
                            firmware_status_update = "OUTDATED";
                            promptMessage = "Firmware update failed! Please try again.";
                        }

                        // Only a status that one of the three cases set is written to the live
                        // plug; a repeated event leaves its firmware status as it is.
                        for (SmartPlug pl : SmartPlugs.getInstance().getBleDevices()) {
                            Log.d("gad-test", "smartplug found modifying firmware, wifi and powerstate");
                            if (!firmware_status_update.isEmpty() && pl.getDeviceSerial().toString().equalsIgnoreCase(object.getString("serial"))) {
                                DBManager.getInstance().setFirmwareStatus(pl, firmware_status_update);
                            }
                        }
                    }

                    Log.d("test","broadcast for refresh received - running plugs fragment refresh");
                    // Runs for every MQTT event that parsed and had a stored plug, whatever its
                    // type, before any prompt is shown.
                    plugsFragment.checkForNewUIChanges();
                    Log.d("test", "prompt message : " + promptMessage);



                    // A prompt appears only when an ota case set a message and no showPrompt
                    // dialog is still marked active; showPrompt sets builderStatus to "active"
                    // until its OK button is tapped.
                    if (!promptMessage.equalsIgnoreCase("nomsg") && builderStatus!="active"){
                        showPrompt("Firmware Update Notice", promptMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }


            // Everything after this needs a selected plug, so without one (no device_id match now
            // and none chosen before) the broadcast ends here, including Bluetooth adapter and
            // no-PIN events.
            if (model == null) {
                return;
            }
            if (action.equals("com.tio.ble.ACTION_AVAILABLE")) {
                Log.d("BluetoothNeedFixing", "SmartPlugBleService.ACTION_DATA_AVAILABLE");

                final String uuidMessage = intent.getStringExtra("uuid");

                // The uuid extra names which plug characteristic was read. Most branches release
                // the lock that the BLE code holds for that read, so a missing release leaves the
                // waiting side blocked until its own time limit.
                if (uuidMessage != null) {

                    if (uuidMessage.equalsIgnoreCase(SmartPlugs.plugCharacteristics.WIFI_MAC_ADDRESS.toString())) {
                        // A Wi-Fi MAC address read completes that step; readPlugDetails is
                        // released for whoever waits on it.
                        SmartPlugBleService.readPlugDetails.release();
                    } else  if (uuidMessage.equalsIgnoreCase(SmartPlugs.plugCharacteristics.POWER_STATE.toString())) {
                        Log.d("BUDDEEFW","Plug is booting...");
                        try{
                            Log.d("BUDDEEFW","Trying to subscribe to MQTT");
                            doMQTT();

                            mqttForSharedDevices(refresh_custid);
                            Log.d("BUDDEEFW","Subscribe success!");
                        }catch (Exception ex) {
                            Log.d("BUDDEEFW", "Failed to subscribe to MQTT");
                        }
                        plugsFragment.checkForNewUIChanges();
                        SmartPlugBleService.readPlugDetails.release();
                    } else if (uuidMessage.equalsIgnoreCase(SmartPlugs.plugCharacteristics.CUSTOMER_ID.toString())) {
                        SmartPlugBleService.configureWifiLock.release();
                        byte[] value = intent.getByteArrayExtra("data");
                        String customer = (String) SmartPlugs.decryptData(value,false,model.getPin());
                        Log.d("MREC","CUSTOMER ID:"+customer);
                        // A match means the plug took the reset value: the BLE link and live entry
                        // are dropped, the server is asked to unlink, and the stored plug is
                        // deleted. Any other value leaves everything as it was and only hides the
                        // dialog.
                        if (customer.equals("1234567890")){
                            Log.d("DELETE","SUCCESS");
                            try {
                                // Another wait of up to 5 seconds on the same lock before
                                // disconnecting; any exception while disconnecting or removing is
                                // logged and the unlink and local delete still follow.
                                SmartPlugBleService.configureWifiLock.tryAcquire(5, TimeUnit.SECONDS);
                                model.getDevice().getBleGatt().disconnect();
                                SmartPlugs.getInstance().getBleDevices().remove(model);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The stored record is read by device id before it is deleted, so its
                            // customer id and serial can go into the unlink request; without a
                            // stored record no request is sent and only the UI is updated.
                            final SmartPlug plugToDelete = DBManager.getInstance().getSmartPlug(model.getDeviceId());
                            if (plugToDelete!=null) {
                                try {
                                    Calendar c1 = Calendar.getInstance(Locale.getDefault());
                                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                                    Log.d("DF",sdf1.toString());
                                    // date_updated is today's local date written with the
                                    // yyyy-MM-dd pattern.
                                    String strDateUpdated = sdf1.format(c1.getTime());
                                    Log.d("STRING DF",strDateUpdated);
                                    final JSONObject unlinkJSON = new JSONObject();
                                    unlinkJSON.put("user_id", plugToDelete.getCustomerId());
                                    unlinkJSON.put("serial", plugToDelete.getDeviceSerial());
                                    unlinkJSON.put("date_updated", strDateUpdated);

                                    int h=11;
                                    int m=12;
                                    int s=13;
                                    String offsetH=":";
                                    String time_updated=h+offsetH+m+offsetH+s;
                                    unlinkJSON.put("time_updated",time_updated);
                                    Log.d("JSON OBJECT",unlinkJSON.toString());

                                    // API 23 and above use PlugService.UnlinkDevice, older
                                    // versions CICRestClient.UnlinkDevice; both record the
                                    // deletion with DBManager.addDeletedPlug on success and only
                                    // log on failure.
                                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                                        Log.d("BUDDEE", "Unlink Device");

                                        PlugService.UnlinkDevice(context, unlinkJSON, new PlugService.OKHttpNetwork() {
                                            @Override
                                            public void onSuccess(JSONObject response) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            DBManager.getInstance().addDeletedPlug(unlinkJSON.getString("user_id"), unlinkJSON.getString("serial"), unlinkJSON.getString("date_updated"), unlinkJSON.getString("time_updated"));
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }


                                                    }
                                                });

                                            }

                                            @Override
                                            public void onFailure() {
                                                Log.d("BUDDEE", "onFailure:Unlink Device");

                                            }
                                        });




                                    }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                                        CICRestClient.UnlinkDevice(MainActivity.this,unlinkJSON, new JsonHttpResponseHandler(){
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                super.onSuccess(statusCode, headers, response);
                                                Log.d("UNLINK API","OK");
                                                try {
                                                    DBManager.getInstance().addDeletedPlug(unlinkJSON.getString("user_id"), unlinkJSON.getString("serial"), unlinkJSON.getString("date_updated"), unlinkJSON.getString("time_updated"));
                                                }catch (Exception ex){
                                                    ex.printStackTrace();
                                                }

                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                                Log.d("UNLINK FAILED", String.valueOf(statusCode)+" error RESPONSE: "+errorResponse);
                                            }
                                        });
                                    }




                                } catch (Exception e) {
                                    Log.d("UNLINK ERROR", e.toString());
                                    dialog.dismiss();
                                }
                                // The local plug is deleted right after the unlink request is
                                // sent, without waiting for its answer, so it disappears even when
                                // the server call later fails.
                                DBManager.getInstance().deletePlug(plugToDelete);
                            }
                            // Hiding the dialog, closing the panel and refreshing the list
                            // complete the delete from the user's side.
                            dialog.dismiss();
                            slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            plugsFragment.checkForNewUIChanges();

                        } else {
                            Log.d("DELETE","FAILED");
                            dialog.dismiss();
                        }
                    } else if (uuidMessage.equalsIgnoreCase(SmartPlugs.plugCharacteristics.DATETIME.toString())) {
                        SmartPlugBleService.readPlugDetails.release();
                        if (model!=null){
                            Log.d("DATETIME IS", (String)SmartPlugs.decryptData(intent.getByteArrayExtra("data"), false, model.getPin()));
                        }

                    } else if (uuidMessage.equalsIgnoreCase(SmartPlugs.plugCharacteristics.SERIAL_NUMBER.toString())) {
                        // Serial read after the user typed a PIN in plugsFragment: the data is
                        // decrypted with that PIN, and a non-empty, printable result means the PIN
                        // was correct. When no PIN was typed the branch does nothing, not even
                        // releasing readPlugDetails.
                        if (plugsFragment.currentpin!=null && plugsFragment.currentpin!=null) {
                            String plugSerial = (String) SmartPlugs.decryptData(intent.getByteArrayExtra("data"),false, plugsFragment.currentpin);
                            Log.d("test", "The serial is " + plugSerial);
                            if (!TextUtils.isEmpty(plugSerial) && Utils.isAsciiPrintable(plugSerial)) {
                                // the serial decrypted with the entered PIN: store the PIN
                                Log.d("test", "valid pin model is : " + model.toString());
                                // The PIN is stored through three calls: DBManager on the plug
                                // object, DBManager against the plug's serial, and the application
                                // object. currentpin is cleared so a later serial read needs a new
                                // entry.
                                SmartPlug selectedPlug = model;
                                DBManager.getInstance().setSmartPlugPin(selectedPlug, plugsFragment.currentpin);
                                DBManager.getInstance().setPlugPin(selectedPlug, selectedPlug.getDeviceSerial(), plugsFragment.currentpin);
                                ((SmartCoolApplication) getApplication()).setPin(selectedPlug, plugsFragment.currentpin);
                                plugsFragment.currentpin = null;

                                model.isConnecting = false;
                                plugsFragment.checkForNewUIChanges();
                            } else { //if input is invalid pin
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                TextView title = new TextView(MainActivity.this);
                                title.setText("Bluetooth pairing request");
                                title.setGravity(Gravity.CENTER);
                                title.setTextSize(20);
                                title.setTextColor(Color.BLACK);
                                title.setTypeface(Typeface.DEFAULT_BOLD);
                                title.setPadding(0, 30, 0, 0);
                                builder.setCustomTitle(title);

                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                }

                                );
                                builder.setMessage("Incorrect PIN. Please try again!");
                                AlertDialog dialog1 = builder.create();
                                try {
                                    model.isConnecting = false;
                                    dialog1.show();
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                model.getDevice().getBleGatt().disconnect();
                                plugsFragment.checkForNewUIChanges();
                            }

                            // Released for both outcomes, after the PIN has been stored or the
                            // link dropped.
                            SmartPlugBleService.readPlugDetails.release();
                        }

                    }

                }

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only STATE_ON acts: the list is refreshed and SmartPlugBleService is started
                // with ACTION_CONNECT_PLUGS; turning on, turning off and off are ignored. This
                // branch is reached only when a plug is selected.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        break;

                    case BluetoothAdapter.STATE_ON:
                        Log.d("Ble is ON", "OK");
                        Log.d("BluetoothNeedFixing", "BLUETOOTH IS ON");

                        Intent OKintent = new Intent(getApplicationContext(), SmartPlugBleService.class);
                        OKintent.setAction(SmartPlugBleService.ACTION_CONNECT_PLUGS);
                        plugsFragment.checkForNewUIChanges();
                        startService(OKintent);
                        break;
                }
            } else if (action.equals("com.tio.ble.ACTION_PLUG_NO_PIN")){
                Log.d("test", "PLUG NO PIN NOTIFICATION RECEIVED");
                // pinnotifyFlag lets the no-PIN notice appear at most once per activity instance;
                // it is not reset anywhere in this class.
                if (pinnotifyFlag==false){
                    pinnotifyFlag = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    TextView title = new TextView(MainActivity.this);
                    title.setText("Oops!");
                    title.setGravity(Gravity.CENTER);
                    title.setTextSize(20);
                    title.setTextColor(Color.BLACK);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    title.setPadding(0, 30, 0, 0);
                    builder.setMessage("There are plugs that are not paired yet. Please manually connect the device.")
                            .setCustomTitle(title).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }

            }




        }
    };

    /**
     * Set by the first ACTION_PLUG_NO_PIN broadcast handled in mReceiver.
     */
    private boolean pinnotifyFlag = false;

    /**
     * Stops the BLE service, empties each plug list inside plugsFragment's items, then finishes
     * this activity with those below it. items is walked as a list of maps from a String to a list
     * of objects; any other element type fails the cast.
     */
    private void close() {
        getApplicationContext().stopService(new Intent(getApplicationContext(), SmartPlugBleService.class));
        Iterator iterator=plugsFragment.items.iterator();
        while (iterator.hasNext()){

            for (Map.Entry<String,List<Object>> item:((Map<String,List<Object>>)iterator.next()).entrySet()){
                item.getValue().clear();
            }
        }
        finishAffinity();
    }


    //MARK: - Retrieve all devices upon opening Main Activity
    public void getAllDevices(final String customer_id) {

        // Reloads the plug list for customer_id. The access token is checked first,
        // "Refreshing..." shows for at most 5 seconds, and every live plug is marked stale and the
        // list redrawn before the request. API 23 and above use PlugService with renderPlugs;
        // older versions use CICRestClient with their own inline sync.
        checkAccessToken();
        dialog.setMessage("Refreshing...");
        try {
            dialog.show();
            // The Handler posts to the main looper; after 5000 ms the dialog is dismissed even
            // when no response has come, and dismissing a dialog that is already hidden has no
            // effect.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 5000);
        }
        catch (Exception ex){
            Log.d("BDDevices", "dialog Error: " + ex.toString());
        }

        Log.d("BluetoothNeedFixing", "Refreshing Device Bluetooth");
        Log.d("BDDevices", "Get All Devices - MainActivity");
        try {
            JSONObject[] jsonObject = new JSONObject[1];
            jsonObject[0] = new JSONObject();
            Log.i("test", "customer id : " + customer_id);
            SharedPreferences mSharedPreferences = getSharedPreferences("session", MODE_PRIVATE);
            // The API token comes from the separate "session" preferences, with "1234" used when
            // no session_id is stored.
            String api_token = mSharedPreferences.getString("session_id", "1234");
            for (SmartPlug plug : SmartPlugs.getInstance().getBleDevices()) {
                Log.d("gad-test", "set device status to stale");
                plug.isStale = true;
            }
            try {
                plugsFragment.checkForNewUIChanges();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Build.VERSION_CODES.M is 23, so this branch and the else-if below together cover
            // every OS version.
            if (Build.VERSION.SDK_INT>=23){
                Log.d("BUDDEE", "GetAllDevices");
                PlugService.getAllDevices(this, customer_id, api_token, new PlugService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        dialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("BDDevices", "Response: " + response.toString());

                                try {
                                    // device holds only the customer's own plugs; shared_device is
                                    // read further down. An empty own list triggers the add-plug
                                    // tutorial and the BuyNow check even when shared plugs exist.
                                    JSONArray device_array = response.getJSONArray("device");
                                    if (device_array.length() > 0) {
                                        Log.d("BDDevices", "Devices Found!");

                                        // Shared Preferences for Key Counters
                                        SharedPreferences mSharedPreferences = getSharedPreferences(PREF_COUNTER, MODE_PRIVATE);

                                        // The on/off tutorial opens once when onOffTutorialTrigger
                                        // is true; the flag is cleared before the fragment is
                                        // added, so the next reload does not show it again.
                                        if (mSharedPreferences.contains("onOffTutorialTrigger") && mSharedPreferences.getBoolean("onOffTutorialTrigger", false)) {
                                            SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();
                                            mSharedPreferencesEditor.putBoolean("onOffTutorialTrigger", false);
                                            mSharedPreferencesEditor.apply();
                                            Log.d("PageTracker", "Tutorial_ControlPlug_Page");
                                            FirebaseAnalytics.getInstance(getApplicationContext()).setCurrentScreen(MainActivity.this, "Tutorial_ControlPlug_Page", "Registration");
                                            AddFragment(OnOffTutorial.newInstance(), R.id.tutorial_container);
                                        }

                                    } else {
                                        Log.d("BDDevices", "No Devices Found!");
                                        // Shared Preferences for Key Counters
                                        SharedPreferences mSharedPreferences = getSharedPreferences(PREF_COUNTER, MODE_PRIVATE);


                                        // The first empty reload creates addPlugTutorialTrigger as
                                        // true; once a value is stored, true or false, this code
                                        // leaves it alone.
                                        if (mSharedPreferences.contains("addPlugTutorialTrigger")) {
                                            Log.d("BDTutorialTrigger", "addPlugTutorialTrigger...TRUE");
                                        } else {
                                            Log.d("BDTutorialTrigger", "addPlugTutorialTrigger...FALSE");
                                            SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();
                                            mSharedPreferencesEditor.putBoolean("addPlugTutorialTrigger", true);
                                            mSharedPreferencesEditor.apply();
                                            Log.d("BDTutorialTrigger", "addPlugTutorialTrigger...NOW BEING TRIGGERED");
                                        }
                                        // shown while the trigger holds (its "Got it" clears it), once at a time
                                        if (mSharedPreferences.getBoolean("addPlugTutorialTrigger", true)
                                                && getSupportFragmentManager().findFragmentById(R.id.tutorial_container) == null) {
                                            AddFragment(AddPlugTutorial.newInstance(), R.id.tutorial_container);
                                        }
                                        // appOpenCounter is only read and reset here: at 5 or more
                                        // it goes back to 0, the event is logged and the BuyNow
                                        // dialog opens. Example: a stored 5 gives one dialog, and
                                        // the count starts again from 0.
                                        if (mSharedPreferences.getInt("appOpenCounter", 0) >= 5) {

                                            SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();
                                            mSharedPreferencesEditor.putInt("appOpenCounter", 0);
                                            Log.d("BDAppOpenCounter", "appOpenCounter: " + 0);
                                            mSharedPreferencesEditor.apply();
                                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this.getApplicationContext());
                                            String eventName = "Marketing_Merchant_Page";
                                            Log.d("EventTracker", eventName);
                                            mFirebaseAnalytics.logEvent(eventName, null);

                                            FragmentManager fm = MainActivity.this.getSupportFragmentManager();
                                            BuyNow fragmentCoinsForBalance = BuyNow.newInstance();
                                            fragmentCoinsForBalance.show(fm, "test");
                                        }



                                    }

                                    Log.i("test", "get devices result : " + response.toString());


                                    // Own devices are tagged isShared "false" and shared ones
                                    // "true" before merging, own ones first, so renderPlugs can
                                    // record which serials are shared. A response without
                                    // shared_device throws before renderPlugs runs, and nothing is
                                    // synced for it.
                                    JSONArray arrayForDevices = new JSONArray();
                                    try {
                                        JSONArray table_own = response.getJSONArray("device");
                                        JSONArray table_shared = response.getJSONArray("shared_device");
                                        //merge two tables

                                        for (int i = 0; i < table_own.length(); i++) {
                                            //this is ours device
                                            table_own.getJSONObject(i).put("isShared", "false");
                                            arrayForDevices.put(table_own.getJSONObject(i));
                                        }

                                        for (int i = 0; i < table_shared.length(); i++) {
                                            //this is shared dev
                                            table_shared.getJSONObject(i).put("isShared", "true");
                                            arrayForDevices.put(table_shared.getJSONObject(i));
                                        }

                                        Log.d("JSON ARRAY LENGTH", String.valueOf(arrayForDevices.length()));
                                        // renderPlugs creates or updates each stored plug, adds
                                        // new ones to the live list and removes live plugs whose
                                        // serial is absent from the merged array.
                                        renderPlugs(arrayForDevices, customer_id);
                                    } catch (JSONException e) {
                                        Log.d("gg JSON ERROR", e.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d("gg EXCEPTION ERROR", e.toString());
                                    }

                                    try {
                                        plugsFragment.checkForNewUIChanges();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("BDDevices", "Error:" + e.toString());
                                }
                            }
                        });

                    }

                    @Override
                    public void onFailure() {
                        Log.d("sps-test", "get device ERROR UI");
                        // On a failed request every live plug is un-staled and stored with Wi-Fi
                        // status 0, the user is warned about the connection, and the BLE service
                        // is started with ACTION_CONNECT_PLUGS.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                dialog.dismiss();
                                Realm realm = Realm.getDefaultInstance();
                                for (final SmartPlug dev : SmartPlugs.getInstance().getBleDevices()) {
                                    Log.d("gad-test", "set device status to stale");
                                    dev.isStale = false;
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            dev.setWifiStatus(0);
                                        }
                                    });

                                }
                                try {

                                    plugsFragment.checkForNewUIChanges();
                                    showPrompt("Warning", "Please check your internet connection");
                                    Intent OKintent = new Intent(getApplicationContext(), SmartPlugBleService.class);
                                    OKintent.setAction(SmartPlugBleService.ACTION_CONNECT_PLUGS);
                                    startService(OKintent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    }
                });

            }else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
                // Older-version path: syncs only the own device array, inline rather than through
                // renderPlugs, then redraws and starts the BLE connect service.
                CICRestClient.GetAllDevice(customer_id, api_token, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        Log.i("test", "get devices result : " + String.valueOf(statusCode)+response.toString());


                        JSONArray array = new JSONArray();
                        try {
                            array = response.getJSONArray("device");
                            Log.d("JSON ARRAY LENGTH", String.valueOf(array.length()));
                        } catch (JSONException e) {
                            Log.d("gg JSON ERROR", e.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("gg EXCEPTION ERROR", e.toString());
                        }
                        // serials collects each response serial in order; an entry whose parsing
                        // failed before the serial was read stays null. The list is compared after
                        // the loop to find live plugs no longer on the account.
                        String[] serials = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            boolean wifi_status = false;
                            int wifistate = 0;

                            JSONObject obj = new JSONObject();
                            try {
                                obj = array.getJSONObject(i);
                                serials[i] = obj.getString("serial").toString();
                                Log.d("gad-test", "JSON OBJECT FOR " + i + " : " + obj.toString());
                                SmartPlug curr_plug = DBManager.getInstance().getSmartPlugBySerial(obj.getString("serial"));

                                if (curr_plug == null) {
                                    Log.d("gad-test", "Smartplug instance is null");
                                    // Inserts a colon after every pair of characters except the
                                    // last pair: "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6", which
                                    // is then upper-cased for storage.
                                    String bl_mac = obj.getString("bl_mac_address").replaceAll("..(?!$)", "$0:");
                                    Log.d("gad-test", "bl_mac: " + bl_mac.toString());

                                    if (obj.getString("wifi_state").equals("ON")) {
                                        Log.d("test", "WIFI STATE : ON");
                                        wifistate = 1;
                                        wifi_status = true;
                                    }
                                    Log.d("gad-test", "wifistate: " + wifistate);

                                    // customer_id must parse as an integer, or Integer.parseInt
                                    // throws and this device is skipped by the catch at the end of
                                    // the loop body.
                                    curr_plug = DBManager.getInstance()
                                            .setNewSmartPlug(Integer.parseInt(customer_id), obj.getString("model"),
                                                    bl_mac.toUpperCase(), obj.getString("room_name"), obj.getString("serial"),
                                                    obj.getString("name"), wifistate, 0, obj.getString("power_state"), obj.getString("firmware"));
                                    Log.d("gad-test", "smartPlug: " + curr_plug.toString());

                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    try {
                                        // date_of_purchase must match yyyy-MM-dd; a parse failure
                                        // skips only the appliance details, and the new plug
                                        // itself is kept.
                                        Date date = simpleDateFormat.parse(obj.getString("date_of_purchase").toString());
                                        System.out.println(date);

                                        DBManager.getInstance()
                                                .setNewSmartPlugAppliance(curr_plug,
                                                        obj.getString("appliance_model").toString(),
                                                        obj.getString("appliance_brand").toString(),
                                                        obj.getString("misc").toString(),
                                                        obj.getString("appliance_type").toString(),
                                                        obj.getString("appliance_name").toString(), date);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.d("gad-test", "Smartplug instance is not null");
                                    if (obj.getString("wifi_state").equals("ON")) {
                                        Log.d("gad-test", "WIFI STATE : ON");
                                        wifistate = 1;
                                        wifi_status = true;
                                    }

                                    // A plug stored as ONGOING whose server firmware value has
                                    // moved on gets a notice: LATEST means the update worked, any
                                    // other value is reported as a failure.
                                    if (curr_plug.getFirmwareStatus().equalsIgnoreCase("ONGOING") && !obj.getString("firmware").equalsIgnoreCase("ONGOING")) {
                                        String message = "";
                                        if (obj.getString("firmware").toString().equalsIgnoreCase("LATEST")){
                                            message = "Your Smart Plug for "+curr_plug.getRoomName()+" is now updated.";
                                        } else {
                                            message = "Firmware update failed! Please try again.";
                                        }

                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        });
                                        TextView title = new TextView(MainActivity.this);
                                        title.setText("Firmware Update Notice");
                                        title.setGravity(Gravity.CENTER);
                                        title.setTextSize(20);
                                        title.setTextColor(Color.BLACK);
                                        title.setTypeface(Typeface.DEFAULT_BOLD);
                                        title.setPadding(0, 30, 0, 0);
                                        builder.setCustomTitle(title);
                                        builder.setMessage(message);
                                        builder.show();
                                    }
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    try {
                                        Log.d("gad-test", "Updating Plug Details");
                                        Date date = simpleDateFormat.parse(obj.getString("date_of_purchase").toString());
                                        // Stored details are updated only when the date parses;
                                        // the argument order here puts appliance name before
                                        // appliance type, the reverse of setNewSmartPlugAppliance.
                                        DBManager.getInstance().setSmartPlugDetails(curr_plug,
                                                obj.getString("room_name"),
                                                obj.getString("appliance_model").toString(),
                                                obj.getString("appliance_brand").toString(),
                                                obj.getString("misc").toString(),
                                                obj.getString("appliance_name").toString(),
                                                obj.getString("appliance_type").toString(),
                                                wifistate,
                                                obj.getString("firmware").toString(),
                                                date
                                        );

                                        Log.d("gad-test", "Updated Plug Details");
                                    } catch (ParseException e) {
                                        Log.e("gad-test", "ERROR ON PARSING");
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        Log.e("gad-test", "EXEPTION : " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                    Log.d("gad-test", "Setting Live Values");
                                    // Live plugs with this serial receive the server's firmware,
                                    // Wi-Fi and power values through DBManager.
                                    for (SmartPlug pl : SmartPlugs.getInstance().getBleDevices()) {
                                        Log.d("gad-test", "smartplug found modifying firmware, wifi and powerstate");
                                        if (pl.getDeviceSerial().toString().equalsIgnoreCase(obj.getString("serial"))) {
                                            DBManager.getInstance().setFirmwareStatus(pl, obj.getString("firmware"));
                                            DBManager.getInstance().setWifiStatus(pl, wifistate);
                                            DBManager.getInstance().setPowerState(pl, obj.getString("power_state"));
                                        }
                                    }

                                }


                                // Locations are matched on name, street, province and city. A
                                // match gets its address rewritten; no match creates a new
                                // Location for this plug. Example: street "X St", city "Y",
                                // province "Z" give the address "X St Y Z Philippines".
                                Location current_location = DBManager.getInstance().
                                        getLocation(obj.getString("location_name"), obj.getString("street"), obj.getString("province"), obj.getString("city"));
                                if (current_location == null) {
                                    Log.d("gad-test", "Set New Location Set");
                                    Location loc = new Location();
                                    loc.setCity(obj.getString("city"));
                                    loc.setProvince(obj.getString("province"));
                                    loc.setName(obj.getString("location_name"));
                                    loc.setStreet(obj.getString("street"));
                                    loc.setAddress(obj.getString("street") + " " + obj.getString("city") + " " + obj.getString("province") + " Philippines");
                                    Log.d("gad-test", "set new location");
                                    DBManager.getInstance().setSmartPlugLocation(curr_plug, loc);
                                } else {
                                    Log.d("gad-test", "Set Old Location");
                                    String fullAddress = obj.getString("street") + " " + obj.getString("city") + " " + obj.getString("province") + " Philippines";
                                    DBManager.getInstance().setLocationDetails(current_location, current_location.getName(),
                                            obj.getString("city"),
                                            obj.getString("street"),
                                            obj.getString("province"),
                                            fullAddress);
                                }

                                // Both branches add the plug unless it is already in the live
                                // list, so a refresh does not add duplicates.
                                if (SmartPlugs.getInstance().getBleDevices().contains(curr_plug)) {
                                    Log.d("gad-test", "Smartplug already in live list");
                                } else if (wifi_status) {
                                    SmartPlugs.getInstance().getBleDevices().add(curr_plug);

                                } else {
                                    SmartPlugs.getInstance().getBleDevices().add(curr_plug);
                                }
                            } catch (JSONException e) {
                                Log.d("JSON-ERROR", e.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("EXCEPTION-ERROR", e.toString());
                            }


                        }

                        // After the loop every live plug is un-staled; a plug whose serial is
                        // missing from the response is disconnected when its btStatus is 1,
                        // recorded through DBManager.addDeletedPlug with zero date and time
                        // strings, and removed from the live list.
                        for (SmartPlug dev : new ArrayList<>(SmartPlugs.getInstance().getBleDevices())) {
                            try {
                                Log.d("gad-test", dev.getRoomName().toString());
                                dev.isStale = false;
                                if (!Arrays.asList(serials).contains(dev.getDeviceSerial().toString())) {
                                    Log.d("test", "Plug should be deleted : " + dev.getRoomName().toString());
                                    if (dev.getBtStatus()==1){
                                        dev.getDevice().getBleGatt().disconnect();
                                    }
                                    DBManager.getInstance().addDeletedPlug(customer_id, dev.getDeviceSerial(), "0000-00-00", "00:00:00");
                                    // A copy is walked, so the plug can be removed from the live
                                    // list here.
                                    SmartPlugs.getInstance().getBleDevices().remove(dev);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            plugsFragment.checkForNewUIChanges();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        Intent OKintent = new Intent(getApplicationContext(), SmartPlugBleService.class);
                        OKintent.setAction(SmartPlugBleService.ACTION_CONNECT_PLUGS);
                        startService(OKintent);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        try {
                            Log.i("GET ALL DEVICE ERROR", errorResponse.toString());
                            if (errorResponse.getString("message").equalsIgnoreCase("PASSWORD HAS BEEN UPDATED. PLEASE LOGIN AGAIN")) {
                                showPromptLogout("", errorResponse.getString("message"));
                            }
                        } catch (Exception e) {
                            Log.i("GET ALL DEVICE ERROR 2", e.toString());
                        }
                        try {
                            plugsFragment.checkForNewUIChanges();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent OKintent = new Intent(getApplicationContext(), SmartPlugBleService.class);
                        OKintent.setAction(SmartPlugBleService.ACTION_CONNECT_PLUGS);

                        dialog.dismiss();
                        startService(OKintent);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A non-JSON error body is forwarded with a null JSON object;
                        // errorResponse.toString() then throws inside the first try, which only
                        // logs, and the rest of the JSON handler still runs.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
            }

        }catch (Exception ex){
            Log.d("GET ALL DEVICE API FAIL",ex.toString());
            dialog.dismiss();
        }
    }

    /**
     * True only when an active network exists and reports itself connected; endSession uses it to
     * decide whether to contact the server before leaving.
     */
    private boolean CheckInternetConnection(Context context) {
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo siminfo = cManager.getActiveNetworkInfo();
        return siminfo != null && siminfo.isConnected();
    }


    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Preferences file holding the session:LoggedOut flag written by logoutUser and the
     * jwt_access_token sent by checkAccessToken.
     */
    final String PREFS_FILENAME = "ph.torvanix.buddee.prefs";


    /**
     * Each call closes the previous MQTT manager (closeMQTT, on this UI thread) and creates a
     * fresh one with a random client id, so each event reaches the receiver once.
     */
    public void doMQTT() {
        Log.d("test", "CONNECTING TO MQTT");
        // runOnUiThread runs its task at once when called on the main thread, so from here the
        // disconnect reaches the old client before mqttManager is replaced below.
        closeMQTT();
        // MQTT CLIENT INITIATION

        String clientId = UUID.randomUUID().toString();
        String endpoint = getResources().getString(R.string.iot_buddeeendpoint);
        String customerSpecificEndpoint = getResources().getString(R.string.iot_certid);
        String keystorename = getResources().getString(R.string.iot_keystorepass);
        String subtopic ="SmartCoolApp/update/"+refresh_custid+"/event";


        // mqttdevflag "1" switches the certificate id, the topic prefix and, below, the keystore
        // resource; any other value keeps the default set. Example: customer id 42 with the flag
        // gives the topic BuddeeApp/update/42/event.
        if (getResources().getString(R.string.mqttdevflag).equalsIgnoreCase("1")){
            customerSpecificEndpoint = getResources().getString(R.string.iot_buddeecertid);
            subtopic ="BuddeeApp/update/"+refresh_custid+"/event";
        }
        Log.d("BDmqtt", "Topic: " + subtopic);
        // MQTT Client
        mqttManager = new AWSIotMqttManager(clientId, endpoint);
        // Set keepalive to 10 seconds.  Will recognize disconnects more quickly but will also send
        // MQTT pings every 10 seconds.
        mqttManager.setKeepAlive(10);

        // Set Last Will and Testament for MQTT.  On an unclean disconnect (loss of connection)
        // AWS IoT will publish this message to alert other clients.
        AWSIotMqttLastWillAndTestament lwt = new AWSIotMqttLastWillAndTestament("my/lwt/topic",
                "Android client lost connection", AWSIotMqttQos.QOS0);
        mqttManager.setMqttLastWillAndTestament(lwt);


        try {
            Log.d("mqtt-test", "getting Keystore...");
            // The default keystore resource is opened first and replaced when the dev flag is set,
            // closing the first stream; the finally block closes whichever stream is in use once
            // the keystore is built or fails.
            InputStream stream = getResources().openRawResource(R.raw.androidmqtt);
            if (getResources().getString(R.string.mqttdevflag).equalsIgnoreCase("1")) {
                stream.close();
                stream = getResources().openRawResource(R.raw.buddeeappdev);
            }

            Log.d("mqtt-test", "certificate id : "+customerSpecificEndpoint);
            final KeyStore keystore;
            try {
                keystore = AWSIotKeystoreHelper.getIotKeystore(customerSpecificEndpoint,
                        stream, keystorename);
            } finally {
                stream.close();
            }

            // start connect in activity that contains topic data
            final String doMQTTs = subtopic;
            // connect returns before the link is up; the topic is subscribed only on the Connected
            // status, and the callback subscribes again each time the client reports Connected
            // after a reconnect.
            mqttManager.connect(keystore, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status,
                                            final Throwable throwable) {
                    Log.d("mqtt-test", "Status = " + String.valueOf(status));
                    if(status == AWSIotMqttClientStatus.Connecting) {
                        Log.e("mqtt-test", "Connecting to MQTT.");
                    } else if(status == AWSIotMqttClientStatus.Connected){
                        Log.e("mqtt-test", "Connected to MQTT.");
                        mqttManager.subscribeToTopic(doMQTTs, AWSIotMqttQos.QOS0,
                                new AWSIotMqttNewMessageCallback() {
                                    @Override
                                    public void onMessageArrived(final String topic, final byte[] data) {
                                        try {
                                            // Each message is decoded as UTF-8 and rebroadcast as
                                            // ACTION_PROCESS_MQTT with the text in mqttmsg,
                                            // handing the work to mReceiver on the main thread;
                                            // while this activity is paused nothing here receives
                                            // it.
                                            String message = new String(data, "UTF-8");
                                            Log.d("mqtt-test", "   Topic: " + topic);
                                            Log.d("mqtt-test", " Sending Broadcast Message: " + message);
                                            Intent intent = new Intent(ACTION_PROCESS_MQTT);
                                            intent.setAction(ACTION_PROCESS_MQTT);
                                            intent.putExtra("mqttmsg", message);
                                            sendBroadcast(intent);

                                        } catch (UnsupportedEncodingException e) {
                                            Log.e("mqtt-test", "Message encoding error.", e);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e("mqtt-test", "error : "+e.getMessage());
                                        }
                                    }
                                });
                    } else if (status == AWSIotMqttClientStatus.Reconnecting) {
                        if (throwable != null) {
                            Log.e("mqtt-test", "Connection error.", throwable);
                        }
                    } else if (status == AWSIotMqttClientStatus.ConnectionLost) {
                        if (throwable != null) {
                            Log.e("mqtt-test", "Connection error.", throwable);
                        }
                    } else {
                        Log.e("mqtt-test", "Disconnected.");
                    }
                }
            });
        } catch (Exception e) {
            Log.e("BDmqtt", "An error occurred retrieving cert/key from keystore.", e);
        }
    }

    /**
     * Opens a separate MQTT client on the switch topic for customerId. A message not tagged with
     * this customer's own id triggers a device reload 4 seconds later on the main thread. A new
     * call for the same customerId replaces only that id's earlier client, keeping others
     * subscribed.
     */
    public void mqttForSharedDevices(final String customerId) {
        Log.d("BDmqttShared", "CONNECTING TO MQTT FOR SHARED");

        // mySerial holds the signed-in customer's id from DBManager; it is used both to recognise
        // self-triggered messages and as the id for the reload.
        final String mySerial = DBManager.getInstance().getCustomer().getCustomerId();
        // MQTT CLIENT INITIATION
        String clientId = UUID.randomUUID().toString();
        String endpoint = getResources().getString(R.string.iot_buddeeendpoint);
        String customerSpecificEndpoint = getResources().getString(R.string.iot_certid);
        String keystorename = getResources().getString(R.string.iot_keystorepass);
        // Example: customerId 42 gives BuddeeApp/cortexToggle/42/switch; the dev flag changes the
        // certificate id and keystore but leaves this topic the same.
        String subtopic2 ="BuddeeApp/cortexToggle/"+customerId+"/switch";
        if (getResources().getString(R.string.mqttdevflag).equalsIgnoreCase("1")){
            customerSpecificEndpoint = getResources().getString(R.string.iot_buddeecertid);
            subtopic2 ="BuddeeApp/cortexToggle/"+customerId+"/switch";
        }

        String subtopic = "BuddeeApp/cortexToggle/"+mySerial+"/switch";


        Log.d("BDmqttShared", " Topic 2: " + subtopic2);
        // MQTT Client; only the previous client for this same customer id is replaced, so the
        // topics of other owners stay subscribed.
        AWSIotMqttManager previous = sharedMqttManagers.remove(customerId);
        if (previous != null) {
            try {
                previous.disconnect();
            } catch (Exception e) {
                Log.e("BDmqttShared", "Disconnect error.", e);
            }
        }
        final AWSIotMqttManager sharedMqttManager = new AWSIotMqttManager(clientId, endpoint);
        sharedMqttManagers.put(customerId, sharedMqttManager);
        // Set keepalive to 10 seconds.  Will recognize disconnects more quickly but will also send
        // MQTT pings every 10 seconds.
        sharedMqttManager.setKeepAlive(10);

        // Set Last Will and Testament for MQTT.  On an unclean disconnect (loss of connection)
        // AWS IoT will publish this message to alert other clients.
        AWSIotMqttLastWillAndTestament lwt = new AWSIotMqttLastWillAndTestament("my/lwt/topic",
                "Android client lost connection", AWSIotMqttQos.QOS0);
        sharedMqttManager.setMqttLastWillAndTestament(lwt);

        try {
            InputStream stream = getResources().openRawResource(R.raw.androidmqtt);
            if (getResources().getString(R.string.mqttdevflag).equalsIgnoreCase("1")) {
                stream.close();
                stream = getResources().openRawResource(R.raw.buddeeappdev);
            }

            final KeyStore keystore;
            try {
                keystore = AWSIotKeystoreHelper.getIotKeystore(customerSpecificEndpoint,
                        stream, keystorename);
            } finally {
                stream.close();
            }
            // start connect in activity that contains topic data
            final String doMQTTs = subtopic2;
            sharedMqttManager.connect(keystore, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status,
                                            final Throwable throwable) {
                    Log.d("BDmqttShared", "Status = " + String.valueOf(status));

                    if(status == AWSIotMqttClientStatus.Connecting) {
                        Log.e("BDmqttShared", "Connecting to MQTT.");

                    } else if(status == AWSIotMqttClientStatus.Connected){

                        Log.e("BDmqttShared", "Connected to MQTT.");
                        sharedMqttManager.subscribeToTopic(doMQTTs, AWSIotMqttQos.QOS0,
                                new AWSIotMqttNewMessageCallback() {
                                    @Override
                                    public void onMessageArrived(final String topic, final byte[] data) {
                                        try {
                                            final String message = new String(data, "UTF-8");
                                            Log.d("BDmqttShared", " Topic: " + topic);
                                            Log.d("BDmqttShared", " Sending Broadcast Message: " + message);
                                            // A message equal to "TriggeredBy" plus this
                                            // customer's id, such as "TriggeredBy42", comes from
                                            // this account's own action and is ignored; any other
                                            // text schedules the reload.
                                            if (message.equalsIgnoreCase("TriggeredBy"+mySerial)){
                                                Log.d("BDmqttShared", "Triggered by this device... no need to refresh");
                                            } else {
                                                // A one-shot Timer waits 4000 ms, then hands
                                                // getAllDevices to the main thread; the timer is
                                                // cancelled after the reload so its background
                                                // thread ends.
                                                final Timer[] timer = new Timer[1];
                                                timer[0] = new Timer();
                                                timer[0].schedule(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                getAllDevices(mySerial);
                                                                timer[0].cancel();
                                                            }
                                                        });
                                                    }
                                                }, 4000);

                                            }

                                        } catch (UnsupportedEncodingException e) {
                                            Log.e("BDmqttShared", "Message encoding error.", e);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e("BDmqttShared", "error : "+e.getMessage());
                                        }
                                    }
                                });
                    } else if (status == AWSIotMqttClientStatus.Reconnecting) {
                        if (throwable != null) {
                            Log.e("BDmqttShared", "Connection error.", throwable);
                        }
                    } else if (status == AWSIotMqttClientStatus.ConnectionLost) {
                        if (throwable != null) {
                            Log.e("BDmqttShared", "Connection error.", throwable);
                        }
                    } else {
                        Log.e("BDmqttShared", "Disconnected.");

                    }
                }
            });
        } catch (Exception e) {
            Log.e("BDmqttShared", "An error occurred retrieving cert/key from keystore.", e);
        }
    }

    /**
     * Disconnects the current event client on the main thread. Called from the main thread the
     * task runs at once; from another thread it is queued and disconnects whatever mqttManager
     * holds when it runs. With no client yet, the exception is logged.
     */
    public void closeMQTT(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("mqtt-test","disconnecting mqtt");
                    mqttManager.disconnect();
                } catch (Exception e) {
                    Log.e("mqtt-test", "Disconnect error.", e);
                }
            }
        });
    }

    /**
     * Asks for confirmation first. Yes stores session:LoggedOut as true, shows the "Signing
     * out..." dialog and calls endSession; No only closes the question.
     */
    private void logoutUser () {
        signout = new ProgressDialog(this);
        signout.setCancelable(false);
        signout.setMessage("Signing out...");
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Are you sure you want to Sign Out?");
        builder.setPositiveButton("Yes",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                editor.putBoolean("session:LoggedOut", true);
                Log.d("APPSTAT", "LOGGING OUT...");
                editor.apply();
                dialog.dismiss();
                signout.show();
                endSession(MainActivity.this);
            }
        });
        builder.setNegativeButton("No",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                // Do nothing
                dialog.dismiss();
            }
        });
        TextView title = new TextView(this);
        title.setText("Sign Out");
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 30, 0, 0); // Not required
        builder.setCustomTitle(title);
        builder.show();

    }

    /**
     * Ends the session on every path: local Realm data is cleared through
     * DBManager.deleteRealmNoPins and the event MQTT client closed first. When online, the
     * Facebook login is cleared, BLE links dropped and the server told; whatever the server
     * answers, and also when offline, SignUp opens in a fresh task and this activity finishes.
     */
    public void endSession (final Context pageContext) {
        if (signout == null) {
            // Callers other than logoutUser, such as checkAccessToken, reach here without a
            // dialog, so one is created to give the dismiss calls below an object.
            signout = new ProgressDialog(this);
        }
        //delete Realm objects
        DBManager.getInstance().deleteRealmNoPins();
        closeMQTT();
        if (CheckInternetConnection(pageContext)) {

            //clear all existing FB sessions
            LoginManager.getInstance().logOut();

            // disconnect all ble plugs
            for(SmartPlug plug: SmartPlugs.getInstance().getBleDevices()){
                if (plug.getDevice() != null){
                    if (plug.getDevice().getBleGatt() != null){
                        plug.getDevice().getBleGatt().disconnect();
                    }
                }

            }

            // Logout user
            String androidId = android.provider.Settings.Secure.getString(pageContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            String device_token = androidId;
            try {
                final JSONObject signoutJSON = new JSONObject();
                signoutJSON.put("user_id", refresh_custid);
                signoutJSON.put("phone_id",device_token);
                signoutJSON.put("platform","ANDROID");
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {

                    AuthService.LogoutUser(pageContext,  signoutJSON, new AuthService.OKHttpNetwork() {
                        @Override
                        public void onSuccess(JSONObject response) throws JSONException {
                            runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  if (signout != null) {
                                                      if (signout.isShowing()) {
                                                          signout.dismiss();
                                                      }
                                                  }

                                                  Intent intent = new Intent(pageContext, SignUp.class);
                                                  // NEW_TASK with CLEAR_TASK replaces the whole task
                                                  // with SignUp, so Back cannot lead to the dashboard
                                                  // after signing out.
                                                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                          | Intent.FLAG_ACTIVITY_NEW_TASK
                                                          | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                  pageContext.startActivity(intent);
                                                  if (getParent() != null) {
                                                      getParent().setResult(RESULT_OK);
                                                  }
                                                  setResult(RESULT_OK);

                                                  finish();
                                              }
                                          });

                        }

                        @Override
                        public void onFailure() {
                            runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  // signout is set in logoutUser, or at the
                                                  // start of endSession when reached from
                                                  // elsewhere, e.g. checkAccessToken.
                                                  if (signout.isShowing()) {
                                                      signout.dismiss();
                                                  }
                                                  Intent intent = new Intent(pageContext, SignUp.class);
                                                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                          | Intent.FLAG_ACTIVITY_NEW_TASK
                                                          | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                  pageContext.startActivity(intent);
                                                  if (getParent() != null) {
                                                      getParent().setResult(RESULT_OK);
                                                  }
                                                  setResult(RESULT_OK);

                                                  finish();
                                              }
                                          });
                        }
                    });


                } else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
                    CICRestClient.logoutUser(pageContext, signoutJSON, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Log.d("test", "logout successfully processed");

                            signout.dismiss();
                            Intent intent = new Intent(pageContext, SignUp.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            pageContext.startActivity(intent);
                            if (getParent() != null) {
                                getParent().setResult(RESULT_OK);
                            }
                            setResult(RESULT_OK);

                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.d("test", "Logout HTTP Error Code : " + statusCode);
                            signout.dismiss();
                            Intent intent = new Intent(pageContext, SignUp.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            pageContext.startActivity(intent);
                            if (getParent() != null) {
                                getParent().setResult(RESULT_OK);
                            }
                            setResult(RESULT_OK);

                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
                }
            }catch(UnsupportedEncodingException e){
                // If building or sending the request throws, the dialog closes but no SignUp
                // screen opens, and the user stays on the dashboard with local data already
                // cleared.
                signout.dismiss();
                e.printStackTrace();
            }catch(Exception e)

            {
                signout.dismiss();
                e.printStackTrace();
            }


        }
        else //if no wifi or 3g
        {
            signout.dismiss();
            Intent intent = new Intent(pageContext, SignUp.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            pageContext.startActivity(intent);
            if (getParent() != null) {
                getParent().setResult(RESULT_OK);
            }
            setResult(RESULT_OK);

            finish();

        }
    }

    /**
     * "active" while a showPrompt or showRemotePrompt dialog waits for its OK, "inactive" after
     * OK, empty at start. Closing the dialog with Back or an outside tap skips the button listener
     * and leaves it "active", which keeps later MQTT firmware prompts from showing.
     */
    String builderStatus = "";
    /**
     * Shows a one-button dialog with a centred bold title view; only its OK button clears
     * builderStatus.
     */
    public void showPrompt(String title, String message){
        builderStatus = "active";
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                builderStatus = "inactive";
            }
        });



        TextView textViewTitle = new TextView(MainActivity.this);
        textViewTitle.setText(title);
        textViewTitle.setGravity(Gravity.CENTER);
        textViewTitle.setTextSize(20);
        textViewTitle.setTextColor(Color.BLACK);
        textViewTitle.setTypeface(Typeface.DEFAULT_BOLD);
        textViewTitle.setPadding(0, 30, 0, 0); // Not required
        builder.setCustomTitle(textViewTitle);

        builder.show();
    }

    /**
     * Used for the password-changed error: OK leads to the sign-out confirmation in logoutUser,
     * not straight to endSession.
     */
    private void showPromptLogout(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                logoutUser();
            }
        });



        TextView textViewTitle = new TextView(MainActivity.this);
        textViewTitle.setText(title);
        textViewTitle.setGravity(Gravity.CENTER);
        textViewTitle.setTextSize(20);
        textViewTitle.setTextColor(Color.BLACK);
        textViewTitle.setTypeface(Typeface.DEFAULT_BOLD);
        textViewTitle.setPadding(0, 30, 0, 0); // Not required
        builder.setCustomTitle(textViewTitle);

        builder.show();
    }

    /**
     * Syncs the merged device array into the database and the live list. Per device: record shared
     * serials, create the stored plug with appliance details when its serial is unknown or update
     * it when known, then match or create its Location. Newly created plugs join the live list;
     * afterwards shared flags are recomputed and plugs missing from the array removed. An error in
     * one device is logged and the next one processed.
     */
    private void renderPlugs(JSONArray jsonarray, final String customerId){
        String[] serials = new String[jsonarray.length()];
        for (int i = 0; i < jsonarray.length(); i++) {

            // only plugs newly created from the response get added to the device list
            boolean newPlug = false;
            int wifistate = 0;
            JSONObject obj = new JSONObject();
            try {
                obj = jsonarray.getJSONObject(i);
                //check if shared in table
                try {
                    Log.d("shared-sp", "main testing shared : " + obj.getString("serial") + " " + obj.getString("isShared"));
                    // Shared serials are stored against the signed-in customer id; the clean-up
                    // loop reads them back with getSharedPlug to set isShared.
                    if (obj.getString("isShared").equalsIgnoreCase("true")) {
                        //save here
                        DBManager.getInstance().setSharedPlug(obj.getString("serial"), customerId);
                    }
                }catch (Exception e){

                    e.printStackTrace();
                }
                serials[i] = obj.getString("serial").toString();
                Log.d("gad-test", "JSON OBJECT FOR " + i + " : "+obj.toString());
                SmartPlug curr_plug = DBManager.getInstance().getSmartPlugBySerial(obj.getString("serial"));
                if (curr_plug == null){
                    newPlug = true;
                    Log.d("gad-test","Smartplug instance is null");
                    // Same colon formatting as the older path: "A1B2C3D4E5F6" becomes
                    // "A1:B2:C3:D4:E5:F6" before upper-casing.
                    String bl_mac     = obj.getString("bl_mac_address").replaceAll("..(?!$)", "$0:");

                    if (obj.getString("wifi_state").equals("ON")){
                        Log.d("test","WIFI STATE : ON");
                        wifistate = 1;
                    }
                    // customerId must be numeric; the new plug takes the server's model, room,
                    // serial, name, power state and firmware, with wifistate 1 only when
                    // wifi_state is exactly "ON".
                    curr_plug = DBManager.getInstance()
                            .setNewSmartPlug(Integer.parseInt(customerId),obj.getString("model"),
                                    bl_mac.toUpperCase(),obj.getString("room_name"),obj.getString("serial"),
                                    obj.getString("name"),wifistate,0, obj.getString("power_state"),obj.getString("firmware"));

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date date = simpleDateFormat.parse(obj.getString("date_of_purchase").toString());
                        System.out.println(date);

                        DBManager.getInstance()
                                .setNewSmartPlugAppliance(curr_plug,
                                        obj.getString("appliance_model").toString(),
                                        obj.getString("appliance_brand").toString(),
                                        obj.getString("misc").toString(),
                                        obj.getString("appliance_type").toString(),
                                        obj.getString("appliance_name").toString(),date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("gad-test","Smartplug instance is not null");
                    if (obj.getString("wifi_state").equals("ON")){
                        Log.d("gad-test","WIFI STATE : ON");
                        wifistate = 1;
                    }

                    // A plug stored as ONGOING whose server firmware has moved on gets a notice;
                    // on this path the failure message names the room, unlike the MQTT and
                    // older-version paths.
                    if (curr_plug.getFirmwareStatus().equalsIgnoreCase("ONGOING") && !obj.getString("firmware").equalsIgnoreCase("ONGOING")) {
                        String message = "";
                        if (obj.getString("firmware").toString().equalsIgnoreCase("LATEST")){
                            message = "Your Smart Plug for "+curr_plug.getRoomName()+" is now updated.";
                        } else {
                            message = "Your Smart Plug for "+curr_plug.getRoomName()+" failed its update.";
                        }

                        String serial = obj.getString("serial");
                        String firmware = obj.getString("firmware");
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        builder.setTitle("Firmware Update Notice");
                        builder.setMessage(message);
                        builder.show();
                    } else {
                        if (obj.getString("firmware").equalsIgnoreCase("ONGOING")){

                            for (SmartPlug pl : SmartPlugs.getInstance().getBleDevices()) {
                                Log.d("gad-test", "smartplug found modifying firmware, wifi and powerstate");
                                pl.getDeviceSerial().toString().equalsIgnoreCase(obj.getString("serial"));
                            }

                        }
                    }

                    Log.d("render-sp",obj.toString());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Log.d("gad-test","Updating Plug Details");
                        // The stored details change only when date_of_purchase parses; otherwise
                        // the catch logs and the room, appliance, Wi-Fi and firmware fields keep
                        // their previous values.
                        Date date = simpleDateFormat.parse(obj.getString("date_of_purchase").toString());
                        DBManager.getInstance().setSmartPlugDetails(curr_plug,
                                obj.getString("room_name"),
                                obj.getString("appliance_model").toString(),
                                obj.getString("appliance_brand").toString(),
                                obj.getString("misc").toString(),
                                obj.getString("appliance_name").toString(),
                                obj.getString("appliance_type").toString(),
                                wifistate,
                                obj.getString("firmware").toString(),
                                date
                        );

                        Log.d("gad-test","Updated Plug Details");
                    } catch (ParseException e) {
                        Log.e("gad-test","ERROR ON PARSING");
                        e.printStackTrace();
                    } catch (Exception e){
                        Log.e("gad-test","EXEPTION : "+e.getMessage());
                        e.printStackTrace();
                    }
                    Log.d("gad-test","Setting Live Values");
                    // Live plugs with this serial get the server's firmware, Wi-Fi and power
                    // values through DBManager.
                    for (SmartPlug pl:SmartPlugs.getInstance().getBleDevices()){
                        Log.d("gad-test","smartplug found modifying firmware, wifi and powerstate");
                        if (pl.getDeviceSerial().toString().equalsIgnoreCase(obj.getString("serial"))){
                            DBManager.getInstance().setFirmwareStatus(pl,obj.getString("firmware"));
                            DBManager.getInstance().setWifiStatus(pl,wifistate);
                            DBManager.getInstance().setPowerState(pl,obj.getString("power_state"));
                        }
                    }

                }


                Location current_location =DBManager.getInstance().
                        getLocation(obj.getString("location_name"),obj.getString("street"),obj.getString("province"),obj.getString("city"));
                if (current_location==null){
                    Log.d("gad-test","Set New Location Set");
                    Location loc = new Location();
                    loc.setCity(obj.getString("city"));
                    loc.setProvince(obj.getString("province"));
                    loc.setName(obj.getString("location_name"));
                    loc.setStreet(obj.getString("street"));
                    loc.setAddress(obj.getString("street")+" "+obj.getString("city")+" "+obj.getString("province")+" Philippines");
                    Log.d("gad-test","set new location");
                    DBManager.getInstance().setSmartPlugLocation(curr_plug,loc);
                } else {
                    Log.d("gad-test","Set Old Location");
                    String fullAddress = obj.getString("street")+" "+obj.getString("city")+" "+obj.getString("province")+" Philippines";
                    DBManager.getInstance().setLocationDetails(current_location,current_location.getName(),
                            obj.getString("city"),
                            obj.getString("street"),
                            obj.getString("province"),
                            fullAddress);
                    // Unlike the older-version path, an existing Location is also attached to the
                    // plug here, so a plug moved to another known location follows the server.
                    DBManager.getInstance().setSmartPlugLocation(curr_plug,current_location);
                }

                if (newPlug) {
                    SmartPlugs.getInstance().getBleDevices().add(curr_plug);
                }
            } catch (JSONException e) {
                Log.d("JSON-ERROR",e.toString());
            } catch (Exception e){
                e.printStackTrace();
                Log.d("EXCEPTION-ERROR",e.toString());
            }


        }

        // Every remaining plug is un-staled and its shared flag recomputed from the stored
        // shared-plug table. A copy is walked, so a plug that left the account can be removed.
        for (SmartPlug dev:new ArrayList<>(SmartPlugs.getInstance().getBleDevices())){
            try{
                dev.isStale = false;
                // specificPlug is the stored record found by device id; when none exists, reading
                // its serial throws, the catch logs, and this live plug stays in the list.
                SmartPlug specificPlug = DBManager.getInstance().getSmartPlug(dev.getDeviceId());
                if (DBManager.getInstance().getSharedPlug(dev.getDeviceSerial(), customerId)!=null) {
                    dev.isShared = true;
                } else {
                    dev.isShared = false;
                }

                Log.d("dev-test",dev.toString());
                // Example: response serials S1 and S2 with live plugs S1 and S3: S3 is
                // disconnected when its btStatus is 1, recorded as deleted with zero date and time
                // strings, and dropped from the live list.
                if (!Arrays.asList(serials).contains(specificPlug.getDeviceSerial())){
                    Log.d("test","Plug should be deleted : "+dev.getRoomName().toString());
                    if (dev.getBtStatus()==1){
                        dev.getDevice().getBleGatt().disconnect();
                    }
                    DBManager.getInstance().addDeletedPlug(customerId,dev.getDeviceSerial(),"0000-00-00","00:00:00");
                    SmartPlugs.getInstance().getBleDevices().remove(dev);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a full device response, merges own and shared devices like getAllDevices does, syncs
     * each into the database and live list inline, then redraws and starts the BLE connect
     * service. Unlike renderPlugs it records no shared serials, removes no plugs, and appends
     * every processed plug to the live list without checking whether it is already there.
     */
    private void GetAllDeviceUI(JSONObject response, final String customerId){
        Log.d("BDDevices", "Get All Devices - MainActivity");

        Log.i("test", "get devices result : " + response.toString());


        JSONArray arrayForDevices = new JSONArray();
        try {
            JSONArray table_own = response.getJSONArray("device");
            JSONArray table_shared = response.getJSONArray("shared_device");
            //merge two tables

            for (int i=0;i<table_own.length();i++){
                //this is ours device
                table_own.getJSONObject(i).put("isShared","false");
                arrayForDevices.put(table_own.getJSONObject(i));
            }

            for (int i=0;i<table_shared.length();i++){
                //this is shared dev
                table_shared.getJSONObject(i).put("isShared","true");
                arrayForDevices.put(table_shared.getJSONObject(i));
            }

            Log.d("JSON ARRAY LENGTH", String.valueOf(arrayForDevices.length()));
        } catch (JSONException e) {
            Log.d("gg JSON ERROR", e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("gg EXCEPTION ERROR", e.toString());
        }

        String[] currentSerial = new String[arrayForDevices.length()];
        for (int i = 0; i < arrayForDevices.length(); i++) {


            JSONObject obj = new JSONObject();
            try {
                obj = arrayForDevices.getJSONObject(i);
                currentSerial[i] = obj.getString("serial").toString();
                Log.d("gad-test", "JSON OBJECT FOR " + i + " : " + obj.toString());
                SmartPlug curr_plug = DBManager.getInstance().getSmartPlugBySerial(obj.getString("serial"));
                boolean wifi_status = false;
                int wifistate = 0;
                if (curr_plug == null) {
                    Log.d("gad-test", "Smartplug instance is null");
                    String bl_mac = obj.getString("bl_mac_address").replaceAll("..(?!$)", "$0:");
                    Log.d("gad-test", "bl_mac: " + bl_mac.toString());

                    if (obj.getString("wifi_state").equals("ON")) {
                        Log.d("test", "WIFI STATE : ON");
                        wifistate = 1;
                        wifi_status = true;
                    }
                    Log.d("gad-test", "wifistate: " + wifistate);

                    curr_plug = DBManager.getInstance()
                            .setNewSmartPlug(Integer.parseInt(customerId), obj.getString("model"),
                                    bl_mac.toUpperCase(), obj.getString("room_name"), obj.getString("serial"),
                                    obj.getString("name"), wifistate, 0, obj.getString("power_state"), obj.getString("firmware"));
                    Log.d("gad-test", "smartPlug: " + curr_plug.toString());

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date date = simpleDateFormat.parse(obj.getString("date_of_purchase").toString());
                        System.out.println(date);

                        DBManager.getInstance()
                                .setNewSmartPlugAppliance(curr_plug,
                                        obj.getString("appliance_model").toString(),
                                        obj.getString("appliance_brand").toString(),
                                        obj.getString("misc").toString(),
                                        obj.getString("appliance_type").toString(),
                                        obj.getString("appliance_name").toString(), date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("gad-test", "Smartplug instance is not null");
                    if (obj.getString("wifi_state").equals("ON")) {
                        Log.d("gad-test", "WIFI STATE : ON");
                        wifistate = 1;
                        wifi_status = true;
                    }
                    // Same notice rule as the other paths: stored ONGOING plus a different server
                    // value shows "updated" for LATEST and a failure message otherwise.
                    if (curr_plug.getFirmwareStatus().equalsIgnoreCase("ONGOING") && !obj.getString("firmware").equalsIgnoreCase("ONGOING")) {
                        String message = "";
                        if (obj.getString("firmware").toString().equalsIgnoreCase("LATEST")){
                            message = "Your Smart Plug for "+curr_plug.getRoomName()+" is now updated.";
                        } else {
                            message = "Firmware update failed! Please try again.";
                        }


                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        TextView title = new TextView(MainActivity.this);
                        title.setText("Firmware Update Notice");
                        title.setGravity(Gravity.CENTER);
                        title.setTextSize(20);
                        title.setTextColor(Color.BLACK);
                        title.setTypeface(Typeface.DEFAULT_BOLD);
                        title.setPadding(0, 30, 0, 0); // Not required
                        builder.setCustomTitle(title);
                        builder.setMessage(message);
                        builder.show();
                    }
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Log.d("gad-test", "Updating Plug Details");
                        Date date = simpleDateFormat.parse(obj.getString("date_of_purchase").toString());
                        DBManager.getInstance().setSmartPlugDetails(curr_plug,
                                obj.getString("room_name"),
                                obj.getString("appliance_model").toString(),
                                obj.getString("appliance_brand").toString(),
                                obj.getString("misc").toString(),
                                obj.getString("appliance_name").toString(),
                                obj.getString("appliance_type").toString(),
                                wifistate,
                                obj.getString("firmware").toString(),
                                date
                        );

                        Log.d("gad-test", "Updated Plug Details");
                    } catch (ParseException e) {
                        Log.e("gad-test", "ERROR ON PARSING");
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.e("gad-test", "EXEPTION : " + e.getMessage());
                        e.printStackTrace();
                    }
                    Log.d("gad-test", "Setting Live Values");
                    for (SmartPlug pl : SmartPlugs.getInstance().getBleDevices()) {
                        Log.d("gad-test", "smartplug found modifying firmware, wifi and powerstate");
                        if (pl.getDeviceSerial().toString().equalsIgnoreCase(obj.getString("serial"))) {
                            DBManager.getInstance().setFirmwareStatus(pl, obj.getString("firmware"));
                            DBManager.getInstance().setWifiStatus(pl, wifistate);
                            DBManager.getInstance().setPowerState(pl, obj.getString("power_state"));
                        }
                    }

                }

                Location current_location = DBManager.getInstance().
                        getLocation(obj.getString("location_name"),
                                obj.getString("street"),
                                obj.getString("province"),
                                obj.getString("city"));
                if (current_location == null) {
                    Log.d("gad-test", "Set New Location Set");
                    Location loc = new Location();
                    loc.setCity(obj.getString("city"));
                    loc.setProvince(obj.getString("province"));
                    loc.setName(obj.getString("location_name"));
                    loc.setStreet(obj.getString("street"));
                    loc.setAddress(obj.getString("street") + " " + obj.getString("city") + " " + obj.getString("province") + " Philippines");
                    Log.d("gad-test", "set new location");
                    DBManager.getInstance().setSmartPlugLocation(curr_plug, loc);
                } else {
                    Log.d("gad-test", "Set Old Location");
                    String fullAddress = obj.getString("street") + " " + obj.getString("city") + " " + obj.getString("province") + " Philippines";
                    DBManager.getInstance().setLocationDetails(current_location, current_location.getName(),
                            obj.getString("city"),
                            obj.getString("street"),
                            obj.getString("province"),
                            fullAddress);
                }


                // Both branches append curr_plug to the live list, so the Wi-Fi state does not
                // affect membership here.
                if (wifi_status) {
                    SmartPlugs.getInstance().getBleDevices().add(curr_plug);

                } else {
                    SmartPlugs.getInstance().getBleDevices().add(curr_plug);
                }
            } catch (JSONException e) {
                Log.d("JSON-ERROR", e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("EXCEPTION-ERROR", e.toString());
            }


        }

        try
        {

            plugsFragment.checkForNewUIChanges();
        } catch (Exception e){
            e.printStackTrace();
        }
        // The BLE service is started with ACTION_CONNECT_PLUGS even when parsing failed for every
        // device.
        Intent OKintent = new Intent(getApplicationContext(),SmartPlugBleService.class);
        OKintent.setAction(SmartPlugBleService.ACTION_CONNECT_PLUGS);
        startService(OKintent);
    }


    /**
     * Shows the step list for plugs on remote-controlled air conditioners and logs the tutorial
     * screen; OK logs tapped_tutorial_has_remote_done and sets builderStatus to "inactive". Any
     * failure building or showing the dialog is only logged.
     */
    public void showRemotePrompt(){
        try {
            SharedPreferences mSharedPreferences = getSharedPreferences(PREF_COUNTER, MODE_PRIVATE);
            builderStatus = "active";
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("1. Make sure your AC is connected to the Buddee PLUG.\n" +
                    "2. The plug RED LED should be OFF by now.\n" +
                    "3. If your AC is not ON, turn on your AC using your AC remote control.\n" +
                    "4. Your AC is now sync with your Buddee PLUG.\n" +
                    "5. On the Buddee APP, press and hold " +
                    "the plug icon to turn the AC OFF.\n" +
                    "6. If your AC didn't turn OFF on the last step, kindly contact our support channels.");
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    builderStatus = "inactive";
                    Log.d("EventTracker", "tapped_tutorial_has_remote_done");
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    mFirebaseAnalytics.logEvent("tapped_tutorial_has_remote_done", null);

                }
            });

            TextView title = new TextView(MainActivity.this);
            title.setText("Since you own \na Remote Controlled AC");
            title.setGravity(Gravity.CENTER);
            title.setTextSize(20);
            title.setTextColor(Color.BLACK);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(0, 30, 0, 0); // Not required
            builder.setCustomTitle(title);


            //record tutorial trigger
            Log.d("PageTracker", "Tutorial_WithRemote_Page");
            FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Tutorial_WithRemote_Page", "Tutorial_WithRemote");
            builder.show();
        }catch(Exception e){
            Log.d("BDRemotePrompt", "Remote Prompt ERROR: "+e.toString());
        }

    }
    /**
     * Adds the fragment on top of whatever fragment_id holds and records the transaction on the
     * back stack. commit runs later on the main thread, so a findFragmentById check made right
     * after may not yet see the new fragment.
     */
    public void AddFragment(Fragment fragment, Integer fragment_id){
        Log.d("FragmentTutorial", "This was triggered!");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransactionShakeUp = fragmentManager.beginTransaction();
        fragmentTransactionShakeUp.add(fragment_id,fragment);
        fragmentTransactionShakeUp.addToBackStack(null);
        fragmentTransactionShakeUp.commit();
    }


    /**
     * Only logs: walks plugsFragment.items, a list of maps whose values are lists, and prints each
     * entry, casting every element to SmartPlug; nothing is compared with serial, selected or
     * returned.
     */
    public void lookForDevice(String serial){
        Log.d("BDmqtt", "Looking for: " + serial);
        Iterator iterator=plugsFragment.items.iterator();
        while (iterator.hasNext()){

            for (Map.Entry<String,List<Object>> item:((Map<String,List<Object>>)iterator.next()).entrySet()) {
                List<Object> plugList = item.getValue();
                Log.d("BDmqtt", "Plug: " + plugList.toString());
                for (int p = 0; p < plugList.size(); p++) {
                    SmartPlug model = (SmartPlug)plugList.get(p);
                    Log.d("BDmqtt", "Model: " + model.toString());
                    Log.d("BDmqtt", "Model Serial: " + model.getDeviceSerial());
                }
            }
        }
    }

    /**
     * Sends the customer id, ANDROID_ID and the stored jwt_access_token (empty string when absent)
     * to AuthService.GetProfile. A response whose "code" is not "200" shows the server message and
     * ends the session on OK; no code, or a failed request, leaves the session alone. Runs at the
     * start of every getAllDevices.
     */
    public void checkAccessToken() {
        AuthService.GetProfile(this, DBManager.getInstance().getCustomer().getCustomerId(),
                android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID),
                getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE).getString("jwt_access_token", ""),
                new AuthService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(final JSONObject response) throws JSONException {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (response.has("code")) {
                                        String statusCode = response.getString("code");
                                        Log.d("BUDDEE UPDATE PROF", "STATUS CODE: " + statusCode);
                                        // any status other than 200 ends the session
                                        if (!"200".equals(statusCode)) {
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setMessage(response.getString("message"))
                                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            endSession(MainActivity.this);
                                                        }
                                                    }).show();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure() {

                    }
                });
    }

    /**
     * Compares this app's versionName with the server's "android" value part by part. Example:
     * installed 1.4.2 against server 1.5.0: majors equal, server minor 5 is above 4, so the app
     * counts as outdated and the update dialog opens. Both strings need at least three
     * dot-separated integers; a missing or non-numeric part throws inside onSuccess.
     */
    public void checkAppVersion(final Context pageContext) {
        AuthService.checkIfLatestVersion(pageContext.getApplicationContext(), new AuthService.OKHttpNetwork() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                try {
                    final PackageInfo pInfo = pageContext.getPackageManager().getPackageInfo(pageContext.getPackageName(), 0);
                    String myVersion = pInfo.versionName;
                    String dbVersion = response.getString("android");
                    Log.d("BUDDEE VERSION", "My App Version - > " + myVersion);
                    Log.d("BUDDEE VERSION", "DB App Version - > " + dbVersion);
                    String[] myParts = myVersion.split("\\.");
                    String[] dbParts = dbVersion.split("\\.");
                    Log.d("BUDDEE VERSION", "My App Version Split - > " + myParts.toString());
                    Log.d("BUDDEE VERSION", "DB App Version Split - > " + dbParts.toString());
                    // compare major, minor and patch numbers in turn
                    boolean isLatest;
                    // Example: installed 2.0.0 against server 1.9.9: the installed major is
                    // higher, so the app counts as latest at once and the later parts are not
                    // compared.
                    if (Integer.parseInt(dbParts[0]) > Integer.parseInt(myParts[0])) {
                        Log.d("BUDDEE VERSION", "Failed at condition 1 -> " + Integer.parseInt(dbParts[0]) + ">" + Integer.parseInt(myParts[0]));
                        isLatest = false;
                    } else if (Integer.parseInt(dbParts[0]) < Integer.parseInt(myParts[0])) {
                        isLatest = true;
                    } else if (Integer.parseInt(dbParts[1]) > Integer.parseInt(myParts[1])) {
                        Log.d("BUDDEE VERSION", "Failed at condition 2 -> ");
                        isLatest = false;
                    } else if (Integer.parseInt(dbParts[1]) < Integer.parseInt(myParts[1])) {
                        Log.d("BUDDEE VERSION", "Failed at condition 2 -> ");
                        isLatest = true;
                    } else if (Integer.parseInt(dbParts[2]) > Integer.parseInt(myParts[2])) {
                        isLatest = false;
                    } else if (Integer.parseInt(dbParts[2]) < Integer.parseInt(myParts[2])) {
                        isLatest = true;
                    } else {
                        isLatest = true;
                    }
                    Log.d("BUDDEE VERSION", "My app is the latest version? " + isLatest);
                    if (!isLatest) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is built on pageContext, which must be an Activity
                                // for it to show; onResume passes this activity.
                                // setCancelable(false) leaves its button as the only way to close
                                // it.
                                AlertDialog.Builder builder = new AlertDialog.Builder(pageContext);
                                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Log.d("BUDDEE VERSION", "Package Name -> " + pInfo.packageName);
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=" + pInfo.packageName));
                                        pageContext.startActivity(intent);
                                    }
                                });
                                TextView title = new TextView(pageContext);
                                title.setText("Outdated app version");
                                title.setGravity(Gravity.CENTER);
                                title.setTextSize(20);
                                title.setTextColor(Color.BLACK);
                                title.setTypeface(Typeface.DEFAULT_BOLD);
                                title.setPadding(0, 30, 0, 0);
                                builder.setCustomTitle(title);
                                builder.setMessage("Your version is outdated. Please update your app");
                                builder.setCancelable(false);
                                builder.show();
                            }
                        });
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                Log.d("BUDDEE VERSION", "Failed to check version....");
            }
        });
    }

    /**
     * Drawer list adapter over the same mNavItems list the activity fills; each row inflates
     * drawer_item only when no recycled view is given, then sets title and icon from the NavItem
     * at that position.
     */
    class DrawerListAdapter extends BaseAdapter {

        Context mContext;
        ArrayList<NavItem> mNavItems;

        public DrawerListAdapter(Context context, ArrayList<NavItem> navItems) {
            mContext = context;
            mNavItems = navItems;
        }

        @Override
        public int getCount() {
            return mNavItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mNavItems.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.drawer_item, null);
            }
            TextView titleView = (TextView) view.findViewById(R.id.title);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            titleView.setText(mNavItems.get(position).mTitle);
            iconView.setImageResource(mNavItems.get(position).mIcon);
            if (Build.VERSION.SDK_INT >= 21) {
                titleView.setZ(0);
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

    /**
     * One drawer row: display text and drawable resource id, read directly by DrawerListAdapter.
     */
    class NavItem {
        String mTitle;
        int mIcon;

        public NavItem(String title, int icon) {
            mTitle = title;
            mIcon = icon;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Constructor for sectionAdapter that takes
         * an instance of FragmentManager as an argument.
         *
         * @param fm Fragment Manager
         */

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int i) {
            // Page 0 is plugsFragment, the instance the activity calls directly; page 1 the summary.
            return i == 1 ? new SummaryFragment() : plugsFragment;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                plugsFragment = (PlugsFragment) item;
            }
            return item;
        }
        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }
        @Override
        public int getCount() {
            // Two tabs: "Smart Plugs" and "Summary".
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Smart Plugs";
                case 1:
                    return "Summary";
            }
            return null;
        }


    }

    /**
     * Accepts a pending sharing invitation token. A token saved in PREF_COUNTER under hasToken is
     * removed before the calls, so it is sent once; CheckEmail runs with the customer's email and
     * id, and AcceptToken follows whatever CheckEmail returns. Without a saved token, the token
     * query parameter of the launch intent's data URI is sent; a launch without data makes
     * getQueryParameter throw and only the list refresh runs. Each callback and catch ends in
     * plugsFragment.checkForNewUIChanges on the main thread.
     */
    public void processToken(){
        Log.d("BDProcessToken","Processing token...");
        SharedPreferences mSharedPreferences = getSharedPreferences(PREF_COUNTER, Context.MODE_PRIVATE);
        Customer customer = DBManager.getInstance().getCustomer();
        String emailAddress = customer.getEmail();
        String user_id = customer.getCustomerId();
        JSONObject jsonObject = new JSONObject();
        final JSONObject jsonJWT = new JSONObject();
        if (mSharedPreferences.getBoolean("hasToken",false)==true){
            try {
                jsonObject.put("email_address", emailAddress);
                jsonObject.put("user_id", user_id);
                jsonJWT.put("token",mSharedPreferences.getString("jwtToken",""));
                Log.d("BDProcessToken","processToken jsonObject: "+jsonObject.toString());
                SharedPreferences.Editor preferencesEditor = mSharedPreferences.edit();
                // The saved token is removed before the network calls start, so a failed
                // AcceptToken is not retried from this saved copy on the next resume.
                preferencesEditor.remove("hasToken");
                preferencesEditor.remove("jwtToken");
                preferencesEditor.apply();
                SharingService.CheckEmail(getApplicationContext(), jsonObject, new SharingService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(JSONObject checkEmailResponse) throws JSONException {
                        Log.d("BDProcessToken","CheckEmail Response: "+ checkEmailResponse.toString());
                        SharingService.AcceptToken(getApplicationContext(), jsonJWT, new SharingService.OKHttpNetwork() {
                            @Override
                            public void onSuccess(JSONObject acceptResponse) throws JSONException {
                                Log.d("BDProcessToken","Response: "+ acceptResponse.toString());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        plugsFragment.checkForNewUIChanges();
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                Log.d("BDProcessToken","Accept Token failed!");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        plugsFragment.checkForNewUIChanges();
                                    }
                                });

                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        Log.d("BDProcessToken","CheckEmail FAILED!");
                        SharingService.AcceptToken(getApplicationContext(), jsonJWT, new SharingService.OKHttpNetwork() {
                            @Override
                            public void onSuccess(JSONObject response) throws JSONException {
                                Log.d("BDProcessToken","Response: "+ response.toString());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        plugsFragment.checkForNewUIChanges();
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                Log.d("BDProcessToken","Accept Token failed!");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        plugsFragment.checkForNewUIChanges();
                                    }
                                });

                            }
                        });
                    }
                });
            }catch (Exception ex){
                Log.d("BDProcessToken","ERROR: "+ex.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        plugsFragment.checkForNewUIChanges();
                    }
                });
            }
        }else {
            Log.d("BDProcessToken","NO TOKEN FOUND!");
            Intent processToken = getIntent();
            String action = processToken.getAction();
            Uri data = processToken.getData();
            try {
                // Because getIntent returns the launch intent on every call, a data URI with a
                // token is sent again each time processToken runs for this activity.
                jsonJWT.put("token",data.getQueryParameter("token"));
                SharingService.AcceptToken(getApplicationContext(), jsonJWT, new SharingService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        Log.d("BDProcessToken","Response: "+ response.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                plugsFragment.checkForNewUIChanges();
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        Log.d("BDProcessToken","Accept Token failed!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                plugsFragment.checkForNewUIChanges();
                            }
                        });

                    }
                });
            }catch (Exception ex){
                Log.d("BDProcessToken","Token ERROR: "+ex.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        plugsFragment.checkForNewUIChanges();
                    }
                });
            }

        }

    }

    //Navigation Drawers
    @Override
    public void onListFragmentInteraction(DummyContent.DummyItem item) {
        //you can leave it empty
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                               long arg3) {

    }

}
