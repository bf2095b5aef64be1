/*
 * Dialog for creating or editing an on/off schedule. It reads start and end day, hour, minute and
 * AM/PM indices from its arguments and loads them into eight NumberPickers. On OK it checks the
 * choice and passes SchedModel objects to the hosting ScheduleActivity through getSched. The host
 * must implement OnFragmentInteractionListener, or onAttach throws, and it must be a
 * ScheduleActivity, because the click handlers cast getActivity() to it. Picker indices are what
 * get saved; the 24-hour start and finish are worked out only to check ordering. checkOverlap
 * trims an input schedule around stored same-day AM schedules and saves the pieces.
 */
package ph.torvanix.buddee.sched;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import ph.torvanix.buddee.R;

public class EditScheduleFragment extends DialogFragment {
    ScheduleActivity schedActivity;
    SchedModel schedModel;

    // The on-off pickers requires strings to be put into arrays, so here's a
    // list of all the days, minutes and am/pm used.
    final String[] values = new String[]{ "Sunday", "Monday", "Tuesday",
            "Wednesday", "Thursday", "Friday", "Saturday" };
    /**
     * Indices 0 to 3 map to 00, 15, 30 and 45, so minute indices rise with time and can be
     * compared directly as numbers.
     */
    final String[] minutes = new String[]{"00", "15", "30", "45"};
    /**
     * Index 0 is AM and 1 is PM; the OK handler adds 12 to the hour when it sees 1.
     */
    final String[] ampm_values = new String[]{ "AM", "PM" };

    /**
     * Hold the values read from the arguments; onViewCreated folds hours above 12 into the 12-hour
     * picker range before it sets the pickers.
     */
    int starthour = 0, endhour = 0, startday = 0, endday = 0;
    int startmin = 0, endmin = 0, startampm = 0, endampm = 0;
    /**
     * Position of the schedule being edited, passed to deleteSched and to getSched when an edit is
     * saved.
     */
    int arrayindex = 0;
    /**
     * 1 marks an edit of an existing schedule; any other value, including the default 0 when the
     * argument is absent, means a new one.
     */
    int editflag = 0;
    Boolean replace = false;
    Boolean overlapPromptShown = false;


    /**
     * Repeat-daily toggle; when it is checked, OK saves one schedule for each weekday instead of
     * one for the picked day only.
     */
    CheckBox checkbox;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public EditScheduleFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of EditScheduleFragment.
     */

    public static EditScheduleFragment newInstance(String value) {
        EditScheduleFragment editScheduleFragment = new EditScheduleFragment();

        Bundle bundle = new Bundle();
        // The title goes into the same bundle that onViewCreated reads the schedule keys from; any
        // schedule key left out reads as 0.
        bundle.putString("title", value);
        editScheduleFragment.setArguments(bundle);

        return editScheduleFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("PageTracker", "New_Schedule_Page");

        // Reports this screen to Firebase Analytics each time the view is created, then inflates
        // the layout.
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "New_Schedule_Page", "New_Schedule");
        return inflater.inflate(R.layout.fragment_create_edit_schedule, container, false);

    }

    /**
     * Forwards a URI to the host listener and does nothing once onDetach has cleared it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the host implements the listener, so mListener is non-null from attach
        // until detach.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<String> hourarr = new ArrayList<String>();
        Bundle bundle = getArguments();
        // If getArguments() is null, the first getInt throws, the exception is logged, and every
        // field stays 0, so the pickers open on Sunday 12:00 AM.
        try {
            this.starthour = bundle.getInt("starthour", 0);
            this.startday = bundle.getInt("startday", 0);
            this.startmin = bundle.getInt("startmin", 0);
            this.startampm = bundle.getInt("startampm", 0);

            this.endhour = bundle.getInt("endhour", 0);
            this.endday = bundle.getInt("endday", 0);
            this.endmin = bundle.getInt("endmin", 0);
            this.endampm = bundle.getInt("endampm", 0);

            this.arrayindex = bundle.getInt("arrayindex",0);
            this.editflag = bundle.getInt("edit",0);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("error-test", e.toString());
        }

        Log.d("test", "start-hour : "+this.starthour);
        Log.d("test", "end-hour : "+this.endhour);

        // Builds 1 through 12, which is then rotated so that index 0 shows 12.
        for (int i = 1; i <= 12; i++) {
            hourarr.add(String.valueOf(i));
        }

        ArrayList<String> minutearr = new ArrayList<String>();
        for (int i = 0; i < 24; i++){
            for (int j = 0; j < 4; j++) {
                minutearr.add(String.format("%02d",j * 15));
            }
        }

        // Click listener for cancel
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EventTracker", "canceled_scheduler");
                FirebaseAnalytics.getInstance(getContext()).logEvent("canceled_scheduler", null);

                Log.d("CANCEL", "OK");
                // Closes without calling the activity, so nothing is saved.
                getDialog().dismiss();
            }
        });

        // Put 12 at the front of the list and drop it from the end, so the hours read 12, 1, ..., 11.
        hourarr.add(0,"12");
        // After the rotation, index 3 shows 3 and index 0 shows 12, which matches how the OK
        // handler reads index 0 as hour 12 for PM or hour 0 for AM.
        hourarr.remove(hourarr.size()-1);


        final NumberPicker daypicker = (NumberPicker) view.findViewById(R.id.on_day);

        // Day index 0 is Sunday and 6 is Saturday, and wrapping lets the wheel roll from Saturday
        // back to Sunday.
        daypicker.setMinValue(0);
        // *strings* to be displayed.
        daypicker.setMaxValue(values.length-1);
        daypicker.setDisplayedValues(values);
        daypicker.setWrapSelectorWheel(true);
        // Day index from the arguments; a missing key gives 0, which is Sunday.
        daypicker.setValue(startday);


        Log.d("scf-test", "startday : "+startday);
        Log.d("scf-test", "starthour : "+starthour);
        Log.d("scf-test", "startmin : "+startmin);
        Log.d("scf-test", "starthour : "+startampm);

        Log.d("scf-test", "endday : "+endday);
        Log.d("scf-test", "endhour : "+endhour);
        Log.d("scf-test", "endmin : "+endmin);
        Log.d("scf-test", "endhour : "+endampm);


        // A stored end hour of 24 means midnight at the start of the next day, so the end day
        // moves forward one, Saturday (6) wrapping to Sunday (0), and AM is selected.
        if (endhour == 24) {
            if (endday == 6) {
                endday = 0;

            } else {
                endday += 1;
            }
            endampm = 0;

        } else if(endhour == 12) {
            // A stored end hour of 12 is noon, so PM is selected.
            endampm = 1;

        }

        // Hours above 12 are brought down for the 12-hour picker; for example 15 becomes 3, and
        // the AM/PM picker takes its own index from the arguments.
        if(starthour > 12) {
            starthour -= 12;
        }
        if(endhour > 12) {
            endhour -= 12;
        }

        final NumberPicker hour = (NumberPicker) view.findViewById(R.id.on_hour);

        hour.setMinValue(0);
        // *strings* to be displayed.
        hour.setMaxValue(hourarr.size()-1);
        hour.setDisplayedValues(hourarr.toArray(new String[hourarr.size()]));
        hour.setValue(starthour);

        final NumberPicker minute = (NumberPicker) view.findViewById(R.id.on_minute);

        minute.setMinValue(0);
        // *strings* to be displayed.
        minute.setMaxValue(minutes.length-1);
        minute.setDisplayedValues(minutes);
        minute.setWrapSelectorWheel(true);
        minute.setValue(startmin);

        final NumberPicker ampm = (NumberPicker) view.findViewById(R.id.on_ampm);

        ampm.setMinValue(0);
        // *strings* to be displayed.
        ampm.setMaxValue(ampm_values.length-1);
        ampm.setDisplayedValues(ampm_values);
        ampm.setWrapSelectorWheel(true);
        ampm.setValue(startampm);

        final NumberPicker off_daypicker = (NumberPicker) view.findViewById(R.id.off_day);

        off_daypicker.setMinValue(0);
        // *strings* to be displayed.
        off_daypicker.setMaxValue(values.length-1);
        off_daypicker.setDisplayedValues(values);
        off_daypicker.setWrapSelectorWheel(true);
        off_daypicker.setValue(endday);


        final NumberPicker off_hour = (NumberPicker) view.findViewById(R.id.off_hour);

        off_hour.setMinValue(0);
        // *strings* to be displayed.
        off_hour.setMaxValue(hourarr.size()-1);
        off_hour.setDisplayedValues(hourarr.toArray(new String[hourarr.size()]));

        off_hour.setValue(endhour);

        final NumberPicker off_minute = (NumberPicker) view.findViewById(R.id.off_minute);

        off_minute.setMinValue(0);
        // *strings* to be displayed.
        off_minute.setMaxValue(minutes.length-1);
        off_minute.setDisplayedValues(minutes);
        off_minute.setWrapSelectorWheel(true);
        off_minute.setValue(endmin);

        final NumberPicker off_ampm = (NumberPicker) view.findViewById(R.id.off_ampm);

        off_ampm.setMinValue(0);
        // *strings* to be displayed.
        off_ampm.setMaxValue(ampm_values.length-1);
        off_ampm.setDisplayedValues(ampm_values);
        off_ampm.setWrapSelectorWheel(true);
        off_ampm.setValue(endampm);

        // Click listener for delete button
        ImageView delete = (ImageView) view.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete acts only on an edit; for a new schedule the tap is just logged.
                if(editflag == 1){
                    Log.d("EventTracker", "tapped_delete_schedule");
                    FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_delete_schedule", null);

                    Log.d("DELETE", "Yes");
                    ScheduleActivity schedActivity = (ScheduleActivity) getActivity();
                    // Removes the entry at the edited position through the activity, then closes.
                    schedActivity.deleteSched(arrayindex);
                    getDialog().dismiss();
                }else {
                    Log.d("DELETE", "No");
                }
            }
        });
        checkbox = (CheckBox)view.findViewById(R.id.checkbox1);
        // Toggling only logs analytics; the checkbox state is read when OK is pressed.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {
                if (ischecked) {
                    Log.d("EventTracker", "toggle_repeat_daily_on");
                    FirebaseAnalytics.getInstance(getContext()).logEvent("toggle_repeat_daily_on", null); }
                else {
                    Log.d("EventTracker", "toggle_repeat_daily_off");
                    FirebaseAnalytics.getInstance(getContext()).logEvent("toggle_repeat_daily_off", null);
                }
            }
        });
        TextView ok = (TextView) view.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EventTracker", "enabled_scheduler");
                FirebaseAnalytics.getInstance(getContext()).logEvent("enabled_scheduler", null);

                // Starts from the picker indices; for AM these already equal the 24-hour hour,
                // with index 0 meaning midnight.
                int start = hour.getValue();
                int finish = off_hour.getValue();

                // PM index 0 (shown as 12) becomes 12 and PM index 3 becomes 15, while AM index 0
                // stays 0, so start and finish fall in 0 to 23 and compare as numbers.
                if (ampm.getValue() == 1) {
                    //The time in a 24hour format
                    if (hour.getValue() == 0) {
                        start = 12;
                    } else {
                        start += 12;
                    }
                }

                // Same conversion for the OFF time.
                if (off_ampm.getValue() == 1) {
                    if (off_hour.getValue() == 0) {
                        finish = 12;
                    } else {
                        finish += 12;
                    }
                }

                // A single error dialog is prepared first with the default mismatch message. Later
                // branches may replace the message before showing it, and every error branch
                // returns without dismissing, so the user can correct the pickers.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText("Your schedule cannot be saved");
                title.setGravity(Gravity.CENTER);
                title.setTextSize(20);
                title.setTextColor(Color.BLACK);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setPadding(0, 30, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("There is a mismatch in your sched");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create();

                Log.d("START END", String.valueOf(start) + " " +String.valueOf(finish));

                ScheduleActivity schedActivity = (ScheduleActivity) getActivity();
                // Both activity prompt flags are reset on every OK; some repeat-daily paths below
                // set editPromptFlag back to 1.
                schedActivity.overlapPrompt = 0;
                schedActivity.editPromptFlag = 0;

                // New schedules that span two days are handled here. Edits that span days skip
                // this branch and the next two, which require equal days, and reach the edit
                // branch.
                if (editflag != 1 && daypicker.getValue() != off_daypicker.getValue()) {
                    Log.d("BDSchedulerValue", "IT WENT HERE");
                    Log.d("BDSchedulerValue", "Daypicker:" + daypicker.getValue());
                    Log.d("BDSchedulerValue", "OffDaypicker:" + off_daypicker.getValue());
                    // diff is ON minus OFF, so only -1 or 6 pass, and 0 cannot occur here since
                    // the days differ. ON Monday (1) with OFF Tuesday (2) gives -1 and ON
                    // Saturday (6) with OFF Sunday (0) gives 6; both are accepted.
                    int diff = daypicker.getValue() - off_daypicker.getValue();
                    Log.d("BDSchedulerValue", "Diff:" + diff);

                    // The OFF day may only be the day right after the ON day
                    if ((diff < 1 && diff > -2) || diff == 6) {
                        Log.d("BDSchedulerValue", "IT WENT HERE 2");
                        Log.d("BDSchedulerValue", "Value 1:" + String.valueOf(daypicker.getValue() + " " + hour.getValue() + " " + minute.getValue() + " " + ampm.getValue()));
                        // Repeat daily: the overnight sched is added for every day of the week,
                        // Saturday's ending on Sunday.
                        if(checkbox.isChecked() == true){
                            // rd tells the activity whether the most recent save repeated daily.
                            schedActivity.rd = true;
                            schedActivity.editPromptFlag = 1;
                            for(int i = 0; i < 7; i++){
                                if(i == 6){
                                    // Saturday gets end day 0 directly, because i+1 would be 7,
                                    // outside the 0 to 6 day range.
                                    schedModel = new SchedModel(i, hour.getValue(), minute.getValue(), ampm.getValue(), 0, off_hour.getValue(), off_minute.getValue(), off_ampm.getValue());
                                    schedActivity.getSched(schedModel,0,0);
                                    Log.d("NewBDScheduler","hour:" + hour.getValue() + " | minute:" + minute.getValue() + " | ampm:" + ampm.getValue() + " | off_hour:" + off_hour.getValue() + " | off_minute:" + off_minute.getValue() + " | off_ampm:" + off_ampm.getValue());
                                }else{
                                    schedModel = new SchedModel(i, hour.getValue(), minute.getValue(), ampm.getValue(), i+1, off_hour.getValue(), off_minute.getValue(), off_ampm.getValue());
                                    schedActivity.getSched(schedModel,0,0);
                                }
                            }
                        }else {
                            schedActivity.rd = false;
                            // Saves picker indices, not the 24-hour start and finish, so an hour
                            // index of 0 still stands for 12.
                            schedModel = new SchedModel(daypicker.getValue(), hour.getValue(), minute.getValue(), ampm.getValue(), off_daypicker.getValue(), off_hour.getValue(), off_minute.getValue(), off_ampm.getValue());
                            Log.d("EDIT FLAG","array index" + arrayindex);
                            schedActivity.getSched(schedModel,0,0);
                        }
                        // Closes on success; the dismiss after the if chain also runs.
                        getDialog().dismiss();

                    } else {
                        // Reached when the OFF day is neither the same day nor the next day after
                        // ON.
                        builder.setMessage("You cannot repeat the schedule if you set it for three or more days");
                        builder.show();
                        return;
                    }
                } else if (daypicker.getValue() == off_daypicker.getValue() && (start > finish || (start == finish && minute.getValue() > off_minute.getValue()))) {
                    builder.show();
                    return;
                } else if (daypicker.getValue() == off_daypicker.getValue() && hour.getValue() == off_hour.getValue() && minute.getValue() == off_minute.getValue() && ampm.getValue() == off_ampm.getValue()) {
                    builder.setMessage("Your schedule cannot contain the same values of your ON sched and OFF sched");
                    builder.show();
                    return;
                } else if (editflag == 1) {
                    Log.d("BDSchedulerValue", String.valueOf(daypicker.getValue() + " " + hour.getValue() + " " + minute.getValue() + " " + ampm.getValue()));
                    if (daypicker.getValue() != off_daypicker.getValue()) {
                        Log.d("EditBDSchedulerValue", "IT WENT HERE");
                        Log.d("EditBDSchedulerValue", "Daypicker:" + daypicker.getValue());
                        Log.d("EditBDSchedulerValue", "OffDaypicker:" + off_daypicker.getValue());
                        // Same rule as for new schedules: ON Friday (5) with OFF Saturday (6)
                        // gives -1 and passes, while ON Monday (1) with OFF Wednesday (3) gives -2
                        // and is rejected.
                        int diff = daypicker.getValue() - off_daypicker.getValue();
                        Log.d("EditBDSchedulerValue", "Diff:" + diff);

                        // The OFF day may only be the day right after the ON day
                        if ((diff < 1 && diff > -2) || diff == 6) {
                            Log.d("EditBDSchedulerValue", "IT WENT HERE 2");
                            Log.d("VALUES", String.valueOf(daypicker.getValue() + " " + hour.getValue() + " " + minute.getValue() + " " + ampm.getValue()));
                            // Repeat daily: the existing scheds are cleared and the overnight sched
                            // is added for every day of the week, Saturday's ending on Sunday.
                            if(checkbox.isChecked() == true){
                                schedActivity.rd = true;
                                // Calls deleteSched for positions 0 through 12 before adding the
                                // seven daily entries, so the week is rebuilt from the picked
                                // times instead of editing only the entry at arrayindex.
                                for(int i = 0; i < 13; i++){
                                    schedActivity.deleteSched(i);
                                }
                                schedActivity.editPromptFlag = 1;
                                for(int i = 0; i < 7; i++){
                                    if(i == 6){
                                        schedModel = new SchedModel(i, hour.getValue(), minute.getValue(), ampm.getValue(), 0, off_hour.getValue(), off_minute.getValue(), off_ampm.getValue());
                                        schedActivity.getSched(schedModel,0,0);
                                        Log.d("EditBDSchedulerValue","hour:" + hour.getValue() + " | minute:" + minute.getValue() + " | ampm:" + ampm.getValue() + " | off_hour:" + off_hour.getValue() + " | off_minute:" + off_minute.getValue() + " | off_ampm:" + off_ampm.getValue());
                                    }else{
                                        schedModel = new SchedModel(i, hour.getValue(), minute.getValue(), ampm.getValue(), i+1, off_hour.getValue(), off_minute.getValue(), off_ampm.getValue());
                                        Log.d("EditBDSchedulerValue","hour:" + hour.getValue() + " | minute:" + minute.getValue() + " | ampm:" + ampm.getValue() + " | off_hour:" + off_hour.getValue() + " | off_minute:" + off_minute.getValue() + " | off_ampm:" + off_ampm.getValue());
                                        schedActivity.getSched(schedModel,0,0);
                                    }
                                }
                            }else {
                                schedActivity.rd = false;
                                schedModel = new SchedModel(daypicker.getValue(), hour.getValue(), minute.getValue(), ampm.getValue(), off_daypicker.getValue(), off_hour.getValue(), off_minute.getValue(), off_ampm.getValue());
                                Log.d("EDIT FLAG","array index" + arrayindex);
                                Log.d("EditBDSchedulerValue2","hour:" + hour.getValue() + " | minute:" + minute.getValue() + " | ampm:" + ampm.getValue() + " | off_hour:" + off_hour.getValue() + " | off_minute:" + off_minute.getValue() + " | off_ampm:" + off_ampm.getValue());
                                // Passes 1 with arrayindex instead of 0,0, the mode both
                                // non-repeating edit paths use for the entry being edited.
                                schedActivity.getSched(schedModel,1,arrayindex);

                            }
                            getDialog().dismiss();


                        } else {
                            builder.setMessage("You cannot repeat the schedule if you set it for three or more days");
                            builder.show();
                            return;
                        }
                    } else {
                        // ON and OFF are on the same day:
                        //if checked is true, set the sched for all days of the week else for the specified day only
                        if(checkbox.isChecked() == true){
                            schedActivity.rd = true;
                            schedActivity.editPromptFlag = 1;
                            // Each weekday gets a same-day entry whose start and end day are both
                            // i.
                            for(int i = 0; i < 7; i++){
                                schedModel = new SchedModel(i, hour.getValue(), minute.getValue(), ampm.getValue(), i, off_hour.getValue(), off_minute.getValue(), off_ampm.getValue());
                                Log.d("EditBDSchedulerValue3","hour:" + hour.getValue() + " | minute:" + minute.getValue() + " | ampm:" + ampm.getValue() + " | off_hour:" + off_hour.getValue() + " | off_minute:" + off_minute.getValue() + " | off_ampm:" + off_ampm.getValue());
                                schedActivity.getSched(schedModel,0,0);
                                Log.d("EditBDSchedulerValue3", "array index:" + arrayindex);
                            }
                        }else {
                            schedActivity.rd = false;
                            schedModel = new SchedModel(daypicker.getValue(), hour.getValue(), minute.getValue(), ampm.getValue(), off_daypicker.getValue(), off_hour.getValue(), off_minute.getValue(), off_ampm.getValue());
                            Log.d("EditBDSchedulerValue4","hour:" + hour.getValue() + " | minute:" + minute.getValue() + " | ampm:" + ampm.getValue() + " | off_hour:" + off_hour.getValue() + " | off_minute:" + off_minute.getValue() + " | off_ampm:" + off_ampm.getValue());
                            // Non-repeating same-day edit, sent to getSched with the edited
                            // position like the cross-day edit above.
                            schedActivity.getSched(schedModel,1,arrayindex);

                        }

                        getDialog().dismiss();


                    }

                } else {
                    // New same-day schedule that passed both ordering checks.
                    Log.d("BDSchedulerValue","Value 2:" + String.valueOf(daypicker.getValue() + " " + hour.getValue() + " " + minute.getValue() + " " + ampm.getValue()));

                    if(checkbox.isChecked() == true){
                        schedActivity.rd = true;
                        // Seven same-day entries, Sunday (0) to Saturday (6); unlike the other
                        // repeat paths, this one leaves editPromptFlag at 0.
                        for(int i = 0; i < 7; i++){
                            schedModel = new SchedModel(i, hour.getValue(), minute.getValue(), ampm.getValue(), i, off_hour.getValue(), off_minute.getValue(), off_ampm.getValue());
                            Log.d("NewBDScheduler4","hour:" + hour.getValue() + " | minute:" + minute.getValue() + " | ampm:" + ampm.getValue() + " | off_hour:" + off_hour.getValue() + " | off_minute:" + off_minute.getValue() + " | off_ampm:" + off_ampm.getValue());
                            schedActivity.getSched(schedModel,0,0);
                        }
                    }else {
                        schedActivity.rd = false;
                        schedModel = new SchedModel(daypicker.getValue(), hour.getValue(), minute.getValue(), ampm.getValue(), off_daypicker.getValue(), off_hour.getValue(), off_minute.getValue(), off_ampm.getValue());
                        Log.d("NewBDScheduler5","hour:" + hour.getValue() + " | minute:" + minute.getValue() + " | ampm:" + ampm.getValue() + " | off_hour:" + off_hour.getValue() + " | off_minute:" + off_minute.getValue() + " | off_ampm:" + off_ampm.getValue());
                        schedActivity.getSched(schedModel,0,0);

                    }
                    // Only this new same-day path copies the picked indices and arrayindex into
                    // the activity's fields; every other path leaves those fields unchanged.
                    schedActivity.sdpicker = daypicker.getValue();
                    schedActivity.shour = hour.getValue();
                    schedActivity.smin = minute.getValue();
                    schedActivity.sampm = ampm.getValue();

                    schedActivity.odpicker = off_daypicker.getValue();
                    schedActivity.ohour = off_hour.getValue();
                    schedActivity.omin = off_minute.getValue();
                    schedActivity.oampm = off_ampm.getValue();
                    schedActivity.aIndex = arrayindex;

                    Log.d("BDarrayofSched","arrayindex:" + arrayindex);
                }
                // Runs after every branch that did not return, so each successful save closes the
                // dialog.
                getDialog().dismiss();
                Log.d("BDarrayofSched","Array of Sched:" + schedActivity.arrayOfSched.toString());


            }
        });


    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so onButtonPressed stops calling the old host.
        mListener = null;
    }

    /**
     * Compares the input only with stored schedules that start and end on the input's start day,
     * and only when both start in AM. It changes the input object itself rather than a copy, so
     * hours set for one stored schedule carry into the comparisons with later ones.
     */
    public SchedModel checkOverlap(SchedModel input_sched) {
        SchedModel cmp = input_sched;
        ScheduleActivity schedActivity = (ScheduleActivity) getActivity();
        Log.d("newCheckOverlap", "Checking for overlapping sched...");
        for(SchedModel sched : schedActivity.arrayOfSched) {
            if (sched.realmGet$start_day() == sched.realmGet$end_day()) {
                Log.d("newCheckOverlap", "Existing Schedule with same start and end day FOUND!");
                Log.d("newCheckOverlap", "Schedule Found: " + sched.toString());
                if (sched.realmGet$start_day() == cmp.realmGet$start_day()) {
                    // same day
                    Log.d("newCheckOverlap", "Input is in the same day as existing sched...");
                    if (sched.realmGet$start_ampm() == 0 && cmp.realmGet$start_ampm() == 0) {
                        // start in am
                        Log.d("newCheckOverlap", "Input and existing sched starts in AM...");
                        // Input starts inside the stored span and ends after it: for stored 2 to 5
                        // and input 3 to 7, the input becomes 5 to 7 and is saved.
                        if ((cmp.realmGet$start_hour() > sched.getStart_hour()) && cmp.realmGet$start_hour() < sched.realmGet$end_hour() && cmp.realmGet$end_hour() > sched.realmGet$start_hour() && cmp.realmGet$end_hour() > sched.realmGet$end_hour()) {
                            // extend end_hour
                            Log.d("newCheckOverlap", "Extending end hour...");
                            cmp.realmSet$start_hour(sched.realmGet$end_hour());
                            schedActivity.getSched(cmp, 0, 0);

                        } else if (cmp.realmGet$start_hour() < sched.getStart_hour() && cmp.realmGet$start_hour() < sched.realmGet$end_hour() && cmp.realmGet$end_hour() > sched.realmGet$start_hour() && cmp.realmGet$end_hour() < sched.realmGet$end_hour()) {
                            // extend start_hour
                            Log.d("newCheckOverlap", "Extending start hour...");
                            // Input starts before the stored span and ends inside it: for stored 2
                            // to 5 and input 1 to 4, the input becomes 1 to 2 and is saved.
                            cmp.realmSet$end_hour(sched.realmGet$start_hour());
                            schedActivity.getSched(cmp, 0, 0);
                        } else if (cmp.realmGet$start_hour() < sched.getStart_hour() && cmp.realmGet$start_hour() < sched.realmGet$end_hour() && cmp.realmGet$end_hour() > sched.realmGet$start_hour() && cmp.realmGet$end_hour() > sched.realmGet$end_hour()) {
                            // extend start_hour AND end_hour
                            Log.d("newCheckOverlap", "Extending both start hour and end hour...");
                            // Input covers the stored span: for stored 2 to 5 and input 1 to 7, 1
                            // to 2 is saved first, then the original end is restored and 5 to 7 is
                            // saved, leaving the input at 5 to 7.
                            int temp = cmp.realmGet$end_hour();
                            cmp.realmSet$end_hour(sched.realmGet$start_hour());
                            schedActivity.getSched(cmp, 0, 0);
                            cmp.realmSet$end_hour(temp);
                            cmp.realmSet$start_hour(sched.realmGet$end_hour());
                            schedActivity.getSched(cmp, 0, 0);
                        } else {
                            // Any other case saves nothing for this stored schedule, including
                            // equal spans such as 2 to 5 against 2 to 5 and inputs that do not
                            // overlap, such as 6 to 7.
                            Log.d("newCheckOverlap", "Input is inside existing sched...");
                        }
                    }
                }
            }
        }
        // Returns the object that was passed in, holding whatever hours the last trimming set.
        return cmp;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }



}
