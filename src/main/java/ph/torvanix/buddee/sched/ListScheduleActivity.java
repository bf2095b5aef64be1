/*
 * Shows one smart plug's schedules as a list, with on/off switches and edit taps, and keeps a
 * quarter-hour model of the week for overlap checks, grid drawing and plug writes. On create, and
 * on every resume after the first, loadSchedule fetches the list and the AM and PM hex strings
 * over the web API and refills the adapter and the local database. Schedules read from the plug by
 * Bluetooth broadcast, or from a hex response, are decoded by convertFromBitArray and handed one
 * at a time to getSched. getSched records each one in the parallel day lists, blocks it when its
 * quarter-hour slots meet an accepted one (unless overlapPrompt is set), and draws accepted ones
 * into the ll2 grid with edit listeners. A week is 672 slots split into AM and PM halves of 384
 * bits; writeToPlug sends both halves to the plug's two schedule characteristics and then to the
 * web API, and a successful save leads to the save, toggle or finish prompts.
 */
package ph.torvanix.buddee.sched;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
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
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.rest.CICRestClient;
import ph.torvanix.buddee.tutorial.AddScheduleTutorial;

/**
 * Activity behind the schedule list screen. It implements the listener interfaces of the add,
 * prompt, tutorial and list fragments, and all four share the single onFragmentInteraction
 * callback below, which ignores its argument. The fragments are shown with the support
 * FragmentManager. Most state is kept in package-private fields that getSched, deleteSched and the
 * network callbacks read and change in turn.
 */
public class ListScheduleActivity extends AppCompatActivity
        implements SetListScheduleFragment.OnFragmentInteractionListener, AddSchedulePrompt.OnFragmentInteractionListener,
        AddScheduleTutorial.OnFragmentInteractionListener, ScheduleListFragment.OnFragmentInteractionListener{


    /**
     * Plug being configured, taken once in onCreate from the SmartPlugs singleton. Its serial,
     * customer id, pin, Bluetooth status, characteristic map, GATT connection and scheduler state
     * feed every request, database call and characteristic write in this class. It must be set
     * before this activity starts, because loadSchedule reads it during onCreate.
     */
    SmartPlug plug;
    /**
     * Connectivity service looked up in onCreate. The grid menu item refreshes networkInfo from it
     * just before it opens the grid screen.
     */
    ConnectivityManager cm;
    /**
     * Last active-network snapshot taken by the grid menu item; it is null when no network is
     * active.
     */
    NetworkInfo networkInfo;
    /**
     * Single progress dialog shared by loading, saving, toggling and status changes. It is made
     * non-cancelable in onCreate, so the user cannot close it, and each request path dismisses it
     * from its own callbacks.
     */
    ProgressDialog dialog;

    /**
     * Quarter-hour slot numbers, stored as strings, that the accepted schedules cover. getSched
     * refills it before each overlap test and intersects a copy of it with the new schedule's
     * slots.
     */
    Set<String> listOfSched = new HashSet<String>();
    // need to initialize bitset with 768 individual bits
    private BitSet schedSet = new BitSet(768);

    /**
     * Overlap switch read by getSched. When it is 0, a schedule whose slots meet an accepted one
     * is blocked. Any other value lets the overlapping schedule be added and drawn as usual.
     */
    public int overlapPrompt;

    /**
     * Default Bluetooth adapter, fetched in onCreate. Both toggle success paths check isEnabled on
     * it before they write the toggle characteristic to the plug.
     */
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Table layouts and rows kept as fields for the grid. Only ll2 cells are drawn into by the
     * methods below.
     */
    TableLayout tl;
    TableLayout tl2;
    TableRow row;
    TableRow row2;
    // schedule grid cells, [hour][day]
    LinearLayout[][] ll2 = new LinearLayout[24][7];
    LinearLayout[][] ll3 = new LinearLayout[24][7];

    /**
     * Accepted schedules, with hours already converted to the 24-hour scale and the original ampm
     * values kept beside them. deleteSched sets an entry to null instead of removing it, so later
     * positions do not shift, and the loops in getSched and createSchedule skip the null entries.
     */
    ArrayList<SchedModel> arrayOfSched = new ArrayList<SchedModel>();
    Integer shour;
    Integer smin;
    Integer sampm;
    Integer sdpicker;
    /**
     * When non-zero, getSched still blocks an overlapping schedule but shows no warning dialog for
     * it.
     */
    public int editPromptFlag;
    Integer aIndex;
    /**
     * First of six parallel lists that getSched2 fills and removeFromDayArray trims. Each row
     * holds a day and a start or end hour on the AM or PM side, with null where a field does not
     * apply. All six therefore keep the same length, and one index addresses the same row across
     * them.
     */
    ArrayList<Integer> daySchedListAM = new ArrayList<Integer>();
    ArrayList<Integer> daySchedListPM = new ArrayList<Integer>();
    ArrayList<Integer> startHourSchedListAM = new ArrayList<Integer>();
    ArrayList<Integer> startHourSchedListPM = new ArrayList<Integer>();
    ArrayList<Integer> endHourSchedListAM = new ArrayList<Integer>();
    ArrayList<Integer> endHourSchedListPM = new ArrayList<Integer>();
    Integer odpicker;
    Integer ohour;
    Integer oampm;
    Integer omin;
    int container;

    /**
     * Pairs of [start slot, end slot] for the AM schedules decoded in GetScheduleUI, appended by
     * saveMyCurrentSchedule. The slots use the same day * 96 + hour * 4 + quarter numbering as
     * getSched, without its +1 start shift.
     */
    ArrayList<ArrayList<Integer>> myCurrentSchedule = new ArrayList<ArrayList<Integer>>();
    ArrayList<ArrayList<Integer>> myConflictSchedule = new ArrayList<ArrayList<Integer>>();

    /**
     * List view bound to scheduleItemAdapter in onCreate.
     */
    ListView schedList;
    /**
     * Adapter that draws one row per ListScheduleItem and sends switch taps to changeStatus and
     * row taps to showEditSched.
     */
    ListScheduleItemAdapter scheduleItemAdapter;
    /**
     * AM and PM hex halves and the raw schedule JSON text from the last successful load. The add
     * and edit dialogs receive them as arguments, and changeStatus sends the two hex strings back
     * with each status change. They stay empty until a load succeeds.
     */
    String amSchedString = "", pmSchedString = "", scheduleList = "";
    /**
     * Backing list of the ListView. The adapter holds this same object as mScheduleItems, so
     * clearing or adding through either name changes both.
     */
    ArrayList<ListScheduleItem> listScheduleItems = new ArrayList<ListScheduleItem>();

    /**
     * Cleared by the first onResume, so the onResume that follows onCreate does not load a
     * second time.
     */
    boolean firstRun = true;
    Boolean hasSchedule = false;
    int myFlag = 0;
    /**
     * overlapPromptShown stops a second overlap warning from opening while one is on screen, and
     * the warning's OK button clears it. isOverlapping is set when getSched blocks a schedule.
     */
    Boolean overlapPromptShown = false, isOverlapping = false, rd = false;

    /**
     * Builds the screen: it reads the plug model, wires the adapter to the list, colors the status
     * bar on Lollipop and later, and then starts the first load. The plug model must already be
     * set in SmartPlugs, because loadSchedule reads its customer id and serial straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheduler_list);
        // Looked up before loadSchedule runs, so it is ready when the grid menu item needs it.
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // configureModel is read once here; later changes to the singleton are not seen by this
        // screen.
        plug = SmartPlugs.getInstance().configureModel;

        dialog = new ProgressDialog(this);
        // With cancelable false, the back button does not close the progress dialog, so every
        // request path has to dismiss it itself.
        dialog.setCancelable(false);
        schedList = (ListView) findViewById(R.id.listSchedule);
        // The adapter receives the base context for inflating rows and shares listScheduleItems by
        // reference. Rows appear as soon as that list fills and the adapter is notified.
        scheduleItemAdapter = new ListScheduleItemAdapter(this.getBaseContext(), listScheduleItems);
        schedList.setAdapter(scheduleItemAdapter);

        // setStatusBarColor exists only from API 21, hence the version check.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be on and the translucent-status flag off for the
        // color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusBarBlue));
        }

        // Starts the first load. The request is asynchronous, so the list fills from its callback
        // after onCreate returns.
        loadSchedule();
        // Set again so the onResume that follows does not load a second time.
        firstRun = true;
    }


    
    /**
     * On each resume this registers the Bluetooth broadcast receiver and reports the screen to
     * analytics. Once firstRun is cleared, any later resume reloads from the server, for example
     * when the user comes back from the grid screen or from another app.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only the ACTION_AVAILABLE action is listened for. The receiver is live from this call
        // until the matching unregister in onPause, so plug data that arrives while the screen is
        // paused is not handled here.
        registerReceiver(mReceiver, new IntentFilter("com.tio.ble.ACTION_AVAILABLE"));
        Log.d("PageTracker", "Scheduler_Page");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Screen name and class label are sent to analytics on every resume, not only the first.
        mFirebaseAnalytics.setCurrentScreen(this, "Scheduler_Page", "Scheduler");

        // Skipped on the resume right after onCreate, which has already loaded. Every resume after
        // that loads again and refills the list.
        if (!firstRun) {
            loadSchedule();
        }
        firstRun = false;
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first: "1f" becomes 1 << 4 plus 15,
     * which is 31. The string must have an even length, because with an odd length the last pair
     * reads one character past the end and charAt throws. A non-hex character makes
     * Character.digit return -1, and that -1 is added into the byte unchecked.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // Half the character count, rounded down: a 96-character string gives 48 bytes.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The cast keeps the low eight bits, so "ff" gives 255, which is stored as -1.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Unregisters the receiver added in onResume. The two calls must stay paired, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    // receives broadcast information from the bluetooth service
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles data read from the plug's AM or PM schedule characteristic. It decrypts the data
        // with the plug pin, saves the decrypted bytes in the local database, closes the progress
        // dialog, decodes the bits into schedules and runs each through getSched, which records,
        // overlap-checks and draws it.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BDScheduler", "Data received on ScheduleActivity!");
            String uuid;

            if (intent.getAction().equals("com.tio.ble.ACTION_AVAILABLE")){
                // The uuid extra names the characteristic the data came from. It is matched
                // case-insensitively against the AM and PM characteristic UUID strings, and any
                // other uuid is ignored.
                uuid = intent.getStringExtra("uuid");
                if (uuid.equalsIgnoreCase(SmartPlugs.plugCharacteristics.SCHEDULE_AM.toString())) {
                    // Decrypted with the plug pin, the same key writeToPlug encrypts with.
                    // BitSet.valueOf reads the bytes little-endian: bit 0 is the lowest bit of the
                    // first byte, and bit 8 the lowest bit of the second.
                    byte[] data = SmartPlugs.decryptData(intent.getByteArrayExtra("data"), plug.getPin());
                    BitSet schedule = BitSet.valueOf(data);

                    Log.d("BDScheduler", "customer id :" + String.valueOf(plug.getCustomerId()));
                    Log.d("BDScheduler", "serial : " + plug.getDeviceSerial().toString());

                    Log.d("BDScheduler", "Read from plug:" + schedule.toString() + "\n" + SmartPlugs.bytesToHex(data));

                    // Fetches the stored schedule record for the serial and saves the decrypted AM
                    // bytes into it. The serial is passed for two of the parameters.
                    ScheduleByteArrayModel sbam = DBManager.getInstance().getScheduleArray(plug.getDeviceSerial());
                    DBManager.getInstance().setPlugAMSched(sbam, plug.getDeviceSerial(), plug.getDeviceSerial(), data);
                    // The progress dialog is closed as soon as one half arrives, before decoding;
                    // decoding errors below do not reopen it.
                    dialog.dismiss();
                    // ampm 0 marks the decoded runs as AM, so getSched keeps their hours as they
                    // are.
                    List<SchedModel> am = convertFromBitArray(schedule, 0);
                    Log.d("BDScheduler", "AM SCHED" + Arrays.toString(am.toArray()));

                    for (SchedModel sched : am) {
                        // testFlag 0 and deleteSelect 0 add each run as a new schedule rather than
                        // as an edit. A run that overlaps one already drawn is blocked with the
                        // usual warning.
                        getSched(sched, 0, 0);
                    }

                } else if (uuid.equalsIgnoreCase(SmartPlugs.plugCharacteristics.SCHEDULE_PM.toString() )){
                    byte[] data = SmartPlugs.decryptData(intent.getByteArrayExtra("data"),plug.getPin());
                    BitSet schedule = BitSet.valueOf(data);

                    Log.d("BDScheduler", "Read from plug:" + schedule.toString()+"\n"+SmartPlugs.bytesToHex(data));

                    // Same storage step as the AM branch, but into the PM half of the stored
                    // record.
                    ScheduleByteArrayModel sbam = DBManager.getInstance().getScheduleArray(plug.getDeviceSerial());
                    DBManager.getInstance().setPlugPMSched(sbam, plug.getDeviceSerial(), plug.getDeviceSerial(), data);
                    dialog.dismiss();
                    // ampm 1 makes getSched add 12 to each hour, moving the decoded times onto the
                    // afternoon half of the 24-hour grid.
                    List<SchedModel> pm = convertFromBitArray(schedule, 1);
                    Log.d("BDScheduler", "PM SCHED" + Arrays.toString(pm.toArray()));
                    for (SchedModel sched : pm) {
                        Log.d("BDScheduler", "INITIAL START HOUR" + String.valueOf(sched.getStart_hour()));
                        getSched(sched, 0, 0);
                    }
                }
            }
        }
    };

    /**
     * Android creates activities through a public no-argument constructor; all setup happens in
     * onCreate.
     */
    public ListScheduleActivity(){}

    /**
     * Handles the three action-bar items. It returns true for every item, including any other id,
     * so the menu event is always reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Home finishes this activity and returns to whatever started it.
                finish();
                break;

            case R.id.add:
                // opens the add schedule dialog
                Log.d("EventTracker", "tapped_add_schedule");
                // The add tap is logged to analytics before the dialog opens.
                FirebaseAnalytics.getInstance(this).logEvent("tapped_add_schedule", null);
                // Opens the add dialog with the schedule strings of the last load.
                showSched();
                break;

            case R.id.grid:
                Log.d("EventTracker", "tapped_grid_view");
                // This logs the grid view event name for the grid tap.
                FirebaseAnalytics.getInstance(this).logEvent("tapped_grid_view", null);
                // Refreshes the cached network info before leaving for the grid screen. Request
                // code 1 is the code that screen's result will come back with.
                networkInfo = cm.getActiveNetworkInfo();
                Intent intent = new Intent(getApplicationContext(), ScheduleActivity.class);
                startActivityForResult(intent, 1);
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_sched_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    /**
     * Adds the fragment into the view with the given container id and puts the transaction on the
     * back stack, so the back button removes the fragment before it leaves the activity. commit is
     * asynchronous, so the fragment appears on a later frame.
     */
    public void AddFragment(Fragment fragment, Integer container){
        Log.d("FragmentTutorial", "This was triggered!");
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(container, fragment);
        // A null back-stack name means the entry can only be popped in order, not by name.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Hands the dialog the AM and PM hex strings and the raw schedule list from the last load,
     * plus caller_activity set to "list". Before the first successful load these are empty
     * strings.
     */
    private void showSched(){
        // show add schedule fragment
        Bundle bundle = new Bundle();
        bundle.putString("am_schedule_string", amSchedString);
        bundle.putString("pm_schedule_string", pmSchedString);
        bundle.putString("schedule_list", scheduleList);
        bundle.putString("caller_activity", "list");

        FragmentManager manager = getSupportFragmentManager();

        // newInstance receives "test" and the dialog is shown under the tag "test", so other
        // dialogs shown under that tag share the name.
        SetListScheduleFragment schedFragment = SetListScheduleFragment.newInstance("test");
        schedFragment.setArguments(bundle);
        schedFragment.show(manager, "test");
    }

    /**
     * Opens the same dialog as showSched, pre-filled with one schedule's id, times and raw day
     * string, together with the current schedule strings. Unlike showSched it sets no
     * caller_activity argument.
     */
    private void showEditSched(int schedid, String starttime, String endtime, String days){
        // show edit schedule fragment
        FragmentManager manager = getSupportFragmentManager();
        SetListScheduleFragment schedFragment = SetListScheduleFragment.newInstance("test");

        Bundle bundle = new Bundle();
        bundle.putInt("sched_id", schedid);
        bundle.putString("start_time", starttime);
        bundle.putString("end_time", endtime);
        // putSerializable accepts the String because String is Serializable. It is stored under
        // the key "days".
        bundle.putSerializable("days", days);
        bundle.putString("am_schedule_string", amSchedString);
        bundle.putString("pm_schedule_string", pmSchedString);
        bundle.putString("schedule_list", scheduleList);
        schedFragment.setArguments(bundle);
        schedFragment.show(manager, "test");
    }

    private void addSchedule(){
        FragmentManager manager = getSupportFragmentManager();
    }

    /**
     * Shows the add-schedule prompt dialog. Any exception while creating or showing it, such as
     * showing after the activity's state has been saved, is caught and only logged.
     */
    private void showSched2(){
        try {
            FragmentManager manager = getSupportFragmentManager();
            AddSchedulePrompt addSched = AddSchedulePrompt.newInstance();
            addSched.show(manager, "test");
        }catch (Exception e){
            Log.d("AddSchedulePrompt", "Error: " + e.toString());
        }
    }

    /**
     * Sets the last bit of every group of eight in schedSet: indexes 7, 15, 23 and so on up to
     * 767, which is 96 bits in all. size() is 768 here because the set was created with 768 bits,
     * a multiple of 64.
     */
    private void initBitSet(){
        // size() is read on every pass but does not change, because set never goes past index 767.
        for (int i = 0; i < schedSet.size(); i++){
            if ((i+1) % 8 == 0){
                schedSet.set(i);
            }
        }
        Log.d("BDScheduler", "Init sched:" + schedSet.toString());
    }

    /**
     * Marks in schedSet every quarter-hour slot of each non-null schedule in arrayOfSched. A slot
     * number is day * 96 + hour * 4 + quarter, so day 1 at hour 2, quarter 1 is 96 + 8 + 1 = 105.
     * The end slot is exclusive: a schedule from slot 105 to 108 sets three slots.
     */
    private void createSchedule(){
        Log.d("BDScheduler", "Creating Schedule, "+arrayOfSched.size());
        for (SchedModel sched:arrayOfSched) {
            if (sched != null) {
                Log.d("BDScheduler", sched.getStart_day() + "," + sched.getStart_hour() + ":" + sched.getStart_minute() + " " + sched.getStart_ampm() + "\n" + sched.getEnd_day() + "," + sched.getEnd_hour() + ":" + sched.getEnd_minute() + " " + sched.getEnd_ampm());
                // Hours are read as stored in arrayOfSched, which is already the 24-hour scale, so
                // a day's slots run from 0 to 95.
                int sched_start = (sched.getStart_day() * 96) + (sched.getStart_hour() * 4) + sched.getStart_minute();
                int sched_end = (sched.getEnd_day() * 96) + (sched.getEnd_hour() * 4) + sched.getEnd_minute();
                // An end before the start is cut at 672, the slot count of a whole week (7 * 96),
                // so the run fills to the end of the week instead of wrapping back to day 0.
                if (sched_end < sched_start){
                    sched_end = 672;
                }

                Log.d("BDScheduler", "start:" + sched_start + " end:" + sched_end);
                // Each slot goes through getBitIndex, so consecutive slots of one day land eight
                // bits apart in schedSet.
                for ( int i = sched_start; i < sched_end; i++){
                    schedSet.set(getBitIndex(i));
                }
            }
        }
        Log.d("BDScheduler", "Finished writing bitset");
    }

    /**
     * Splits schedSet into two 384-bit halves, encrypts each with the plug pin and writes them to
     * the SCHEDULE_AM and SCHEDULE_PM characteristics, then posts the same halves to the web API
     * through setScheduleApi. It throws InterruptedException if a wait for the write permit is
     * interrupted.
     */
    private void writeToPlug() throws InterruptedException {
        Log.d("BDScheduler", "IN WRITE PLUG");
        Log.d("Sched Set", String.valueOf(schedSet.length()));

        // get(from, to) returns a new set shifted to start at 0, so bit 384 of schedSet becomes
        // bit 0 of writeBytesPM.
        BitSet writeBytesAM = schedSet.get(0, 384);
        BitSet writeBytesPM = schedSet.get(384, 768);

        Log.d("BDScheduler", SmartPlugs.bytesToHex(schedSet.toByteArray()));
        Log.d("BDScheduler AM ", SmartPlugs.bytesToHex(writeBytesAM.toByteArray()));
        Log.d("BDScheduler PM ", SmartPlugs.bytesToHex(writeBytesPM.toByteArray()));

        // toByteArray stops at the last set bit, so a half whose high bits are clear gives fewer
        // than 48 bytes, and a half with no bits set gives an empty array.
        byte[] data = writeBytesAM.toByteArray();
        byte[] dataPm = writeBytesPM.toByteArray();
        Log.d("BDScheduler", "Data:" + writeBytesAM.toString());
        Log.d("BDScheduler", "Data(HEX)" + SmartPlugs.bytesToHex(data) + "\n" + Arrays.toString(data));
        Log.d("BDScheduler", "Data(HEX)2 = " + SmartPlugs.bytesToHex(dataPm) + "\n" + Arrays.toString(dataPm));

        // Both halves are encrypted with the same pin before either write starts.
        byte[] encryptedPM = SmartPlugs.encrypt(dataPm,plug.getPin());
        byte[] encryptedAM = SmartPlugs.encrypt(data,plug.getPin());

        // When encrypt returns null for the AM half, that write is skipped. The PM write is
        // checked on its own, so it can still go out.
        if (encryptedAM != null){
            Log.d("BDScheduler", "Will write schedule to plug length:" + encryptedAM.length);
            // Waits up to ten seconds for a permit from the shared schedule-write semaphore in
            // SmartPlugBleService before it touches the characteristic.
            SmartPlugBleService.writeScheduleLock.tryAcquire(10, TimeUnit.SECONDS);

            String schedAmUUID = SmartPlugs.plugCharacteristics.SCHEDULE_AM.toString();

            // The characteristic comes from the plug's map, keyed by UUID. setValue and then
            // writeCharacteristic send the encrypted bytes over the plug's GATT connection, and
            // the outcome is reported to the GATT callback, not here.
            BluetoothGattCharacteristic amChar = plug.charMap.get(UUID.fromString(schedAmUUID));
            Log.d("HERE HERE", String.valueOf(SmartPlugs.encrypt(encryptedAM, plug.getPin())));
            amChar.setValue(encryptedAM);
            plug.getDevice().getBleGatt().writeCharacteristic(amChar);
        }

        if (encryptedPM != null){
            // The PM write takes its own permit, so it waits for the AM write's permit to be
            // released first.
            SmartPlugBleService.writeScheduleLock.tryAcquire(10, TimeUnit.SECONDS);

            String schedPmUUID = SmartPlugs.plugCharacteristics.SCHEDULE_PM.toString();

            BluetoothGattCharacteristic pmChar = plug.charMap.get(UUID.fromString(schedPmUUID));
            Log.d("HERE HERE", String.valueOf(SmartPlugs.encrypt(encryptedPM, plug.getPin())));
            pmChar.setValue(encryptedPM);
            plug.getDevice().getBleGatt().writeCharacteristic(pmChar);

        }

        // Runs after both writes are queued, so the server copy is sent while the Bluetooth writes
        // may still be in progress.
        setScheduleApi();
    }

    /**
     * Sends the current schedSet halves to the web API as hex strings, with the customer id,
     * serial and platform. On success SetSchedUI saves them locally and picks the follow-up
     * prompt; on failure an error prompt is shown and the progress dialog closed. API 23 and later
     * use PlugService, earlier versions use CICRestClient.
     */
    public void setScheduleApi(){
        Log.d("BDScheduler", "IN WRITE PLUG");
        Log.d("Sched Set", String.valueOf(schedSet.length()));

        // Same 0 to 384 and 384 to 768 split as writeToPlug, so the server and the plug receive
        // the same halves.
        BitSet writeBytesAM = schedSet.get(0, 384);
        BitSet writeBytesPM = schedSet.get(384, 768);

        Log.d("BDScheduler ", SmartPlugs.bytesToHex(schedSet.toByteArray()));
        Log.d("BDScheduler", "AM HEX - " + SmartPlugs.bytesToHex(writeBytesAM.toByteArray()));
        Log.d("BDScheduler", "PM HEX - " + SmartPlugs.bytesToHex(writeBytesPM.toByteArray()));

        // Declared final so the callbacks below can capture both arrays and hand them to
        // SetSchedUI.
        final byte[] data = writeBytesAM.toByteArray();
        final byte[] dataPm = writeBytesPM.toByteArray();
        Log.d("BDScheduler", "Data:" + writeBytesAM.toString());
        Log.d("BDScheduler", "Data(HEX)" + SmartPlugs.bytesToHex(data) + "\n" + Arrays.toString(data));
        Log.d("BDScheduler", "Data(HEX)2 = " + SmartPlugs.bytesToHex(dataPm) + "\n" + Arrays.toString(dataPm));

        JSONObject user_object = new JSONObject();
        try {
            // user_id is sent as a string here, while toggleSchedule and changeStatus put the
            // customer id in unconverted.
            user_object.put("user_id", String.valueOf(plug.getCustomerId()));
            user_object.put("serial", plug.getDeviceSerial().toString());
            user_object.put("platform", "ANDROID");
            // The AM and PM keys carry the halves as hex; because toByteArray trims trailing zero
            // bytes, the strings can be shorter than 96 characters.
            user_object.put("AM", SmartPlugs.bytesToHex(data));
            user_object.put("PM", SmartPlugs.bytesToHex(dataPm));

            Log.d("BDScheduler", "sched object : " + user_object.toString());

            // The two conditions cover every version between them, so exactly one client is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlugService.SetSched(ListScheduleActivity.this, user_object, new PlugService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        // Posted with runOnUiThread because SetSchedUI builds and shows dialogs,
                        // which has to happen on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SetSchedUI(response, data, dataPm);
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        Log.d("BUDDEE", "onFailure: SetSched");
                        try {
                            // The prompt is wrapped because showing a dialog can throw, for
                            // example when the activity is finishing. The progress dialog is
                            // dismissed either way.
                            showPrompt("Error", "There was an error saving your schedule. Please try again.");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                CICRestClient.SetSched(ListScheduleActivity.this, user_object, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // The legacy handler calls SetSchedUI directly, without posting to the UI
                        // thread.
                        SetSchedUI(response, data, dataPm);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.d("status code", String.valueOf(statusCode));
                        Log.d("throwable", throwable.toString());
                        try {
                            // Same error prompt as the newer path, followed by closing the
                            // progress dialog.
                            showPrompt("Error", "There was an error saving your schedule. Please try again.");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });
            }
        } catch (JSONException e1) {
            // Each failure while building the JSON or starting the request ends up in one of these
            // handlers. They close the progress dialog and log the stack trace, and no prompt is
            // shown to the user.
            dialog.dismiss();
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            dialog.dismiss();
            e1.printStackTrace();
        } catch (Exception e1){
            dialog.dismiss();
            e1.printStackTrace();
        }
    }

    // maps a quarter-hour slot of the week to its bit in the schedule bitset
    private int getBitIndex(int i){
        // Slot i splits into its day (i / 96) and its quarter within the day (i % 96), and the bit
        // is day + quarter * 8, so each day owns one bit position in every byte. Slot 100 is day
        // 1, quarter 4, giving 1 + 32 = 33. The largest slot, 671, gives 6 + 95 * 8 = 766, inside
        // the 768 bits.
        int bitIndex = 0;
        // i / 96 is integer division before Math.floor sees it, so the floor changes nothing.
        int divideByDay = (int) Math.floor(i/96);
        int multiplyByDay = (int) i % 96;
        bitIndex = (divideByDay)+(multiplyByDay*8);
        return bitIndex;
    }

    /**
     * Decodes one 384-bit half into schedules. For each day i from 0 to 6 it walks bits i, i + 8,
     * i + 16 and so on, the same one-bit-per-byte layout getBitIndex writes, and turns each run of
     * set bits into a SchedModel. The run's first set bit gives the start and the first clear bit
     * after it gives the end; times are within the half, and ampm is stamped on both ends.
     */
    private List<SchedModel> convertFromBitArray(BitSet bitArray, int ampm){

        // One list for the whole half, filled day by day, so entries come out ordered by day and
        // then by start time.
        List<SchedModel> sched = new ArrayList <SchedModel>();

        for (int i = 0; i <=6; i++) {
            // Start day -1 means no run is open; the checks below test it to decide whether a bit
            // opens a run or closes one.
            SchedModel currentSched = new SchedModel(-1, -1, -1, -1, -1, 0, 0, 0);

            // j goes up to i + 384 inclusive, one step past the half. For 48-byte input,
            // BitSet.get beyond the set's length returns false, so a run still open at the last
            // bit is closed there, at hour 12 and quarter 0.
            for (int j = i; j <= i+(24*16);j = j+8) {
                Log.d("BDScheduler", "bit-array : i Index - " + i + " J Index - " + j + " is " + bitArray.get(j) + " AM/PM : " + ampm);
                // A set bit only opens a run when none is open; further set bits extend it
                // silently.
                if (bitArray.get(j)) {
                    if (currentSched.getStart_day() < 0) {
                        currentSched.setStart_day(i);
                        // With j = i + 8k, k is the quarter-hour index within the half, and
                        // because i is below 8, j / 32 gives the hour and (j % 32) / 8 the
                        // quarter. Day 2 with k = 13 is j = 106: hour 106 / 32 = 3, quarter 10 / 8
                        // = 1, so 3:15 in that half.
                        currentSched.setStart_hour((int) Math.floor((j)/32));
                        currentSched.setStart_minute(( (j) % 32) / 8);
                        currentSched.setStart_ampm(ampm);
                        Log.d("BDScheduler", "A Setting schedule for day:" + currentSched.getStart_day() + " - time : " + currentSched.getStart_hour() + ":" + currentSched.getStart_minute() + " to day : " + currentSched.getEnd_day() + " - time : " + currentSched.getEnd_hour() + ":" + currentSched.getEnd_minute() + " AM/PM - " + currentSched.getStart_ampm());
                    }
                } else {
                    // A clear bit closes an open run; clear bits with no open run are skipped.
                    if (currentSched.getStart_day() >= 0) {
                        Log.d("BDScheduler", "Sched has start date");
                        // The end is the first clear slot, so a run covering only the quarter from
                        // 3:00 ends at 3:15.
                        currentSched.setEnd_day(i);
                        currentSched.setEnd_hour((int) Math.floor((j)/32));
                        currentSched.setEnd_minute( (((j) % 32) / 8));
                        currentSched.setEnd_ampm(ampm);
                        Log.d("BDScheduler", "B Setting schedule for: " + j + "  day:" + currentSched.getStart_day() + " - time : " + currentSched.getStart_hour() + ":" + currentSched.getStart_minute() + " to day : " + currentSched.getEnd_day() + " - time : " + currentSched.getEnd_hour() + ":" + currentSched.getEnd_minute() + " AM/PM - " + currentSched.getStart_ampm());
                        sched.add(currentSched);
                        // A fresh model starts the next search on the same day, so one day can
                        // yield several schedules.
                        currentSched = new SchedModel(-1, -1, -1, -1, -1,-1,-1,-1);
                    }
                }

                Log.d("BDScheduler", "values - J : " + j + " I : " + i + " - sex value : " + (j-i) + " start day : " + currentSched.getStart_day() + " end day : " + currentSched.getEnd_day());

                if ((j-1) == 384 && (currentSched.getStart_day()) > -1 && currentSched.getEnd_day() == -1) {
                    currentSched.setEnd_day(i);
                    currentSched.setEnd_hour((int) Math.floor((j)/32));
                    currentSched.setEnd_minute( (((j) % 32) / 8));
                    currentSched.setEnd_ampm(ampm);
                    Log.d("BDScheduler", "adding schedule ( "+ j + " ) - " + currentSched.getStart_day() + " - time : " + currentSched.getStart_hour() + ":" + currentSched.getStart_minute() + " to day : " + currentSched.getEnd_day() + " - time : " + currentSched.getEnd_hour() + ":" + currentSched.getEnd_minute() + " AM/PM - " + currentSched.getStart_ampm());
                    sched.add(currentSched);
                }
            }
        }

        // An all-clear half gives an empty list, and callers then add nothing.
        return sched;
    }

    /**
     * Shared callback of the four fragment listener interfaces. It ignores the uri.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    // Removes the schedule at the given index from the grid and the day arrays
    public void deleteSched(int index) {
        // Reads the schedule's fields first, removes its rows from the parallel day lists, nulls
        // its array entry, then clears the grid cells it covered with the same branching getSched
        // uses to draw them. Any exception, such as an index past the end or a null entry, is
        // caught and only logged, and the steps after it are not done.
        try {
            Log.d("BDDeleteScheduleAF", "array size : " + String.valueOf(arrayOfSched.size()));
            Log.d("BDDeleteScheduleAF", "array index : " + index);
            // With one schedule left, any positive index is treated as 0, so an index captured
            // when more entries existed still reaches the remaining entry.
            if (arrayOfSched.size() == 1 && index > 0) {
                index = 0;
            }
            int startday = arrayOfSched.get(index).getStart_day();
            int endday = arrayOfSched.get(index).getEnd_day();
            int starthour = arrayOfSched.get(index).getStart_hour();
            int endhour = arrayOfSched.get(index).getEnd_hour();
            int startmin = arrayOfSched.get(index).getStart_minute();
            int endmin = arrayOfSched.get(index).getEnd_minute();
            int startampm = arrayOfSched.get(index).getStart_ampm();
            int endampm = arrayOfSched.get(index).getEnd_ampm();
            Log.d("BDDeleteSched", "startday:"+startday);
            Log.d("BDDeleteSched", "starthour:"+starthour);
            Log.d("BDDeleteSched", "startmin:"+startmin);
            Log.d("BDDeleteSched", "startampm:"+startampm);
            Log.d("BDDeleteSched", "endday:"+endday);
            Log.d("BDDeleteSched", "endhour:"+endhour);
            Log.d("BDDeleteSched", "endmin:"+endmin);
            Log.d("BDDeleteSched", "endampm:"+endampm);
            Log.d("BDDeleteSched", "index:"+index);

            // Done before the entry is nulled; removeFromDayArray finds the rows by day and needs
            // the same start and end values getSched2 recorded.
            removeFromDayArray(startday,starthour,startmin,startampm,endday,endhour,endmin,endampm);
            // set(index, null) keeps every other entry at its position, so click listeners that
            // captured later positions still refer to their own schedules.
            arrayOfSched.set(index, null);
            // Hours here are already 24-hour, as getSched stored them, so they index the grid rows
            // directly.
            if (startday == endday) {
                if (starthour == endhour) {
                    // Within one hour cell the four children are its quarters. The quarters from
                    // startmin to endmin - 1 are hidden and their listeners removed: a schedule
                    // from quarter 0 to quarter 2 hides children 0 and 1.
                    if (startmin == 0 && endmin == 1) {  // hide first child
                        ll2[starthour][endday].getChildAt(0).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(0).setOnClickListener(null);
                    }else if (startmin == 0 && endmin == 2) {  // hide first two
                        ll2[starthour][endday].getChildAt(0).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(0).setOnClickListener(null);
                        ll2[starthour][endday].getChildAt(1).setOnClickListener(null);
                    }else if (startmin == 0 && endmin == 3) {  // hide first three
                        ll2[starthour][endday].getChildAt(0).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(2).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(0).setOnClickListener(null);
                        ll2[starthour][endday].getChildAt(1).setOnClickListener(null);
                        ll2[starthour][endday].getChildAt(2).setOnClickListener(null);
                    }else if (startmin == 1 && endmin == 2) {  // hide second child
                        ll2[starthour][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(1).setOnClickListener(null);
                    }else if (startmin == 1 && endmin == 3) { // hide second and third child
                        ll2[starthour][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(2).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(1).setOnClickListener(null);
                        ll2[starthour][endday].getChildAt(2).setOnClickListener(null);
                    }else if (startmin == 2 && endmin == 3) { // hide third child
                        ll2[starthour][endday].getChildAt(2).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(2).setOnClickListener(null);
                    }
                } else {
                    // delete multiple cell
                    for (int i = starthour; i <= endhour; i++){

                        // In the first row, a start at quarter 0 means the whole hour was this
                        // schedule's, so every child is removed. Other starts hide only the
                        // children from startmin on and leave earlier children as they were.
                        if (i == starthour ){
                            if (ll2[i][endday].getChildCount() > 0){
                                if (startmin == 0) {
                                    ll2[i][endday].removeAllViews();
                                }else if (startmin == 1) {  // hide 2nd to 4th
                                    ll2[i][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                                    ll2[i][endday].getChildAt(2).setVisibility(View.INVISIBLE);
                                    ll2[i][endday].getChildAt(3).setVisibility(View.INVISIBLE);
                                    ll2[i][endday].getChildAt(1).setOnClickListener(null);
                                    ll2[i][endday].getChildAt(2).setOnClickListener(null);
                                    ll2[i][endday].getChildAt(3).setOnClickListener(null);
                                }else if (startmin == 2) {  // hide 3rd to 4th
                                    ll2[i][endday].getChildAt(2).setVisibility(View.INVISIBLE);
                                    ll2[i][endday].getChildAt(3).setVisibility(View.INVISIBLE);
                                    ll2[i][endday].getChildAt(2).setOnClickListener(null);
                                    ll2[i][endday].getChildAt(3).setOnClickListener(null);
                                }else if (startmin == 3) {  // hide 4th
                                    ll2[i][endday].getChildAt(3).setVisibility(View.INVISIBLE);
                                    ll2[i][endday].getChildAt(3).setOnClickListener(null);
                                }
                            }
                            // setData posts an invalidate so the cell redraws with its changed
                            // children.
                            setData(i,endday);
                        } else if (i == endhour) {
                            // An endmin of 0 means the schedule stopped at the start of this hour
                            // and drew nothing in this row, so the row is left alone.
                            if (endmin != 0){
                                Log.d("DELETE LAST", "TRUE");
                                if (ll2[i][endday].getChildCount() > 0){
                                    if (endmin == 0) {
                                        ll2[i][endday].removeAllViews();
                                    }else if (endmin == 1) {  // hide 1st
                                        // endmin 1 covers quarter 0 only, so just the first child
                                        // is hidden.
                                        ll2[i][endday].getChildAt(0).setVisibility(View.INVISIBLE);
                                        ll2[i][endday].getChildAt(0).setOnClickListener(null);
                                    }else if (endmin == 2) {  // hide 1st to 2nd
                                        ll2[i][endday].getChildAt(0).setVisibility(View.INVISIBLE);
                                        ll2[i][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                                        ll2[i][endday].getChildAt(0).setOnClickListener(null);
                                        ll2[i][endday].getChildAt(1).setOnClickListener(null);
                                    }else if (endmin == 3) {  // hide 1st to 3rd
                                        ll2[i][endday].getChildAt(0).setVisibility(View.INVISIBLE);
                                        ll2[i][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                                        ll2[i][endday].getChildAt(2).setVisibility(View.INVISIBLE);
                                        ll2[i][endday].getChildAt(0).setOnClickListener(null);
                                        ll2[i][endday].getChildAt(1).setOnClickListener(null);
                                        ll2[i][endday].getChildAt(2).setOnClickListener(null);
                                    }
                                }
                                setData(i,endday);
                            }
                        } else {
                            // Middle rows were drawn as a whole-cell background with one listener,
                            // so clearing the background and the listener undoes them.
                            Log.d("DELETE MIDDLE", "TRUE");
                            ll2[i][endday].setBackgroundResource(0);
                            ll2[i][endday].setOnClickListener(null);
                            setData(i,endday);
                        }
                    }
                }

            } else {
                // schedule spans more than one day
                for (int x = 0; x <= 23; x++) {
                    // Walks every cell of the 24-by-7 grid and clears those a multi-day schedule
                    // covered. These are its start cell and later rows of the start day, earlier
                    // rows of the end day, its end cell when endmin is not 0, and the whole days
                    // between. When the range wraps past the last day, the days after the start
                    // and before the end are cleared instead.
                    for (int y = 0; y <7; y++) {
                        if (x == starthour && y == startday) {
                            Log.d("GGGG", "DELETE FIRST CELL");
                            // The start cell loses all its children whatever startmin is, unlike
                            // the same-day path, which hides only the schedule's quarters.
                            ll2[x][y].removeAllViews();
                            ll2[x][y].setOnClickListener(null);
                            setData(x,y);
                            Log.d("FIRST CELL","1");
                        } else if(x == endhour && y == endday) {
                            // Same endmin 0 rule as the same-day path: that row was never drawn.
                            if (endmin != 0) {
                                ll2[x][y].removeAllViews();
                                setData(x,endday);
                                Log.d("LAST CELL","1");
                            }
                        }else if (x > starthour && y == startday) {
                            // Rows after the start hour on the start day were filled whole, so the
                            // background is cleared.
                            ll2[x][y].setBackgroundResource(0);
                            ll2[x][y].setOnClickListener(null);
                            setData(x,y);
                        }else if (x < endhour && y == endday) {
                            ll2[x][y].setBackgroundResource(0);
                            ll2[x][y].setOnClickListener(null);
                            setData(x,y);
                        }else if (y > startday && y < endday && startday < endday) {
                            ll2[x][y].setBackgroundResource(0);
                            ll2[x][y].setOnClickListener(null);
                            setData(x,y);
                        }else if (startday > endday && y < endday && y < startday) {
                            ll2[x][y].setBackgroundResource(0);
                            ll2[x][y].setOnClickListener(null);
                            setData(x,y);
                        }else if (startday > endday && y > startday){
                            ll2[x][y].setBackgroundResource(0);
                            ll2[x][y].setOnClickListener(null);
                            setData(x,y);
                        }
                    }
                }
            }
        }catch (Exception  e) {
            // Catches everything, including index and null-pointer errors from the list lookups
            // and grid cells; the grid can then be only partly cleared.
            Log.d("EditBDSchedulerValue", "Error:"+e.toString());
        }
    }

    /**
     * Adds one schedule. It records it in the parallel day lists, converts its hours to 24-hour
     * form, collects the quarter-hour slots of the accepted schedules and of the new one, and,
     * when the two sets meet and overlapPrompt is 0, warns and stops. Otherwise it appends the
     * schedule to arrayOfSched and draws it into the ll2 grid with listeners bound to its index.
     * testFlag 1 treats the call as an edit replacing the entry at deleteSelect.
     */
    public SchedModel getSched(final SchedModel sched, int testFlag, int deleteSelect) {

        // Runs before the overlap test, so the day lists gain rows even for a schedule that is
        // then blocked.
        getSched2(sched);

        Set<String> listOfNewSched = new HashSet<>();

        // Days, quarters and ampm values are final so the click listeners below can capture them.
        final int startday = sched.getStart_day();
        final int endday = sched.getEnd_day();
        final int startmin = sched.getStart_minute();
        final int endmin = sched.getEnd_minute();
        final int startampm = sched.getStart_ampm();
        final int endampm = sched.getEnd_ampm();

        Integer newstart_hour;
        Integer newend_hour;


        Log.d("BDScheduler", "START DAY :" + startday + " END DAY :" + endday);
        Log.d("BDScheduler", "AM PM VALUES : " + sched.getStart_ampm() + " - " + sched.getEnd_ampm());
        Log.d("BDScheduler", "start and end hours : " + sched.getStart_hour() + " : " + sched.getEnd_hour());

        // ampm 1 adds 12 to the hour: 2 on the half-day scale becomes 14.
        if (sched.getStart_ampm() == 1) { //check if P.M.
            Log.d("BDScheduler", "START PM CHECK");
            newstart_hour = sched.getStart_hour() + 12;
        } else {//else if sched is A.M. then don't add 12
            newstart_hour = sched.getStart_hour();
        }

        if (sched.getEnd_ampm() == 1) {
            Log.d("BDScheduler", "END PM CHECK");
            newend_hour = sched.getEnd_hour() + 12;
        } else {
            newend_hour = sched.getEnd_hour();
        }
        Log.d("BDScheduler", "start-hour : " + String.valueOf(newstart_hour));
        Log.d("BDScheduler", "end-hour : " + String.valueOf(newend_hour));

        // hours on the 24-hour grid
        final int start_hour = newstart_hour;
        // These 24-hour values are stored in arrayOfSched and select grid rows.
        final int end_hour = newend_hour;

        // Copy of the accepted list. Only the edit path removes from it, so arrayOfSched itself is
        // untouched until the schedule is accepted.
        ArrayList<SchedModel> schedArray = new ArrayList<SchedModel>(arrayOfSched);

        // Converts the existing schedules and the new one into quarter-hour slot numbers
        // so that overlapping schedules can be found by intersecting the two sets.
        if (testFlag == 0) {
            // With nothing accepted yet, listOfSched is not touched before the intersection.
            if (arrayOfSched.isEmpty()) {
                Log.d("BDScheduler", "array size : " + String.valueOf(arrayOfSched.size()));
                Log.d("BDScheduler", "FRESH ARRAY : TRUE");
            } else {
                int sizeSched = arrayOfSched.size();
                Log.d("BDScheduler", "sched size : " + String.valueOf(sizeSched));
                Log.d("EditBDScheduler", "ArraySched:" + arrayOfSched.toString());

                // Rebuilt from scratch each time, so the slots of deleted, nulled entries drop
                // out.
                listOfSched.clear();

                for (int a = 0; a < sizeSched; a++) {
                    if (arrayOfSched.get(a) != null) {
                        Log.d("BDScheduler", "sched array" + String.valueOf(arrayOfSched.get(a)));

                        int newarrayStartDay = arrayOfSched.get(a).getStart_day();
                        int newarrayEndDay = arrayOfSched.get(a).getEnd_day();
                        int newarrayStartHour = arrayOfSched.get(a).getStart_hour();
                        int newarrayEndHour = arrayOfSched.get(a).getEnd_hour();
                        int newarrayStartMin = arrayOfSched.get(a).getStart_minute();
                        int newarrayEndMin = arrayOfSched.get(a).getEnd_minute();

                        Log.d("BDScheduler", "end min : " + String.valueOf(newarrayEndMin));

                        // Slot numbers use day * 96 + hour * 4 + quarter. A start above 0 is moved
                        // up by one, which keeps a schedule ending at slot n apart from one
                        // starting at n. Day 1, hour 14, quarter 0 gives 152, which becomes 153.
                        int newStartSched = (newarrayStartDay * 96) + (newarrayStartHour * 4) + newarrayStartMin;
                        if (newStartSched > 0) {
                            newStartSched = newStartSched + 1;
                        }
                        Log.d("BDScheduler", "new Start Sched : " + String.valueOf(newStartSched));

                        int newEndSched = (newarrayEndDay * 96) + (newarrayEndHour * 4) + newarrayEndMin;
                        Log.d("BDScheduler", "new End Sched" + String.valueOf(newEndSched));


                        // Both ends are included, so a range from 153 to 158 adds six strings.
                        if (newStartSched < newEndSched) {
                            while (newStartSched <= newEndSched) {

                                Log.d("test","Sched Alpha - " + String.valueOf(newStartSched));
                                listOfSched.add(String.valueOf(newStartSched));
                                newStartSched++;}
                        } else if (newStartSched > newEndSched && newarrayStartDay != newarrayEndDay) {
                            Log.d("BDScheduler", "start is bigger : YES");
                            while (newStartSched <= 672) {
                                listOfSched.add(String.valueOf(newStartSched));
                                Log.d("BDScheduler","LISTSCHED1 BETA : " + String.valueOf(newStartSched));
                                newStartSched += 1;
                            }
                            // An end of exactly 0 adds nothing from the start of the week, so that
                            // schedule covers only up to 672.
                            if (newEndSched != 0) {
                                int j = 0;
                                while (j <= newEndSched) {
                                    Log.d("BDScheduler","LISTSCHED2 BETA : " + String.valueOf(j));
                                    listOfSched.add(String.valueOf(j));
                                    j += 1;
                                }
                            }
                        }
                    }
                }
            }

            // The new schedule's slots are built the same way from its 24-hour hours, matching the
            // stored entries, which already hold 24-hour hours.
            int newStartSched2 = (startday * 96) + (newstart_hour * 4) + startmin;
            if (newStartSched2 > 0) {
                newStartSched2 = newStartSched2+1;
            }
            int newEndSched2 = (endday * 96) + (newend_hour * 4) + endmin;
            // check if new sched is overlapping or not.
            if (newStartSched2 < newEndSched2 || newEndSched2 == 0) {
                while (newStartSched2 <= newEndSched2) {
                    Log.d("test1","NEWSCHED VAL1 : " + String.valueOf(newStartSched2));
                    listOfNewSched.add(String.valueOf(newStartSched2));
                    newStartSched2++;
                }
            } else if (newStartSched2 > newEndSched2 && newEndSched2 != 0) {
                Log.d("test1","SCHED START IS BIGGER : YES");
                // Same wrap rule as for stored entries: the start up to 672, then 0 up to the end.
                while (newStartSched2 <= 672) {
                    Log.d("test1","NEWSCHED VAL2 : " + String.valueOf(newStartSched2));
                    listOfNewSched.add(String.valueOf(newStartSched2));
                    newStartSched2 += 1;
                }

                int k = 0;
                while (k <= newEndSched2) {
                    Log.d("test1","NEWSCHED VAL3 : " + String.valueOf(k));
                    listOfNewSched.add(String.valueOf(k));
                    k += 1;
                }
            }
        } else if (testFlag == 1) {
            // editing: the schedule being replaced is left out of the check
            schedArray.remove(deleteSelect);

            Log.d("BDScheduler","SCHED MODEL FLAG 1 : " + sched.toString());

            // The size is taken from the copy after the removal, so the loop below does not see
            // the schedule being edited.
            int sizeSched = schedArray.size();

            Log.d("EditBDScheduler", String.valueOf(arrayOfSched.size()));
            Log.d("EditBDScheduler", String.valueOf(sizeSched));
            Log.d("EditBDScheduler", "Array : " + arrayOfSched.toString());

            for (int a = 0; a < sizeSched; a++) {
                if (schedArray.get(a) != null) {
                    int newarrayStartDay = schedArray.get(a).getStart_day();
                    int newarrayEndDay = schedArray.get(a).getEnd_day();
                    int newarrayStartHour = schedArray.get(a).getStart_hour();
                    int newarrayEndHour = schedArray.get(a).getEnd_hour();
                    int newarrayStartMin = schedArray.get(a).getStart_minute();
                    int newarrayEndMin = schedArray.get(a).getEnd_minute();

                    Log.d("ENDMIN", String.valueOf(newarrayEndMin));

                    // Same slot arithmetic and +1 start shift as the add path.
                    int newStartSched = (newarrayStartDay * 96) + (newarrayStartHour * 4) + newarrayStartMin;
                    if (newStartSched > 0) {
                        newStartSched = newStartSched + 1;
                    }
                    Log.d("BDScheduler", "start sched : " + String.valueOf(newStartSched));

                    int newEndSched = (newarrayEndDay * 96) + (newarrayEndHour * 4) + newarrayEndMin;
                    Log.d("BDScheduler", "end sched" + String.valueOf(newEndSched));
                    listOfSched.clear();
                    if (newStartSched < newEndSched) {
                        int j = newStartSched;
                        while (j <= newEndSched) {
                            Log.d("test","sched alpha : " + String.valueOf(j));
                            listOfSched.add(String.valueOf(j));
                            j = j + 1;}
                    } else if (newStartSched > newEndSched && newarrayStartDay != newarrayEndDay) {
                        Log.d("BDScheduler", "sched start bigger : YES");
                        int k = newStartSched;
                        while (k <= 672) {
                            listOfSched.add(String.valueOf(k));
                            Log.d("BDScheduler","" + String.valueOf(k));
                            k = k + 1;
                        }
                        int l = 0;
                        if (newEndSched != 0) {
                            while (l <= newEndSched) {
                                Log.d("LISTSCHED2 BETA", String.valueOf(l));
                                listOfSched.add(String.valueOf(l));
                                l = l + 1;
                            }
                        }
                    }



                }
            }
            // Same arithmetic for the replacement schedule. Here an end of 0 with a start above 0
            // goes to the wrap branch, which adds the start up to 672 and then slot 0.
            int newStartSched2 = (startday * 96) + (newstart_hour * 4) + startmin;
            if (newStartSched2 > 0) {
                newStartSched2 = newStartSched2 + 1;
            }
            int newEndSched2 = (endday * 96) + (newend_hour * 4) + endmin;
            // check if new sched is overlapping or not.
            if (newStartSched2 < newEndSched2) {
                int j = newStartSched2;
                while (j <= newEndSched2)

                {
                    Log.d("test VAL1", String.valueOf(j));
                    listOfNewSched.add(String.valueOf(j));
                    j = j + 1;}
            } else if (newStartSched2 > newEndSched2) {
                Log.d("SCHED START IS BIGGER","YES");
                int l = newStartSched2;
                while (l <= 672) {
                    Log.d("test VAL2", String.valueOf(l));
                    listOfNewSched.add(String.valueOf(l));
                    l = l + 1;
                }
                int k = 0;
                while (k <= newEndSched2) {
                    Log.d("test VAL3", String.valueOf(k));
                    listOfNewSched.add(String.valueOf(k));
                    k = k + 1;
                }
            }
        }

        // The copy constructor leaves listOfSched unchanged; retainAll then trims the copy down to
        // the slots both sets share.
        Set<String> intersection = new HashSet<String>(listOfSched); // use the copy constructor
        Iterator<String> it = listOfSched.iterator();
        while (it.hasNext()){
            String shiz = it.next();
            Log.d("test", "String shiz : "+shiz);
        }
        // Slots are compared as strings by value, so "153" from both sets counts as shared.
        intersection.retainAll(listOfNewSched);
        Log.d("BDIntersection","Intersection:"+intersection);
        Log.d("FLAG IS",String.valueOf(testFlag));


        Iterator<String> it2 = intersection.iterator();
        while (it2.hasNext()){
            String shiz2 = it2.next();
            Log.d("test", "String shiz2: "+shiz2);
        }

        Log.d("BDScheduler", "intersection size : " + intersection.size() );

        // an overlap with an existing schedule blocks the new one
        if (intersection.size() > 0  && overlapPrompt == 0) {
            Log.d("BDArrayOfSched", "Sched Array:" + arrayOfSched);
            Log.d("OVERLAP","TRUE");
            // The warning is shown only outside edit prompts and only when no other warning is
            // open; a blocked schedule is not added either way.
            if (editPromptFlag == 0 && !overlapPromptShown) {

                TextView title = new TextView(this);
                title.setText("Warning");
                title.setGravity(Gravity.CENTER);
                title.setTextSize(20);
                title.setTextColor(Color.BLACK);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setPadding(0,30,0,0);

                // The custom title matches the other prompts on this screen. The OK button clears
                // overlapPromptShown so a later overlap can warn again.
                new AlertDialog.Builder(this)
                        .setCustomTitle(title)
                        .setMessage("Overlapping schedule is not allowed")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                overlapPromptShown = false;
                                dialog.dismiss();
                            }
                        })
                        .show();
                overlapPromptShown = true;
            }
            isOverlapping = true;

        } else {
            // The edit is accepted: the old schedule's cells and day-list rows are cleared first,
            // and then arrayOfSched becomes the copy without it, so the new entry below takes the
            // last index of that copy.
            if (testFlag == 1) {
                deleteSched(deleteSelect);
                arrayOfSched = schedArray;
            }

            Log.d("ADD NEW ARRAY", "TRUE");

            // Stored with 24-hour hours but with the original ampm values, so 2 PM is kept as
            // start_hour 14 and start_ampm 1.
            arrayOfSched.add(new SchedModel(
                startday,
                start_hour,
                startmin,
                sched.getStart_ampm(),
                endday,
                end_hour,
                endmin,
                sched.getEnd_ampm()
            ));

            Log.d("START CELL!!!", "STARTHOUR IS : " + String.valueOf(start_hour) + "  ENDDAY IS : " + String.valueOf(startday));
            Log.d("END CELL!!!", "ENDHOUR IS : " + String.valueOf(end_hour) + "  ENDDAY IS : " + String.valueOf(endday));

            // Position of the new entry. Every click listener drawn below captures it and passes
            // it to editSched.
            final int index = arrayOfSched.size() - 1;
            // Drawing splits three ways: one hour cell, several hours of one day, or a span over
            // more than one day.
            if (startday == endday) {
                if (start_hour == end_hour) {
                    Log.d("SINGLE CELL", "TRUE");

                    // A cell with children already holds the four quarter children from an earlier
                    // schedule, so only this schedule's quarters are made visible and given
                    // listeners. An empty cell gets four new children instead.
                    if (ll2[start_hour][endday].getChildCount() > 0) {
                        Log.d("SINGLE CELL", "THERE IS A SCHEDULE WRITTEN HERE ALREADY");
                        Log.d("sched-test", "INDEX IS : " + index);
                        Log.d("sched-test", "ARRAY SIZE IS : " + arrayOfSched.size());
                        // The quarters from startmin to endmin - 1 become visible: 0 to 1 shows
                        // child 0 only.
                        if (startmin == 0 && endmin == 1) {
                            ll2[start_hour][endday].getChildAt(0).setVisibility(View.VISIBLE);
                            ll2[start_hour][endday].getChildAt(0).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                        }else if (startmin == 0 && endmin == 2) {  // show first two children
                            ll2[start_hour][endday].getChildAt(0).setVisibility(View.VISIBLE);
                            ll2[start_hour][endday].getChildAt(1).setVisibility(View.VISIBLE);
                            ll2[start_hour][endday].getChildAt(0).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                            ll2[start_hour][endday].getChildAt(1).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                        } else if (startmin == 0 && endmin == 3) {  // show first three children
                            ll2[start_hour][endday].getChildAt(0).setVisibility(View.VISIBLE);
                            ll2[start_hour][endday].getChildAt(1).setVisibility(View.VISIBLE);
                            ll2[start_hour][endday].getChildAt(2).setVisibility(View.VISIBLE);
                            ll2[start_hour][endday].getChildAt(0).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                            ll2[start_hour][endday].getChildAt(1).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                            ll2[start_hour][endday].getChildAt(2).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                        }else if (startmin == 1 && endmin == 2) {  // show second child
                            ll2[start_hour][endday].getChildAt(1).setVisibility(View.VISIBLE);
                            ll2[start_hour][endday].getChildAt(1).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                        }else if (startmin == 1 && endmin == 3) {  // show second and third child
                            ll2[start_hour][endday].getChildAt(2).setVisibility(View.VISIBLE);
                            ll2[start_hour][endday].getChildAt(1).setVisibility(View.VISIBLE);

                            ll2[start_hour][endday].getChildAt(2).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                            ll2[start_hour][endday].getChildAt(1).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                        }else if (startmin == 2 && endmin == 3) {  // show third child
                            ll2[start_hour][endday].getChildAt(2).setVisibility(View.VISIBLE);
                            ll2[start_hour][endday].getChildAt(2).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                        }
                    } else {
                        Log.d("BDScheduler", "SINGLE CELL WRITING");
                        // Four quarter children for the hour: the first three are 40 high and the
                        // last 50, each with the full-hour drawable, and the quarters outside the
                        // schedule are hidden below. These locals named ll2 and ll3 hide the grid
                        // fields of the same names, which is why the grid is reached as this.ll2
                        // further down.
                        LinearLayout ll = new LinearLayout(this);
                        LinearLayout ll1 = new LinearLayout(this);
                        LinearLayout ll2 = new LinearLayout(this);
                        LinearLayout ll3 = new LinearLayout(this);
                        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        rparams.height = 40;
                        RelativeLayout.LayoutParams rparams2 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        rparams2.height = 40;
                        RelativeLayout.LayoutParams rparams3 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        rparams3.height = 40;
                        RelativeLayout.LayoutParams rparams4 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        rparams4.height = 50;
                        ll.setLayoutParams(rparams);
                        ll1.setLayoutParams(rparams2);
                        ll2.setLayoutParams(rparams3);
                        ll3.setLayoutParams(rparams4);

                        ll.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                        ll1.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                        ll2.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                        ll3.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);

                        // each hour cell holds four quarter-hour children; hide the ones outside the schedule
                        if (startmin == 0 && endmin == 1) {  // hide 2nd - 4th child
                            ll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                            // INVISIBLE, not GONE, keeps each hidden quarter's space, so the
                            // visible quarters stay at their place within the hour.
                            ll1.setVisibility(View.INVISIBLE);
                            ll2.setVisibility(View.INVISIBLE);
                            ll3.setVisibility(View.INVISIBLE);

                        }else if (startmin == 0 && endmin == 2) {  // hide 3rd- 4th child
                            ll2.setVisibility(View.INVISIBLE);
                            ll3.setVisibility(View.INVISIBLE);

                            ll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });

                            ll1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                        }else if (startmin == 0 && endmin == 3) {  // hide 4th child
                            ll3.setVisibility(View.INVISIBLE);
                            ll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });

                            ll1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });

                            ll2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });

                        }else if (startmin == 1 && endmin == 2) { // second child only
                            ll.setVisibility(View.INVISIBLE);
                            ll2.setVisibility(View.INVISIBLE);
                            ll3.setVisibility(View.INVISIBLE);


                            ll1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });

                        }else if (startmin == 1 && endmin == 3) { // hide 1st and 4th child
                            ll.setVisibility(View.INVISIBLE);
                            ll3.setVisibility(View.INVISIBLE);

                            ll1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                            ll2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });

                        }else if (startmin == 2 && endmin == 3) { // third child only
                            ll.setVisibility(View.INVISIBLE);
                            ll1.setVisibility(View.INVISIBLE);
                            ll3.setVisibility(View.INVISIBLE);
                            ll1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                            ll2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("BDScheduler", "ONCLICK VALUES : " + String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                        }
                        Log.d("START HOUR IS", String.valueOf(start_hour));

                        // Children are added in quarter order, so a child's index equals its
                        // quarter, which is what the getChildAt calls in the existing-cell
                        // branches and in deleteSched index by.
                        this.ll2[start_hour][endday].addView(ll);
                        this.ll2[start_hour][endday].addView(ll1);
                        this.ll2[start_hour][endday].addView(ll2);
                        this.ll2[start_hour][endday].addView(ll3);
                        Log.d("SINGLE CELL", "YES");
                        // Posts a redraw of the cell that just received its children.
                        setData(start_hour,endday);
                    }
                } else {
                    // schedule spans several hours of one day

                    for (int row = start_hour; row <= end_hour; row++) {

                        // First row of a schedule over several hours of one day: the quarters from
                        // startmin to the end of the hour belong to it.
                        if (row == start_hour ){
                            if (ll2[row][endday].getChildCount() > 0){
                                // In a cell that already has children, the schedule's later
                                // quarters are made visible again; for a start at quarter 2,
                                // children 2 and 3 also get listeners.
                                if (startmin == 2) {
                                    this.ll2[row][endday].getChildAt(2).setVisibility(View.VISIBLE);
                                    this.ll2[row][endday].getChildAt(3).setVisibility(View.VISIBLE);

                                    this.ll2[row][endday].getChildAt(2).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                    this.ll2[row][endday].getChildAt(3).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });
                                }else if(startmin == 3) {
                                    this.ll2[row][endday].getChildAt(3).setVisibility(View.VISIBLE);
                                }
                            } else {
                                // New children for the first row, built like the single-cell case;
                                // which ones are hidden depends only on startmin.
                                LinearLayout ll = new LinearLayout(this);
                                LinearLayout ll1 = new LinearLayout(this);
                                LinearLayout ll2 = new LinearLayout(this);
                                LinearLayout ll3 = new LinearLayout(this);
                                RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                rparams.height = 40;
                                RelativeLayout.LayoutParams rparams2 = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                rparams2.height = 40;
                                RelativeLayout.LayoutParams rparams3 = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                rparams3.height = 40;
                                RelativeLayout.LayoutParams rparams4 = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                rparams4.height = 50;

                                ll.setLayoutParams(rparams);
                                ll1.setLayoutParams(rparams2);
                                ll2.setLayoutParams(rparams3);
                                ll3.setLayoutParams(rparams4);
                                ll.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                ll1.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                ll2.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                ll3.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                                // From quarter 0 all four children stay visible and each opens the
                                // editor; the other starts hide the quarters before startmin.
                                if (startmin == 0) {  // all four children

                                    ll.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                    ll1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                    ll2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                    ll3.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                }
                                // startmin 1 hides child 0 and keeps children 1 to 3 visible and
                                // clickable.
                                if (startmin == 1) {  // hide 1st child
                                    ll.setVisibility(View.INVISIBLE);

                                    ll1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                    ll2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                    ll3.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                } else if (startmin == 2) { // hide 1st and 2nd child
                                    ll.setVisibility(View.INVISIBLE);
                                    ll1.setVisibility(View.INVISIBLE);

                                    ll2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                } else if (startmin == 3) { // hide 1st - 3rd child
                                    ll.setVisibility(View.INVISIBLE);
                                    ll1.setVisibility(View.INVISIBLE);
                                    ll2.setVisibility(View.INVISIBLE);

                                    ll3.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });
                                }
                                Log.d("FIRST CELL", "1");
                                // Added in quarter order, like the single-cell case, so later
                                // getChildAt calls address the right quarter.
                                this.ll2[row][endday].addView(ll);
                                this.ll2[row][endday].addView(ll1);
                                this.ll2[row][endday].addView(ll2);
                                this.ll2[row][endday].addView(ll3);
                                Log.d("CHILD OF FIRST CELL", String.valueOf(this.ll2[row][endday].getChildCount()));
                                setData(row,endday);
                            }

                        } else if (row == end_hour) {  // the final increment
                            // End quarter 0 means the schedule stops at the start of this hour, so
                            // nothing is drawn in the last row. A schedule from 9:00 to 11:00
                            // draws rows 9 and 10 only.
                            if (endmin == 0) {
                                Log.d("LAST CELL", "ENDMIN IS 0");
                            } else {
                                if (this.ll2[row][endday].getChildCount() > 0) {

                                    // The quarters from 0 to endmin - 1 belong to the schedule:
                                    // endmin 2 shows children 0 and 1.
                                    if (endmin == 1 ) {  // show 1st child
                                        this.ll2[row][endday].getChildAt(0).setVisibility(View.VISIBLE);
                                        this.ll2[row][endday].getChildAt(0).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                    }else if (endmin == 2 ) {  // show first two children
                                        this.ll2[row][endday].getChildAt(0).setVisibility(View.VISIBLE);
                                        this.ll2[row][endday].getChildAt(1).setVisibility(View.VISIBLE);
                                        this.ll2[row][endday].getChildAt(0).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                        this.ll2[row][endday].getChildAt(1).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });
                                    }else if (endmin == 3 ) {  // show first three children

                                        this.ll2[row][endday].getChildAt(0).setVisibility(View.VISIBLE);
                                        this.ll2[row][endday].getChildAt(1).setVisibility(View.VISIBLE);
                                        this.ll2[row][endday].getChildAt(2).setVisibility(View.VISIBLE);

                                        this.ll2[row][endday].getChildAt(0).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                        this.ll2[row][endday].getChildAt(1).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                        this.ll2[row][endday].getChildAt(2).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });
                                    }

                                } else {
                                    // New children for the last row; the quarters from endmin on
                                    // are hidden below.
                                    LinearLayout ll = new LinearLayout(this);
                                    LinearLayout ll1 = new LinearLayout(this);
                                    LinearLayout ll2 = new LinearLayout(this);
                                    LinearLayout ll3 = new LinearLayout(this);
                                    RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    rparams.height = 40;
                                    RelativeLayout.LayoutParams rparams2 = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    rparams2.height = 40;
                                    RelativeLayout.LayoutParams rparams3 = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    rparams3.height = 40;
                                    RelativeLayout.LayoutParams rparams4 = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    rparams4.height = 50;

                                    ll.setLayoutParams(rparams);
                                    ll1.setLayoutParams(rparams2);
                                    ll2.setLayoutParams(rparams3);
                                    ll3.setLayoutParams(rparams4);
                                    ll.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                    ll1.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                    ll2.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                    ll3.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                                    if (endmin == 1) {  // hide 2nd - 4th child

                                        ll.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                        ll1.setVisibility(View.INVISIBLE);
                                        ll2.setVisibility(View.INVISIBLE);
                                        ll3.setVisibility(View.INVISIBLE);


                                    }else if (endmin == 2) { // hide 3rd - 4th child

                                        ll.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                        ll1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                        ll2.setVisibility(View.INVISIBLE);
                                        ll3.setVisibility(View.INVISIBLE);

                                    }else if (endmin == 3)  { // hide 4th child
                                        ll3.setVisibility(View.INVISIBLE);
                                        ll.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                        ll1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                        ll2.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });
                                    }
                                    Log.d("LAST CELL", "1");
                                    this.ll2[row][endday].addView(ll);
                                    this.ll2[row][endday].addView(ll1);
                                    this.ll2[row][endday].addView(ll2);
                                    this.ll2[row][endday].addView(ll3);
                                    setData(row,endday);
                                }
                            }
                        } else {
                            // Middle rows are covered whole: the cell itself, not children, gets
                            // the full-hour background at height 170 with zero margins, and one
                            // listener for the whole hour.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, 170);
                            params.setMargins(0,0,0,0);
                            this.ll2[row][endday].setLayoutParams(params);
                            this.ll2[row][endday].setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                            Log.d("MIDDLE CELL", String.valueOf(row));
                            Log.d("ARRAY INDEX ALPHA", String.valueOf(arrayOfSched.size() - 1));
                            this.ll2[row][endday].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("ARRAY INDEX BETA", String.valueOf(arrayOfSched.size() - 1));
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                            setData(row,endday);
                        }
                    }
                }
            } else {
                Log.d("START CELL!!!", "STARHOUR IS : " + String.valueOf(start_hour) + "  STARTDAY IS : " + String.valueOf(startday));
                // schedule spans more than one day
                for (int row = 0; row <= 23; row++) {
                    // Every cell of the grid is tested. The first if/else chain handles the start
                    // and end cells, and the whole-hour checks after it are separate ifs rather
                    // than else branches.
                    for (int col = 0; col < 7; col++) {
                        // Start cell: the quarters from startmin to the end of the hour.
                        if (row == start_hour && col == startday) {
                            if (ll2[row][col].getChildCount() > 0){
                                // In a cell with children, a start at quarter 2 shows children 2
                                // and 3 and a start at quarter 3 shows child 3, each with a
                                // listener.
                                if (startmin == 2) {  // show last two children
                                    this.ll2[row][col].getChildAt(2).setVisibility(View.VISIBLE);
                                    this.ll2[row][col].getChildAt(3).setVisibility(View.VISIBLE);
                                    this.ll2[row][col].getChildAt(2).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                    this.ll2[row][col].getChildAt(3).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                }else  if (startmin == 3) {  // show last child
                                    this.ll2[row][col].getChildAt(3).setVisibility(View.VISIBLE);
                                    this.ll2[row][col].getChildAt(3).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });
                                }

                            } else {

                                // New children for the start cell; the children before startmin
                                // are hidden.
                                LinearLayout ll = new LinearLayout(this);
                                LinearLayout ll1 = new LinearLayout(this);
                                LinearLayout ll2 = new LinearLayout(this);
                                LinearLayout ll3 = new LinearLayout(this);

                                RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                rparams.height = 40;

                                RelativeLayout.LayoutParams rparams2 = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                rparams2.height = 40;

                                RelativeLayout.LayoutParams rparams3 = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                rparams3.height = 40;

                                RelativeLayout.LayoutParams rparams4 = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                rparams4.height = 50;

                                ll.setLayoutParams(rparams);
                                ll1.setLayoutParams(rparams2);
                                ll2.setLayoutParams(rparams3);
                                ll3.setLayoutParams(rparams4);

                                ll.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                ll1.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                ll2.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                ll3.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                                if (startmin == 1) {  // hide 1st child
                                    ll.setVisibility(View.INVISIBLE);
                                    ll1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                } else if (startmin == 2) {  // hide 1st and 2nd child
                                    ll.setVisibility(View.INVISIBLE);
                                    ll1.setVisibility(View.INVISIBLE);

                                    ll2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                    ll3.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });

                                } else  if (startmin == 3) { // last child only
                                    ll.setVisibility(View.INVISIBLE);
                                    ll1.setVisibility(View.INVISIBLE);
                                    ll2.setVisibility(View.INVISIBLE);
                                    ll3.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                            Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                        }
                                    });
                                }
                                Log.d("FIRST CELL", "1");
                                this.ll2[row][col].addView(ll);
                                this.ll2[row][col].addView(ll1);
                                this.ll2[row][col].addView(ll2);
                                this.ll2[row][col].addView(ll3);
                                setData(row,col);
                            }
                            Log.d("FIRST CELL", "1");

                        } else if(row == end_hour && col == endday) {
                            // The end cell follows the same-day rule: endmin 0 draws nothing, and
                            // any other value shows quarters 0 to endmin - 1.
                            if (endmin == 0) {
                                Log.d("ENDMIN IS", "0 CODE HERE");

                            } else {
                                Log.d("ENDHOUR", String.valueOf(end_hour-1));

                                // Uses endday as the column, which equals col in this branch.
                                if (this.ll2[row][endday].getChildCount() > 0) {

                                    if (endmin == 1) {  // show 1st child
                                        this.ll2[row][endday].getChildAt(0).setVisibility(View.VISIBLE);

                                        this.ll2[row][endday].getChildAt(0).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                    } else if (endmin == 2) {  // show 1st and 2nd child
                                        this.ll2[row][endday].getChildAt(0).setVisibility(View.VISIBLE);
                                        this.ll2[row][endday].getChildAt(1).setVisibility(View.VISIBLE);

                                        this.ll2[row][endday].getChildAt(0).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                        this.ll2[row][endday].getChildAt(1).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                    } else if (endmin == 3) {  // show 1st to 3rd child
                                        this.ll2[row][endday].getChildAt(0).setVisibility(View.VISIBLE);
                                        this.ll2[row][endday].getChildAt(1).setVisibility(View.VISIBLE);
                                        this.ll2[row][endday].getChildAt(2).setVisibility(View.VISIBLE);
                                        this.ll2[row][endday].getChildAt(0).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                        this.ll2[row][endday].getChildAt(1).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                        this.ll2[row][endday].getChildAt(2).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });
                                    }

                                } else {
                                    // New children for the end cell; the quarters from endmin on
                                    // are hidden.
                                    LinearLayout ll = new LinearLayout(this);
                                    LinearLayout ll1 = new LinearLayout(this);
                                    LinearLayout ll2 = new LinearLayout(this);
                                    LinearLayout ll3 = new LinearLayout(this);

                                    RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    rparams.height = 40;

                                    RelativeLayout.LayoutParams rparams2 = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    rparams2.height = 40;

                                    RelativeLayout.LayoutParams rparams3 = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    rparams3.height = 40;

                                    RelativeLayout.LayoutParams rparams4 = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    rparams4.height = 50;


                                    ll.setLayoutParams(rparams);
                                    ll1.setLayoutParams(rparams2);
                                    ll2.setLayoutParams(rparams3);
                                    ll3.setLayoutParams(rparams4);

                                    ll.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                    ll1.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                    ll2.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                    ll3.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                                    if (endmin == 1) {  // hide 2nd - 4th child
                                        ll1.setVisibility(View.INVISIBLE);
                                        ll2.setVisibility(View.INVISIBLE);
                                        ll3.setVisibility(View.INVISIBLE);

                                        ll.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                    }else if (endmin == 2 ) {  // hide 3rd - 4th child
                                        ll2.setVisibility(View.INVISIBLE);
                                        ll3.setVisibility(View.INVISIBLE);

                                        ll.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });
                                        ll1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                    }else if (endmin == 3) {  // hide 4th child
                                        ll3.setVisibility(View.INVISIBLE);
                                        ll.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                        ll1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });

                                        ll2.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                                Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                            }
                                        });
                                    }
                                    Log.d("LAST CELL", "1");
                                    this.ll2[row][endday].addView(ll);
                                    this.ll2[row][endday].addView(ll1);
                                    this.ll2[row][endday].addView(ll2);
                                    this.ll2[row][endday].addView(ll3);
                                    setData(row,endday);
                                }

                                Log.d("LAST CELL", "1");
                            }

                        }

                        // Hours after the start hour on the start day are filled whole.
                        if (row > start_hour && col == startday) {
                            Log.d("STARTHOUR", String.valueOf(start_hour));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 170);
                            params.setMargins(0, 0, 0, 0);
                            this.ll2[row][col].setLayoutParams(params);
                            ll2[row][col].setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                            Log.d("MIDDLE CELL YONG", String.valueOf(row));

                            ll2[row][col].setOnClickListener(null);

                            ll2[row][col].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("ARRAY INDEX BETA", String.valueOf(arrayOfSched.size() - 1));
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("VALUES DAY HOUR MIN", String.valueOf(startday) + " " + String.valueOf(start_hour) + " " + String.valueOf(startmin));
                                }
                            });
                            setData(row,col);
                        }

                        // Hours before the end hour on the end day are filled whole.
                        if (row < end_hour && col == endday) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 170);
                            params.setMargins(0, 0, 0, 0);
                            this.ll2[row][col].setLayoutParams(params);
                            ll2[row][col].setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                            Log.d("MIDDLE CELL ALPHA", String.valueOf(row));
                            ll2[row][col].setOnClickListener(null);

                            ll2[row][col].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("ARRAY INDEX BETA", String.valueOf(arrayOfSched.size() - 1));
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("VALUES DAY HOUR MIN", String.valueOf(startday) + " " + String.valueOf(start_hour)+ " " + String.valueOf(startmin));
                                }
                            });
                            setData(row,col);
                        }

                        // Whole days strictly between the start and end days, when the start day
                        // comes first.
                        if ((col > startday && col < endday) && startday < endday) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 170);
                            params.setMargins(0, 0, 0, 0);
                            this.ll2[row][col].setLayoutParams(params);
                            ll2[row][col].setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                            Log.d("MIDDLE CELL BETA", String.valueOf(row));
                            ll2[row][col].setOnClickListener(null);
                            ll2[row][col].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("ARRAY INDEX BETA", String.valueOf(arrayOfSched.size() - 1));
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("VALUES DAY HOUR MIN", String.valueOf(startday) + " " + String.valueOf(start_hour )+ " " + String.valueOf(startmin));
                                }
                            });
                            setData(row,col);
                        } else if (startday > endday && (col < endday && col < startday)) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 170);
                            params.setMargins(0, 0, 0, 0);
                            this.ll2[row][col].setLayoutParams(params);
                            ll2[row][col].setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                            Log.d("MIDDLE CELL CHARLIE", String.valueOf(row));
                            ll2[row][col].setOnClickListener(null);

                            ll2[row][col].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("ARRAY INDEX BETA", String.valueOf(arrayOfSched.size() - 1));
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("VALUES DAY HOUR MIN", String.valueOf(startday) + " " + String.valueOf(start_hour)+ " " + String.valueOf(startmin));
                                }
                            });

                            setData(row,col);
                        } else if (startday > endday && col > startday) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 170);
                            params.setMargins(0, 0, 0, 0);
                            this.ll2[row][col].setLayoutParams(params);
                            ll2[row][col].setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                            Log.d("MIDDLE CELL DELTA", String.valueOf(row));
                            ll2[row][col].setOnClickListener(null);

                            ll2[row][col].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("ARRAY INDEX BETA", String.valueOf(arrayOfSched.size() - 1));
                                    editSched(startday,start_hour,startmin,startampm, endday,end_hour,endmin,endampm,index);
                                    Log.d("VALUES DAY HOUR MIN", String.valueOf(startday) + " " + String.valueOf(start_hour)+ " " + String.valueOf(startmin));
                                }
                            });

                            setData(row,col);
                        }
                    }
                }
            }
        }

        // Returns the argument unchanged; the callers here ignore the result.
        return sched;
    }

    // redraws the given grid cell on the UI thread
    public int setData(final int hour, final int day){
        // runOnUiThread runs the invalidate at once when called on the UI thread and queues it
        // otherwise. The return value is always 0.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll2[hour][day].invalidate();
            }
        });
        return 0;
    }

    /**
     * Shows a message under a bold, centered custom title, with a button labelled with the
     * platform's yes string. The button's handler is empty, so pressing it only closes the dialog.
     */
    private void showPrompt(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        TextView titlePrompt = new TextView(this);
        titlePrompt.setText(title);
        titlePrompt.setGravity(Gravity.CENTER);
        titlePrompt.setTextSize(20);
        titlePrompt.setTextColor(Color.BLACK);
        titlePrompt.setTypeface(Typeface.DEFAULT_BOLD);
        titlePrompt.setPadding(0,30,0,0);
        builder.setCustomTitle(titlePrompt);
        builder.show();
    }

    /**
     * Same dialog as showPrompt, but its button finishes the activity, so each success path that
     * calls it leaves this screen.
     */
    private void showPromptFinish(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        TextView titlePrompt = new TextView(this);
        titlePrompt.setText(title);
        titlePrompt.setGravity(Gravity.CENTER);
        titlePrompt.setTextSize(20);
        titlePrompt.setTextColor(Color.BLACK);
        titlePrompt.setTypeface(Typeface.DEFAULT_BOLD);
        titlePrompt.setPadding(0,30,0,0);
        builder.setCustomTitle(titlePrompt);
        builder.show();
    }

    /**
     * Asks whether to turn the schedule on after a save. Yes sends state ON and no sends state OFF
     * through toggleSchedule, so either answer makes a request.
     */
    private void showTogglePrompt(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your schedule settings are now saved. Would you like to turn your schedule on?");
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toggleSchedule(1);
                    }
                });
        builder.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toggleSchedule(0);
                    }
                });
        TextView titlePrompt = new TextView(this);
        titlePrompt.setText("Schedule Success");
        titlePrompt.setGravity(Gravity.CENTER);
        titlePrompt.setTextSize(20);
        titlePrompt.setTextColor(Color.BLACK);
        titlePrompt.setTypeface(Typeface.DEFAULT_BOLD);
        titlePrompt.setPadding(0,30,0,0);
        builder.setCustomTitle(titlePrompt);
        builder.show();
    }

    /**
     * Sets the plug's schedule switch through the web API, with state ON for toggleVal 1 and OFF
     * for any other value. On success it also writes the toggle characteristic over Bluetooth when
     * the adapter is on and the plug reports Bluetooth status 1, then shows the prompt that closes
     * the screen. On failure an error prompt is shown and the progress dialog closed.
     */
    private void toggleSchedule(final int toggleVal){
        // Shown before the request is built; an exception while building it is caught by the outer
        // handler below.
        dialog.show();
        try {
            Log.d("BDScheduler", "BT Adapter disabled, now setting toggle via Web API.");
            JSONObject toggleObj = new JSONObject();
            // The customer id and serial are put in unconverted here, unlike the string user_id
            // that setScheduleApi sends.
            toggleObj.put("user_id", plug.getCustomerId());
            toggleObj.put("serial", plug.getDeviceSerial());
            toggleObj.put("platform", "ANDROID");

            if (toggleVal == 1) {
                toggleObj.put("state", "ON");
            } else {
                toggleObj.put("state", "OFF");
            }

            Log.d("BDScheduler", "toggle request object" + toggleObj.toString());
            // Same version split as setScheduleApi: PlugService from API 23, CICRestClient before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlugService.ToggleSched(ListScheduleActivity.this, toggleObj, new PlugService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        // Posted to the UI thread, where ToggleSchedUI does the Bluetooth write,
                        // closes the dialog and shows the final prompt.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToggleSchedUI(response, toggleVal);
                            }
                        });
                    }
                    @Override
                    public void onFailure() {
                        // Failures are also posted to the UI thread before the error prompt is
                        // built.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d("BUDDEE", "onFailure: ToggleSched");
                                    showPrompt("Error", "Schedule toggle failed, Please try again");
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                CICRestClient.ToggleSched(ListScheduleActivity.this, toggleObj, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        // The legacy success handler does the same steps as ToggleSchedUI inline:
                        // the Bluetooth write when possible, then dismiss and the final prompt.
                        if (mBluetoothAdapter.isEnabled() && plug.getBtStatus() == 1) {
                            try {
                                Log.d("BDScheduler", "Writing Toggle for Schedule");
                                // Waits up to ten seconds for the toggle-write semaphore before
                                // writing.
                                SmartPlugBleService.writeScheduleToggleLock.tryAcquire(10, TimeUnit.SECONDS);
                                BluetoothGattCharacteristic characteristic = plug.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SCHEDULE_TOGGLE.toString()));
                                characteristic.setValue(SmartPlugs.encryptData(toggleVal, 16, plug.getPin()));
                                plug.getDevice().getBleGatt().writeCharacteristic(characteristic);
                            } catch (InterruptedException e) {
                                Log.e("BDScheduler", "TOGGLE FAILED: " + e.toString());
                            } catch (Exception e) {
                                Log.e("BDScheduler", "TOGGLE FAILED: " + e.toString());
                            }
                        }

                        // Closed after the Bluetooth attempt, whether it wrote or not.
                        dialog.dismiss();
                        Log.d("BDScheduler", "Success Response is : " + String.valueOf(statusCode) + " : " + response.toString());
                        showPromptFinish("Success", "Schedule Settings Saved.");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        try {
                            Log.d("BDScheduler", String.valueOf(statusCode) + " : " + String.valueOf(errorResponse));
                            showPrompt("Error", "Schedule toggle failed, Please try again");
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Text or empty error bodies arrive in this overload; it forwards them to
                        // the JSON overload with a null body, so both failures share one prompt.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    // loads schedule from web api or bt
    public void loadSchedule(){
        // Clears the first-run flag; onCreate sets it again so only its own load runs first.
        if (firstRun){
            firstRun = false;
        }

        if (false && plug.getBtStatus() == 1 && mBluetoothAdapter.isEnabled()){
            dialog.setMessage("Please Wait...");
            dialog.show();
            // reads the values from plug in bluetooth connection
            try {
                SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);
                plug.getDevice().getBleGatt().readCharacteristic(plug.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SCHEDULE_AM.toString())));
                SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);
                plug.getDevice().getBleGatt().readCharacteristic(plug.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SCHEDULE_PM.toString())));

            } catch (InterruptedException e) {
                Log.e("ERROR SCHED READ", e.toString());
                dialog.dismiss();
            } catch (Exception e) {
                Log.e("ERROR SCHED READ", e.toString());
                dialog.dismiss();
            }
        } else {
            // gets schedule from wifi api
            try {
                // Fetches the list from the server. On API 23 and later, success deletes the
                // stored schedules for this serial, clears and refills the list from the response,
                // saves each entry again locally, and keeps the AM and PM hex strings and the raw
                // list text for the dialogs.
                Log.d("sched-test", "calling scheduler get");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.d("sched-test", "calling scheduler get - sdk > 23");
                    dialog.setMessage("Initializing Scheduler...");
                    // The progress dialog is shown only on this branch; the older branch below
                    // only dismisses it.
                    dialog.show();
                    CICRestClient.getListSchedule(String.valueOf(plug.getCustomerId()),
                            plug.getDeviceSerial(),
                            new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    Log.d("sched-test", "successfully gotten sched : " + response.toString());

                                    // Local rows for this serial are removed before the loop adds
                                    // each one back, so the database mirrors the response. If
                                    // parsing fails partway, only the entries before the failure
                                    // are stored.
                                    DBManager.getInstance().deleteNewPlugSchedules(plug.getDeviceSerial());
                                    // Also clears listScheduleItems, since both names refer to the
                                    // same list.
                                    scheduleItemAdapter.mScheduleItems.clear();
                                    // Posted to this thread's looper, so the ListView learns of
                                    // the cleared list on a later turn of the loop.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scheduleItemAdapter.notifyDataSetChanged();
                                        }
                                    });
                                    // Defaults kept when reading the response fails before these
                                    // fields are read. SetSchedUI compares saved halves with the
                                    // same fixed pattern.
                                    amSchedString = "808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080";
                                    pmSchedString = "808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080";
                                    try {
                                        JSONArray arr = response.getJSONArray("schedule");
                                        // getString on an array value returns its JSON text, which
                                        // is passed whole to the dialogs as schedule_list.
                                        scheduleList = response.getString("schedule");
                                        Log.d("sched-test", "List items: "+ scheduleList);

                                        amSchedString = response.getString("am_schedule");
                                        pmSchedString = response.getString("pm_schedule");
                                        // set the values to array
                                        for (int i = 0; i < arr.length(); i++) {
                                            JSONObject schedule = arr.getJSONObject(i);
                                            Log.d("sched-test", "traversing response : " + schedule.toString());

                                            // Arguments go in the constructor's order: start, end,
                                            // day string, id, status. startday holds the
                                            // comma-separated day names that getView highlights.
                                            scheduleItemAdapter.mScheduleItems.add(new ListScheduleItem(
                                                schedule.getString("start_time"),
                                                schedule.getString("end_time"),
                                                schedule.getString("startday"),
                                                schedule.getString("schedule_id"),
                                                schedule.getString("schedule_status")
                                            ));

                                            // schedule_id must parse as an integer; otherwise
                                            // Integer.valueOf throws and the catch below ends the
                                            // loop.
                                            DBManager.getInstance().setNewPlugSched(
                                                Integer.valueOf(schedule.getString("schedule_id")),
                                                schedule.getString("start_time"),
                                                schedule.getString("end_time"),
                                                schedule.getString("startday"),
                                                plug.getDeviceSerial(),
                                                response.getString("am_schedule"),
                                                response.getString("pm_schedule")
                                            );
                                        }
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d("sched-test", "notify dataset");
                                                scheduleItemAdapter.notifyDataSetChanged();
                                            }
                                        });
                                        Log.d("listsched-test", "List items: "+ listScheduleItems.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        dialog.dismiss();
                                    }
                                    // Dismissed again after the catch; dismissing a closed dialog
                                    // has no effect, so both paths end with it closed.
                                    dialog.dismiss();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                    super.onFailure(statusCode, headers, res, t);
                                    Log.d("sched-error", res);
                                    dialog.dismiss();
                                    // Both failure overloads close the dialog and show the same
                                    // timeout message, whatever the status code.
                                    showPrompt("Error", "Your request time out.");
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                                    super.onFailure(statusCode, headers, t, errorResponse);
                                    dialog.dismiss();
                                    showPrompt("Error", "Your request time out.");
                                }
                            }
                    );

                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // On older platforms the schedule endpoint is called and a success only closes
                    // the progress dialog; the list and strings keep their earlier values.
                    CICRestClient.getSchedule(String.valueOf(plug.getCustomerId()), plug.getDeviceSerial(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.d("listched-test", "successfully gotten sched");
                            dialog.dismiss();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                            super.onFailure(statusCode, headers, res, t);
                            dialog.dismiss();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("BDScheduler", "ERROR RECEIVED :  " + e.getMessage());
                dialog.dismiss();
            }
        }
    }

    /**
     * Runs after the server accepts a save. It stores the two halves locally, closes the progress
     * dialog and chooses the follow-up from the scheduler state and from whether both halves equal
     * the fixed hex pattern also used as the load default.
     */
    private void SetSchedUI(JSONObject response, byte[] data, byte[] dataPm) {
        Log.d("BDScheduler", "SCHEDULE SET API CALL SUCCESS!");
        Log.d("BDScheduler", response.toString());
        DBManager.getInstance().setPlugSched(
                plug.getDeviceSerial(),
                plug.getDeviceName(),
                data,
                dataPm
        );
        dialog.dismiss();

        Log.d("BDScheduler", "Schedule Status : " + plug.getSchedulerState());
        // The comparison ignores case, so upper- or lower-case hex from bytesToHex both match. A
        // half trimmed by toByteArray is shorter and does not match.
        if (SmartPlugs.bytesToHex(data).equalsIgnoreCase("808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080") &&
                SmartPlugs.bytesToHex(dataPm).equalsIgnoreCase("808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080")
        ){
            // With the pattern and the scheduler ON, a notice is shown and closing it turns the
            // schedule OFF. With the pattern and OFF, the finishing prompt closes the screen.
            if (plug.getSchedulerState().equalsIgnoreCase("ON")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("No schedule is set for your plug. Schedule will be turned off");
                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                TextView titlePrompt = new TextView(this);
                titlePrompt.setText("Notice");
                titlePrompt.setGravity(Gravity.CENTER);
                titlePrompt.setTextSize(20);
                titlePrompt.setTextColor(Color.BLACK);
                titlePrompt.setTypeface(Typeface.DEFAULT_BOLD);
                titlePrompt.setPadding(0,30,0,0);
                builder.setCustomTitle(titlePrompt);
                // The dismiss listener fires however the notice closes, so toggleSchedule(0) runs
                // whether the user taps the button or presses back.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.d("xBDScheduler", "Builder on dismiss.. toggling schedule");
                        toggleSchedule(0);
                    }
                });
                builder.show();
            } else {
                showPromptFinish("Success", "Schedule Settings Saved.");
            }
        }else{
            // Other data with the scheduler ON finishes at once; with it OFF, the user is asked
            // whether to turn it on.
            if (plug.getSchedulerState().equalsIgnoreCase("ON")) {
                showPromptFinish("Success", "Schedule Settings Saved.");
            }else{
                showTogglePrompt();
            }
        }
    }

    /**
     * Success handler of the newer toggle path, run on the UI thread. It writes the toggle value
     * to the plug over Bluetooth when it can, then closes the progress dialog and shows the prompt
     * that finishes the activity. A failed Bluetooth write is only logged.
     */
    private void ToggleSchedUI(JSONObject response, Integer toggleVal){

        if (mBluetoothAdapter.isEnabled() && plug.getBtStatus() == 1) {
            try {
                Log.d("BDScheduler", "Writing Toggle for Schedule");
                // Waits up to ten seconds for the toggle-write semaphore before touching the
                // characteristic.
                SmartPlugBleService.writeScheduleToggleLock.tryAcquire(10, TimeUnit.SECONDS);
                BluetoothGattCharacteristic characteristic = plug.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SCHEDULE_TOGGLE.toString()));
                characteristic.setValue(SmartPlugs.encryptData(toggleVal, 16, plug.getPin()));
                plug.getDevice().getBleGatt().writeCharacteristic(characteristic);
            } catch (InterruptedException e) {
                Log.e("BDScheduler", "TOGGLE FAILED: " + e.toString());
            } catch (Exception e) {
                Log.e("BDScheduler", "TOGGLE FAILED: " + e.toString());
            }
        }

        dialog.dismiss();
        Log.d("BDScheduler", "Success Response is : " + response.toString());
        showPromptFinish("Success", "Schedule Settings Saved.");
    }

    /**
     * Decodes a response holding am_schedule and pm_schedule hex strings. It converts both to
     * bytes, stores them locally, then decodes and adds the PM runs before the AM runs through
     * getSched, so the PM schedules take the lower indices in arrayOfSched. The AM runs are also
     * saved as slot pairs. Any failure is logged and closes the progress dialog.
     */
    private void GetScheduleUI(JSONObject response){
        try {
            Log.d("EditBDScheduler", "response is : " + response.toString());

            // Both strings must have even length for hexStringToByteArray; an odd one throws here
            // and the catch below handles it.
            byte[] am = hexStringToByteArray(response.getString("am_schedule"));
            byte[] pm = hexStringToByteArray(response.getString("pm_schedule"));

            DBManager.getInstance().setPlugSched(plug.getDeviceSerial(), plug.getDeviceName(), am, pm);

            BitSet schedulePM = BitSet.valueOf(pm);

            // new String decodes the raw bytes with the default charset for logging only; the text
            // is not used otherwise.
            String amString = new String(am);
            String pmString = new String(pm);
            Log.d("BDScheduler", "AM byte array :  " + amString);
            Log.d("BDScheduler", "PM byte array :  " + pmString);

            // ampm 1, so each PM run's hours are moved up by 12 in getSched.
            List<SchedModel> pmSched = convertFromBitArray(schedulePM, 1);
            Log.d("BDScheduler", "length:" + pmSched.size());
            for (int i = 0; i < pmSched.size(); i++) {
                SchedModel sched = pmSched.get(i);
                Log.d("BDScheduler", "initial start hour : " + String.valueOf(sched.getStart_hour()));
                Log.d("BDScheduler", "PM Sched Model String : " + sched.toString());
                getSched(sched, 0, 0);
            }

            BitSet scheduleAM = BitSet.valueOf(am);
            List<SchedModel> amSched = convertFromBitArray(scheduleAM, 0);
            for (int i = 0; i < amSched.size(); i++) {
                SchedModel sched = amSched.get(i);
                //for conflict checking
                saveMyCurrentSchedule(sched);
                Log.d("BDScheduler", "initial start hour : " + String.valueOf(sched.getStart_hour()));
                Log.d("BDScheduler", "AM Sched Model String : " + sched.toString());
                getSched(sched, 0, 0);
            }

            Log.d("BDScheduler","SCHEDULES ARE SET!!");
            dialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BDScheduler","ERROR RECEIVED :  " + e.getMessage());
            dialog.dismiss();
        }
    }

    // records the schedule's days and hours in the parallel AM/PM lists
    public SchedModel getSched2(SchedModel sched){
        Log.d("BDSchedArray", "Get Sched 2 was triggered!");
        Log.d("BDSchedArray", "Sched:"+sched.toString());

        // One row for a same-day schedule and two for a span over days (start row, then end row).
        // Every row adds one value to each of the six lists, so they stay aligned. A same-day
        // schedule from 9 AM to 3 PM puts the day and 9 on the AM side and the day and 3 on the PM
        // side in one row.
        if (sched.getStart_day() == sched.getEnd_day()) {
            // Both ends AM: the whole row sits on the AM side and the PM side gets nulls.
            if((sched.getStart_ampm() == 0) && (sched.getEnd_ampm() == 0)) {
                daySchedListAM.add(sched.getStart_day());
                startHourSchedListAM.add(sched.getStart_hour());
                endHourSchedListAM.add(sched.getEnd_hour());
                daySchedListPM.add(null);
                startHourSchedListPM.add(null);
                endHourSchedListPM.add(null);
            }
            else if ((sched.getStart_ampm() == 1) && (sched.getEnd_ampm() == 1)) {
                daySchedListAM.add(null);
                startHourSchedListAM.add(null);
                endHourSchedListAM.add(null);
                daySchedListPM.add(sched.getStart_day());
                startHourSchedListPM.add(sched.getStart_hour());
                endHourSchedListPM.add(sched.getEnd_hour());
            }
            else {
                // Start AM and end PM on one day: the AM side holds the start hour, the PM side
                // the end hour, and the day is on both.
                daySchedListAM.add(sched.getStart_day());
                startHourSchedListAM.add(sched.getStart_hour());
                endHourSchedListAM.add(null);
                daySchedListPM.add(sched.getEnd_day());
                startHourSchedListPM.add(null);
                endHourSchedListPM.add(sched.getEnd_hour());
            }
        }
        else {
            // Over days, the start row goes on the start's side with no end hour, and the end row
            // on the end's side with no start hour.
            if (sched.getStart_ampm() == 0) {
                daySchedListAM.add(sched.getStart_day());
                startHourSchedListAM.add(sched.getStart_hour());
                endHourSchedListAM.add(null);
                daySchedListPM.add(null);
                startHourSchedListPM.add(null);
                endHourSchedListPM.add(null);

                if (sched.getEnd_ampm() == 0) {
                    daySchedListAM.add(sched.getEnd_day());
                    startHourSchedListAM.add(null);
                    endHourSchedListAM.add(sched.getEnd_hour());
                    daySchedListPM.add(null);
                    startHourSchedListPM.add(null);
                    endHourSchedListPM.add(null);
                }
                else {
                    daySchedListAM.add(null);
                    startHourSchedListAM.add(null);
                    endHourSchedListAM.add(null);
                    daySchedListPM.add(sched.getEnd_day());
                    startHourSchedListPM.add(null);
                    endHourSchedListPM.add(sched.getEnd_hour());
                }
            }
            else {
                daySchedListAM.add(null);
                startHourSchedListAM.add(null);
                endHourSchedListAM.add(null);
                daySchedListPM.add(sched.getStart_day());
                startHourSchedListPM.add(sched.getStart_hour());
                endHourSchedListPM.add(null);

                if (sched.getEnd_ampm() == 0) {
                    daySchedListAM.add(sched.getEnd_day());
                    startHourSchedListAM.add(null);
                    endHourSchedListAM.add(sched.getEnd_hour());
                    daySchedListPM.add(null);
                    startHourSchedListPM.add(null);
                    endHourSchedListPM.add(null);
                }
                else {
                    daySchedListAM.add(null);
                    startHourSchedListAM.add(null);
                    endHourSchedListAM.add(null);
                    daySchedListPM.add(sched.getEnd_day());
                    startHourSchedListPM.add(null);
                    endHourSchedListPM.add(sched.getEnd_hour());
                }
            }
        }
        Log.d("BDSchedArray","dayArrayAM: "+daySchedListAM.toString());
        Log.d("BDSchedArray","startHourArrayAM: "+startHourSchedListAM.toString());
        Log.d("BDSchedArray","endHourArrayAM: "+endHourSchedListAM.toString());
        Log.d("BDSchedArray","dayArrayPM: "+daySchedListPM.toString());
        Log.d("BDSchedArray","startHourArrayPM: "+startHourSchedListPM.toString());
        Log.d("BDSchedArray","endHourArrayAM: "+endHourSchedListPM.toString());

        Log.d("BDSchedArray","dayArrayAM SIZE: "+daySchedListAM.size());
        Log.d("BDSchedArray","startHourArrayAM SIZE: "+startHourSchedListAM.size());
        Log.d("BDSchedArray","endHourArrayAM SIZE: "+endHourSchedListAM.size());
        Log.d("BDSchedArray","dayArrayPM SIZE: "+daySchedListPM.size());
        Log.d("BDSchedArray","startHourArrayPM SIZE: "+startHourSchedListPM.size());
        Log.d("BDSchedArray","endHourArrayAM SIZE: "+endHourSchedListPM.size());

        // Returns its argument unchanged.
        return sched;
    }

    /**
     * Removes the rows getSched2 added for a schedule, finding each row by the first index of its
     * day in the AM or PM day list. Within each block the other lists are trimmed at that index
     * first and the day list last, because each removal looks the index up again, and removing the
     * day value earlier would send the lookups to another row or to -1.
     */
    public void removeFromDayArray(int startday, int starthour, int startmin, int startampm, int endday, int endhour, int endmin, int endampm) {
        //convert to daysched AM & PM Arraylist
        Log.d("BDRemoveFromDayArray","Values:" + startday+","+starthour+","+startmin+","+startampm+","+endday+","+endhour+","+endmin+","+endampm);
        if (startday == endday) {
            Log.d("BDRemoveFromDayArray", "Removing Case: Same START & END Day");

            if (startampm == endampm) {
                Log.d("BDRemoveFromDayArray", "Removing Case: Same START & END ampm");

                if (startampm == 0) { //REMOVE FROM AM ARRAY IF ampm = 0
                    Log.d("BDRemoveFromDayArray","AM Original List:"+daySchedListAM.toString());
                    // remove(int) drops by position, since indexOf returns an int;
                    // remove(Integer.valueOf(...)) on the day list drops the first equal value. An
                    // index of -1 throws IndexOutOfBoundsException, which deleteSched catches.
                    startHourSchedListAM.remove(daySchedListAM.indexOf(startday));
                    endHourSchedListAM.remove(daySchedListAM.indexOf(startday));
                    // The PM lists are trimmed at the AM row's index because both sides share row
                    // positions.
                    startHourSchedListPM.remove(daySchedListAM.indexOf(startday));
                    endHourSchedListPM.remove(daySchedListAM.indexOf(startday));
                    daySchedListPM.remove(daySchedListAM.indexOf(startday));
                    daySchedListAM.remove(Integer.valueOf(startday));
                    Log.d("BDRemoveFromDayArray","AM New List:"+daySchedListAM.toString());
                }
                else { //REMOVE FROM PM ARRAY IF ampm = 1
                    // PM counterpart: the row is found in the PM day list and the AM lists are
                    // trimmed at that index.
                    Log.d("BDRemoveFromDayArray","PM Original List:"+daySchedListPM.toString());
                    startHourSchedListAM.remove(daySchedListPM.indexOf(startday));
                    endHourSchedListAM.remove(daySchedListPM.indexOf(startday));
                    startHourSchedListPM.remove(daySchedListPM.indexOf(startday));
                    endHourSchedListPM.remove(daySchedListPM.indexOf(startday));
                    daySchedListAM.remove(daySchedListPM.indexOf(startday));
                    daySchedListPM.remove(Integer.valueOf(startday));
                    Log.d("BDRemoveFromDayArray","PM New List:"+daySchedListPM.toString());
                }

            }
            else { //REMOVE FROM AM AND PM ARRAYS IF sched_start = 0 AND sched_end = 1
                // A same-day schedule whose ends differ in ampm: the AM lists lose the row found
                // by the day in the AM day list and the PM lists the row found in the PM day list.
                // For the single row getSched2 made, both lookups land on it.
                Log.d("BDRemoveFromDayArray", "Removing Case: Different START & END ampm");

                Log.d("BDRemoveFromDayArray","AM Original List:"+daySchedListAM.toString());
                startHourSchedListAM.remove(daySchedListAM.indexOf(startday));
                endHourSchedListAM.remove(daySchedListAM.indexOf(startday));
                daySchedListAM.remove(Integer.valueOf(startday));
                Log.d("BDRemoveFromDayArray","AM New List:"+daySchedListAM.toString());

                Log.d("BDRemoveFromDayArray","PM Original List:"+daySchedListPM.toString());
                startHourSchedListPM.remove(daySchedListPM.indexOf(startday));
                endHourSchedListPM.remove(daySchedListPM.indexOf(startday));
                daySchedListPM.remove(Integer.valueOf(startday));
                Log.d("BDRemoveFromDayArray","PM New List:"+daySchedListPM.toString());
            }

        }
        else { //IF DIFFERENT START AND END DAYS
            Log.d("BDRemoveFromDayArray", "Removing Case: Different START & END Day");

            Log.d("BDRemoveFromDayArray","AM Original List:"+daySchedListAM.toString());
            Log.d("BDRemoveFromDayArray","PM Original List:"+daySchedListPM.toString());
            // Over days, the start row is removed first, then the end row is looked up in the day
            // list that matches endampm, matching the two rows getSched2 appended.
            if (startampm == 0) { //if sched_start starts at AM
                Log.d("BDRemoveFromDayArray", "Removing Case: Schedule started from AM");

                startHourSchedListAM.remove(daySchedListAM.indexOf(startday));
                endHourSchedListAM.remove(daySchedListAM.indexOf(startday));
                startHourSchedListPM.remove(daySchedListAM.indexOf(startday));
                endHourSchedListPM.remove(daySchedListAM.indexOf(startday));
                daySchedListPM.remove(daySchedListAM.indexOf(startday));
                daySchedListAM.remove(Integer.valueOf(startday));

                if (endampm == 0) { //if sched_end ends at AM
                    Log.d("BDRemoveFromDayArray", "Removing Case: Schedule ended at AM");
                    startHourSchedListAM.remove(daySchedListAM.indexOf(endday));
                    endHourSchedListAM.remove(daySchedListAM.indexOf(endday));
                    startHourSchedListPM.remove(daySchedListAM.indexOf(endday));
                    endHourSchedListPM.remove(daySchedListAM.indexOf(endday));
                    daySchedListPM.remove(daySchedListAM.indexOf(endday));
                    daySchedListAM.remove(Integer.valueOf(endday));
                }
                else { //if sched_end ends at PM
                    Log.d("BDRemoveFromDayArray", "Removing Case: Schedule ended at PM");
                    startHourSchedListAM.remove(daySchedListPM.indexOf(endday));
                    endHourSchedListAM.remove(daySchedListPM.indexOf(endday));
                    startHourSchedListPM.remove(daySchedListPM.indexOf(endday));
                    endHourSchedListPM.remove(daySchedListPM.indexOf(endday));
                    daySchedListAM.remove(daySchedListPM.indexOf(endday));
                    daySchedListPM.remove(Integer.valueOf(endday));
                }
            }
            else { //if sched_start starts at PM
                Log.d("BDRemoveFromDayArray", "Removing Case: Schedule started from PM");

                startHourSchedListAM.remove(daySchedListPM.indexOf(startday));
                endHourSchedListAM.remove(daySchedListPM.indexOf(startday));
                startHourSchedListPM.remove(daySchedListPM.indexOf(startday));
                endHourSchedListPM.remove(daySchedListPM.indexOf(startday));
                daySchedListAM.remove(daySchedListPM.indexOf(startday));
                daySchedListPM.remove(Integer.valueOf(startday));

                if (endampm == 0) { //if sched_end ends at AM
                    Log.d("BDRemoveFromDayArray", "Removing Case: Schedule ended at AM");
                    startHourSchedListAM.remove(daySchedListAM.indexOf(endday));
                    endHourSchedListAM.remove(daySchedListAM.indexOf(endday));
                    startHourSchedListPM.remove(daySchedListAM.indexOf(endday));
                    endHourSchedListPM.remove(daySchedListAM.indexOf(endday));
                    daySchedListPM.remove(daySchedListAM.indexOf(endday));
                    daySchedListAM.remove(Integer.valueOf(endday));
                }
                else { //if sched_end ends at PM
                    Log.d("BDRemoveFromDayArray", "Removing Case: Schedule ended at PM");
                    startHourSchedListAM.remove(daySchedListPM.indexOf(endday));
                    endHourSchedListAM.remove(daySchedListPM.indexOf(endday));
                    startHourSchedListPM.remove(daySchedListPM.indexOf(endday));
                    endHourSchedListPM.remove(daySchedListPM.indexOf(endday));
                    daySchedListAM.remove(daySchedListPM.indexOf(endday));
                    daySchedListPM.remove(Integer.valueOf(endday));
                }
            }
            Log.d("BDRemoveFromDayArray","AM New List:"+daySchedListAM.toString());
            Log.d("BDRemoveFromDayArray","PM New List:"+daySchedListPM.toString());
        }
    }

    /**
     * Appends the schedule's start and end as slot numbers, day * 96 + hour * 4 + quarter, without
     * the +1 shift getSched applies. Day 2 from hour 3, quarter 1 to hour 5, quarter 0 gives [205,
     * 212].
     */
    public void saveMyCurrentSchedule(SchedModel sched){
        int start_sched = (sched.getStart_day() * 96) + (sched.getStart_hour() * 4) + sched.getStart_minute();
        int end_sched = (sched.getEnd_day() * 96) + (sched.getEnd_hour() * 4) + sched.getEnd_minute();

        ArrayList<Integer> thisSched = new ArrayList<Integer>();
        thisSched.add(start_sched);thisSched.add(end_sched);

        myCurrentSchedule.add(thisSched);
    }

    /**
     * Switches one listed schedule ON or OFF on the server. It sends the serial, customer id, the
     * AM and PM strings of the last load, the platform and a schedule object with the row's times,
     * days, id and new status. On success the matching rows take the new status; on failure the
     * switch is set back and the server's message, or a connection hint, is shown.
     */
    private void changeStatus(boolean value, String scheddays, String startTime, String endTime, int schedid, String serial, final Switch sw) {
        JSONObject text = new JSONObject();
        JSONObject schedObj = new JSONObject();
        if(value) dialog.setMessage("Turning on schedule...");
        else dialog.setMessage("Turning off schedule...");
        // Shown with an on or off message before the request; every callback below dismisses it.
        dialog.show();
        try {
            text.put("serial", serial);
            text.put("user_id", plug.getCustomerId());
            text.put("AM", amSchedString);
            text.put("PM", pmSchedString);
            text.put("platform", "Android");

            schedObj.put("start_time", startTime);
            schedObj.put("end_time", endTime);
            schedObj.put("startday", scheddays);
            schedObj.put("schedule_id", schedid);

            if (value) {
                schedObj.put("schedule_status", "ON");
            } else {
                schedObj.put("schedule_status", "OFF");
            }

            Log.d("sched-test", text.toString());
            // The schedule object is added after the log line, so the logged text does not include
            // it.
            text.put("schedule", schedObj);
            CICRestClient.editListSchedule(this, text, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    dialog.dismiss();
                    Log.d("sched-test",response.toString());
                    // the row keeps the new status, so getView redraws the switch as it now is
                    for (ListScheduleItem item : listScheduleItems) {
                        // Every row with this id is updated. The "ON" or "OFF" strings are the
                        // ones getView tests, ignoring case.
                        if (Integer.valueOf(item.schedid) == schedid) item.schedstatus = value ? "ON" : "OFF";
                    }
                    // show success
                    showPrompt("Success", "Successfully Updated Your Schedule!");

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    dialog.dismiss();
                    // The switch had already flipped when tapped, so setting it to !value returns
                    // it to its earlier position.
                    sw.setChecked(!value);

                    // A null errorResponse, which the text-failure overload passes, makes
                    // getString throw, so the fallback message is shown instead.
                    try{
                        // show failed
                        showPrompt("Failed", errorResponse.getString("message"));
                    }catch (Exception e){
                        e.printStackTrace();
                        showPrompt("Failed", "Please check your connection");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Forwards text failures to the JSON handler with a null body, which then
                    // shows the connection message.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void editSched(int startday,int starthour, int startmin, int startampm,
                           int endday, int endhour, int endmin, int endampm, int index) {
    }

    /**
     * Adapter over ListScheduleItem rows. Each row shows start and end time in 12-hour form,
     * highlights its days and carries a switch for the schedule's status. Tapping the switch calls
     * changeStatus and tapping the row opens the edit dialog.
     */
    class ListScheduleItemAdapter extends BaseAdapter {

        Context shareContext;
        public ArrayList<ListScheduleItem> mScheduleItems;

        public ListScheduleItemAdapter(Context con, ArrayList<ListScheduleItem> objects) {
            shareContext = con;
            // Keeps the list by reference, so items added to listScheduleItems appear after the
            // next notifyDataSetChanged.
            mScheduleItems = objects;
        }
        @Override
        public int getCount() {
            return mScheduleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mScheduleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given. A recycled row keeps its old listeners
            // and colors, so every field and listener below is set again for the new position.
            View tempView = convertView;
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) shareContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null parent drops the row layout's root layout parameters, so
                // the ListView applies its own defaults.
                tempView = inflater.inflate(R.layout.schedule_list_row_item, null);
            }

            final TextView sTime = (TextView) tempView.findViewById(R.id.txtStartTime);
            TextView eTime = (TextView) tempView.findViewById(R.id.txtEndTime);
            TextView mon = (TextView) tempView.findViewById(R.id.monday);
            TextView tue = (TextView) tempView.findViewById(R.id.tuesday);
            TextView wed = (TextView) tempView.findViewById(R.id.wednesday);
            TextView thu = (TextView) tempView.findViewById(R.id.thursday);
            TextView fri = (TextView) tempView.findViewById(R.id.friday);
            TextView sat = (TextView) tempView.findViewById(R.id.saturday);
            TextView sun = (TextView) tempView.findViewById(R.id.sunday);
            final Switch schedStatus = (Switch) tempView.findViewById(R.id.slc_switch);

            try {
                // Server times are parsed as 24-hour "HH:mm:ss" and shown as "hh:mm a": "14:30:00"
                // becomes "02:30 PM". If either time fails to parse, both ends show 12:00 AM.
                SimpleDateFormat init = new SimpleDateFormat("HH:mm:ss");
                Date starttime = init.parse(mScheduleItems.get(position).starttime);
                Date endtime = init.parse(mScheduleItems.get(position).endtime);

                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
                String starttimeStr = timeFormat.format(starttime);
                String endtimeStr = timeFormat.format(endtime);

                sTime.setText(starttimeStr);
                eTime.setText(endtimeStr);
            } catch (Exception e){
                sTime.setText("12:00 AM");
                eTime.setText("12:00 AM");
                e.printStackTrace();
            }

            // Days arrive as one comma-separated string. split keeps any spaces, so a name written
            // after a comma and a space does not match below.
            String[] mdays = mScheduleItems.get(position).days.split(",");

            // All seven are reset to grey first, because a recycled row may still show the
            // previous row's highlights.
            sun.setTextColor(Color.parseColor("#7D7D7D"));
            mon.setTextColor(Color.parseColor("#7D7D7D"));
            tue.setTextColor(Color.parseColor("#7D7D7D"));
            wed.setTextColor(Color.parseColor("#7D7D7D"));
            thu.setTextColor(Color.parseColor("#7D7D7D"));
            fri.setTextColor(Color.parseColor("#7D7D7D"));
            sat.setTextColor(Color.parseColor("#7D7D7D"));
            // Names match regardless of case; unknown names are ignored.
            for(int x = 0; x < mdays.length; x++){
                if(mdays[x].equalsIgnoreCase("sunday"))
                    sun.setTextColor(Color.parseColor("#27abd1"));
                else if(mdays[x].equalsIgnoreCase("monday"))
                    mon.setTextColor(Color.parseColor("#27abd1"));
                else if(mdays[x].equalsIgnoreCase("tuesday"))
                    tue.setTextColor(Color.parseColor("#27abd1"));
                else if(mdays[x].equalsIgnoreCase("wednesday"))
                    wed.setTextColor(Color.parseColor("#27abd1"));
                else if(mdays[x].equalsIgnoreCase("thursday"))
                    thu.setTextColor(Color.parseColor("#27abd1"));
                else if(mdays[x].equalsIgnoreCase("friday"))
                    fri.setTextColor(Color.parseColor("#27abd1"));
                else if(mdays[x].equalsIgnoreCase("saturday"))
                    sat.setTextColor(Color.parseColor("#27abd1"));
            }

            // A status of "on" in any case checks the switch; anything else clears it.
            if(mScheduleItems.get(position).schedstatus.equalsIgnoreCase("on")){
                schedStatus.setChecked(true);
            }else{
                schedStatus.setChecked(false);
            }
            // A click listener, not a change listener, is used, so the setChecked calls above send
            // no request. When it fires, isChecked already holds the new state, because a switch
            // toggles before its click listener runs.
            schedStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("listsched-test", "toggle switch changed " + schedStatus.isChecked());
                    // Reads the start time from listScheduleItems and the other fields from
                    // mScheduleItems; both names refer to the same list.
                    changeStatus(schedStatus.isChecked(),
                            mScheduleItems.get(position).daysRaw,
                            listScheduleItems.get(position).starttime,
                            mScheduleItems.get(position).endtime,
                            Integer.valueOf(mScheduleItems.get(position).schedid),
                            plug.getDeviceSerial(), schedStatus);
                }
            });

            // Tapping the row outside the switch opens the edit dialog pre-filled from this
            // position's item.
            tempView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("sched-test", "edit triggered");
                    // schedid must parse as an integer, or Integer.valueOf throws inside the click
                    // handler.
                    int schedid = Integer.valueOf(listScheduleItems.get(position).schedid);
                    String starttime = listScheduleItems.get(position).starttime;
                    String endtime = listScheduleItems.get(position).endtime;
                    String days = listScheduleItems.get(position).daysRaw;
                    showEditSched(schedid, starttime, endtime, days);
                }
            });

            return tempView;
        }
    }

    /**
     * One row of the list, held as the strings the server sent. days and daysRaw receive the same
     * day string: getView reads days, while status changes and edits send daysRaw.
     */
    class ListScheduleItem{
        String starttime;
        String endtime;
        String days;
        String daysRaw;
        String schedid;
        String schedstatus;

        public ListScheduleItem(String starttime, String endtime, String days, String schedid, String schedstatus) {
            this.schedid = schedid;
            this.starttime = starttime;
            this.endtime = endtime;
            this.schedstatus = schedstatus;
            this.daysRaw = days;
            this.days = days;

        }
    }
}
