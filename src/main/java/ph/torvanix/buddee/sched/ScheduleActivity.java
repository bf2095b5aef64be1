/*
 * Shows a smart plug's weekly schedule as a grid of 24 hour rows by 7 day columns, lets the user
 * add and edit time ranges, and saves them to the plug and to a web service. Saved schedules
 * arrive as two hex-encoded 48-byte halves, one for hours 0–11 and one for hours 12–23.
 * convertFromBitArray splits each half into per-day runs, and getSched paints each run cell by
 * cell, refusing a range whose quarter-hour slots meet those already in arrayOfSched unless
 * overlapPrompt is set. On save, createSchedule rebuilds the 768-bit schedSet from arrayOfSched,
 * writeToPlug and/or setScheduleApi send its halves, and SetSchedUI closes with prompts that may
 * switch the schedule ON or OFF. Every add, edit and delete must keep arrayOfSched, schedSet, the
 * ll2 cell grid and six parallel day/hour lists in step.
 */
package ph.torvanix.buddee.sched;

import android.annotation.TargetApi;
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
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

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
 * Serves as the listener for the add, edit, list and tutorial fragments it opens. Its only shown
 * callback, onFragmentInteraction, is empty.
 */
public class ScheduleActivity extends AppCompatActivity implements
        AddSchedulePrompt.OnFragmentInteractionListener,AddScheduleTutorial.OnFragmentInteractionListener,
        EditScheduleFragment.OnFragmentInteractionListener,ScheduleListFragment.OnFragmentInteractionListener,
        SetListScheduleFragment.OnFragmentInteractionListener{

    /**
     * The plug being configured, taken from the SmartPlugs singleton in onCreate. Its pin, serial,
     * customer id, status flags, characteristic map and GATT connection are read throughout the
     * class.
     */
    SmartPlug plug;
    TableLayout tl,tl2;
    TableRow row,row2;
    int container;
    Integer smin,shour,sdpicker,odpicker,oampm,ohour,omin,sampm,aIndex;
    /**
     * Quarter-hour slot numbers, as decimal strings, covered by the ranges already in
     * arrayOfSched. getSched rebuilds this set before each overlap test and intersects it with the
     * new range's slots.
     */
    Set<String> listOfSched = new HashSet<>();
    /**
     * A single progress dialog reused for initialising, loading, saving and toggling. It is shown
     * before each request and dismissed in that request's callbacks.
     */
    ProgressDialog dialog;
    /**
     * Raw strings from the last schedule list response. The AM and PM hex strings are handed to
     * SetListScheduleFragment by showSched.
     */
    String schedules,amSchedString,pmSchedString;
    /**
     * Read only by getSched. When it is non-zero, an overlapping range does not set
     * overlapPromptShown.
     */
    public int editPromptFlag;
    /**
     * When non-zero, getSched skips the overlap refusal and stores and paints the range even if
     * its slots meet existing ones.
     */
    public int overlapPrompt;
    /**
     * Used on save to require an active network connection before anything is written.
     */
    ConnectivityManager cm;
    /**
     * Checked after a successful toggle request, before the toggle is also written over Bluetooth.
     */
    BluetoothAdapter mBluetoothAdapter;
    NetworkInfo networkInfo;
    /**
     * The whole-week schedule as 96 bytes, one byte per quarter hour of the day. Bits 0–6 of each
     * byte are the seven day columns, and bit 7 is set by initBitSet. Bits 0–383, the first 48
     * bytes, cover hours 0–11; bits 384–767 cover hours 12–23.
     */
    private BitSet schedSet = new BitSet(768);
    /**
     * The inner layout of each grid cell, indexed [hour 0–23][day 0–6]. getSched adds four
     * quarter-hour slot views to a cell or paints the cell whole, and deleteSched hides or clears
     * them again.
     */
    LinearLayout[][] ll2 = new LinearLayout[24][7];
    /**
     * onCreate fills only the diagonal entries [j][j], for the cells of the second table.
     */
    LinearLayout[][] ll3 = new LinearLayout[24][7];
    /**
     * Ranges accepted by getSched, in insertion order. Hours are stored as 0–23 and the ampm flags
     * are kept. A position in this list is what editSched passes to the editor as arrayindex.
     */
    ArrayList<SchedModel> arrayOfSched = new ArrayList<>();
    /**
     * Six parallel lists filled by getSched2. Each row describes one range endpoint: its day,
     * start hour and end hour on the AM side and on the PM side, with null where a side does not
     * apply. Rows are added to and removed from all six lists together, so one index names the
     * same endpoint in each list.
     */
    ArrayList<Integer> daySchedListAM = new ArrayList<>();
    ArrayList<Integer> daySchedListPM = new ArrayList<>();
    ArrayList<Integer> startHourSchedListAM = new ArrayList<>();
    ArrayList<Integer> startHourSchedListPM = new ArrayList<>();
    ArrayList<Integer> endHourSchedListAM = new ArrayList<>();
    ArrayList<Integer> endHourSchedListPM = new ArrayList<>();
    /**
     * Start and end slot pairs of the AM-half runs loaded from the server, appended by
     * saveMyCurrentSchedule.
     */
    ArrayList<ArrayList<Integer>> myCurrentSchedule = new ArrayList<>();
    ArrayList<ArrayList<Integer>> myConflictSchedule = new ArrayList<>();
    /**
     * Set by loadSchedule's API 23+ response handler. It is false when the PM half holds only the
     * bit-7 markers.
     */
    Boolean hasSchedule = false;
    int myFlag = 0;
    /**
     * Set once by getSched on the first overlap found while editPromptFlag is 0.
     */
    Boolean overlapPromptShown = false;
    /**
     * getSched sets this to true when a range overlaps; nothing in this class resets it.
     */
    Boolean isOverlapping = false;
    Boolean rd = false;

    /**
     * Handles Bluetooth read results broadcast with action com.tio.ble.ACTION_AVAILABLE. For the
     * AM or PM schedule characteristic, it decrypts the value with the plug's pin, stores the
     * bytes locally, and paints each decoded run through getSched. It is registered only between
     * onResume and onPause.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BDScheduler", "Data received on ScheduleActivity!");
            if (intent.getAction().equals("com.tio.ble.ACTION_AVAILABLE")) {
                String uuid = intent.getStringExtra("uuid");
                // AM half: its bits decode to hours 0–11 of each day, so convertFromBitArray is
                // given ampm 0.
                if (uuid.equalsIgnoreCase(SmartPlugs.plugCharacteristics.SCHEDULE_AM.toString())) {
                    byte[] data = SmartPlugs.decryptData(intent.getByteArrayExtra("data"), plug.getPin());
                    BitSet bitSet = BitSet.valueOf(data);
                    Log.d("BDScheduler", "customer id :" + String.valueOf(plug.getCustomerId()));
                    Log.d("BDScheduler", "serial : " + plug.getDeviceSerial().toString());
                    Log.d("BDScheduler", "Read from plug:" + bitSet.toString() + "\n" + SmartPlugs.bytesToHex(data));
                    ScheduleByteArrayModel scheduleArray = DBManager.getInstance().getScheduleArray(plug.getDeviceSerial());
                    // The decrypted bytes are saved locally before they are decoded and painted.
                    DBManager.getInstance().setPlugAMSched(scheduleArray, plug.getDeviceSerial(), plug.getDeviceSerial(), data);
                    dialog.dismiss();
                    List<SchedModel> schedModels = convertFromBitArray(bitSet, 0);
                    Log.d("BDScheduler", "AM SCHED" + Arrays.toString(schedModels.toArray()));
                    for (SchedModel schedModel : schedModels) {
                        // Flag 0 adds each run as a new range, so the index argument is not used.
                        getSched(schedModel, 0, 0);
                    }
                } else if (uuid.equalsIgnoreCase(SmartPlugs.plugCharacteristics.SCHEDULE_PM.toString())) {
                    byte[] data = SmartPlugs.decryptData(intent.getByteArrayExtra("data"), plug.getPin());
                    BitSet bitSet = BitSet.valueOf(data);
                    Log.d("BDScheduler", "Read from plug:" + bitSet.toString() + "\n" + SmartPlugs.bytesToHex(data));
                    ScheduleByteArrayModel scheduleArray = DBManager.getInstance().getScheduleArray(plug.getDeviceSerial());
                    DBManager.getInstance().setPlugPMSched(scheduleArray, plug.getDeviceSerial(), plug.getDeviceSerial(), data);
                    dialog.dismiss();
                    // PM half: ampm 1 makes getSched add 12 to both hours. For example, a run from
                    // hour 8 to hour 12 becomes 20:00 to 24:00.
                    List<SchedModel> schedModels = convertFromBitArray(bitSet, 1);
                    Log.d("BDScheduler", "PM SCHED" + Arrays.toString(schedModels.toArray()));
                    for (SchedModel schedModel : schedModels) {
                        Log.d("BDScheduler", "INITIAL START HOUR" + String.valueOf(schedModel.getStart_hour()));
                        getSched(schedModel, 0, 0);
                    }
                }
            }
        }
    };

    /**
     * Builds the 24×7 grid of empty cells, sets up the toolbar, the add button and the progress
     * dialog, then starts loading the saved schedule. The grid must exist before loadSchedule
     * runs, because its callbacks paint straight into ll2.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The shared model is not checked for null, and its getters are called a few lines below.
        // configureModel must therefore be set before this activity starts.
        plug = SmartPlugs.getInstance().configureModel;
        // Must run before any schedule is built: it sets the eighth bit of every byte, and
        // createSchedule starts again from these bits and sets further bits on top.
        initBitSet();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The dialog cannot be cancelled by the user, so only the load, save and toggle callbacks
        // close it.
        dialog = new ProgressDialog(ScheduleActivity.this);
        dialog.setCancelable(false);
        dialog.setMessage("Initializing Scheduler...");
        dialog.show();

        Log.d("BT STATUS IS", String.valueOf(plug.getBtStatus()));
        Log.d("DEVICE NAME IS", plug.getDeviceName().toString());
        changeStatusBarColor();

        tl = (TableLayout) findViewById(R.id.table);

        // One TableRow per hour. The row number i is also the first index of ll2, so row i holds
        // hour i for all seven days.
        for(int i = 0; i <= 23; i++) {

            row = new TableRow(this);
            row.setBackground(ContextCompat.getDrawable(this, R.drawable.border_bottom));

            TextView t = new TextView(this);

            // Row labels: 0 reads 12 MN and 12 reads 12 NN. Hours 1–11 read as AM, and 13–23 read
            // as i minus 12 PM, so 15 shows 3 PM.
            if(i == 0){
                t.setText("12 MN");
            }else if(i == 12){
                t.setText("12 NN");
            }else if(i < 13){
                t.setText(i + " AM");
            }else{
                t.setText((i - 12) + " PM");
            }
            t.setPadding(30,10,0,0);
            row.addView(t);

            TextView sunday = (TextView) findViewById(R.id.sunday);

            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // Each column gets a bordered outer layout with minimum height 160, holding an inner
            // vertical layout stored in ll2[i][j]. Only the inner layout receives slot views and
            // schedule backgrounds, so painting a cell never removes its border.
            for(int j = 0; j < 7; j++) {

                LinearLayout ll = new LinearLayout(this);
                ll2[i][j] = new LinearLayout(this);
                ll2[i][j].setLayoutParams(llparams);
                ll2[i][j].setOrientation(LinearLayout.VERTICAL);
                ll.setBackground(ContextCompat.getDrawable(this, R.drawable.border_left));
                ll.setMinimumHeight(160);
                ll.setMinimumWidth(50);
                ll.addView(ll2[i][j]);

                row.addView(ll);
            }
            tl.addView(row, new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
        }

        // The second table gets one row of seven invisible bordered cells, added with height 0,
        // plus the same hour label as the first row.
        tl2 = (TableLayout) findViewById(R.id.table2);

        row2 = new TableRow(this);
        row2.setBackground(ContextCompat.getDrawable(this, R.drawable.border_bottom));

        TextView t = new TextView(this);

        t.setText("12 MN");

        t.setPadding(30,10,0,0);
        row2.addView(t);

        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        for(int j = 0; j < 7; j++) {

            LinearLayout ll = new LinearLayout(this);
            ll3[j][j] = new LinearLayout(this);
            ll3[j][j].setLayoutParams(llparams);
            ll3[j][j].setOrientation(LinearLayout.VERTICAL);
            ll.setBackground(ContextCompat.getDrawable(this, R.drawable.border_left));
            ll.setMinimumHeight(160);
            ll.setMinimumWidth(50);
            ll.addView(ll3[j][j]);
            ll.setVisibility(View.INVISIBLE);

            row2.addView(ll);
        }
        tl2.addView(row2, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT, 0));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The add button logs an analytics event and opens the list dialog with the loaded AM and
        // PM strings.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("EventTracker", "tapped_add_schedule");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ScheduleActivity.this);
                firebaseAnalytics.logEvent("tapped_add_schedule", null);
                showSched();
            }
        });

        Log.d("CHILD ", String.valueOf(tl.getChildCount()));
        // The initialising dialog closes here and is shown again by loadSchedule until its request
        // returns.
        dialog.dismiss();
        loadSchedule();
    }

    /**
     * Turns a hex string into bytes, two digits per byte with the first digit as the high nibble.
     * For example, "8f" gives 8·16+15 = 143, stored as byte -113. The length must be even, because
     * an odd length makes charAt(i+1) throw. A non-hex digit is folded in as -1 by
     * Character.digit, with no error.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * On API 21 and above, draws the status bar in the app's blue. The version check keeps older
     * devices from calling setStatusBarColor, which they lack.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusBarBlue));
        }

    }

    /**
     * Registers the Bluetooth result receiver each time the screen is shown and reports the screen
     * to analytics. The registration is paired with the unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(mReceiver, new IntentFilter("com.tio.ble.ACTION_AVAILABLE"));
        Log.d("PageTracker", "Scheduler_Page");
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setCurrentScreen(this, "Scheduler_Page", "Scheduler");
    }

    /**
     * Unregisters the receiver, so broadcasts stop reaching the activity while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    /**
     * Handles Up, the template prompt and Save. Save requires a connected network and a plug on
     * Wi-Fi. It then rebuilds schedSet and sends it either over Bluetooth and then the web
     * service, or to the web service alone.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                ScheduleActivity.this.finish();
                break;
            case R.id.template:
                showSched2();
                break;
            case R.id.save:
                Log.d("EventTracker", "tapped_save_schedule");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.logEvent("tapped_save_schedule", null);
                networkInfo = cm.getActiveNetworkInfo();

                // Both conditions must hold: the phone has a connected network, and the plug's
                // Wi-Fi status is 1. Otherwise only a warning is shown and nothing is saved.
                if(networkInfo != null && networkInfo.isConnected() && plug.getWifiStatus() == 1) {
                    // Must run before either write, since writeToPlug and setScheduleApi both read
                    // schedSet as createSchedule leaves it.
                    createSchedule();
                    try {
                        dialog.setMessage("Saving Schedule...");
                        dialog.show();
                        // With btStatus 1, writeToPlug calls setScheduleApi itself after its
                        // writes, so the web service is posted once in either branch.
                        if(plug.getBtStatus() == 1) {
                            writeToPlug();
                        }else{
                            Log.d("SCHED API", "OK");
                            setScheduleApi();
                        }
                    } catch (InterruptedException ex) {
                        Log.d("ERROR WRITE SCHED", ex.toString());
                    }
                }else{
                    AlertDialog.Builder ad = new AlertDialog.Builder(this);
                    ad.setTitle("Warning");
                    ad.setMessage("The plug should be connected to the Wi-Fi.");
                    ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    ad.show();
                }
            break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sched_menu, menu);
        return true;
    }

    /**
     * Adds the fragment to the given container and to the back stack, so Back removes it again.
     */
    public void AddFragment(Fragment fragment, Integer containerId) {
        Log.d("FragmentTutorial", "This was triggered!");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(containerId, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Opens the schedule list dialog with the current AM and PM hex strings and the caller tag
     * "grid". Only loadSchedule's API 23+ handler assigns those strings, so they are null until
     * that response arrives.
     */
    private void showSched(){
        Bundle args = new Bundle();
        args.putString("am_schedule_string",amSchedString);
        args.putString("pm_schedule_string",pmSchedString);
        args.putString("caller_activity","grid");
        FragmentManager fm = getSupportFragmentManager();
        SetListScheduleFragment setListScheduleFragment = SetListScheduleFragment.newInstance("test");

        setListScheduleFragment.setArguments(args);
        setListScheduleFragment.show(fm,"test");
    }
    /**
     * Opens the add-schedule prompt. Any exception from creating or showing it is logged, and the
     * screen stays as it is.
     */
    private void showSched2(){
        try {
            FragmentManager fm = getSupportFragmentManager();
            AddSchedulePrompt addSchedulePrompt = AddSchedulePrompt.newInstance();
            addSchedulePrompt.show(fm,"test");

        }catch (Exception e){
            Log.d("AddSchedulePrompt","Error: " + e.toString());
        }

    }

    /**
     * Opens the custom editor on the tapped block (its range and its index in arrayOfSched), where
     * it can be changed or deleted.
     */
    private void editSched(int day, int hour, int min, int ampm, int eday, int ehour, int emin, int eampm, int findex){
        // The fragment's own argument bundle is filled in place, so no second setArguments call is
        // needed.
        EditScheduleFragment editScheduleFragment = EditScheduleFragment.newInstance("Edit Schedule");
        Bundle args = editScheduleFragment.getArguments();
        args.putInt("startday", day);
        args.putInt("starthour", hour);
        args.putInt("startmin", min);
        args.putInt("startampm", ampm);
        args.putInt("endday", eday);
        args.putInt("endhour", ehour);
        args.putInt("endmin", emin);
        args.putInt("endampm", eampm);
        args.putInt("arrayindex", findex);
        args.putInt("edit", 1);
        editScheduleFragment.show(getSupportFragmentManager(), "test");
    }

    /**
     * Sets every bit whose index plus 1 is a multiple of 8 (indices 7, 15, … 767), which is bit 7
     * of each of the 96 bytes. Because bits 383 and 767 end up set, both halves' toByteArray
     * results are a full 48 bytes even with no times chosen; BitSet would otherwise drop trailing
     * zero bytes. The method only sets bits, so createSchedule clears the set before calling it.
     * schedSet.size() is 768 here, a multiple of the 64-bit word size.
     */
    private void initBitSet(){
        for(int i = 0; i < schedSet.size(); i++){
            int res = (i+1)%8;
            if(res == 0){
                schedSet.set(i);
            }
        }
        Log.d("BDScheduler", "Init sched:"+ schedSet.toString());
    }

    /**
     * Marks every quarter-hour slot covered by each non-null schedule in arrayOfSched. schedSet is
     * first reset to its initial bits, so slots from a deleted schedule are cleared.
     */
    private void createSchedule(){

        Log.d("BDScheduler", "Creating Schedule, " + String.valueOf(arrayOfSched.size()));
        schedSet.clear();
        initBitSet();
        for(SchedModel schedModel : arrayOfSched){
            if(schedModel != null){
                Log.d("BDScheduler", schedModel.getStart_day() + "," + schedModel.getStart_hour() +
                        ":" + schedModel.getStart_minute() + " " + schedModel.getStart_ampm() +
                        "\n" + schedModel.getEnd_day() + "," + schedModel.getEnd_hour() + ":" + schedModel.getEnd_minute() + " " +
                        schedModel.getEnd_ampm());
                // A slot number in the week is day·96 + hour·4 + quarter, with hour 0–23 and
                // quarter 0–3 as getSched stores them. For example, day 1 at 08:30 gives 96 + 32 +
                // 2 = 130.
                int start = (schedModel.getStart_day() * 96) + (schedModel.getStart_hour() * 4) + (schedModel.getStart_minute());
                int end = (schedModel.getEnd_day() * 96) + (schedModel.getEnd_hour() * 4) + (schedModel.getEnd_minute());

                // A range that wraps past the end of the week (Saturday night into Sunday
                // morning) runs on from slot 0 of the week.
                if(end < start){
                    end = end + 672;
                }
                Log.d("BDScheduler", "start:"+start+" end:"+end);
                // The end is exclusive: day 1 from 08:00 to 09:30 gives 128 to 134 and sets the
                // six slots 128–133. In the wrap case, s % 672 folds the overflow back, so 664 to
                // 676 sets 664–671 and then 0–3. A range whose end equals its start sets nothing.
                for(int s = start; s <  end;  s++){
                    schedSet.set(getBitIndex(s % 672));
                }
            }

        }

        Log.d("BDScheduler", "Finished writing bitset");
    }

    /**
     * Encrypts each half of schedSet with the plug's pin and writes it to the plug's AM and PM
     * schedule characteristics, then posts the same schedule to the web service through
     * setScheduleApi. It reads plug.charMap and the plug's GATT connection directly.
     * createSchedule must have run first.
     */
    private void writeToPlug() throws InterruptedException {

        Log.d("BDScheduler", "IN WRITE PLUG");
        Log.d("Sched Set", String.valueOf(schedSet.length()));
        // get returns new sets indexed from 0. Bits 0–383 (hours 0–11) go to SCHEDULE_AM, and bits
        // 384–767 (hours 12–23) go to SCHEDULE_PM.
        BitSet sched = schedSet.get(0, 384);
        BitSet sched2 = schedSet.get(384, 768);
        Log.d("BDScheduler", SmartPlugs.bytesToHex(schedSet.toByteArray()));
        Log.d("BDScheduler AM ", SmartPlugs.bytesToHex(sched.toByteArray()));
        Log.d("BDScheduler PM ", SmartPlugs.bytesToHex(sched2.toByteArray()));
        byte[] data = sched.toByteArray();
        byte[] data2 = sched2.toByteArray();

        Log.d("BDScheduler", "Data:" + sched.toString());
        Log.d("BDScheduler", "Data(HEX)" + SmartPlugs.bytesToHex(data) + "\n" + Arrays.toString(data));
        Log.d("BDScheduler", "Data(HEX)2 = " + SmartPlugs.bytesToHex(data2) + "\n" + Arrays.toString(data2));


        byte [] encryptedData1 = SmartPlugs.encrypt(data2, plug.getPin());
        byte [] encryptedData = SmartPlugs.encrypt(data, plug.getPin());
        // A half whose encryption result is null is not written, but the web call at the end still
        // runs.
        if(encryptedData != null) {

            Log.d("BDScheduler", "Will write schedule to plug length:" + encryptedData.length);
            // Waits up to 10 seconds for a permit from writeScheduleLock. The returned boolean is
            // not checked, so the write follows once the wait ends.
            SmartPlugBleService.writeScheduleLock.tryAcquire(10, TimeUnit.SECONDS);

            String schedAMUuid = SmartPlugs.plugCharacteristics.SCHEDULE_AM.toString();
            // The characteristic is looked up in plug.charMap by the SCHEDULE_AM UUID, given the
            // encrypted bytes, and written over the plug's GATT connection.
            BluetoothGattCharacteristic schedCharAM = plug.charMap.get(UUID.fromString(schedAMUuid));
            Log.d("HERE HERE", String.valueOf(SmartPlugs.encrypt(encryptedData, plug.getPin())));
            schedCharAM.setValue(encryptedData);
            plug.getDevice().getBleGatt().writeCharacteristic(schedCharAM);

        }

        if(encryptedData1 != null) {

            SmartPlugBleService.writeScheduleLock.tryAcquire(10, TimeUnit.SECONDS);

            // The PM half goes to SCHEDULE_PM the same way, after its own wait on the same lock.
            String schedAMUuid = SmartPlugs.plugCharacteristics.SCHEDULE_PM.toString();
            BluetoothGattCharacteristic schedCharAM = plug.charMap.get(UUID.fromString(schedAMUuid));
            Log.d("HERE HERE", String.valueOf(SmartPlugs.encrypt(encryptedData1, plug.getPin())));
            schedCharAM.setValue(encryptedData1);
            plug.getDevice().getBleGatt().writeCharacteristic(schedCharAM);

        }
        // The web service is updated after both write requests are issued, whatever their
        // Bluetooth outcome.
        setScheduleApi();
    }

    /**
     * Posts schedSet's two halves as hex strings, with the customer id, serial and platform. On
     * API 23 and above the request goes through PlugService, and the success result is moved to
     * the UI thread. Older devices use CICRestClient with a JSON handler. Success ends in
     * SetSchedUI; failure shows an error prompt and closes the progress dialog.
     */
    public void setScheduleApi(){

            Log.d("BDScheduler","IN WRITE PLUG");
            Log.d("Sched Set", String.valueOf(schedSet.length()));
            // The halves are taken from schedSet again, so this method gives the same result
            // whether or not writeToPlug ran before it.
            BitSet sched = schedSet.get(0,384);
            BitSet sched2 = schedSet.get(384,768);
            Log.d("BDScheduler ", SmartPlugs.bytesToHex(schedSet.toByteArray()));
            Log.d("BDScheduler", "AM HEX - "+ SmartPlugs.bytesToHex(sched.toByteArray()));
            Log.d("BDScheduler", "PM HEX - "+ SmartPlugs.bytesToHex(sched2.toByteArray()));
            byte [] data = sched.toByteArray();
            byte [] data2 = sched2.toByteArray();

            Log.d("BDScheduler", "Data:" + sched.toString());
            Log.d("BDScheduler", "Data(HEX)" + SmartPlugs.bytesToHex(data) + "\n" + Arrays.toString(data));
            Log.d("BDScheduler", "Data(HEX)2 = " + SmartPlugs.bytesToHex(data2) + "\n" + Arrays.toString(data2));

            // AM and PM carry the same 48-byte halves the Bluetooth path sends, but without the
            // pin encryption.
            JSONObject sched_object = new JSONObject();
            try {
                sched_object.put("user_id",String.valueOf(plug.getCustomerId()));
                sched_object.put("serial", plug.getDeviceSerial().toString());
                sched_object.put("platform","ANDROID");
                sched_object.put("AM", SmartPlugs.bytesToHex(data));
                sched_object.put("PM", SmartPlugs.bytesToHex(data2));
                Log.d("BDScheduler", "sched object : " + sched_object.toString());

                // The client is chosen by SDK level; both paths send the same JSON object.
                if(Build.VERSION.SDK_INT >= 23){
                    PlugService.SetSched(ScheduleActivity.this, sched_object, new PlugService.OKHttpNetwork() {
                        @Override
                        public void onSuccess(final JSONObject response) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SetSchedUI(response, data, data2);
                                }
                            });

                        }

                        @Override
                        public void onFailure() {
                            Log.d("BUDDEE", "onFailure: SetSched");
                            try {
                                showPrompt("Error", "There was an error saving your schedule. Please try again.");
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                            dialog.dismiss();

                        }
                    });
                }else if(Build.VERSION.SDK_INT < 23){
                    CICRestClient.SetSched(ScheduleActivity.this, sched_object, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            SetSchedUI(response, data, data2);


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.d("status code", String.valueOf(statusCode));
                            Log.d("throwable", throwable.toString());
                            try {
                                showPrompt("Error", "There was an error saving your schedule. Please try again.");
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                            dialog.dismiss();

                        }

                        // Text or unparsable responses are passed to the JSON failure handler with
                        // a null body, so both kinds of failure show the same prompt.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
                }
            } catch (JSONException e) {
                // If building or sending the request fails, the progress dialog is closed and no
                // prompt is shown.
                dialog.dismiss();
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                dialog.dismiss();
                e.printStackTrace();
            }catch (Exception e){
                dialog.dismiss();
                e.printStackTrace();
            }
    }


    // one byte per quarter-hour slot, the bit inside the byte selects the day
    private int getBitIndex(int i){
        // For example, slot 130 (day 1, 08:30) maps to 1 + 34·8 = 273, which is bit 1 of byte 34.
        // i/96 is already integer division, so Math.floor leaves it unchanged.
        return ((int) Math.floor(i/96))+((i%96)*8);
    }

    /**
     * Decodes one 48-byte half into per-day runs. For day i (0–6) it walks bits i, i+8, … i+384,
     * which is bit i of byte k for k = 0 to 48, so bit 7 is never read. Byte k maps to hour k/4
     * and quarter k%4 within the half. A run starts at a set bit and ends at the next clear bit,
     * which becomes its exclusive end. Days are scanned separately, so a range over several days
     * comes back as one run per day.
     */
    private List<SchedModel> convertFromBitArray(BitSet bitSet, int ampm){
        List<SchedModel> schedModels = new ArrayList<>();
        for(int i = 0; i <= 6; i++){
            SchedModel modelDay = new SchedModel(-1,-1,-1, -1,-1,0,0,0);
            // The last step, k = 48, reads bit i+384, which lies past the 48 bytes and reads as
            // clear. A run still open at the end of the half is therefore closed there, at hour
            // 12, quarter 0.
            for(int j = i; j <= i + 384; j=j+8){

                Log.d("BDScheduler", "bit-array : i Index - " + i + " J Index - " + j + " is " + bitSet.get(j) + " AM/PM : " + ampm);
                // The first set bit of a run fixes its start; later set bits only extend it.
                if(bitSet.get(j)){
                    if(modelDay.getStart_day() < 0){
                        modelDay.setStart_day(i);
                        // j/32 equals k/4 because j = 8k + i with i below 8. For example, day 2,
                        // byte 33 gives j = 266: hour 8 and quarter (266 % 32)/8 = 1, which is
                        // 8:15 in this half.
                        double hour = Math.floor(j / 32);
                        modelDay.setStart_hour((int) hour);
                        modelDay.setStart_minute((int) ((j %32)/8));
                        modelDay.setStart_ampm(ampm);

                        Log.d("BDScheduler", "A Setting schedule for day:" + modelDay.getStart_day() + " - time : " + modelDay.getStart_hour() + ":" + modelDay.getStart_minute()
                                + " to day : " + modelDay.getEnd_day() + " - time : " + modelDay.getEnd_hour() + ":" + modelDay.getEnd_minute() + " AM/PM - " + modelDay.getStart_ampm());

                    }
                }else{
                    // The first clear bit after a start closes the run, and that bit's hour and
                    // quarter become the exclusive end. For example, bits set in bytes 32–37 end
                    // at byte 38, which is hour 9, quarter 2.
                    if(modelDay.getStart_day() >= 0) {
                        Log.d("BDScheduler", "Sched has start date");
                        modelDay.setEnd_day(i);
                        double hour = Math.floor(j / 32);
                        modelDay.setEnd_hour((int) hour);
                        modelDay.setEnd_minute((int) ((j %32)/8));
                        modelDay.setEnd_ampm(ampm);

                        Log.d("BDScheduler", "B Setting schedule for: " +  j + "  day:" + modelDay.getStart_day() + " - time : " + modelDay.getStart_hour() + ":" + modelDay.getStart_minute()
                                + " to day : " + modelDay.getEnd_day() + " - time : " + modelDay.getEnd_hour() + ":" + modelDay.getEnd_minute() + " AM/PM - " + modelDay.getStart_ampm());
                        schedModels.add(modelDay);
                        // A fresh model follows each closed run, so one day can yield several
                        // runs.
                        modelDay = new SchedModel(-1,-1,-1, -1,-1,-1,-1,-1);
                    }
                }
                Log.d("BDScheduler", "values - J : " + j + " I : " + i + " - sex value : " + (j - i) + " start day : " + modelDay.getStart_day() + " end day : " + modelDay.getEnd_day());
                if (j-1 == 384) {
                    if(modelDay.getStart_day() > -1 && modelDay.getEnd_day() == -1){
                        modelDay.setEnd_day(i);
                        double hour = Math.floor(j / 32);
                        modelDay.setEnd_hour((int) hour);
                        modelDay.setEnd_minute((int) ((j %32)/8));
                        modelDay.setEnd_ampm(ampm);
                        Log.d("BDScheduler", "adding schedule ( " + j + " ) - " + modelDay.getStart_day() + " - time : " + modelDay.getStart_hour() + ":" + modelDay.getStart_minute()
                                + " to day : " + modelDay.getEnd_day() + " - time : " + modelDay.getEnd_hour() + ":" + modelDay.getEnd_minute() + " AM/PM - " + modelDay.getStart_ampm());
                        schedModels.add(modelDay);
                    }
                }
            }
        }
        return schedModels;
    }

    /**
     * Removes the range at index. It drops the range's rows from the six parallel lists, nulls its
     * arrayOfSched entry, and hides or clears the cells it painted. The cases match getSched's:
     * one cell, several hours of one day, or several days. Any exception, such as an index outside
     * the list, is logged and the rest of the clearing is skipped.
     */
    public void deleteSched(int index){

        try {
            Log.d("BDDeleteScheduleAF","array size : " + String.valueOf(arrayOfSched.size()));

            Log.d("BDDeleteScheduleAF","array index : " +index);
            // With exactly one entry, any positive index is mapped to 0, the only valid position.
            if (arrayOfSched.size() == 1 && index > 0) {
                index = 0;
            }
            final int startday = arrayOfSched.get(index).getStart_day();
            final int endday = arrayOfSched.get(index).getEnd_day();
            int starthour = arrayOfSched.get(index).getStart_hour();
            int endhour = arrayOfSched.get(index).getEnd_hour();
            int startminute = arrayOfSched.get(index).getStart_minute();
            int endminute = arrayOfSched.get(index).getEnd_minute();
            int startampm = arrayOfSched.get(index).getStart_ampm();
            int endampm = arrayOfSched.get(index).getEnd_ampm();

            Log.d("BDDeleteSched","startday:"+startday);
            Log.d("BDDeleteSched","starthour:"+starthour);
            Log.d("BDDeleteSched","startmin:"+startminute);
            Log.d("BDDeleteSched","startampm:"+startampm);

            Log.d("BDDeleteSched","endday:"+endday);
            Log.d("BDDeleteSched","endhour:"+endhour);
            Log.d("BDDeleteSched","endmin:"+endminute);
            Log.d("BDDeleteSched","endampm:"+endampm);

            Log.d("BDDeleteSched","index:"+index);

            removeFromDayArray(startday, starthour, startminute, startampm, endday,
                    endhour, endminute, endampm);

            // The entry becomes null rather than being removed. The indices captured by other
            // cells' click listeners therefore still point at their own ranges, and createSchedule
            // and the overlap scan skip nulls.
            arrayOfSched.set(index, null);

            // The hours here are the 0–23 values getSched stored, so they index ll2 rows directly.
            if (startday == endday) {
                if (starthour == endhour) {
                    // Within one hour, quarters startminute to endminute−1 are hidden. For
                    // example, 0 to 2 hides slots 0 and 1, matching the exclusive end used when
                    // painting.
                    if(startminute == 0 && endminute == 1){
                        ll2[starthour][endday].getChildAt(0).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(0).setOnClickListener(null);
                    }else if(startminute == 0 && endminute == 2){
                        ll2[starthour][endday].getChildAt(0).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(0).setOnClickListener(null);
                        ll2[starthour][endday].getChildAt(1).setOnClickListener(null);
                    }else if(startminute == 0 && endminute == 3){
                        ll2[starthour][endday].getChildAt(0).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(2).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(0).setOnClickListener(null);
                        ll2[starthour][endday].getChildAt(1).setOnClickListener(null);
                        ll2[starthour][endday].getChildAt(2).setOnClickListener(null);
                    }else if(startminute == 1 && endminute == 2){
                        ll2[starthour][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(1).setOnClickListener(null);
                    }else if(startminute == 1 && endminute == 3){
                        ll2[starthour][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(2).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(1).setOnClickListener(null);
                        ll2[starthour][endday].getChildAt(2).setOnClickListener(null);
                    }else if(startminute == 2 && endminute == 3){
                        ll2[starthour][endday].getChildAt(2).setVisibility(View.INVISIBLE);
                        ll2[starthour][endday].getChildAt(2).setOnClickListener(null);
                    }
                }else {
                    // A multi-hour range on one day clears its first hour, its whole middle hours
                    // and, when the end quarter is not 0, its last hour.
                    for (int i = starthour; i <= endhour; i++) {
                        if(i == starthour) {
                            if (ll2[i][endday].getChildCount() > 0) {
                                // A start at quarter 0 means the range covered the whole first
                                // hour, so all its slot views are removed. Otherwise only slots
                                // startminute to 3 are hidden.
                                if (startminute == 0) {
                                    ll2[i][endday].removeAllViews();
                                } else if (startminute == 1) {
                                    ll2[i][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                                    ll2[i][endday].getChildAt(2).setVisibility(View.INVISIBLE);
                                    ll2[i][endday].getChildAt(3).setVisibility(View.INVISIBLE);
                                    ll2[i][endday].getChildAt(1).setOnClickListener(null);
                                    ll2[i][endday].getChildAt(2).setOnClickListener(null);
                                    ll2[i][endday].getChildAt(3).setOnClickListener(null);
                                } else if (startminute == 2) {
                                    ll2[i][endday].getChildAt(2).setVisibility(View.INVISIBLE);
                                    ll2[i][endday].getChildAt(3).setVisibility(View.INVISIBLE);
                                    ll2[i][endday].getChildAt(2).setOnClickListener(null);
                                    ll2[i][endday].getChildAt(3).setOnClickListener(null);
                                } else if (startminute == 3) {
                                    ll2[i][endday].getChildAt(3).setVisibility(View.INVISIBLE);
                                    ll2[i][endday].getChildAt(3).setOnClickListener(null);
                                }
                            }
                            setData(i, endday);
                        }else if(i == endhour){
                            // An end quarter of 0 means the range stopped at the top of this hour.
                            // getSched never painted this cell, so it is left alone.
                            if(endminute != 0){
                                Log.d("DELETE LAST","TRUE");
                                if (ll2[i][endday].getChildCount() > 0) {
                                    if (endminute == 0) {
                                        ll2[i][endday].removeAllViews();
                                    } else if (endminute == 1) {
                                        ll2[i][endday].getChildAt(0).setVisibility(View.INVISIBLE);
                                        ll2[i][endday].getChildAt(0).setOnClickListener(null);
                                    } else if (endminute == 2) {
                                        ll2[i][endday].getChildAt(0).setVisibility(View.INVISIBLE);
                                        ll2[i][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                                        ll2[i][endday].getChildAt(0).setOnClickListener(null);
                                        ll2[i][endday].getChildAt(1).setOnClickListener(null);
                                    } else if (endminute == 3) {
                                        ll2[i][endday].getChildAt(0).setVisibility(View.INVISIBLE);
                                        ll2[i][endday].getChildAt(1).setVisibility(View.INVISIBLE);
                                        ll2[i][endday].getChildAt(2).setVisibility(View.INVISIBLE);
                                        ll2[i][endday].getChildAt(0).setOnClickListener(null);
                                        ll2[i][endday].getChildAt(1).setOnClickListener(null);
                                        ll2[i][endday].getChildAt(2).setOnClickListener(null);
                                    }
                                }
                                setData(i, endday);
                            }
                        }else {
                            Log.d("DELETE MIDDLE","TRUE");
                            // Middle hours were painted with a whole-cell background; resource 0
                            // removes it.
                            ll2[i][endday].setBackgroundResource(0);
                            ll2[i][endday].setOnClickListener(null);
                            setData(i, endday);
                        }
                    }
                }
            } else{
                // For a range across days, all 168 cells are checked with the same classification
                // getSched uses to paint, so each painted cell is cleared by the matching branch.
                Log.d("START CELL!!!","STARHOUR IS : " + String.valueOf(starthour) + "  STARTDAY IS : " + String.valueOf(startday));
                for(int i =0; i <= 23; i++){
                    for(int j =0; j < 7; j++) {
                        if ((i == starthour && j == startday)) {
                            Log.d("GGGG", "DELETE FIRST CELL");
                            // Start cell: quarters from startminute to the end of the hour are
                            // hidden, and the slot views go away if none remains visible.
                            hideSlots(ll2[i][j], startminute, 4);
                            ll2[i][j].setOnClickListener(null);
                            setData(i, j);
                            Log.d("FIRST CELL", "1");
                        }else if(i == endhour && j == endday){
                            if (endminute != 0) {
                                hideSlots(ll2[i][j], 0, endminute);
                                setData(i, endday);
                                Log.d("LAST CELL", "1");
                            }
                        }else if(i > starthour && j == startday){
                            ll2[i][j].setBackgroundResource(0);
                            ll2[i][j].setOnClickListener(null);
                            setData(i, j);
                        }else if(i < endhour && j == endday){
                            ll2[i][j].setBackgroundResource(0);
                            ll2[i][j].setOnClickListener(null);
                            setData(i, j);
                        }else if(j > startday && j < endday && startday < endday){
                            ll2[i][j].setBackgroundResource(0);
                            ll2[i][j].setOnClickListener(null);
                            setData(i, j);
                        }else if(startday > endday && j < endday && j < startday) {
                            ll2[i][j].setBackgroundResource(0);
                            ll2[i][j].setOnClickListener(null);
                            setData(i, j);
                        }else if(startday > endday && j > startday) {
                            ll2[i][j].setBackgroundResource(0);
                            ll2[i][j].setOnClickListener(null);
                            setData(i, j);
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.d("EditBDSchedulerValue","Error:"+e.toString());
        }

    }

    /**
     * Adds sched as a new range (flag 0) or replaces the entry at index (flag 1). First it checks
     * the range's quarter-hour slots against every other non-null range. On overlap, unless
     * overlapPrompt is set, nothing is stored or painted and isOverlapping is set. Otherwise the
     * range is appended to arrayOfSched with hours converted to 0–23 and painted into ll2. The
     * first and last hours get quarter slots, and the hours between get whole backgrounds. sched
     * itself is returned unchanged.
     */
    public SchedModel getSched(SchedModel sched, int flag, int index){


        // Records the endpoints in the parallel lists before the overlap test, with the hours
        // exactly as passed in.
        getSched2(sched);

        Set<String> newSched = new HashSet<>();

        int uHour = sched.getEnd_hour();
        int lHour = sched.getStart_hour();
        int sDay = sched.getStart_day();
        int eDay = sched.getEnd_day();
        int sMinute = sched.getStart_minute();
        int eMinute = sched.getEnd_minute();
        int samPm = sched.getStart_ampm();
        int eamPm = sched.getEnd_ampm();
        Log.d("BDScheduler", "START DAY :" + sDay + " END DAY :" + eDay);
        Log.d("BDScheduler", "AM PM VALUES : " + sched.getStart_ampm() + " - " + sched.getEnd_ampm());
        Log.d("BDScheduler","start and end hours : " + sched.getStart_hour() + " : " + sched.getEnd_hour());

        // PM models carry hours 0–12 within their half, and adding 12 gives the grid row. For
        // example, 8 PM becomes 20, and a PM end of 12 becomes 24, which is midnight.
        if (sched.getStart_ampm() == 1){
            Log.d("BDScheduler","START PM CHECK");
            lHour = lHour + 12;
        }
        if (sched.getEnd_ampm() == 1){
            Log.d("BDScheduler","END PM CHECK");
            uHour = uHour + 12;
        }
        Log.d("BDScheduler","start-hour : " + String.valueOf(lHour));
        Log.d("BDScheduler","end-hour : " + String.valueOf(uHour));

        // A copy of the list, so that in edit mode the edited entry can be left out of the overlap
        // scan without changing arrayOfSched yet.
        ArrayList<SchedModel> schedlist1 = new ArrayList<>(arrayOfSched);

        if (flag == 0) {

            if (arrayOfSched.isEmpty()) {
                Log.d("BDScheduler", "array size : " + String.valueOf(arrayOfSched.size()));
                Log.d("BDScheduler", "FRESH ARRAY : TRUE");
            } else {

                int size = arrayOfSched.size();
                Log.d("BDScheduler", "sched size : " + String.valueOf(size));
                Log.d("EditBDScheduler", "ArraySched:" + arrayOfSched.toString());
                listOfSched.clear();

                for (int i = 0; i < size; i++) {
                    if (arrayOfSched.get(i) != null){
                        Log.d("BDScheduler","sched array" + String.valueOf(arrayOfSched.get(i)));
                        int start_day = arrayOfSched.get(i).getStart_day();
                        int end_day = arrayOfSched.get(i).getEnd_day();
                        int start_hour = arrayOfSched.get(i).getStart_hour();
                        int end_hour = arrayOfSched.get(i).getEnd_hour();
                        int start_minute = arrayOfSched.get(i).getStart_minute();
                        int end_minute = arrayOfSched.get(i).getEnd_minute();
                        Log.d("BDScheduler", "end min : " + String.valueOf(end_minute));
                        // Existing ranges are expanded inclusively from start slot + 1 to end
                        // slot, so day 1 from 08:00 to 09:30 covers 129–134. The +1 lets a new
                        // range start exactly where an old one ends without counting as an
                        // overlap. A range starting at slot 0 keeps 0.
                        int x = (start_day * 96) + (start_hour * 4) + (start_minute);
                        if(x > 0){
                            x = x + 1;
                        }
                        Log.d("BDScheduler", "new Start Sched : " + String.valueOf(x));
                        int y = (end_day * 96) + (end_hour * 4) + (end_minute);
                        Log.d("BDScheduler", "new End Sched" + String.valueOf(y));
                        if (x <= y) {
                            while (x <= y) {
                                Log.d("test","Sched Alpha - " + String.valueOf(x));
                                listOfSched.add(String.valueOf(x));
                                x++;
                            }
                        }else if(x > y && start_day != end_day){
                            // Week wrap: the slots run from x up to 672 and then from 0 to y. The
                            // second part is skipped when y is 0, which is a range ending exactly
                            // at the start of the week.
                            Log.d("BDScheduler","start is bigger : YES");
                            while(x <= 672){
                                listOfSched.add(String.valueOf(x));
                                Log.d("BDScheduler","LISTSCHED1 BETA : " + String.valueOf(x));
                                x++;
                            }

                            if(y != 0){
                                for(int j=0; j<=y; j++){
                                    Log.d("BDScheduler","LISTSCHED2 BETA : " + String.valueOf(j));
                                    listOfSched.add(String.valueOf(j));
                                }
                            }
                        }
                    }
                }
            }

            // The new range uses the same expansion. For example, day 1 from 09:30 to 10:00 gives
            // 135–136, clear of an existing 08:00–09:30 at 129–134.
            int x = (sDay * 96) + (lHour * 4) + sMinute;
            if(x > 0){
                x = x + 1;
            }

            int y = (eDay * 96) + (uHour * 4) + eMinute;
            // When y is 0 and x is larger, this branch is taken and its loop adds nothing, so that
            // range has no slots to compare.
            if ((x <= y || y == 0)) {

                while (x <= y) {
                    Log.d("test1","NEWSCHED VAL1 : " + String.valueOf(x));
                    newSched.add(String.valueOf(x));
                    x++;
                }

            } else if (x > y) {
                // A new range that wraps the week covers slots x to 672 and then 0 to y.
                Log.d("test1","SCHED START IS BIGGER : YES");
                while (x <= 672) {
                    Log.d("test1","NEWSCHED VAL2 : " + String.valueOf(x));
                    newSched.add(String.valueOf(x));
                    x++;
                }
                for (int j = 0; j <= y; j++) {
                    Log.d("test1","NEWSCHED VAL3 : " + String.valueOf(j));
                    newSched.add(String.valueOf(j));
                }
            }
        } else if (flag == 1){

            // The edited entry is nulled in the copy only, so it is not compared against its own
            // old slots.
            schedlist1.set(index, null);

            Log.d("BDScheduler", "SCHED MODEL FLAG 1 : " + sched.toString());
            int size = schedlist1.size();
            Log.d("EditBDScheduler", String.valueOf(arrayOfSched.size()));
            Log.d("EditBDScheduler",String.valueOf(size));
            Log.d("EditBDScheduler","Array : " + arrayOfSched.toString());
            listOfSched.clear();
            for (int i = 0; i < size; i++) {
                if (schedlist1.get(i) != null){
                    int start_day = schedlist1.get(i).getStart_day();
                    int end_day = schedlist1.get(i).getEnd_day();
                    int start_hour = schedlist1.get(i).getStart_hour();
                    int end_hour = schedlist1.get(i).getEnd_hour();
                    int start_minute = schedlist1.get(i).getStart_minute();
                    int end_minute = schedlist1.get(i).getEnd_minute();
                    Log.d("ENDMIN",String.valueOf(end_minute));
                    int x = (start_day * 96) + (start_hour * 4) + (start_minute);
                    if(x > 0){
                        x = x + 1;
                    }
                    Log.d("BDScheduler", "start sched : " + String.valueOf(x));
                    int y = (end_day * 96) + (end_hour * 4) + (end_minute);
                    Log.d("BDScheduler", "end sched" + String.valueOf(y));
                    if (x <= y) {
                        while (x <= y) {
                            Log.d("test","sched alpha : " + String.valueOf(x));
                            listOfSched.add(String.valueOf(x));
                            x++;
                        }
                    }else if(x > y && start_day != end_day){
                        Log.d("BDScheduler","sched start bigger : YES");
                        while(x <= 672){
                            listOfSched.add(String.valueOf(x));
                            Log.d("BDScheduler", ""+String.valueOf(x));
                            x++;
                        }

                        if(y != 0){
                            for(int j=0; j<=y; j++){
                                Log.d("LISTSCHED2 BETA",String.valueOf(j));
                                listOfSched.add(String.valueOf(j));
                            }
                        }
                    }
                }
            }

            int x = (sDay * 96) + (lHour * 4) + sMinute;
            if(x > 0){
                x = x + 1;
            }

            int y = (eDay * 96) + (uHour * 4) + eMinute;
            if (x <= y) {

                while (x <= y) {
                    Log.d("test VAL1", String.valueOf(x));
                    newSched.add(String.valueOf(x));
                    x++;
                }

            } else if (x > y) {
                Log.d("SCHED START IS BIGGER", "YES");
                while (x <= 672) {
                    Log.d("test VAL2", String.valueOf(x));
                    newSched.add(String.valueOf(x));
                    x++;
                }
                for (int j = 0; j <= y; j++) {
                    Log.d("test VAL3",String.valueOf(j));
                    newSched.add(String.valueOf(j));
                }

            }
        }

        Set<String> set3 = new HashSet<>(listOfSched);
        Iterator<String> iter = listOfSched.iterator();
        while (iter.hasNext()) {
            String str = iter.next();
            Log.d("test", "String shiz : " + str);
        }
        // set3 keeps only the slots present in both sets, so a single shared slot counts as an
        // overlap.
        set3.retainAll(newSched);

        Log.d("BDIntersection", "Intersection:" + set3);

        Log.d("FLAG IS", String.valueOf(flag));
        Iterator<String> iter4 = set3.iterator();
        while (iter4.hasNext()) {
            String str = iter4.next();
            Log.d("test", "String shiz2: " + str);
        }
        Log.d("BDScheduler","intersection size : " + set3.size());

        // An overlapping range stops here, and arrayOfSched and the grid stay as they were.
        if(set3.size() > 0 && overlapPrompt == 0) {
            Log.d("BDArrayOfSched","Sched Array:"+arrayOfSched);
            Log.d("OVERLAP", "TRUE");
            // With editPromptFlag 0, the flag is set on the first overlap only.
            if (editPromptFlag == 0 && !overlapPromptShown) {

                TextView tv = new TextView(this);
                tv.setText("Warning");
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(20);
                tv.setTextColor(Color.BLACK);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setPadding(0, 30, 0, 0);

                overlapPromptShown = true;
            }
            isOverlapping = true;
        }
        else{

            if(flag == 1){
                deleteSched(index);
                // Replaces the list with the copy in which the edited entry is null. The new
                // version is then appended, so the other entries keep their indices.
                arrayOfSched = schedlist1;
            }
            Log.d("ADD NEW ARRAY","TRUE");
            // The stored hours are 0–23 (lHour and uHour) while the ampm flags are kept as given.
            // createSchedule and deleteSched read these stored values back.
            arrayOfSched.add(new SchedModel((sDay),(lHour),(sMinute),sched.getStart_ampm(),(eDay),(uHour),(eMinute),sched.getEnd_ampm()));

            Log.d("START CELL!!!","STARTHOUR IS : " + String.valueOf(lHour) + "  ENDDAY IS : " + String.valueOf(sDay));
            Log.d("END CELL!!!","ENDHOUR IS : " + String.valueOf(uHour) + "  ENDDAY IS : " + String.valueOf(eDay));
            // The index of the entry just appended. Every listener below captures it, so a tap
            // edits exactly this entry.
            final int size = arrayOfSched.size() - 1;
            final int gHour = lHour;
            final int uppertime = uHour;

            // The four listeners below have the same effect and differ only in their log lines.
            // Each opens editSched with this range's values and index.
            View.OnClickListener cellClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editSched(sDay, gHour,sMinute,samPm, eDay, uppertime, eMinute, eamPm, size);
                    Log.d("BDScheduler","ONCLICK VALUES : "+ String.valueOf(sDay) + " " + String.valueOf(gHour) + " " + String.valueOf(sMinute));
                }
            };
            View.OnClickListener rangeClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editSched(sDay, gHour,sMinute,samPm, eDay, uppertime, eMinute, eamPm, size);
                    Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(sDay) + " " + String.valueOf(gHour) + " " + String.valueOf(sMinute));
                }
            };
            View.OnClickListener middleRangeClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ARRAY INDEX BETA",String.valueOf(arrayOfSched.size()-1));
                    editSched(sDay, gHour,sMinute,samPm, eDay, uppertime, eMinute, eamPm, size);
                    Log.d(" ONCLICKvals DAYHOURMIN", String.valueOf(sDay) + " " + String.valueOf(gHour) + " " + String.valueOf(sMinute));
                }
            };
            View.OnClickListener middleClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ARRAY INDEX BETA",String.valueOf(arrayOfSched.size()-1));
                    editSched(sDay, gHour,sMinute,samPm, eDay, uppertime, eMinute, eamPm, size);
                    Log.d("VALUES DAY HOUR MIN", String.valueOf(sDay) + " " + String.valueOf(gHour) + " " + String.valueOf(sMinute));
                }
            };

            // Three layouts follow: one cell, several hours of one day, or a range crossing days.
            if (sDay == eDay) {
                if (lHour == uHour) {
                    Log.d("SINGLE CELL","TRUE");
                    LinearLayout cell = ll2[lHour][eDay];
                    // A cell that already holds slot views from another range keeps them and only
                    // shows this range's quarters. Replacing the views would erase the other
                    // range.
                    if (cell.getChildCount() > 0) {
                        Log.d("SINGLE CELL","THERE IS A SCHEDULE WRITTEN HERE ALREADY");
                        Log.d("sched-test","INDEX IS : "+ String.valueOf(size));
                        Log.d("sched-test","ARRAY SIZE IS : "+ String.valueOf(arrayOfSched.size()));
                        if(sMinute == 0 && eMinute == 1){
                            cell.getChildAt(0).setVisibility(View.VISIBLE);
                            cell.getChildAt(0).setOnClickListener(cellClick);
                        }else if(sMinute == 0 && eMinute == 2){
                            cell.getChildAt(0).setVisibility(View.VISIBLE);
                            cell.getChildAt(1).setVisibility(View.VISIBLE);
                            cell.getChildAt(0).setOnClickListener(cellClick);
                            cell.getChildAt(1).setOnClickListener(rangeClick);
                        }else if(sMinute == 0 && eMinute == 3){
                            cell.getChildAt(0).setVisibility(View.VISIBLE);
                            cell.getChildAt(1).setVisibility(View.VISIBLE);
                            cell.getChildAt(2).setVisibility(View.VISIBLE);
                            cell.getChildAt(0).setOnClickListener(cellClick);
                            cell.getChildAt(1).setOnClickListener(cellClick);
                            cell.getChildAt(2).setOnClickListener(cellClick);
                        }else if(sMinute == 1 && eMinute == 2){
                            cell.getChildAt(1).setVisibility(View.VISIBLE);
                            cell.getChildAt(1).setOnClickListener(cellClick);
                        }else if(sMinute == 1 && eMinute == 3){
                            cell.getChildAt(2).setVisibility(View.VISIBLE);
                            cell.getChildAt(1).setVisibility(View.VISIBLE);
                            cell.getChildAt(2).setOnClickListener(cellClick);
                            cell.getChildAt(1).setOnClickListener(cellClick);
                        }else if(sMinute == 2 && eMinute == 3){
                            cell.getChildAt(2).setVisibility(View.VISIBLE);
                            cell.getChildAt(2).setOnClickListener(cellClick);
                        }
                    }else {

                        // Empty cell: four quarter views are created, and those outside the range
                        // are hidden, so a later range in the same hour can show them.
                        Log.d("BDScheduler","SINGLE CELL WRITING");
                        LinearLayout slot0 = new LinearLayout(this);
                        LinearLayout slot1 = new LinearLayout(this);
                        LinearLayout slot2 = new LinearLayout(this);
                        LinearLayout slot3 = new LinearLayout(this);

                        // The heights 40, 40, 40 and 50 add up to 170, the height given to whole
                        // middle-hour cells.
                        RelativeLayout.LayoutParams slotParams0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                        RelativeLayout.LayoutParams slotParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                        RelativeLayout.LayoutParams slotParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                        RelativeLayout.LayoutParams slotParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50);

                        slot0.setLayoutParams(slotParams0);
                        slot1.setLayoutParams(slotParams1);
                        slot2.setLayoutParams(slotParams2);
                        slot3.setLayoutParams(slotParams3);

                        slot0.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                        slot1.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                        slot2.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                        slot3.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(0,0);

                        // The quarter pairs follow the exclusive end, so start 1 and end 3 show
                        // slots 1 and 2.
                        if (sMinute == 0 && eMinute == 1) {
                            slot0.setOnClickListener(cellClick);
                            slot1.setVisibility(View.INVISIBLE);
                            slot2.setVisibility(View.INVISIBLE);
                            slot3.setVisibility(View.INVISIBLE);
                        }else if(sMinute == 0 && eMinute == 2) {
                            slot2.setVisibility(View.INVISIBLE);
                            slot3.setVisibility(View.INVISIBLE);
                            slot0.setOnClickListener(cellClick);
                            slot1.setOnClickListener(cellClick);
                        }else if(sMinute == 0 && eMinute == 3){
                            slot3.setVisibility(View.INVISIBLE);
                            slot0.setOnClickListener(cellClick);
                            slot1.setOnClickListener(cellClick);
                            slot2.setOnClickListener(cellClick);
                        }else if(sMinute == 1 && eMinute == 2){
                            slot0.setVisibility(View.INVISIBLE);
                            slot2.setVisibility(View.INVISIBLE);
                            slot3.setVisibility(View.INVISIBLE);
                            slot1.setOnClickListener(cellClick);
                        }else if(sMinute == 1 && eMinute == 3){
                            slot0.setVisibility(View.INVISIBLE);
                            slot3.setVisibility(View.INVISIBLE);
                            slot1.setOnClickListener(cellClick);
                            slot2.setOnClickListener(cellClick);
                        }else if(sMinute == 2 && eMinute == 3){
                            slot0.setVisibility(View.INVISIBLE);
                            slot1.setVisibility(View.INVISIBLE);
                            slot3.setVisibility(View.INVISIBLE);
                            slot1.setOnClickListener(cellClick);
                            slot2.setOnClickListener(cellClick);
                        }

                        Log.d("START HOUR IS", String.valueOf(lHour));

                        cell.addView(slot0);
                        cell.addView(slot1);
                        cell.addView(slot2);
                        cell.addView(slot3);

                        Log.d("SINGLE CELL","YES");
                        setData(lHour, eDay);
                    }
                }else{
                    // Math.min caps the loop at hour 23. A PM run ending at midnight has uHour 24,
                    // so every hour after the first is painted whole and no last-hour cell is
                    // visited. For example, 20:00–24:00 puts slots in hour 20 and paints 21–23 as
                    // middle cells.
                    for (int i = lHour; i <= Math.min(uHour, 23); i++) {
                        LinearLayout cell = ll2[i][eDay];
                        if(i == lHour) {
                            if (cell.getChildCount() > 0) {
                                // Start quarters 0 and 1 both show slots from sMinute to 3 in the
                                // existing views.
                                if (sMinute <= 1) {
                                    for (int k = sMinute; k < 4; k++) {
                                        cell.getChildAt(k).setVisibility(View.VISIBLE);
                                        cell.getChildAt(k).setOnClickListener(rangeClick);
                                    }
                                } else if (sMinute == 2) {
                                    cell.getChildAt(2).setVisibility(View.VISIBLE);
                                    cell.getChildAt(3).setVisibility(View.VISIBLE);
                                    cell.getChildAt(2).setOnClickListener(rangeClick);
                                    cell.getChildAt(3).setOnClickListener(rangeClick);
                                } else if (sMinute == 3) {
                                    cell.getChildAt(3).setVisibility(View.VISIBLE);
                                }
                            }else{
                                LinearLayout slot0 = new LinearLayout(this);
                                LinearLayout slot1 = new LinearLayout(this);
                                LinearLayout slot2 = new LinearLayout(this);
                                LinearLayout slot3 = new LinearLayout(this);

                                RelativeLayout.LayoutParams slotParams0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                                RelativeLayout.LayoutParams slotParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                                RelativeLayout.LayoutParams slotParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                                RelativeLayout.LayoutParams slotParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50);

                                slot0.setLayoutParams(slotParams0);
                                slot1.setLayoutParams(slotParams1);
                                slot2.setLayoutParams(slotParams2);
                                slot3.setLayoutParams(slotParams3);

                                slot0.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                slot1.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                slot2.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                slot3.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                                if (sMinute == 0) {
                                    slot0.setOnClickListener(rangeClick);
                                    slot1.setOnClickListener(rangeClick);
                                    slot2.setOnClickListener(rangeClick);
                                    slot3.setOnClickListener(rangeClick);
                                }

                                if (sMinute == 1) {
                                    slot0.setVisibility(View.INVISIBLE);
                                    slot1.setOnClickListener(rangeClick);
                                    slot2.setOnClickListener(rangeClick);
                                    slot3.setOnClickListener(rangeClick);
                                } else if (sMinute == 2) {
                                    slot0.setVisibility(View.INVISIBLE);
                                    slot1.setVisibility(View.INVISIBLE);
                                    slot2.setOnClickListener(rangeClick);
                                } else if (sMinute == 3) {
                                    slot0.setVisibility(View.INVISIBLE);
                                    slot1.setVisibility(View.INVISIBLE);
                                    slot2.setVisibility(View.INVISIBLE);
                                    slot3.setOnClickListener(rangeClick);
                                }
                                Log.d("FIRST CELL", "1");
                                cell.addView(slot0);
                                cell.addView(slot1);
                                cell.addView(slot2);
                                cell.addView(slot3);
                                Log.d("CHILD OF FIRST CELL", String.valueOf(cell.getChildCount()));

                                setData(i, eDay);
                            }
                        }else if(i == uHour){
                            // An end quarter of 0 means the range stops at the top of this hour,
                            // so nothing in this cell is painted.
                            if (eMinute == 0) {
                                Log.d("LAST CELL", "ENDMIN IS 0");
                            } else if (cell.getChildCount() > 0) {
                                if (eMinute == 1) {
                                    cell.getChildAt(0).setVisibility(View.VISIBLE);
                                    cell.getChildAt(0).setOnClickListener(rangeClick);
                                } else if (eMinute == 2) {
                                    cell.getChildAt(0).setVisibility(View.VISIBLE);
                                    cell.getChildAt(1).setVisibility(View.VISIBLE);
                                    cell.getChildAt(0).setOnClickListener(rangeClick);
                                    cell.getChildAt(1).setOnClickListener(rangeClick);
                                } else if (eMinute == 3) {
                                    cell.getChildAt(0).setVisibility(View.VISIBLE);
                                    cell.getChildAt(1).setVisibility(View.VISIBLE);
                                    cell.getChildAt(2).setVisibility(View.VISIBLE);
                                    cell.getChildAt(0).setOnClickListener(rangeClick);
                                    cell.getChildAt(1).setOnClickListener(rangeClick);
                                    cell.getChildAt(2).setOnClickListener(rangeClick);
                                }
                            } else {
                                LinearLayout slot0 = new LinearLayout(this);
                                LinearLayout slot1 = new LinearLayout(this);
                                LinearLayout slot2 = new LinearLayout(this);
                                LinearLayout slot3 = new LinearLayout(this);

                                RelativeLayout.LayoutParams slotParams0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                                RelativeLayout.LayoutParams slotParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                                RelativeLayout.LayoutParams slotParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                                RelativeLayout.LayoutParams slotParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50);

                                slot0.setLayoutParams(slotParams0);
                                slot1.setLayoutParams(slotParams1);
                                slot2.setLayoutParams(slotParams2);
                                slot3.setLayoutParams(slotParams3);

                                slot0.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                slot1.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                slot2.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                slot3.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                                if (eMinute == 1) {
                                    slot1.setVisibility(View.INVISIBLE);
                                    slot2.setVisibility(View.INVISIBLE);
                                    slot3.setVisibility(View.INVISIBLE);
                                    slot0.setOnClickListener(rangeClick);
                                } else if (eMinute == 2) {
                                    slot2.setVisibility(View.INVISIBLE);
                                    slot3.setVisibility(View.INVISIBLE);
                                    slot0.setOnClickListener(rangeClick);
                                    slot1.setOnClickListener(rangeClick);
                                } else if (eMinute == 3) {
                                    slot3.setVisibility(View.INVISIBLE);
                                    slot0.setOnClickListener(rangeClick);
                                    slot1.setOnClickListener(rangeClick);
                                    slot2.setOnClickListener(rangeClick);
                                }
                                Log.d("LAST CELL", "1");
                                cell.addView(slot0);
                                cell.addView(slot1);
                                cell.addView(slot2);
                                cell.addView(slot3);
                                setData(i, eDay);
                            }
                        }else{
                            // Hours strictly between the first and last hour are painted whole:
                            // the cell layout itself gets height 170 and the full-hour background,
                            // and it takes the tap.
                            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 170);
                            llparams.setMargins(0, 0, 0, 0);
                            cell.setLayoutParams(llparams);
                            cell.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                            Log.d("MIDDLE CELL", String.valueOf(i));
                            Log.d("ARRAY INDEX ALPHA", String.valueOf(arrayOfSched.size() - 1));
                            cell.setOnClickListener(middleRangeClick);
                            setData(i, eDay);
                        }
                    }
                }
            } else{
                Log.d("START CELL!!!","STARHOUR IS : " + String.valueOf(lHour) + "  STARTDAY IS : " + String.valueOf(sDay));
                // For a range across days, all 168 cells are checked. Take day 5 at 20:00 to day 1
                // at 02:00, which wraps the week. Day 5 gets slots in hour 20 and hours 21–23
                // whole. Days 6 and 0 are painted whole by the wrap branches. Day 1 gets hours 0–1
                // whole, and hour 2 gets nothing because its end quarter is 0.
                for(int o =0; o <= 23; o++){
                    for(int p =0; p < 7; p++) {
                        LinearLayout cell = ll2[o][p];
                        if (o == lHour && p == sDay) {
                            if (cell.getChildCount() > 0) {
                                if (sMinute <= 1) {
                                    for (int k = sMinute; k < 4; k++) {
                                        cell.getChildAt(k).setVisibility(View.VISIBLE);
                                        cell.getChildAt(k).setOnClickListener(rangeClick);
                                    }
                                } else if (sMinute == 2) {
                                    cell.getChildAt(2).setVisibility(View.VISIBLE);
                                    cell.getChildAt(3).setVisibility(View.VISIBLE);
                                    cell.getChildAt(2).setOnClickListener(rangeClick);
                                    cell.getChildAt(3).setOnClickListener(rangeClick);
                                } else if (sMinute == 3) {
                                    cell.getChildAt(3).setVisibility(View.VISIBLE);
                                    cell.getChildAt(3).setOnClickListener(rangeClick);
                                }
                            } else {
                                LinearLayout slot0 = new LinearLayout(this);
                                LinearLayout slot1 = new LinearLayout(this);
                                LinearLayout slot2 = new LinearLayout(this);
                                LinearLayout slot3 = new LinearLayout(this);

                                RelativeLayout.LayoutParams slotParams0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                                RelativeLayout.LayoutParams slotParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                                RelativeLayout.LayoutParams slotParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                                RelativeLayout.LayoutParams slotParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50);

                                slot0.setLayoutParams(slotParams0);
                                slot1.setLayoutParams(slotParams1);
                                slot2.setLayoutParams(slotParams2);
                                slot3.setLayoutParams(slotParams3);

                                slot0.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                slot1.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                slot2.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                slot3.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                                if (sMinute == 1) {
                                    slot0.setVisibility(View.INVISIBLE);
                                    slot1.setOnClickListener(rangeClick);
                                } else if (sMinute == 2) {
                                    slot0.setVisibility(View.INVISIBLE);
                                    slot1.setVisibility(View.INVISIBLE);
                                    slot2.setOnClickListener(rangeClick);
                                    slot3.setOnClickListener(rangeClick);
                                } else if (sMinute == 3) {
                                    slot0.setVisibility(View.INVISIBLE);
                                    slot1.setVisibility(View.INVISIBLE);
                                    slot2.setVisibility(View.INVISIBLE);
                                    slot3.setOnClickListener(rangeClick);
                                }
                                Log.d("FIRST CELL", "1");
                                cell.addView(slot0);
                                cell.addView(slot1);
                                cell.addView(slot2);
                                cell.addView(slot3);
                                setData(o, p);
                            }
                            Log.d("FIRST CELL", "1");
                        } else if(o == uHour && p == eDay){
                            // continue leaves an end cell with quarter 0 unpainted, as in the
                            // same-day case.
                            if(eMinute == 0){
                                Log.d("ENDMIN IS","0 CODE HERE");
                                continue;
                            }
                            Log.d("ENDHOUR",String.valueOf(uHour-1));
                            if(cell.getChildCount() > 0) {
                                if (eMinute == 1) {
                                    cell.getChildAt(0).setVisibility(View.VISIBLE);
                                    cell.getChildAt(0).setOnClickListener(rangeClick);
                                } else if (eMinute == 2) {
                                    cell.getChildAt(0).setVisibility(View.VISIBLE);
                                    cell.getChildAt(1).setVisibility(View.VISIBLE);
                                    cell.getChildAt(0).setOnClickListener(rangeClick);
                                    cell.getChildAt(1).setOnClickListener(rangeClick);
                                } else if (eMinute == 3) {
                                    cell.getChildAt(0).setVisibility(View.VISIBLE);
                                    cell.getChildAt(1).setVisibility(View.VISIBLE);
                                    cell.getChildAt(2).setVisibility(View.VISIBLE);
                                    cell.getChildAt(0).setOnClickListener(rangeClick);
                                    cell.getChildAt(1).setOnClickListener(rangeClick);
                                    cell.getChildAt(2).setOnClickListener(rangeClick);
                                }
                            }else {
                                LinearLayout slot0 = new LinearLayout(this);
                                LinearLayout slot1 = new LinearLayout(this);
                                LinearLayout slot2 = new LinearLayout(this);
                                LinearLayout slot3 = new LinearLayout(this);

                                RelativeLayout.LayoutParams slotParams0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                                RelativeLayout.LayoutParams slotParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                                RelativeLayout.LayoutParams slotParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
                                RelativeLayout.LayoutParams slotParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50);

                                slot0.setLayoutParams(slotParams0);
                                slot1.setLayoutParams(slotParams1);
                                slot2.setLayoutParams(slotParams2);
                                slot3.setLayoutParams(slotParams3);

                                slot0.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                slot1.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                slot2.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                                slot3.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));

                                if (eMinute == 1) {
                                    slot1.setVisibility(View.INVISIBLE);
                                    slot2.setVisibility(View.INVISIBLE);
                                    slot3.setVisibility(View.INVISIBLE);
                                    slot0.setOnClickListener(rangeClick);
                                } else if (eMinute == 2) {
                                    slot2.setVisibility(View.INVISIBLE);
                                    slot3.setVisibility(View.INVISIBLE);
                                    slot0.setOnClickListener(rangeClick);
                                    slot1.setOnClickListener(rangeClick);
                                } else if (eMinute == 3) {
                                    slot3.setVisibility(View.INVISIBLE);
                                    slot0.setOnClickListener(rangeClick);
                                    slot1.setOnClickListener(rangeClick);
                                    slot2.setOnClickListener(rangeClick);
                                }

                                Log.d("LAST CELL", "1");
                                cell.addView(slot0);
                                cell.addView(slot1);
                                cell.addView(slot2);
                                cell.addView(slot3);
                                setData(o, eDay);
                            }
                            Log.d("LAST CELL", "1");
                        } else if(o > lHour && p == sDay){
                            // On the start day, the hours after the start hour, up to 23, are
                            // painted whole.
                            Log.d("STARTHOUR", String.valueOf(lHour));
                            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 170);
                            llparams.setMargins(0, 0, 0, 0);
                            cell.setLayoutParams(llparams);
                            cell.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                            Log.d("MIDDLE CELL YONG", String.valueOf(o));
                            cell.setOnClickListener(null);
                            cell.setOnClickListener(middleClick);
                            setData(o, p);
                        } else if (o < uHour && p == eDay) {
                            // On the end day, the hours before the end hour are painted whole.
                            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 170);
                            llparams.setMargins(0, 0, 0, 0);
                            cell.setLayoutParams(llparams);
                            cell.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                            Log.d("MIDDLE CELL ALPHA", String.valueOf(o));
                            cell.setOnClickListener(null);
                            cell.setOnClickListener(middleClick);
                            setData(o, p);
                        } else if (p > sDay && p < eDay && sDay < eDay) {
                            // When the range does not wrap, the days strictly between start and
                            // end are painted whole.
                            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 170);
                            llparams.setMargins(0, 0, 0, 0);
                            cell.setLayoutParams(llparams);
                            cell.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                            Log.d("MIDDLE CELL BETA", String.valueOf(o));
                            cell.setOnClickListener(null);
                            cell.setOnClickListener(middleClick);
                            setData(o, p);
                        } else if (sDay > eDay && p < eDay && p < sDay) {
                            // Wrapping range: the days before the end day are painted whole.
                            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 170);
                            llparams.setMargins(0, 0, 0, 0);
                            cell.setLayoutParams(llparams);
                            cell.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                            Log.d("MIDDLE CELL CHARLIE", String.valueOf(o));
                            cell.setOnClickListener(null);
                            cell.setOnClickListener(middleClick);
                            setData(o, p);
                        } else if (sDay > eDay && p > sDay) {
                            // Wrapping range: the days after the start day are painted whole.
                            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 170);
                            llparams.setMargins(0, 0, 0, 0);
                            cell.setLayoutParams(llparams);
                            cell.setBackground(ContextCompat.getDrawable(this, R.drawable.sched_full_hour));
                            Log.d("MIDDLE CELL DELTA", String.valueOf(o));
                            cell.setOnClickListener(null);
                            cell.setOnClickListener(middleClick);
                            setData(o, p);
                        }
                    }
                }
            }
        }

        return sched;
    }

    /**
     * Posts an invalidate of cell ll2[hour][day] to the UI thread so the change is redrawn. Going
     * through runOnUiThread lets it be called from any thread. The return value is always 0.
     */
    public int setData(final int hour, final int day) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll2[hour][day].invalidate();
            }
        });
        return 0;
    }

    /**
     * Hides and unhooks slots from `from` up to, but not including, `to`, never going past the
     * child count. If no slot remains visible, it removes them all, so getChildCount() is 0 again
     * and the next getSched builds fresh slots instead of reusing hidden ones. For example,
     * clearing 2 to 4 on a cell that shows only slots 2 and 3 empties it.
     */
    private void hideSlots(LinearLayout cell, int from, int to) {
        for (int k = from; k < to && k < cell.getChildCount(); k++) {
            cell.getChildAt(k).setVisibility(View.INVISIBLE);
            cell.getChildAt(k).setOnClickListener(null);
        }
        for (int k = 0; k < cell.getChildCount(); k++) {
            if (cell.getChildAt(k).getVisibility() == View.VISIBLE) {
                return;
            }
        }
        cell.removeAllViews();
    }

    /**
     * A plain alert with a bold, centred title view and a button that only closes it.
     */
    private void showPrompt(String title, String message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(ScheduleActivity.this);
        ad.setMessage(message);
        ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20);
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, 30, 0, 0);
        ad.setCustomTitle(tv);
        ad.show();
    }

    /**
     * Like showPrompt, except the button also finishes the activity, leaving the scheduler after a
     * save or toggle.
     */
    private void showPromptFinish(String title, String message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(ScheduleActivity.this);
        ad.setMessage(message);
        ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScheduleActivity.this.finish();
            }
        });
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20);
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, 30, 0, 0);
        ad.setCustomTitle(tv);
        ad.show();
    }

    /**
     * Shown after a non-empty schedule is saved while the plug's schedule state is not ON. Yes
     * sends ON and No sends OFF, both through toggleSchedule.
     */
    private void showTogglePrompt() {
        AlertDialog.Builder ad = new AlertDialog.Builder(ScheduleActivity.this);
        ad.setMessage("Your schedule settings are now saved. Would you like to turn your schedule on?");
        ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                toggleSchedule(1);
            }
        });
        ad.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                toggleSchedule(0);
            }
        });
        TextView tv = new TextView(this);
        tv.setText("Schedule Success");
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20);
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, 30, 0, 0);
        ad.setCustomTitle(tv);
        ad.show();

    }

    /**
     * Sends the schedule state to the web service: ON for 1, OFF otherwise. On success it also
     * writes the encrypted value to the plug's toggle characteristic, but only when Bluetooth is
     * enabled and btStatus is 1. It then records the state locally and ends with a prompt that
     * closes the screen. Any exception while building or sending the request is swallowed.
     */
    private void toggleSchedule(final int toggleVal){
        dialog.show();
        try {
            Log.d("BDScheduler","BT Adapter disabled, now setting toggle via Web API.");
            JSONObject s_object = new JSONObject();
            s_object.put("user_id",plug.getCustomerId());
            s_object.put("serial", plug.getDeviceSerial());
            s_object.put("platform","ANDROID");
            // Any toggleVal other than 1 sends OFF.
            if(toggleVal == 1) {
                s_object.put("state", "ON");
            }else{
                s_object.put("state", "OFF");
            }
            Log.d("BDScheduler", "toggle request object" + s_object.toString());
            if(Build.VERSION.SDK_INT >= 23){
                PlugService.ToggleSched(ScheduleActivity.this, s_object, new PlugService.OKHttpNetwork() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToggleSchedUI(response, toggleVal);
                            }
                        });

                    }

                    @Override
                    public void onFailure() {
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
            }else if(Build.VERSION.SDK_INT < 23){
                CICRestClient.ToggleSched(ScheduleActivity.this, s_object, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // These are the same steps as ToggleSchedUI, repeated here for the older
                        // client, whose handler does not go through runOnUiThread.
                        if(mBluetoothAdapter.isEnabled() && plug.getBtStatus() == 1){
                            try {
                                Log.d("BDScheduler", "Writing Toggle for Schedule");
                                SmartPlugBleService.writeScheduleToggleLock.tryAcquire(10, TimeUnit.SECONDS);
                                BluetoothGattCharacteristic schedToggleChar = plug.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SCHEDULE_TOGGLE.toString()));
                                schedToggleChar.setValue(SmartPlugs.encryptData(toggleVal, 16, plug.getPin()));
                                plug.getDevice().getBleGatt().writeCharacteristic(schedToggleChar);
                            } catch (InterruptedException e) {
                                Log.e("BDScheduler", "TOGGLE FAILED: " + e.toString());
                            } catch (Exception e) {
                                Log.e("BDScheduler", "TOGGLE FAILED: " + e.toString());
                            }
                        }
                        // The local state is updated whether or not the Bluetooth write happened,
                        // because the server call has already succeeded.
                        DBManager.getInstance().setScheduleState(plug, toggleVal == 1 ? "ON" : "OFF");
                        dialog.dismiss();
                        Log.d("BDScheduler", "Success Response is : " + String.valueOf(statusCode)  + " : " +response.toString());
                        showPromptFinish("Success", "Schedule Settings Saved.");
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        try {
                            Log.d("BDScheduler", statusCode + " : " +errorResponse);
                            showPrompt("Error", "Schedule toggle failed, Please try again");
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
        }catch(Exception ex){}
    }
    /**
     * Fetches the saved AM and PM hex halves from the web service and passes the response to
     * GetScheduleUI, which stores and paints them. The progress dialog is closed on failure and on
     * any exception while sending.
     */
    public void loadSchedule(){
        if(false && plug.getBtStatus() == 1 && mBluetoothAdapter.isEnabled()){
            dialog.setMessage("Please Wait...");
            dialog.show();

            try {
                SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);

                BluetoothGattCharacteristic schedReadAM = plug.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SCHEDULE_AM.toString()));
                plug.getDevice().getBleGatt().readCharacteristic(schedReadAM);

                SmartPlugBleService.configureWifiLock.tryAcquire(10, TimeUnit.SECONDS);

                BluetoothGattCharacteristic schedReadPM = plug.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SCHEDULE_PM.toString()));
                plug.getDevice().getBleGatt().readCharacteristic(schedReadPM);


            } catch (InterruptedException ex) {
                Log.e("ERROR SCHED READ", ex.toString());
                dialog.dismiss();
            }catch(Exception ex){
                Log.e("ERROR SCHED READ", ex.toString());
                dialog.dismiss();
            }
        }else{
            try {
                dialog.setMessage("Initializing Scheduler...");
                dialog.show();
                if(Build.VERSION.SDK_INT >= 23){
                    // The API 23+ handler also keeps the raw strings for showSched and sets
                    // hasSchedule before painting.
                    CICRestClient.getListSchedule(String.valueOf(plug.getCustomerId()), plug.getDeviceSerial(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            dialog.dismiss();
                            try {
                                amSchedString = response.getString("am_schedule");
                                pmSchedString = response.getString("pm_schedule");
                                schedules = response.getString("schedule");
                                Log.d("sched-test","AM SCHEDULER IS : " + amSchedString);
                                Log.d("sched-test","PM SCHEDULER IS : " + pmSchedString);
                                // Decoded by hexStringToByteArray, this string gives 48 bytes,
                                // each with only bit 7 set. That is the state initBitSet leaves,
                                // meaning no time is chosen in the PM half.
                                if(response.getString("pm_schedule").equalsIgnoreCase("808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080")
                                        || response.getString("pm_schedule").equalsIgnoreCase("808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080")){
                                    hasSchedule = false;

                                }else{
                                    hasSchedule = true;
                                }
                                GetScheduleUI(response);
                            } catch (JSONException e) {
                                // A response missing these keys falls back to marker-only halves
                                // and an empty schedule string, so showSched still has strings to
                                // pass.
                                amSchedString = "808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080";
                                pmSchedString = "808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080";
                                schedules = "";
                                dialog.dismiss();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            dialog.dismiss();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            dialog.dismiss();
                        }
                    });
                }else if(Build.VERSION.SDK_INT < 23){
                    CICRestClient.getListSchedule(String.valueOf(plug.getCustomerId()), plug.getDeviceSerial(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            GetScheduleUI(response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            dialog.dismiss();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            dialog.dismiss();
                        }
                    });
                }

            }catch(Exception e){
                e.printStackTrace();
                Log.d("BDScheduler","ERROR RECEIVED :  " + e.getMessage());
                dialog.dismiss();
            }
        }

    }
    /**
     * Runs after the web service accepts a save. It stores both halves locally, then picks the
     * closing dialog from two facts: whether the saved week is empty, and whether the plug's
     * schedule state is ON. Empty and ON shows a notice whose dismissal sends OFF. Empty and not
     * ON, or non-empty and ON, shows success and finishes. Non-empty and not ON asks whether to
     * turn the schedule on.
     */
    private void SetSchedUI(JSONObject response, byte[] dataAM, byte[] dataPM){

        Log.d("BDScheduler", "SCHEDULE SET API CALL SUCCESS!");
        Log.d("BDScheduler", response.toString());
        // The saved halves are stored locally before any dialog is shown.
        DBManager.getInstance().setPlugSched(plug.getDeviceSerial(), plug.getDeviceName(), dataAM, dataPM);
        dialog.dismiss();
        Log.d("BDScheduler", "Schedule Status : " + plug.getSchedulerState());
        // Both halves equal to the marker-only pattern means no quarter hour is set anywhere in
        // the week.
        if(SmartPlugs.bytesToHex(dataAM).equalsIgnoreCase("808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080")
                && SmartPlugs.bytesToHex(dataPM).equalsIgnoreCase("808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080"))
        {
            if("ON".equalsIgnoreCase(plug.getSchedulerState())) {

                AlertDialog.Builder schedWarnDialog = new AlertDialog.Builder(ScheduleActivity.this);
                schedWarnDialog.setMessage("No schedule is set for your plug. Schedule will be turned off");
                schedWarnDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                TextView tv = new TextView(this);
                tv.setText("Notice");
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(20);
                tv.setTextColor(Color.BLACK);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setPadding(0, 30, 0, 0);
                schedWarnDialog.setCustomTitle(tv);
                // Toggling off is tied to dismissal, so it runs whether the user taps the button
                // or closes the notice another way.
                schedWarnDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Log.d("xBDScheduler", "Builder on dismiss.. toggling schedule");
                        toggleSchedule(0);
                    }
                });
                schedWarnDialog.show();
            }else{
                showPromptFinish("Success", "Schedule Settings Saved.");
            }
        }else {

            if("ON".equalsIgnoreCase(plug.getSchedulerState()))
            {
                showPromptFinish("Success","Schedule Settings Saved.");
            }else   {
                showTogglePrompt();
            }
        }

    }

    /**
     * The UI-thread half of a successful toggle on API 23+: an optional Bluetooth write of the
     * state, a local record of it, and a prompt that finishes the screen.
     */
    private void ToggleSchedUI(JSONObject response, Integer toggleVal){
        if(mBluetoothAdapter.isEnabled() && plug.getBtStatus() == 1){
            try {
                Log.d("BDScheduler", "Writing Toggle for Schedule");
                // Waits up to 10 seconds for a permit from writeScheduleToggleLock, then writes
                // toggleVal encrypted with the plug's pin to the SCHEDULE_TOGGLE characteristic.
                // Failures are only logged.
                SmartPlugBleService.writeScheduleToggleLock.tryAcquire(10, TimeUnit.SECONDS);
                BluetoothGattCharacteristic schedToggleChar = plug.charMap.get(UUID.fromString(SmartPlugs.plugCharacteristics.SCHEDULE_TOGGLE.toString()));
                schedToggleChar.setValue(SmartPlugs.encryptData(toggleVal, 16, plug.getPin()));
                plug.getDevice().getBleGatt().writeCharacteristic(schedToggleChar);
            } catch (InterruptedException e) {
                Log.e("BDScheduler", "TOGGLE FAILED: " + e.toString());
            }catch(Exception e){
                Log.e("BDScheduler", "TOGGLE FAILED: " + e.toString());
            }
        }

        DBManager.getInstance().setScheduleState(plug, toggleVal == 1 ? "ON" : "OFF");
        dialog.dismiss();
        Log.d("BDScheduler", "Success Response is : " + response.toString());
        showPromptFinish("Success", "Schedule Settings Saved.");

    }

    /**
     * Required by the fragment listener interfaces; the callback is not used.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Decodes the response's am_schedule and pm_schedule hex strings and stores both byte arrays
     * locally. It then paints each run through getSched in add mode, the PM half first and the AM
     * half second, and records AM runs with saveMyCurrentSchedule. Any failure, such as a missing
     * key or odd-length hex, is logged and only closes the progress dialog.
     */
    private void GetScheduleUI(JSONObject response) {
        try {
            Log.d("EditBDScheduler", "response is : " + response.toString());
            final byte[] amData = hexStringToByteArray(response.getString("am_schedule"));
            final byte[] pmData = hexStringToByteArray(response.getString("pm_schedule"));

            DBManager.getInstance().setPlugSched(plug.getDeviceSerial(), plug.getDeviceName(), amData, pmData);

            BitSet bitSet = BitSet.valueOf(pmData);
            Log.d("BDScheduler", "AM byte array :  " + new String(amData));
            Log.d("BDScheduler", "PM byte array :  " + new String(pmData));
            // PM runs use ampm 1, so getSched moves them to hours 12–24.
            List<SchedModel> schedModels = convertFromBitArray(bitSet, 1);
            Log.d("BDScheduler","length:"+schedModels.size());
            for(SchedModel smodel : schedModels){
                Log.d("BDScheduler", "initial start hour : " + String.valueOf(smodel.getStart_hour()));
                Log.d("BDScheduler","PM Sched Model String : " + smodel.toString());
                getSched(smodel,0,0);
            }

            // An AM run ending at 12:00 and a PM run starting at 12:00 on the same day do not
            // clash. The PM run, already stored, covers slots from day·96 + 49, and the AM run
            // ends at day·96 + 48.
            List<SchedModel> schedModelArray = convertFromBitArray(BitSet.valueOf(amData), 0);
            for (SchedModel schedModel : schedModelArray) {
                saveMyCurrentSchedule(schedModel);
                Log.d("BDScheduler", "initial start hour : " + String.valueOf(schedModel.getStart_hour()));
                Log.d("BDScheduler", "AM Sched Model String : " + schedModel.toString());
                getSched(schedModel,0,0);
            }
            Log.d("BDScheduler", "SCHEDULES ARE SET!!");
            dialog.dismiss();

        }catch (Exception ex){
            ex.printStackTrace();
            Log.d("BDScheduler","ERROR RECEIVED :  " + ex.getMessage());
            dialog.dismiss();
        }

    }

    /**
     * Appends the endpoints of sched to the six parallel lists as rows, putting one value or null
     * in every list. A same-day range adds one row. AM-only fills the AM day, start and end;
     * PM-only fills the PM ones. An AM-to-PM range puts the day and start hour on the AM side and
     * the day and end hour on the PM side. A range across days adds two rows, start endpoint
     * first, each on the side its ampm flag names. sched is returned unchanged.
     */
    public SchedModel getSched2(SchedModel sched){
        Log.d("BDSchedArray","Get Sched 2 was triggered!");

        Log.d("BDSchedArray", "Sched:" + sched.toString());

        if (sched.getStart_day() == sched.getEnd_day()) {
            if(sched.getStart_ampm() == 0 && sched.getEnd_ampm() == 0){

                daySchedListAM.add(sched.getStart_day());
                startHourSchedListAM.add(sched.getStart_hour());
                endHourSchedListAM.add(sched.getEnd_hour());

                daySchedListPM.add(null);
                startHourSchedListPM.add(null);
                endHourSchedListPM.add(null);

            }else if(sched.getStart_ampm() == 1 && sched.getEnd_ampm() == 1){

                daySchedListAM.add(null);
                startHourSchedListAM.add(null);
                endHourSchedListAM.add(null);

                daySchedListPM.add(sched.getStart_day());
                startHourSchedListPM.add(sched.getStart_hour());
                endHourSchedListPM.add(sched.getEnd_hour());

            }else{

                daySchedListAM.add(sched.getStart_day());
                startHourSchedListAM.add(sched.getStart_hour());
                endHourSchedListAM.add(null);

                daySchedListPM.add(sched.getEnd_day());
                startHourSchedListPM.add(null);
                endHourSchedListPM.add(sched.getEnd_hour());

            }
        } else {
            if(sched.getStart_ampm() == 0){

                daySchedListAM.add(sched.getStart_day());
                startHourSchedListAM.add(sched.getStart_hour());
                endHourSchedListAM.add(null);

                daySchedListPM.add(null);
                startHourSchedListPM.add(null);
                endHourSchedListPM.add(null);

                if(sched.getEnd_ampm() == 0){
                    daySchedListAM.add(sched.getEnd_day());
                    startHourSchedListAM.add(null);
                    endHourSchedListAM.add(sched.getEnd_hour());

                    daySchedListPM.add(null);
                    startHourSchedListPM.add(null);
                    endHourSchedListPM.add(null);
                }else{
                    daySchedListAM.add(null);
                    startHourSchedListAM.add(null);
                    endHourSchedListAM.add(null);

                    daySchedListPM.add(sched.getEnd_day());
                    startHourSchedListPM.add(null);
                    endHourSchedListPM.add(sched.getEnd_hour());
                }

            }else{

                daySchedListAM.add(null);
                startHourSchedListAM.add(null);
                endHourSchedListAM.add(null);

                daySchedListPM.add(sched.getStart_day());
                startHourSchedListPM.add(sched.getStart_hour());
                endHourSchedListPM.add(null);

                if(sched.getEnd_ampm() == 0){
                    daySchedListAM.add(sched.getEnd_day());
                    startHourSchedListAM.add(null);
                    endHourSchedListAM.add(sched.getEnd_hour());

                    daySchedListPM.add(null);
                    startHourSchedListPM.add(null);
                    endHourSchedListPM.add(null);
                }else{
                    daySchedListAM.add(null);
                    startHourSchedListAM.add(null);
                    endHourSchedListAM.add(null);

                    daySchedListPM.add(sched.getEnd_day());
                    startHourSchedListPM.add(null);
                    endHourSchedListPM.add(sched.getEnd_hour());
                }
            }
        }

        Log.d("BDSchedArray", "dayArrayAM: " + daySchedListAM.toString());
        Log.d("BDSchedArray", "startHourArrayAM: " + startHourSchedListAM.toString());
        Log.d("BDSchedArray", "endHourArrayAM: " + endHourSchedListAM.toString());

        Log.d("BDSchedArray", "dayArrayPM: " + daySchedListPM.toString());
        Log.d("BDSchedArray", "startHourArrayPM: " + startHourSchedListPM.toString());
        Log.d("BDSchedArray", "endHourArrayAM: " + endHourSchedListPM.toString());

        Log.d("BDSchedArray", "dayArrayAM SIZE: " + daySchedListAM.size());
        Log.d("BDSchedArray", "startHourArrayAM SIZE: " + startHourSchedListAM.size());
        Log.d("BDSchedArray", "endHourArrayAM SIZE: " + endHourSchedListAM.size());

        Log.d("BDSchedArray", "dayArrayPM SIZE: " + daySchedListPM.size());
        Log.d("BDSchedArray", "startHourArrayPM SIZE: " + startHourSchedListPM.size());
        Log.d("BDSchedArray", "endHourArrayAM SIZE: " + endHourSchedListPM.size());

        return sched;
    }

    /**
     * Removes the rows getSched2 added for one range. Each row is found as the first one whose
     * day, on the side named by the endpoint's ampm flag, equals the endpoint's day. remove(int)
     * deletes that row by position from the other lists, and remove((Integer) day) deletes the
     * same first match by value from the searched list. The searched list changes last because the
     * earlier removals look the row up through it. A day with no row gives index -1, and the
     * resulting IndexOutOfBoundsException is logged by deleteSched's catch.
     */
    public void removeFromDayArray(int startday, int starthour, int startminute, int startampm,
                                   int endday, int endhour, int endminute, int endampm){

        Log.d("BDRemoveFromDayArray","Values:"+startday+","+starthour+","+startminute+","+startampm+","+endday+","+endhour+","+endminute+","+endampm);

        if(startday == endday){

            Log.d("BDRemoveFromDayArray","Removing Case: Same START & END Day");

            if(startampm == endampm){

                Log.d("BDRemoveFromDayArray","Removing Case: Same START & END ampm");

                // An AM-only same-day row is found through the AM day list, and its PM side, which
                // holds nulls, goes with it.
                if(startampm == 0){
                    Log.d("BDRemoveFromDayArray","AM Original List:"+daySchedListAM.toString());
                    startHourSchedListAM.remove(daySchedListAM.indexOf((Integer)startday));
                    endHourSchedListAM.remove(daySchedListAM.indexOf((Integer)startday));

                    startHourSchedListPM.remove(daySchedListAM.indexOf((Integer)startday));
                    endHourSchedListPM.remove(daySchedListAM.indexOf((Integer)startday));
                    daySchedListPM.remove(daySchedListAM.indexOf((Integer)startday));

                    daySchedListAM.remove((Integer)startday);
                    Log.d("BDRemoveFromDayArray","AM New List:"+daySchedListAM.toString());
                }else{
                    Log.d("BDRemoveFromDayArray","PM Original List:"+daySchedListPM.toString());
                    startHourSchedListAM.remove(daySchedListPM.indexOf((Integer)startday));
                    endHourSchedListAM.remove(daySchedListPM.indexOf((Integer)startday));
                    daySchedListAM.remove(daySchedListPM.indexOf((Integer)startday));

                    startHourSchedListPM.remove(daySchedListPM.indexOf((Integer)startday));
                    endHourSchedListPM.remove(daySchedListPM.indexOf((Integer)startday));

                    daySchedListPM.remove((Integer)startday);
                    Log.d("BDRemoveFromDayArray","PM New List:"+daySchedListPM.toString());
                }
            }else{

                // A same-day AM-to-PM row has its day on both sides, so the AM lists and the PM
                // lists each find it through their own day list.
                Log.d("BDRemoveFromDayArray","Removing Case: Different START & END ampm");

                Log.d("BDRemoveFromDayArray","AM Original List:"+daySchedListAM.toString());
                startHourSchedListAM.remove(daySchedListAM.indexOf((Integer)startday));
                endHourSchedListAM.remove(daySchedListAM.indexOf((Integer)startday));
                daySchedListAM.remove((Integer)startday);
                Log.d("BDRemoveFromDayArray","AM New List:"+daySchedListAM.toString());

                Log.d("BDRemoveFromDayArray","PM Original List:"+daySchedListPM.toString());
                startHourSchedListPM.remove(daySchedListPM.indexOf((Integer)startday));
                endHourSchedListPM.remove(daySchedListPM.indexOf((Integer)startday));
                daySchedListPM.remove((Integer)startday);
                Log.d("BDRemoveFromDayArray","PM New List:"+daySchedListPM.toString());
            }

        }else{

            Log.d("BDRemoveFromDayArray","Removing Case: Different START & END Day");

            Log.d("BDRemoveFromDayArray","AM Original List:"+daySchedListAM.toString());
            Log.d("BDRemoveFromDayArray","PM Original List:"+daySchedListPM.toString());

            // Two rows are removed: first the start endpoint's row, then the end endpoint's row,
            // each looked up on the side of its own ampm flag.
            if(startampm == 0){

                Log.d("BDRemoveFromDayArray","Removing Case: Schedule started from AM");

                startHourSchedListAM.remove(daySchedListAM.indexOf((Integer)startday));
                endHourSchedListAM.remove(daySchedListAM.indexOf((Integer)startday));

                startHourSchedListPM.remove(daySchedListAM.indexOf((Integer)startday));
                endHourSchedListPM.remove(daySchedListAM.indexOf((Integer)startday));
                daySchedListPM.remove(daySchedListAM.indexOf((Integer)startday));

                daySchedListAM.remove((Integer)startday);

                if(endampm == 0){

                    Log.d("BDRemoveFromDayArray","Removing Case: Schedule ended at AM");

                    startHourSchedListAM.remove(daySchedListAM.indexOf((Integer)endday));
                    endHourSchedListAM.remove(daySchedListAM.indexOf((Integer)endday));

                    startHourSchedListPM.remove(daySchedListAM.indexOf((Integer)endday));
                    endHourSchedListPM.remove(daySchedListAM.indexOf((Integer)endday));
                    daySchedListPM.remove(daySchedListAM.indexOf((Integer)endday));

                    daySchedListAM.remove((Integer)endday);

                }else{

                    Log.d("BDRemoveFromDayArray","Removing Case: Schedule ended at PM");

                    startHourSchedListAM.remove(daySchedListPM.indexOf((Integer)endday));
                    endHourSchedListAM.remove(daySchedListPM.indexOf((Integer)endday));

                    startHourSchedListPM.remove(daySchedListPM.indexOf((Integer)endday));
                    endHourSchedListPM.remove(daySchedListPM.indexOf((Integer)endday));
                    daySchedListAM.remove(daySchedListPM.indexOf((Integer)endday));

                    daySchedListPM.remove((Integer)endday);
                }

            }else{

                Log.d("BDRemoveFromDayArray","Removing Case: Schedule started from PM");

                startHourSchedListAM.remove(daySchedListPM.indexOf((Integer)startday));
                endHourSchedListAM.remove(daySchedListPM.indexOf((Integer)startday));

                startHourSchedListPM.remove(daySchedListPM.indexOf((Integer)startday));
                endHourSchedListPM.remove(daySchedListPM.indexOf((Integer)startday));
                daySchedListAM.remove(daySchedListPM.indexOf((Integer)startday));

                daySchedListPM.remove((Integer)startday);

                if(endampm == 0){

                    Log.d("BDRemoveFromDayArray","Removing Case: Schedule ended at AM");

                    startHourSchedListAM.remove(daySchedListAM.indexOf((Integer)endday));
                    endHourSchedListAM.remove(daySchedListAM.indexOf((Integer)endday));

                    startHourSchedListPM.remove(daySchedListAM.indexOf((Integer)endday));
                    endHourSchedListPM.remove(daySchedListAM.indexOf((Integer)endday));
                    daySchedListPM.remove(daySchedListAM.indexOf((Integer)endday));

                    daySchedListAM.remove((Integer)endday);

                }else{

                    Log.d("BDRemoveFromDayArray","Removing Case: Schedule ended at PM");

                    startHourSchedListAM.remove(daySchedListPM.indexOf((Integer)endday));
                    endHourSchedListAM.remove(daySchedListPM.indexOf((Integer)endday));

                    startHourSchedListPM.remove(daySchedListPM.indexOf((Integer)endday));
                    endHourSchedListPM.remove(daySchedListPM.indexOf((Integer)endday));
                    daySchedListAM.remove(daySchedListPM.indexOf((Integer)endday));

                    daySchedListPM.remove((Integer)endday);
                }

            }

            Log.d("BDRemoveFromDayArray","AM New List:"+daySchedListAM.toString());
            Log.d("BDRemoveFromDayArray","PM New List:"+daySchedListPM.toString());
        }
    }

    /**
     * Stores the range as [start slot, end slot], where slot = day·96 + hour·4 + quarter, with the
     * model's hours as given (0–12 within a half). For example, day 2 at 07:45 gives 192 + 28 + 3
     * = 223.
     */
    public void saveMyCurrentSchedule(SchedModel sched){
        int myStartSched = (sched.getStart_day() * 96) + (sched.getStart_hour() * 4) + (sched.getStart_minute());
        int myEndSched = (sched.getEnd_day() * 96) + (sched.getEnd_hour() * 4) + (sched.getEnd_minute());

        ArrayList<Integer> myCurrentSchedTemp = new ArrayList<>();
        myCurrentSchedTemp.add(myStartSched);
        myCurrentSchedTemp.add(myEndSched);
        myCurrentSchedule.add(myCurrentSchedTemp);
    }
}
