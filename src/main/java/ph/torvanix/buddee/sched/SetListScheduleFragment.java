/*
 * Lets the user create, edit or delete one timed schedule for the smart plug held in
 * SmartPlugs.getInstance().configureModel. Arguments choose the mode: a nonzero schedule id means
 * edit, so the pickers and day toggles are prefilled and a delete icon appears. The plug's whole
 * timetable travels as two 96-digit hex bitmaps, an AM half and a PM half. In edit mode onCreate
 * rebuilds both bitmaps from the passed schedule list without the schedule being edited. Save then
 * marks the chosen span on top of the right base bitmap, checks the local database for overlaps,
 * asks whether to switch the schedule on and posts it, and delete posts the rebuilt bitmaps. After
 * a success, and after a failed edit, the dialog closes and the host activity reloads its
 * schedules.
 */
package ph.torvanix.buddee.sched;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.rest.CICRestClient;
import ph.torvanix.buddee.utils.NewSchedulerUtils;

/**
 * The host must implement OnFragmentInteractionListener, or onAttach throws. Success dialogs also
 * cast the host to ListScheduleActivity or ScheduleActivity, chosen by the caller_activity
 * argument.
 */
public class SetListScheduleFragment extends DialogFragment {
    /**
     * Bundle keys read in onCreate. The AM/PM bitmap keys and the caller key are written there as
     * plain literals instead.
     */
    private static final String ARG_START_TIME = "start_time";
    private static final String ARG_END_TIME = "end_time";
    private static final String ARG_DAYS = "days";
    private static final String ARG_SCHEDID = "sched_id";
    private static final String ARG_SCHED_LIST = "schedule_list";

    /**
     * Expected as 24-hour "HH:mm..." text. onViewCreated splits it on ':' and reads the first two
     * parts as integers.
     */
    String arg_start_time;
    String arg_end_time;
    /**
     * Comma-separated day names, matched case-insensitively against full English names when the
     * toggles are prefilled.
     */
    String arg_days;
    /**
     * JSON array text of existing schedules, each with schedule_id, start_time, end_time and
     * startday. onCreate clears it to "" in new mode.
     */
    String arg_schedules;
    /**
     * Zero, the Bundle default, means a new schedule. Any other value switches on edit mode and is
     * the id skipped when rebuilding bitmaps and checking overlaps.
     */
    int arg_sched_id;
    JSONArray arg_schedules_array;

    boolean editFlag;

    /**
     * Hour pickers hold 0..11, and value 0 shows "12". Minute pickers hold quarter-hour indexes
     * 0..3. Meridian pickers hold 0 for AM and 1 for PM.
     */
    NumberPicker startHour;
    NumberPicker startMin;
    NumberPicker startMeridian;
    NumberPicker endHour;
    NumberPicker endMin;
    NumberPicker endMeridian;
    CheckBox checkbox;

    /**
     * Only the toggle listeners write these. saveSchedule reads them to build the upper-case day
     * list.
     */
    boolean status_sun;
    boolean status_mon;
    boolean status_tue;
    boolean status_wed;
    boolean status_thu;
    boolean status_fri;
    boolean status_sat;

    SchedModel schedModel;

    /**
     * Combined bitmaps passed in by the host. They are the base that a new schedule is added onto,
     * and an empty value is replaced with the default at save time.
     */
    private String pmSchedString;
    private String amSchedString;
    /**
     * 96 hex digits, the same length that every generated bitmap is cut to. It is used when the
     * arguments carry no bitmap and as the starting point for each rebuild.
     */
    private String defaultSchedString = "808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080808080";

    /**
     * Created in onViewCreated, so delete and submit can only run once the view exists.
     */
    ProgressDialog waitdialog;

    /**
     * Message written by validateSchedule and shown by saveSchedule when validation returns false.
     */
    String validationError = "";

    Boolean replace = false;
    Boolean overlapPromptShown = false;

    /**
     * Set to "active" whenever one of this class's dialogs opens, and back to "inactive" when any
     * of its buttons is pressed.
     */
    String builderStatus ="";

    /**
     * Bitmaps that leave out the schedule being edited. They stay "" unless
     * generateInitialHEXfromSchedules gets past parsing its JSON.
     */
    String revAMSchedString ="";
    String revPMSchedString ="";

    ListScheduleActivity listScheduleActivity;
    /**
     * "list" makes the exit dialog call loadSchedule on a ListScheduleActivity host. Any other
     * value uses ScheduleActivity.
     */
    String callerActivity = "list";

    private OnFragmentInteractionListener mListener;

    /**
     * Required empty constructor. Configuration arrives only through the arguments Bundle.
     */
    public SetListScheduleFragment() {
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Stores only "title", which onCreate never reads. A fragment built this way therefore gets
     * all defaults: schedule id 0, new mode and the default bitmaps.
     */
    public static SetListScheduleFragment newInstance(String param1) {
        SetListScheduleFragment fragment = new SetListScheduleFragment();
        Bundle args = new Bundle();
        args.putString("title", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments no field is read, so amSchedString and pmSchedString keep their
        // declared value.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Log.d("sched-test","arguments gotten");
            arg_start_time = getArguments().getString(ARG_START_TIME,"");
            arg_end_time = getArguments().getString(ARG_END_TIME,"");
            arg_days = getArguments().getString(ARG_DAYS,"");
            arg_sched_id = getArguments().getInt(ARG_SCHEDID,0);
            arg_schedules = getArguments().getString(ARG_SCHED_LIST,"");
            // Bundle.getString with a default returns that default when the key is missing.
            amSchedString = getArguments().getString("am_schedule_string",defaultSchedString);
            pmSchedString = getArguments().getString("pm_schedule_string",defaultSchedString);
            callerActivity = getArguments().getString("caller_activity","list");
            // editFlag and arg_sched_id must be set before the rebuild that follows, because it
            // skips the schedule whose id equals arg_sched_id.
            if(arg_sched_id != 0){
                editFlag = true;
            }else {
                // An empty string is not a JSON array, so the rebuild throws and the revised
                // bitmaps stay "". saveSchedule uses amSchedString and pmSchedString in new mode
                // anyway.
                arg_schedules = "";
            }

            //Fix the HEX strings for the custom function of scheduler
            generateInitialHEXfromSchedules(arg_schedules);
        }
    }

    /**
     * Reports the screen to Firebase Analytics, then inflates the dialog layout. All wiring
     * happens later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("PageTracker","New_Schedule_Page");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "New_Schedule_Page", "New_Schedule");

        return inflater.inflate(R.layout.fragment_schedulelist_edit, container, false);
    }

    /**
     * Forwards a Uri to the host listener. It does nothing after onDetach has cleared the
     * listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement the interaction
     * listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Binds the pickers and buttons, installs the day toggle listeners, and then, in edit mode,
     * prefills everything from the arguments. The listeners must exist before prefill, because
     * prefill triggers them.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        waitdialog = new ProgressDialog(getContext());
        final TextView title = (TextView) getView().findViewById(R.id.title);
        startHour = (NumberPicker) getView().findViewById(R.id.start_hour);
        endHour = (NumberPicker) getView().findViewById(R.id.end_hour);
        startMin = (NumberPicker) getView().findViewById(R.id.start_minute);
        endMin = (NumberPicker) getView().findViewById(R.id.end_minute);
        startMeridian = (NumberPicker) getView().findViewById(R.id.start_meridian);
        endMeridian = (NumberPicker) getView().findViewById(R.id.end_meridian);

        // Picker value i displays hours[i]. Value 0 plus PM therefore becomes hour 12 in
        // saveSchedule, and value 0 plus AM becomes hour 0.
        String[] hours = new String[]{"12", "01", "02", "03", "04","05","06","07","08","09","10","11"};
        startHour.setMinValue(0);
        startHour.setMaxValue(11);
        startHour.setDisplayedValues(hours);
        endHour.setMinValue(0);
        endHour.setMaxValue(11);
        endHour.setDisplayedValues(hours);

        // The value is a quarter-hour index. saveSchedule multiplies it by 15 for the time text,
        // so index 3 gives "45".
        String[] mins = new String[]{"00", "15", "30", "45"};
        startMin.setMinValue(0);
        startMin.setMaxValue(3);
        startMin.setDisplayedValues(mins);
        endMin.setMinValue(0);
        endMin.setMaxValue(3);
        endMin.setDisplayedValues(mins);

        // saveSchedule adds 12 to the hour when the meridian value is 1.
        String[] meridian = new String[]{"AM", "PM"};
        startMeridian.setMinValue(0);
        startMeridian.setMaxValue(1);
        startMeridian.setDisplayedValues(meridian);
        endMeridian.setMinValue(0);
        endMeridian.setMaxValue(1);
        endMeridian.setDisplayedValues(meridian);

        // Shown only in edit mode. New mode hides it with GONE.
        ImageView delete = (ImageView) getView().findViewById(R.id.icnDelete);
        Button cancel = (Button) getView().findViewById(R.id.btnCancel);
        // Logs an analytics event and closes the dialog without sending anything.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //FOR ANALYTICS
                Log.d("EventTracker","canceled_scheduler");
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                mFirebaseAnalytics.logEvent("canceled_scheduler", null);

                dismiss();
            }
        });
        Button save = (Button) getView().findViewById(R.id.btnSave);
        // Starts the build, validate and confirm path of saveSchedule. Nothing is sent until the
        // user answers the confirmation dialog.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EventTracker","saved_scheduler");
                saveSchedule(true);
            }
        });

        final ToggleButton sun = (ToggleButton) getView().findViewById(R.id.btnSn);
        // On each click the background reflects the new checked state and status_sun copies it.
        // The other six day toggles below work the same way with their own flag.
        sun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("listsched-test","sun clicked "+sun.isChecked());
                if(sun.isChecked()) {
                    sun.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_4));
                    status_sun = true;
                } else{
                    sun.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_3));
                    status_sun = false;
                }
            }
        });
        // Same pattern as the Sunday toggle, for status_mon.
        final ToggleButton mon = (ToggleButton) getView().findViewById(R.id.btnM);
        mon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("listsched-test","mon clicked");
                if(mon.isChecked()) {
                    mon.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_4));
                    status_mon = true;
                } else{
                    mon.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_3));
                    status_mon = false;
                }
            }
        });
        final ToggleButton tue = (ToggleButton) getView().findViewById(R.id.btnT);
        tue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("listsched-test","tue clicked");
                if(tue.isChecked()) {
                    tue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_4));
                    status_tue = true;
                } else{
                    tue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_3));
                    status_tue = false;
                }
            }
        });
        final ToggleButton wed = (ToggleButton) getView().findViewById(R.id.btnW);
        wed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("listsched-test","wed clicked");
                if(wed.isChecked()) {
                    wed.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_4));
                    status_wed = true;
                } else{
                    wed.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_3));
                    status_wed = false;
                }
            }
        });
        final ToggleButton thu = (ToggleButton) getView().findViewById(R.id.btnTh);
        thu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("listsched-test","thu clicked");
                if(thu.isChecked()) {
                    thu.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_4));
                    status_thu = true;
                } else{
                    thu.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_3));
                    status_thu = false;
                }
            }
        });
        final ToggleButton fri = (ToggleButton) getView().findViewById(R.id.btnF);
        fri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("listsched-test","fri clicked");
                if(fri.isChecked()) {
                    fri.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_4));
                    status_fri = true;
                } else{
                    fri.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_3));
                    status_fri = false;
                }
            }
        });
        final ToggleButton sat = (ToggleButton) getView().findViewById(R.id.btnSt);
        sat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("listsched-test","sat clicked");
                if(sat.isChecked()) {
                    sat.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_4));
                    status_sat = true;
                } else{
                    sat.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_type_3));
                    status_sat = false;
                }
            }
        });

        // Prefill converts 24-hour argument times back into the 12-hour pickers and re-checks the
        // stored days.
        if(editFlag) {
            title.setText("Edit Schedule");
            Log.d("sched-test","arg start time : "+ arg_start_time);
            Log.d("sched-test","arg end time : "+ arg_end_time);
            String[] start = arg_start_time.split(":");
            String[] end = arg_end_time.split(":");

            // Example: "13:30" gives hour value 1 (shown "01") with PM. "00:15" gives value 0
            // (shown "12") with AM.
            if(Integer.valueOf(start[0]) < 12) {
                startHour.setValue(Integer.valueOf(start[0]));
                startMeridian.setValue(0);
            }else{
                startHour.setValue(Integer.valueOf(start[0]) - 12);
                startMeridian.setValue(1);
            }

            if(Integer.valueOf(end[0]) < 12) {
                endHour.setValue(Integer.valueOf(end[0]));
                endMeridian.setValue(0);
            }else{
                endHour.setValue(Integer.valueOf(end[0]) - 12);
                endMeridian.setValue(1);
            }

            // Integer division snaps minutes down to a quarter index, so 40 minutes becomes index
            // 2, shown as "30".
            startMin.setValue(Integer.valueOf(start[1]) / 15);
            endMin.setValue(Integer.valueOf(end[1]) / 15);


            // Names that match none of the seven days are skipped without error.
            String[] days = arg_days.split(",");
            for (int i = 0; i < days.length; i++) {
                Log.d("listsched-test","day : "+days[i]);
                if(days[i].equalsIgnoreCase("sunday")){
                    // callOnClick runs only the listener and does not toggle, so the button stays
                    // checked while its flag and background are updated.
                    sun.setChecked(true);
                    sun.callOnClick();
                }else if(days[i].equalsIgnoreCase("monday")){
                    mon.setChecked(true);
                    mon.callOnClick();
                }else if(days[i].equalsIgnoreCase("tuesday")){
                    tue.setChecked(true);
                    tue.callOnClick();
                }else if(days[i].equalsIgnoreCase("wednesday")){
                    wed.setChecked(true);
                    wed.callOnClick();
                }else if(days[i].equalsIgnoreCase("thursday")){
                    thu.setChecked(true);
                    thu.callOnClick();
                }else if(days[i].equalsIgnoreCase("friday")){
                    fri.setChecked(true);
                    fri.callOnClick();
                }else if(days[i].equalsIgnoreCase("saturday")){
                    sat.setChecked(true);
                    sat.callOnClick();
                }
            }
            Log.d("listsched-test",arg_days);

            // Deletion happens only after the confirmation dialog, so this click just logs an
            // event and opens that dialog.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //FOR ANALYTICS
                    Log.d("EventTracker","deleting_schedule");
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                    // Logs a delete event, separate from the cancel button's event.
                    mFirebaseAnalytics.logEvent("deleting_schedule", null);

                    showDeletePrompt("","Do you really want to delete this schedule?");
                }
            });

        }else{
            // New mode keeps every toggle unchecked and every picker at value 0, which is 12:00
            // AM.
            title.setText("New Schedule");
            delete.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        // Clearing the listener stops onButtonPressed from reaching a detached host.
        super.onDetach();
        mListener = null;
    }

    /**
     * Rebuilds revAMSchedString and revPMSchedString from the JSON schedule list, marking every
     * schedule except the one being edited. It applies the same slot rules as saveSchedule, so the
     * edited schedule's old slots are absent from the base that the new span is added onto.
     */
    private void generateInitialHEXfromSchedules(String arg_list) {
        try {
            // Non-array text throws JSONException, which the catch at the end swallows. In that
            // case the revised bitmaps keep their previous values.
            JSONArray customSchedArray = new JSONArray(arg_list);
            Log.d("sched-test","schedules array is : "+customSchedArray.toString());

            String addAMHex;
            String addPMHex;
            // Each call starts from the default bitmaps, so earlier revisions never leak into a
            // rebuild.
            revAMSchedString = defaultSchedString;
            revPMSchedString = defaultSchedString;

            // Each pass decodes the current revised strings, marks one schedule and writes the
            // result back. Schedules therefore accumulate across passes.
            for (int i = 0; i < customSchedArray.length(); i++) {
                //POPULATE THE BIT SETS

                addAMHex = revAMSchedString;
                addPMHex = revPMSchedString;

                byte[] amSched = NewSchedulerUtils.getInstance().decodeHexString(addAMHex);
                byte[] pmSched = NewSchedulerUtils.getInstance().decodeHexString(addPMHex);

                BitSet bsAM = NewSchedulerUtils.getInstance().fromByteArray(amSched);
                BitSet bsPM = NewSchedulerUtils.getInstance().fromByteArray(pmSched);

                JSONObject schedule = customSchedArray.getJSONObject(i);

                Log.d("sched-test-edit", "sched id : "+arg_sched_id);
                Log.d("sched-test-edit", "response sched id : "+ schedule.getInt("schedule_id"));
                Log.d("sched-test-edit", "processing schedule object : "+schedule);
                // The schedule being edited is left out of the revised bit sets
                if(!String.valueOf(arg_sched_id).equalsIgnoreCase(schedule.getString("schedule_id"))) {
                    Log.d("sched-test-edit", "Schedule : " + arg_sched_id + " is not " + schedule.getString("schedule_id"));

                    // Only start_time, end_time and startday are read from each stored schedule
                    // object.
                    String start [] = schedule.getString("start_time").split(":");
                    String end [] = schedule.getString("end_time").split(":");
                    List<String> daysOfWeek = new ArrayList<>();
                    // Upper-cased so the contains test below matches the same way saveSchedule's
                    // "MONDAY"-style day list does.
                    String[] days = schedule.getString("startday").toUpperCase().split(",");
                    for (int day = 0; day < days.length; day++) {
                        daysOfWeek.add(days[day]);
                    }


                    // Hours are 24-hour values and minutes are quarter indexes. Example:
                    // "21:45:00" gives hour 21 and minute index 3.
                    int startTimeHour = Integer.valueOf(start[0]);
                    int endTimeHour = Integer.valueOf(end[0]);
                    int startTimeMinAM = Integer.valueOf(start[1])/15;
                    int endTimeMinAM =  Integer.valueOf(end[1])/15;
                    int startTimeMinPM = Integer.valueOf(start[1])/15;
                    int endTimeMinPM =  Integer.valueOf(end[1])/15;
                    // These keep the original end, because endTimeHour may be replaced by 24 just
                    // below.
                    int overlapEndTimeHour = Integer.valueOf(end[0]);
                    int overlapEndTimeMin = Integer.valueOf(end[1])/15;

                    String startTime = (String.format("%02d",startTimeHour)) + ":" + String.format("%02d",startTimeMinAM*15) + ":" +  "00";
                    String endTime = (String.format("%02d",endTimeHour)) + ":"  + String.format("%02d",endTimeMinAM*15) +  ":" + "00";
                    Log.d("sched-test-edit", "Start time : "+startTime+" End Time : "+ endTime);

                    // Example: 22:00 to 02:00 compares 2*4+0 = 8 with 22*4+0 = 88. Since 8 is not
                    // greater, overlap becomes true. Equal start and end, unless the end is 00:00,
                    // also counts as overlap.
                    boolean overlap = false;
                    // A schedule ending before it starts (other than at midnight) runs into the next day
                    if(endTimeHour * 4 + endTimeMinAM > startTimeHour * 4 + startTimeMinAM || (endTimeHour == 0 && endTimeMinAM == 0)){
                        overlap = false;
                    }else{
                        overlap = true;
                    }
                    // Same-day part ends at midnight
                    if((endTimeHour == 0 && endTimeMinAM == 0) || overlap){
                        // Example: 20:00 to 00:00 is not an overlap, but its end becomes 24:00, so
                        // the passes below mark 20:00 through 23:45 and nothing on the next day.
                        endTimeHour = 24;
                        endTimeMinAM = 0;
                        endTimeMinPM = 0;
                    }
                    Log.d("sched-test-edit", "Overlap flag is :  " + overlap);

                    Log.d("sched-test-edit", "The AM BIT SET LENGTH IS " + String.valueOf(bsAM.length()));
                    Log.d("sched-test-edit", "THE MIN TIME IS " + String.valueOf(startTimeHour) + " " + String.valueOf(startTimeMinAM) + " MAX TIME IS " + String.valueOf(endTimeHour) + " " + String.valueOf(endTimeMinAM));

                    // The loop runs only up to BitSet.length(), which is one past the highest set
                    // bit of the decoded string. Indexes divisible by 8 are always set, and every
                    // other index is checked for the day, hour and minute NewSchedulerUtils
                    // reports for it.
                    for (int j = 0; j < bsAM.length(); j++) {
                        //skip checking if it's the label
                        if (j % 8 != 0) {
                            //Check if the day is in the array of selected days
                            String day = NewSchedulerUtils.getInstance().getDayFromIndex(j);
                            if (daysOfWeek.contains(day)) {
                                Log.d("sched-test", "schedule day is : " + day);
                                int hour = NewSchedulerUtils.getInstance().getHourFromIndex(j);
                                int minutes = NewSchedulerUtils.getInstance().getMinuteFromIndex(j);

                                // Same-hour span, for example 08:15 to 08:45: hour 8 with minute
                                // indexes 1 and 2 is set, and index 3 is not, so the end is
                                // exclusive.
                                if (startTimeHour == endTimeHour) {
                                    if ((hour >= startTimeHour) && (hour <= endTimeHour)) {
                                        if ((minutes >= startTimeMinAM) && (minutes < endTimeMinAM)) {
                                            Log.d("TAG", "Setting at " + j + " AM");
                                            bsAM.set(j);
                                        }
                                    }

                                } else {
                                    //get start time first
                                    if (hour == startTimeHour) {
                                        // Example: 09:15 to 11:30 sets 9 at indexes 1 to 3, all of
                                        // hour 10, and 11 at indexes 0 and 1.
                                        if ((minutes >= startTimeMinAM)) {
                                            bsAM.set(j);
                                        }
                                    } else if ((hour > startTimeHour) && (hour < endTimeHour)) {
                                        bsAM.set(j);
                                    } else if (hour == endTimeHour) {
                                        // An end exactly on the hour, minute index 0, sets nothing
                                        // in that hour.
                                        if (endTimeMinAM != 0) {
                                            if ((minutes <= endTimeMinAM - 1)) {
                                                bsAM.set(j);
                                            }
                                        }
                                    }

                                }

                            }
                        } else {
                            // Every index divisible by 8 is set, inside or outside the span.
                            bsAM.set(j);
                        }
                    }

                    //Try adding 12 hours to the hour time
                    for (int k = 0; k < bsPM.length(); k++) {
                        //skip checking if it's the label
                        if (k % 8 != 0) {
                            //Check if the day is in the array of selected days
                            String day = NewSchedulerUtils.getInstance().getDayFromIndex(k);
                            if (daysOfWeek.contains(day)) {
                                Log.d("sched-test-edit", "schedule day is : " + day);
                                // Adding 12 puts the PM map on the same 24-hour scale. A slot
                                // reported as hour 3 is compared as 15.
                                int hour = 12 + NewSchedulerUtils.getInstance().getHourFromIndex(k);
                                int minutes = NewSchedulerUtils.getInstance().getMinuteFromIndex(k);

                                if (startTimeHour == endTimeHour) {
                                    if ((hour >= startTimeHour) && (hour <= endTimeHour)) {
                                        if ((minutes >= startTimeMinPM) && (minutes < endTimeMinPM)) {
                                            Log.d("TAG", "Setting at " + k + " PM");
                                            bsPM.set(k);
                                        }
                                    }
                                }else {
                                    //get start time first
                                    if (hour == startTimeHour) {
                                        if ((minutes >= startTimeMinPM)) {
                                            bsPM.set(k);
                                        }
                                    } else if ((hour > startTimeHour) && (hour < endTimeHour)) {
                                        bsPM.set(k);
                                    } else if (hour == endTimeHour) {
                                        if (endTimeMinPM != 0) {
                                            if ((minutes <= endTimeMinPM - 1)) {
                                                bsPM.set(k);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            bsPM.set(k);
                        }

                    }



                    // OVERLAP PROCESS: the part after midnight goes on the following day
                    if(overlap) {
                        Log.d("sched-test-edit", "OVERLAP PROCESS");
                        // The next-day part always runs from 00:00 to the original end, which was
                        // saved before endTimeHour became 24.
                        int minHourAM = 0;
                        int minMinuteAM = 0;
                        int maxHourAM = overlapEndTimeHour;
                        int maxMinuteAM = overlapEndTimeMin;

                        Log.d("sched-test-edit", "Setting from " + minHourAM + " " + minMinuteAM);
                        Log.d("sched-test-edit", "Setting to " + maxHourAM + " " + overlapEndTimeMin);


                        for (int m = 0; m < bsAM.length(); m++) {
                            //skip checking if it's the label
                            if (m % 8 != 0) {
                                //Check if the day is in the array of selected days
                                String day = NewSchedulerUtils.getInstance().getOverlapDayFromIndex(m);
                                if (daysOfWeek.contains(day)) {
                                    Log.d("sched-test-edit", "schedule day is : " + day);
                                    int hm = NewSchedulerUtils.getInstance().getHourFromIndex(m);
                                    int mm = NewSchedulerUtils.getInstance().getMinuteFromIndex(m);

                                    // Example: 22:00 to 00:30 has an original end hour of 0, so
                                    // only hour 0 at minute indexes 0 and 1 is set.
                                    if (maxHourAM == 0) {
                                        if ((hm >= minHourAM) && (hm <= maxHourAM)) {
                                            if ((mm >= minMinuteAM) && (mm < maxMinuteAM)) {
                                                Log.d("TAG", "Setting at " + m + " AM");
                                                bsAM.set(m);
                                            }
                                        }
                                    } else {
                                        //get start time first
                                        if (hm == minHourAM) {
                                            // Example: an end at 02:30 sets all of hours 0 and 1,
                                            // plus hour 2 at indexes 0 and 1.
                                            if ((mm >= minMinuteAM)) {
                                                bsAM.set(m);
                                            }
                                        } else if ((hm > minHourAM) && (hm < overlapEndTimeHour)) {
                                            bsAM.set(m);
                                        } else if (hm == overlapEndTimeHour) {
                                            if (maxMinuteAM != 0) {
                                                if ((mm <= maxMinuteAM - 1)) {
                                                    bsAM.set(m);
                                                }
                                            }
                                        }

                                    }

                                }
                            } else {
                                bsAM.set(m);
                            }
                        }

                        //Try starting at 12 hours to 24
                        for (int p = 0; p < bsPM.length(); p++) {
                            //skip checking if it's the label
                            if (p % 8 != 0) {
                                //Check if the day is in the array of selected days
                                String day = NewSchedulerUtils.getInstance().getOverlapDayFromIndex(p);
                                if (daysOfWeek.contains(day)) {
                                    Log.d("sched-test-edit", "schedule day is : " + day);
                                    // The PM map gets next-day bits only when the original end
                                    // hour is 12 or later. Example: 23:00 to 13:30 sets 12:00
                                    // through 13:15 on the following day.
                                    int hm = 12 + NewSchedulerUtils.getInstance().getHourFromIndex(p);
                                    int mm = NewSchedulerUtils.getInstance().getMinuteFromIndex(p);

                                    if (startTimeHour == endTimeHour) {
                                        if ((hm >= 0) && (hm <= overlapEndTimeHour)) {
                                            if ((mm >= 0) && (mm < overlapEndTimeMin)) {
                                                Log.d("TAG", "Setting at " + p + " PM");
                                                bsPM.set(p);
                                            }
                                        }
                                    } else {
                                        if (hm == 0) {
                                            if ((mm >= 0)) {
                                                bsPM.set(p);
                                            }
                                        } else if ((hm > 0) && (hm < overlapEndTimeHour)) {
                                            bsPM.set(p);
                                        } else if (hm == overlapEndTimeHour) {
                                            if (overlapEndTimeMin != 0) {
                                                if ((mm <= overlapEndTimeMin - 1)) {
                                                    bsPM.set(p);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                bsPM.set(p);
                            }

                        }
                    }
                    //END OF OVERLAP



                    //Generate HEX
                    Log.d("sched-test-edit", "BIT SET AM: " + NewSchedulerUtils.getInstance().bitset2Hex(bsAM, bsAM.length() / 4));
                    Log.d("sched-test-edit", "BIT SET PM: " + NewSchedulerUtils.getInstance().bitset2Hex(bsPM, bsPM.length() / 4));

                    // Only the first 96 hex digits are kept, matching the default bitmap's length.
                    String HEX_AM = NewSchedulerUtils.getInstance().bitset2Hex(bsAM, bsAM.length() / 4).substring(0, 96);
                    String HEX_PM = NewSchedulerUtils.getInstance().bitset2Hex(bsPM, bsPM.length() / 4).substring(0, 96);

                    Log.d("sched-test-edit", "THE HEX AM IS " + HEX_AM);
                    Log.d("sched-test-edit", "THE HEX PM IS " + HEX_PM);

                    // Written back so that the next pass starts from a bitmap that already holds
                    // this schedule.
                    revAMSchedString = HEX_AM;
                    revPMSchedString = HEX_PM;
                }

                Log.d("sched-test-edit", "------------------------------------------------");
                Log.d("sched-test-edit","THE NORMAL HEX AM IS "+amSchedString);
                Log.d("sched-test-edit","THE EDIT-- HEX AM IS "+revAMSchedString);

                Log.d("sched-test-edit","THE NORMAL HEX PM IS "+pmSchedString);
                Log.d("sched-test-edit","THE EDIT-- HEX PM IS "+revPMSchedString);
                Log.d("sched-test-edit", "------------------------------------------------");
            }

        }catch (Exception e ){
            // Any failure, such as bad JSON, a missing key or a non-numeric time, ends the
            // rebuild. The revised bitmaps keep what the last finished pass stored.
            e.printStackTrace();
        }
    }

    /**
     * Information dialog. Its single button only resets builderStatus and leaves this fragment
     * open.
     */
    public void showPrompt(String header, String message){
        builderStatus = "active";
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                builderStatus = "inactive";
            }
        });

        // The header is a custom centred bold TextView set as the dialog title. An empty header
        // still takes up a padded title row.
        TextView myMsg = new TextView(getContext());
        myMsg.setText(header);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        myMsg.setTextSize(20);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setTypeface(Typeface.DEFAULT_BOLD);
        myMsg.setPadding(0,30,0,0);
        builder.setCustomTitle(myMsg);

        builder.show();

    }

    /**
     * Used after successful saves and deletes and after failed edits. Its button closes this
     * fragment and makes the host reload its list.
     */
    public void showExitPrompt(String header, String message){
        builderStatus = "active";
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                builderStatus = "inactive";
                dismiss();
                // The cast must match the real host type, or it throws ClassCastException.
                if(callerActivity.equalsIgnoreCase("list")) {
                    ListScheduleActivity activity = (ListScheduleActivity) getActivity();
                    activity.loadSchedule();
                }else{
                    ScheduleActivity activity = (ScheduleActivity) getActivity();
                    activity.loadSchedule();
                }
            }
        });

        TextView myMsg = new TextView(getContext());
        myMsg.setText(header);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        myMsg.setTextSize(20);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setTypeface(Typeface.DEFAULT_BOLD);
        myMsg.setPadding(0,30,0,0);
        builder.setCustomTitle(myMsg);

        builder.show();

    }

    /**
     * Yes calls saveSchedule(true) and No calls saveSchedule(false), so either answer still goes
     * through validation and the turn-on question.
     */
    public void showSavePrompt(String header, String message){
        builderStatus = "active";
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);

        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                builderStatus = "inactive";
                saveSchedule(true);
            }
        });

        builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                builderStatus = "inactive";
                saveSchedule(false);
            }
        });

        TextView myMsg = new TextView(getContext());
        myMsg.setText(header);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        myMsg.setTextSize(20);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setTypeface(Typeface.DEFAULT_BOLD);
        myMsg.setPadding(0,30,0,0);
        builder.setCustomTitle(myMsg);

        builder.show();

    }

    /**
     * Only Yes calls deleteSchedule. No just closes the dialog.
     */
    public void showDeletePrompt(String header, String message){
        builderStatus = "active";
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);

        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                builderStatus = "inactive";
                deleteSchedule();
            }
        });

        builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                builderStatus = "inactive";
            }
        });

        TextView myMsg = new TextView(getContext());
        myMsg.setText(header);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        myMsg.setTextSize(20);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setTypeface(Typeface.DEFAULT_BOLD);
        myMsg.setPadding(0,30,0,0);
        builder.setCustomTitle(myMsg);

        builder.show();

    }

    /**
     * Asks the server to remove the schedule. It sends the revised bitmaps, which never contained
     * this schedule's slots, so the uploaded timetable leaves them out.
     */
    private void deleteSchedule() {
        final SmartPlug configureModel = SmartPlugs.getInstance().configureModel;
        // The wait dialog stays up until one of the response callbacks dismisses it.
        waitdialog.setMessage("Deleting Schedule...");
        waitdialog.show();

        JSONObject req = new JSONObject();
        try {
            req.put("serial",configureModel.getDeviceSerial());
            req.put("user_id",configureModel.getCustomerId());
            req.put("schedule_id",arg_sched_id);
            req.put("platform","Android");
            req.put("AM",revAMSchedString);
            req.put("PM",revPMSchedString);
            Log.d("sched-test","AM STRING : "+revAMSchedString);
            Log.d("sched-test","PM STRING : "+revPMSchedString);

            Log.d("sched-test",req.toString());
            // On success the exit dialog closes this fragment. On failure this fragment stays open
            // with an error dialog.
            CICRestClient.deleteListSchedule(getContext(), req, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    waitdialog.dismiss();
                    Log.d("sched-test",response.toString());
                    showExitPrompt("Success","Schedule deleted!");
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    waitdialog.dismiss();
                    try {
                        // A null response, passed on from the string-failure callback, makes
                        // getString throw, so the generic connection message is shown instead.
                        showPrompt("Failed",response.getString("message"));
                    }catch (Exception e){
                        e.printStackTrace();
                        showPrompt("Failed","Please check your connection");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Raw-text failures are sent to the JSON handler with a null body, so they end
                    // in the connection message.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }


            });

        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the bitmaps with the new span marked on both halves, validates the times and days,
     * and if valid asks whether to turn the schedule on before calling submitSchedule.
     */
    private void saveSchedule(boolean turnOn) {

        // Empty arguments fall back to the default bitmap so the hex decode has input. A null
        // value is not covered by this check.
        if(amSchedString.isEmpty())
            amSchedString = defaultSchedString;

        if(pmSchedString.isEmpty())
            pmSchedString = defaultSchedString;

        //0. Get start and end time
        int startTimeHour;
        int endTimeHour;
        int overlapEndTimeHour;
        int startTimeMinAM;
        int endTimeMinAM;
        int startTimeMinPM;
        int endTimeMinPM;
        int overlapEndTimeMin;

        List<String> daysOfWeek = new ArrayList<>();

        //1. Construct bitSet, PM AND AM
        // When editing, start from the bit sets without the schedule being edited
        String addAMHex;
        String addPMHex;
        // Edit mode builds on the revised bitmaps without the old version of this schedule. New
        // mode builds on the host's combined bitmaps.
        if(editFlag) {
            addAMHex = revAMSchedString;
            addPMHex = revPMSchedString;
        }else{
            addAMHex = amSchedString;
            addPMHex = pmSchedString;
        }

        // Days are added in Sunday-to-Saturday order, so the joined text is always in week order,
        // for example "MONDAY,WEDNESDAY".
        if(status_sun) {
            daysOfWeek.add("SUNDAY");
        }
        if(status_mon) {
            daysOfWeek.add("MONDAY");
        }
        if(status_tue) {
            daysOfWeek.add("TUESDAY");
        }
        if(status_wed) {
            daysOfWeek.add("WEDNESDAY");
        }
        if(status_thu) {
            daysOfWeek.add("THURSDAY");
        }
        if(status_fri) {
            daysOfWeek.add("FRIDAY");
        }
        if(status_sat) {
            daysOfWeek.add("SATURDAY");
        }

        // With no day selected this is "", and validateSchedule rejects it with the days message.
        String days = TextUtils.join(",", daysOfWeek);
        Log.d("listsched-test","days : "+days);

        byte[] amSched = NewSchedulerUtils.getInstance().decodeHexString(addAMHex);
        byte[] pmSched = NewSchedulerUtils.getInstance().decodeHexString(addPMHex);
        BitSet bsAM = NewSchedulerUtils.getInstance().fromByteArray(amSched);
        BitSet bsPM = NewSchedulerUtils.getInstance().fromByteArray(pmSched);

        //2. Get start time hour and end time hour
        startTimeHour = startHour.getValue();
        endTimeHour = endHour.getValue();
        startTimeMinAM = startMin.getValue();
        endTimeMinAM = endMin.getValue();
        startTimeMinPM = startMin.getValue();
        endTimeMinPM = endMin.getValue();

        //Get the MIN and MAX hours for AM
        if(startMeridian.getValue() == 1){
            startTimeHour = startTimeHour+12;
        }
        if(endMeridian.getValue() == 1){
            endTimeHour = endTimeHour+12;
        }
        // The original end is kept for the next-day pass before it may become 24.
        overlapEndTimeHour = endTimeHour;
        overlapEndTimeMin = endMin.getValue();

        // Example: hour 19 with minute index 2 gives "19:30:00". This text is what validation and
        // the server receive.
        String startTime = (String.format("%02d",startTimeHour)) + ":"+ String.format("%02d",startMin.getValue()*15) + ":" + "00";
        String endTime = (String.format("%02d",endTimeHour)) + ":" + String.format("%02d",(endMin.getValue())*15) + ":" + "00";
        Log.d("sched-test", "Start time : "+startTime+" End Time : "+ endTime);


        // Example: 23:00 to 01:15 gives 5 against 92, so overlap is true. 00:00 to 00:00 is not an
        // overlap and marks a full day, because its end becomes 24.
        boolean overlap = false;
        // A schedule ending before it starts (other than at midnight) runs into the next day
        if(endTimeHour * 4 + endTimeMinAM > startTimeHour * 4 + startTimeMinAM || (endTimeHour == 0 && overlapEndTimeMin == 0)){
            overlap = false;
        }else{
            overlap = true;
        }
        // Same-day part ends at midnight
        if((endTimeHour == 0 && overlapEndTimeMin == 0) || overlap){
            // From here the same-day passes run up to 24:00. The original end survives only in
            // overlapEndTimeHour and overlapEndTimeMin.
            endTimeHour = 24;
            endTimeMinAM = 0;
            endTimeMinPM = 0;
        }

        Log.d("sched-test", "The AM BIT SET LENGTH IS " + String.valueOf(bsAM.length()));
        Log.d("sched-test", "THE MIN TIME IS " + String.valueOf(startTimeHour) + " " + String.valueOf(startTimeMinAM) + " MAX TIME IS " + String.valueOf(endTimeHour) + " " + String.valueOf(endTimeMinAM));

        //Hours are 24 format
        for (int i = 0; i < bsAM.length(); i++) {
            //skip checking if it's the label
            if (i % 8 != 0) {
                //Check if the day is in the array of selected days
                String day = NewSchedulerUtils.getInstance().getDayFromIndex(i);
                // Only slots whose day is in the selected list are touched. Other slots keep their
                // bits from the base bitmap.
                if(daysOfWeek.contains(day)){
                    Log.d("sched-test", "schedule day is : "+day);
                    int hour = NewSchedulerUtils.getInstance().getHourFromIndex(i);
                    int minutes = NewSchedulerUtils.getInstance().getMinuteFromIndex(i);

                    // Example: 08:15 to 08:45 marks minute indexes 1 and 2 of hour 8.
                    if(startTimeHour == endTimeHour){
                            if ((hour >= startTimeHour) && (hour <= endTimeHour)) {
                                if ((minutes >= startTimeMinAM) && (minutes < endTimeMinAM)) {
                                    Log.d("TAG", "Setting at " + i + " AM");
                                    bsAM.set(i);
                                }
                            }


                    }else {
                        //get start time first
                        if(hour == startTimeHour){
                            if ((minutes >= startTimeMinAM)) {
                                bsAM.set(i);
                            }
                        }else if((hour > startTimeHour) && (hour < endTimeHour)){
                            bsAM.set(i);
                        }else if(hour == endTimeHour){
                            // An end on the hour sets nothing in that hour, so 10:00 to 12:00
                            // stops after 11:45.
                            if (endTimeMinAM != 0) {
                                if ((minutes <= endTimeMinAM - 1)) {
                                    bsAM.set(i);
                                }
                            }
                        }

                    }

                }
            } else {
                // Bits at indexes divisible by 8 are set whatever the schedule is.
                bsAM.set(i);
            }
        }

        //Try adding 12 hours to the hour time
        for (int j = 0; j < bsPM.length(); j++) {
            //skip checking if it's the label
            if (j % 8 != 0) {
                //Check if the day is in the array of selected days
                String day = NewSchedulerUtils.getInstance().getDayFromIndex(j);
                if(daysOfWeek.contains(day)){
                    Log.d("sched-test", "schedule day is : "+day);
                    // PM slots are compared as 12 + hour. With start 19:30, a slot reported as
                    // hour 7 matches the start-hour branch.
                    int hour = 12 + NewSchedulerUtils.getInstance().getHourFromIndex(j);
                    int minutes = NewSchedulerUtils.getInstance().getMinuteFromIndex(j);

                    if(startTimeHour == endTimeHour){
                        if ((hour >= startTimeHour) && (hour <= endTimeHour)) {
                            if ((minutes >= startTimeMinPM) && (minutes < endTimeMinPM)) {
                                Log.d("TAG", "Setting at " + j + " PM");
                                bsPM.set(j);
                            }
                        }
                    }else {
                        //get start time first
                        if (hour == startTimeHour) {
                            if ((minutes >= startTimeMinPM)) {
                                bsPM.set(j);
                            }
                        } else if ((hour > startTimeHour) && (hour < endTimeHour)) {
                            bsPM.set(j);
                        } else if (hour == endTimeHour) {
                            if (endTimeMinPM != 0) {
                                if ((minutes <= endTimeMinPM - 1)) {
                                    bsPM.set(j);
                                }
                            }
                        }
                    }
                }
            } else {
                bsPM.set(j);
            }

        }

        // OVERLAP PROCESS: the part after midnight goes on the following day
        if(overlap) {
            // The part after midnight is marked from 00:00 up to the original end, on the day
            // NewSchedulerUtils maps through getOverlapDayFromIndex.
            Log.d("sched-test", "OVERLAP PROCESS");
            int minHourAM = 0;
            int minMinuteAM = 0;
            int maxHourAM = overlapEndTimeHour;
            int maxMinuteAM = overlapEndTimeMin;


            for (int m = 0; m < bsAM.length(); m++) {
                //skip checking if it's the label
                if (m % 8 != 0) {
                    //Check if the day is in the array of selected days
                    String day = NewSchedulerUtils.getInstance().getOverlapDayFromIndex(m);
                    if (daysOfWeek.contains(day)) {
                        Log.d("sched-test", "schedule day is : " + day);
                        int hm = NewSchedulerUtils.getInstance().getHourFromIndex(m);
                        int mm = NewSchedulerUtils.getInstance().getMinuteFromIndex(m);

                        // Example: 22:00 to 00:30 sets only hour 0 at minute indexes 0 and 1.
                        if (maxHourAM == 0) {
                            if ((hm >= minHourAM) && (hm <= maxHourAM)) {
                                if ((mm >= minMinuteAM) && (mm < maxMinuteAM)) {
                                    Log.d("TAG", "Setting at " + m + " AM");
                                    bsAM.set(m);
                                }
                            }
                        } else {
                            //get start time first
                            if (hm == minHourAM) {
                                if ((mm >= minMinuteAM)) {
                                    bsAM.set(m);
                                }
                            } else if ((hm > minHourAM) && (hm < overlapEndTimeHour)) {
                                // Example: an end at 03:00 sets all of hours 0, 1 and 2, and
                                // nothing in hour 3 because its minute index is 0.
                                bsAM.set(m);
                            } else if (hm == overlapEndTimeHour) {
                                if (maxMinuteAM != 0) {
                                    if ((mm <= maxMinuteAM - 1)) {
                                        bsAM.set(m);
                                    }
                                }
                            }

                        }

                    }
                } else {
                    bsAM.set(m);
                }
            }

            //Try starting at 12 hours to 24
            for (int p = 0; p < bsPM.length(); p++) {
                //skip checking if it's the label
                if (p % 8 != 0) {
                    //Check if the day is in the array of selected days
                    String day = NewSchedulerUtils.getInstance().getOverlapDayFromIndex(p);
                    if (daysOfWeek.contains(day)) {
                        Log.d("sched-test", "schedule day is : " + day);
                        // Only original end hours of 12 or more reach this map. Example: 20:00 to
                        // 14:15 sets 12:00 through 14:00 on the next day.
                        int hm = 12 + NewSchedulerUtils.getInstance().getHourFromIndex(p);
                        int mm = NewSchedulerUtils.getInstance().getMinuteFromIndex(p);

                        if (startTimeHour == endTimeHour) {
                            if ((hm >= minHourAM) && (hm <= overlapEndTimeHour)) {
                                if ((mm >= minMinuteAM) && (mm < overlapEndTimeMin)) {
                                    Log.d("TAG", "Setting at " + p + " PM");
                                    bsPM.set(p);
                                }
                            }
                        } else {
                            if (hm == minHourAM) {
                                if ((mm >= minMinuteAM)) {
                                    bsPM.set(p);
                                }
                            } else if ((hm > minHourAM) && (hm < overlapEndTimeHour)) {
                                bsPM.set(p);
                            } else if (hm == overlapEndTimeHour) {
                                if (overlapEndTimeMin != 0) {
                                    if ((mm <= overlapEndTimeMin - 1)) {
                                        bsPM.set(p);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    bsPM.set(p);
                }

            }
        }
        //END OF OVERLAP



        //Generate HEX
        Log.d("sched-test", "BIT SET AM: " + NewSchedulerUtils.getInstance().bitset2Hex(bsAM, bsAM.length() / 4));
        Log.d("sched-test", "BIT SET PM: " + NewSchedulerUtils.getInstance().bitset2Hex(bsPM, bsPM.length() / 4));

        // Cut to 96 hex digits, the same length as the default and the revised strings.
        String HEX_AM = NewSchedulerUtils.getInstance().bitset2Hex(bsAM, bsAM.length() / 4).substring(0, 96);
        String HEX_PM = NewSchedulerUtils.getInstance().bitset2Hex(bsPM, bsPM.length() / 4).substring(0, 96);

        Log.d("sched-test", "THE HEX AM IS " + HEX_AM);
        Log.d("sched-test", "THE HEX PM IS " + HEX_PM);

        addAMHex = HEX_AM;
        addPMHex = HEX_PM;


        // Final copies so the dialog button callbacks can capture them.
        final SmartPlug configureModel = SmartPlugs.getInstance().configureModel;
        final int scheduleId = arg_sched_id;
        final String hexAM = addAMHex;
        final String hexPM = addPMHex;
        final String inputStartTime = startTime;
        final String inputEndTime = endTime;
        final String inputDays = days;
        // Validation runs after the bitmaps are built. They are sent only if it passes, so invalid
        // input changes nothing.
        if(validateSchedule(inputDays,inputStartTime,inputEndTime,scheduleId)) {
            builderStatus = "active";
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Do you want to turn on this schedule?");

            builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    builderStatus = "inactive";
                    // Yes submits with status "ON".
                    submitSchedule(hexAM, hexPM, configureModel, true, inputStartTime, inputEndTime, inputDays);
                }
            });

            builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    builderStatus = "inactive";
                    // No submits the same bitmaps and times with status "OFF".
                    submitSchedule(hexAM, hexPM, configureModel, false, inputStartTime, inputEndTime, inputDays);
                }
            });

            TextView myMsg = new TextView(getContext());
            myMsg.setText("Save Schedule");
            myMsg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            myMsg.setTextSize(20);
            myMsg.setTextColor(Color.BLACK);
            myMsg.setTypeface(Typeface.DEFAULT_BOLD);
            myMsg.setPadding(0, 30, 0, 0);
            builder.setCustomTitle(myMsg);

            builder.show();
        }else{
            // Shows the message left in validationError, and the fragment stays open for
            // correction.
            showPrompt("Error",validationError);
        }


    }

    /**
     * Posts the full bitmaps plus the one schedule's details. New mode uses the set call and edit
     * mode uses the edit call, and the wait dialog covers the request.
     */
    private void submitSchedule(String hexAM, String hexPM, SmartPlug configureModel, boolean scheduleStatus, String startTime, String endTime, String inputDays) {
        Log.d("listsched-test","days : "+inputDays);
        waitdialog.setMessage("Saving your schedule...");
        waitdialog.show();

        JSONObject req = new JSONObject();
        JSONObject schedule = new JSONObject();
        try {
            // The bitmaps describe the plug's whole timetable, while the nested schedule object
            // describes only this entry.
            req.put("serial",configureModel.getDeviceSerial());
            req.put("user_id",configureModel.getCustomerId());
            req.put("AM",hexAM);
            req.put("PM",hexPM);
            req.put("platform","Android");

            schedule.put("start_time",startTime);
            schedule.put("end_time",endTime);
            schedule.put("startday",inputDays);
            // The id is sent only when editing. The new path leaves it out.
            if(editFlag) {
                schedule.put("schedule_id", arg_sched_id);
            }

            if(scheduleStatus) {
                schedule.put("schedule_status", "ON");
            }else{
                schedule.put("schedule_status", "OFF");
            }

            req.put("schedule",schedule);

            Log.d("sched-test",req.toString());

            // editFlag picks the endpoint, so both paths share the same request body apart from
            // schedule_id.
            if(!editFlag) {

                CICRestClient.setListSchedule(getContext(), req, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        waitdialog.dismiss();
                        Log.d("sched-test",response.toString());
                        // Success closes the fragment and reloads the host's schedule list.
                        showExitPrompt("Success","Saving success!");
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        waitdialog.dismiss();
                        try {
                            // A failed new schedule keeps the dialog open, so the user can change
                            // the entry and try again.
                            showPrompt("Failed",response.getString("message"));
                        }catch (Exception e){
                            e.printStackTrace();
                            showPrompt("Failed","Please check your connection");
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Raw-text failures are routed with a null body to the JSON handler, which
                        // falls back to the connection message.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }


                });
            }else{
                // The edit path's failure handlers use the exit dialog, so a failed edit also
                // closes the fragment and reloads the host.
                CICRestClient.editListSchedule(getContext(), req, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        waitdialog.dismiss();
                        Log.d("sched-test",response.toString());
                        showExitPrompt("Success","Successfully updated schedule!");
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        waitdialog.dismiss();
                        try {
                            showExitPrompt("Failed",response.getString("message"));
                        }catch (Exception e){
                            e.printStackTrace();
                            showExitPrompt("Failed","Please check your connection");
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }


                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns false and sets validationError at the first rule broken: no days, equal non-midnight
     * times, a bad time format, or a clash found by the database queries for any selected day or,
     * for spans past midnight, the day after.
     */
    public boolean validateSchedule(String inDays,String startTime, String endTime, int scheduleId){
        SmartPlug configureModel = SmartPlugs.getInstance().configureModel;

        Log.d("listsched-test",inDays);
        String days = inDays;

        //validation and overlap check
        validationError = "SUCCESS";

        // An empty day list, from no toggle selected, fails before any time parsing.
        if(days.isEmpty()){
            validationError = "Please set days for this schedule.";
            return false;
        }
        // Example: "08:00:00" to "08:00:00" is rejected. "00:00:00" to "00:00:00" passes and is
        // treated as a full day.
        if(endTime.equalsIgnoreCase(startTime) && !startTime.equalsIgnoreCase("00:00:00")){
            validationError = "Start and end time cannot be the same.";
            return false;
        }else{

            // Times are parsed onto one base calendar day in the default time zone, so they are
            // compared only as times of day.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            try {
                Date startTimex = df.parse(startTime);
                Date endTimex  = df.parse(endTime);

                Timestamp start = new Timestamp(startTimex.getTime());
                Timestamp end = new Timestamp(endTimex.getTime());

                //Convert to Milliseconds
                Calendar _start = Calendar.getInstance();
                _start.setTime(startTimex);
                long startTimeMillis = _start.getTimeInMillis();

                Calendar _end = Calendar.getInstance();
                _end.setTime(endTimex);
                // An end at or before the start moves to the next day. Example: 22:00 to 02:00
                // then spans 4 hours, and 00:00 to 00:00 spans 24.
                if (end.getTime() <= start.getTime()) {
                    _end.add(Calendar.DAY_OF_MONTH, 1);
                }

                long endTimeMillis = _end.getTimeInMillis();

                boolean isExtraAM = false;

                Date startTimeExtraAMx = null;
                Date endTimeExtraAMx = null;
                long startTimeExtraAMMillis =0;
                long endTimeExtraAMMillis = 0;

                //If the schedule runs past midnight, also check its part on the next day
                if (end.getTime() < start.getTime()) {
                    isExtraAM = true;

                    // The next-day part runs from midnight to the original end on the base day.
                    startTimeExtraAMx = df.parse("00:00:00");
                    endTimeExtraAMx = df.parse(endTime);

                    //Convert to Milliseconds
                    Calendar _startExtraAM = Calendar.getInstance();
                    _startExtraAM.setTime(startTimeExtraAMx);
                    startTimeExtraAMMillis = _startExtraAM.getTimeInMillis();

                    Calendar _endExtraAM = Calendar.getInstance();
                    _endExtraAM.setTime(endTimeExtraAMx);

                    endTimeExtraAMMillis = _endExtraAM.getTimeInMillis();

                }

                if(endTimeMillis < startTimeMillis && !endTime.equalsIgnoreCase("00:00:00")) {
                    validationError = "You can't have your end time less than your start time.";
                    return false;
                }else{
                    //Filter the Day of Week

                    String[] daysArray = days.split(",");
                    // Every selected day gets all three queries. The first hit sets the overlap
                    // message and stops.
                    for(int i =0; i<daysArray.length; i++) {
                        //Initialize all possible overlaps of new sched
                        long newStartOverlap = startTimeMillis;
                        // For an overnight span this end lies on the following base day, so it is
                        // larger than any same-day time.
                        long newEndOverlap = endTimeMillis;
                        // These stay 0 unless the span crosses midnight.
                        long legacyStartOverlap = startTimeExtraAMMillis;
                        long legacyEndOverlap = endTimeExtraAMMillis;

                        // Checks for a stored schedule on this day whose span contains the new
                        // start time, then one whose span contains the new end time, then one
                        // inside the new span.
                        RealmResults<NewSchedModel> scheduleStartOverlaps = DBManager.getInstance().getScheduleStartOverlaps(configureModel.getDeviceSerial(), newStartOverlap, daysArray[i], scheduleId);
                        Log.d("sched-test", "Realm start Result : " + scheduleStartOverlaps.toString());
                        if (!scheduleStartOverlaps.isEmpty()) {
                            validationError = "You can't have an overlapping schedules...";
                            return false;
                        }

                        RealmResults<NewSchedModel> scheduleEndOverlaps = DBManager.getInstance().getScheduleEndOverlaps(configureModel.getDeviceSerial(), newEndOverlap, daysArray[i], scheduleId);
                        Log.d("sched-test", "Realm end Result : " + scheduleEndOverlaps.toString());

                        if (!scheduleEndOverlaps.isEmpty()) {
                            validationError = "You can't have an overlapping schedules...";
                            return false;
                        }

                        // Then one that lies wholly inside the new span (a shared edge is no overlap).
                        if (!DBManager.getInstance().getScheduleCoverOverlaps(configureModel.getDeviceSerial(), newStartOverlap + 1, newEndOverlap - 1, daysArray[i], scheduleId).isEmpty()) {
                            validationError = "You can't have an overlapping schedules...";
                            return false;
                        }

                        // Example: Monday 22:00 to 02:00 is also checked as Tuesday 00:00 to
                        // 02:00.
                        if (isExtraAM) {
                            String dayOverlap = "";
                            // A name that matches no day leaves dayOverlap as "" for the queries.
                            if (daysArray[i].equalsIgnoreCase("monday")) {
                                dayOverlap = "tuesday";
                            } else if (daysArray[i].equalsIgnoreCase("tuesday")) {
                                dayOverlap = "wednesday";
                            } else if (daysArray[i].equalsIgnoreCase("wednesday")) {
                                dayOverlap = "thursday";
                            } else if (daysArray[i].equalsIgnoreCase("thursday")) {
                                dayOverlap = "friday";
                            } else if (daysArray[i].equalsIgnoreCase("friday")) {
                                dayOverlap = "saturday";
                            } else if (daysArray[i].equalsIgnoreCase("saturday")) {
                                dayOverlap = "sunday";
                            } else if (daysArray[i].equalsIgnoreCase("sunday")) {
                                dayOverlap = "monday";
                            }

                            Log.d("sched-test", "checking overlap for " + dayOverlap + " start : " + legacyStartOverlap + " end : " + legacyEndOverlap);


                            RealmResults<NewSchedModel> scheduleStartOverlapsOverlap = DBManager.getInstance().getScheduleStartOverlaps(configureModel.getDeviceSerial(), legacyStartOverlap, dayOverlap, scheduleId);
                            Log.d("sched-test", "Realm ol start Result : " + scheduleStartOverlapsOverlap.toString());
                            if (!scheduleStartOverlapsOverlap.isEmpty()) {
                                validationError = "You can't have an overlapping schedules...";
                                return false;
                            }

                            RealmResults<NewSchedModel> scheduleEndOverlapsOverlap = DBManager.getInstance().getScheduleEndOverlaps(configureModel.getDeviceSerial(), legacyEndOverlap, dayOverlap, scheduleId);
                            Log.d("sched-test", "Realm ol end Result : " + scheduleEndOverlapsOverlap.toString());

                            // The end test and the inside-the-span test share one error, and the
                            // span is narrowed by one millisecond at each edge as in the same-day
                            // check.
                            if (!scheduleEndOverlapsOverlap.isEmpty() || !DBManager.getInstance().getScheduleCoverOverlaps(configureModel.getDeviceSerial(), legacyStartOverlap + 1, legacyEndOverlap - 1, dayOverlap, scheduleId).isEmpty()) {
                                validationError = "You can't have an overlapping schedules...";
                                return false;
                            }
                        }
                    }
                }

            } catch (ParseException e) {
                // A badly formatted time fails validation with a generic message.
                e.printStackTrace();
                validationError = "failed validation.";
                return false;
            }

        }

        // Reached only when every selected day, and its next day where needed, showed no clash.
        return true;
    }

    /**
     * Trims an hour range against the ScheduleActivity host's same-day AM schedules, handing each
     * trimmed piece to the host's getSched. It changes inputSched in place and returns it.
     */
    public SchedModel checkOverlap(SchedModel inputSched){
        ScheduleActivity activity = (ScheduleActivity) getActivity();
        Log.d("newCheckOverlap", "Checking for overlapping sched...");
        // The cast requires a ScheduleActivity host, and the loop walks its arrayOfSched list.
        for (SchedModel existingSched : activity.arrayOfSched) {
            // Only existing schedules that start and end on the same day are considered.
            if (existingSched.start_day == existingSched.end_day) {
                Log.d("newCheckOverlap", "Existing Schedule with same start and end day FOUND!");
                Log.d("newCheckOverlap", "Schedule Found: " + existingSched.toString());
                if (existingSched.start_day == inputSched.start_day) {
                    Log.d("newCheckOverlap", "Input is in the same day as existing sched...");
                    // Both schedules must start in AM. Mixed or PM cases pass through unchanged.
                    if (existingSched.start_ampm == 0 && inputSched.start_ampm == 0) {
                        Log.d("newCheckOverlap", "Input and existing sched starts in AM...");
                        // Example: existing 3 to 6 and input 4 to 8. The input start becomes 6 and
                        // the host receives 6 to 8.
                        if (inputSched.start_hour > existingSched.getStart_hour()
                                && inputSched.start_hour < existingSched.end_hour
                                && inputSched.end_hour > existingSched.start_hour
                                && inputSched.end_hour > existingSched.end_hour) {
                            Log.d("newCheckOverlap", "Extending end hour...");
                            inputSched.start_hour = existingSched.end_hour;
                            activity.getSched(inputSched, 0, 0);
                            continue;
                        }
                        // Example: existing 3 to 6 and input 1 to 5. The input end becomes 3 and
                        // the host receives 1 to 3.
                        if (inputSched.start_hour < existingSched.getStart_hour()
                                && inputSched.start_hour < existingSched.end_hour
                                && inputSched.end_hour > existingSched.start_hour
                                && inputSched.end_hour < existingSched.end_hour) {
                            Log.d("newCheckOverlap", "Extending start hour...");
                            inputSched.end_hour = existingSched.start_hour;
                            activity.getSched(inputSched, 0, 0);
                            continue;
                        }
                        // Example: existing 3 to 6 and input 1 to 8. The host receives 1 to 3 and
                        // then 6 to 8.
                        if (inputSched.start_hour < existingSched.getStart_hour()
                                && inputSched.start_hour < existingSched.end_hour
                                && inputSched.end_hour > existingSched.start_hour
                                && inputSched.end_hour > existingSched.end_hour) {
                            Log.d("newCheckOverlap", "Extending both start hour and end hour...");
                            // Split the input into the parts before and after the existing schedule
                            int inputEndHour = inputSched.end_hour;
                            // The same object is sent twice with changed fields, so the input
                            // keeps the second piece, 6 to 8 in the example, for later passes and
                            // the return value.
                            inputSched.end_hour = existingSched.start_hour;
                            activity.getSched(inputSched, 0, 0);
                            inputSched.end_hour = inputEndHour;
                            inputSched.start_hour = existingSched.end_hour;
                            activity.getSched(inputSched, 0, 0);
                            continue;
                        }
                        // An input inside the existing range, or one sharing an edge with it,
                        // matches no strict test and is left as it is.
                        Log.d("newCheckOverlap", "Input is inside existing sched...");
                    }
                }
            }
        }
        // The returned object holds any trims from the loop and is the same instance that was
        // passed in.
        return inputSched;
    }
}
