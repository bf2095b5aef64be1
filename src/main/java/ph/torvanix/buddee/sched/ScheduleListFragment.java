/*
 * Runs a full-screen dialog where the user picks one of six fixed shift templates (three day,
 * three overnight) and then picks weekdays for it. Picking a template fills the start and end time
 * fields (sh, sm, sampm, eh, em, eampm), the template label, chosenTemplate and isOvernight. It
 * then clears the day selection and runs checkOverlap on each day button against the schedule
 * lists held by the host ScheduleActivity, and swaps from the template panel to the day panel. Day
 * buttons toggle indexes in daySchedListHolder. Confirm builds one SchedModel per chosen day,
 * passes each to the activity's getSched, and dismisses the dialog.
 */
package ph.torvanix.buddee.sched;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import ph.torvanix.buddee.R;
import ph.torvanix.buddee.drawer.ScheduleDrawerAdapter;
import ph.torvanix.buddee.model.ScheduleListModel;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ScheduleListFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ScheduleListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ScheduleListFragment extends DialogFragment {
    //sample parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Holds the SchedModel most recently built by the confirm handler; each chosen day overwrites
     * it right after the previous one has been passed to the activity.
     */
    SchedModel schedModel;
    /**
     * Day indexes the user has toggled on, 0 for Sunday through 6 for Saturday, kept in tap order.
     * The list click handler empties it, the day buttons add or remove entries, and the confirm
     * handler reads it.
     */
    ArrayList<Integer> daySchedListHolder = new ArrayList<>();
    Toolbar toolbar;
    /**
     * Template start and end as a 12-hour hour, a minute and an AM/PM flag where 0 is AM and 1 is
     * PM. For example, Template 1 sets 6, 0, 0 and 3, 0, 1 for 6:00 AM - 3:00 PM. Only the list
     * click handler writes them.
     */
    int sh, sm, sampm, eh, em, eampm = 0;
    /**
     * Static, so every instance shares one reference; each onViewCreated replaces it with an
     * adapter over that view's own list.
     */
    private static ScheduleDrawerAdapter adapter;
    ListView listView;
    /**
     * Template list panel. It and container2 (the day panel) are switched so that one is VISIBLE
     * and the other GONE; the list click and the back-press handler do the switching.
     */
    LinearLayout container;
    LinearLayout container2;
    /**
     * Shows the chosen template name. checkOverlap reads this text back to choose its rule, so it
     * must be set before checkOverlap runs.
     */
    TextView template;
    TextView time;
    /**
     * True for the three night templates, whose end time falls on the next day. The confirm
     * handler uses it to choose how the end day is computed.
     */
    Boolean isOvernight = false;
    ArrayList<ScheduleListModel> dataModels;
    /**
     * Name of the picked template. It sets the toolbar title and chooses the analytics event on
     * confirm; it stays null until a list item is tapped.
     */
    String chosenTemplate;

    /**
     * Host activity cast to the listener interface in onAttach and cleared in onDetach, so it is
     * non-null only while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    public ScheduleListFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment with an empty argument bundle; nothing in the fragment reads any
     * argument values.
     */
    public static ScheduleListFragment newInstance() {
        ScheduleListFragment fragment = new ScheduleListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // Applies the full-screen dialog theme; it must run in onCreate, before onCreateDialog
        // reads getTheme() to build the Dialog.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Overrides back so it steps back one panel at a time. From the day panel it returns to
        // the template list, retitles the toolbar and reports the template screen again. Only from
        // the template list does it close the dialog.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Panel visibility is the only record of which step the user is on, so it is
                // checked here rather than a separate flag.
                if (container.getVisibility() == LinearLayout.VISIBLE) {
                    super.onBackPressed();
                } else {
                    container.setVisibility(LinearLayout.VISIBLE);
                    container2.setVisibility(LinearLayout.GONE);
                    toolbar.setTitle("Choose Template");
                    Log.d("PageTracker", "Scheduler_Template_Page");
                    FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Scheduler_Template_Page", "Scheduler_Template");
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching (false); the view is returned and the other views are looked
        // up in onViewCreated.
        View v = inflater.inflate(R.layout.fragment_schedule_list, container, false);


        toolbar = (Toolbar) v.findViewById(R.id.toolbaraf);
        // Initial title for the template step. The list click replaces it with the template name,
        // and back press restores it.
        toolbar.setTitle("Choose Template");


        return v;

    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        Log.d("PageTracker", "Scheduler_Template_Page");
        // Reports the template list as the current screen when the view first appears, matching
        // the report made when back returns to this panel.
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Scheduler_Template_Page", "Scheduler_Template");

        // The host must be a ScheduleActivity, or this cast throws. The listeners below use it to
        // reset its flags, to pass schedules, and checkOverlap reads its lists.
        final ScheduleActivity callingActivity = (ScheduleActivity) getActivity();


        listView = (ListView) v.findViewById(R.id.lvSchedule);
        container = (LinearLayout) v.findViewById(R.id.templateContainer);
        container2 = (LinearLayout) v.findViewById(R.id.daysContainer);
        template = (TextView) v.findViewById(R.id.txtTemplate);
        time = (TextView) v.findViewById(R.id.txtTime);
        final Button Sn = (Button) v.findViewById(R.id.btnSn);
        final Button M = (Button) v.findViewById(R.id.btnM);
        final Button T = (Button) v.findViewById(R.id.btnT);
        final Button W = (Button) v.findViewById(R.id.btnW);
        final Button TH = (Button) v.findViewById(R.id.btnTh);
        final Button F = (Button) v.findViewById(R.id.btnF);
        final Button St = (Button) v.findViewById(R.id.btnSt);
        Button confirmSchedButton = (Button) v.findViewById(R.id.btnConfirmSched);


        // The six templates are listed in a fixed order. A row's position is also the case number
        // in the click switch below, so reordering or inserting rows here changes which times a
        // tap applies.
        dataModels = new ArrayList<>();

        dataModels.add(new ScheduleListModel(R.drawable.icon_day, "Template 1", "6:00 AM", "3:00 PM"));
        dataModels.add(new ScheduleListModel(R.drawable.icon_day, "Template 2", "8:00 AM", "5:00 PM"));
        dataModels.add(new ScheduleListModel(R.drawable.icon_day, "Template 3", "9:00 AM", "6:00 PM"));
        dataModels.add(new ScheduleListModel(R.drawable.icon_night, "Template 4","7:00 PM", "4:00 AM"));
        dataModels.add(new ScheduleListModel(R.drawable.icon_night, "Template 5","9:00 PM", "6:00 AM"));
        dataModels.add(new ScheduleListModel(R.drawable.icon_night, "Template 6", "10:00 PM", "7:00 AM"));

        // The adapter gets the application context from the Facebook SDK, not the activity
        // context.
        adapter = new ScheduleDrawerAdapter(dataModels, FacebookSdk.getApplicationContext());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final ScheduleListModel dataModel = dataModels.get(position);

                // Resets two activity flags to 0 every time a template is picked, before any
                // schedule from this dialog reaches getSched.
                callingActivity.overlapPrompt = 0;
                callingActivity.editPromptFlag = 0;

                // Each case sets the fields for one row. Day rows use start flag 0 and end flag 1,
                // for example 8, 0, 0 to 5, 0, 1 for 8:00 AM - 5:00 PM. Night rows reverse the
                // flags, for example 7, 0, 1 to 4, 0, 0 for 7:00 PM - 4:00 AM, and set
                // isOvernight.
                switch (position) {
                    case 0:
                        Log.d("EventTracker", "tapped_select_template_day1");
                        FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_select_template_day1", null);
                        // Template 1: 6:00 AM start (sampm 0), 3:00 PM end (eampm 1).
                        sh = 6;
                        sm = 0;
                        sampm = 0;
                        eh = 3;
                        em = 0;
                        eampm = 1;
                        template.setText("Template 1");
                        time.setText("6:00 AM - 3:00 PM");
                        chosenTemplate = "Template 1";
                        isOvernight = false;
                        break;
                    case 1:
                        Log.d("EventTracker", "tapped_select_template_day2");
                        FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_select_template_day2", null);
                        sh = 8;
                        sm = 0;
                        sampm = 0;
                        eh = 5;
                        em = 0;
                        eampm = 1;
                        template.setText("Template 2");
                        time.setText("8:00 AM - 5:00 PM");
                        chosenTemplate = "Template 2";
                        isOvernight = false;
                        break;
                    case 2:
                        Log.d("EventTracker", "tapped_select_template_day3");
                        FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_select_template_day3", null);
                        sh = 9;
                        sm = 0;
                        sampm = 0;
                        eh = 6;
                        em = 0;
                        eampm = 1;
                        template.setText("Template 3");
                        time.setText("9:00 AM - 6:00 PM");
                        chosenTemplate = "Template 3";
                        isOvernight = false;
                        break;
                    case 3:
                        Log.d("EventTracker", "tapped_select_template_night1");
                        FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_select_template_night1", null);
                        // Template 4: 7:00 PM start (sampm 1) through 4:00 AM the next day (eampm
                        // 0), hence isOvernight is true.
                        sh = 7;
                        sm = 0;
                        sampm = 1;
                        eh = 4;
                        em = 0;
                        eampm = 0;
                        template.setText("Template 4");
                        time.setText("7:00 PM - 4:00 AM");
                        chosenTemplate = "Template 4";
                        isOvernight = true;
                        break;
                    case 4:
                        Log.d("EventTracker", "tapped_select_template_night2");
                        FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_select_template_night2", null);
                        sh = 9;
                        sm = 0;
                        sampm = 1;
                        eh = 6;
                        em = 0;
                        eampm = 0;
                        template.setText("Template 5");
                        time.setText("9:00 PM - 6:00 AM");
                        chosenTemplate = "Template 5";
                        isOvernight = true;
                        break;
                    case 5:
                        Log.d("EventTracker", "tapped_select_template_night3");
                        FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_select_template_night3", null);
                        sh = 10;
                        sm = 0;
                        sampm = 1;
                        eh = 7;
                        em = 0;
                        eampm = 0;
                        template.setText("Template 6");
                        time.setText("10:00 PM - 7:00 AM");
                        chosenTemplate = "Template 6";
                        isOvernight = true;
                        break;
                }
                // Clearing first keeps the selection consistent with the buttons. Each
                // checkOverlap call below resets its button to either the unselected look or the
                // greyed look, so no day stays marked as chosen.
                daySchedListHolder.clear();
                // Buttons are checked with indexes 0 through 6 in Sunday-to-Saturday order.
                // checkOverlap relies on these numbers to match day entries in the activity's
                // lists and, for night templates, to find the following day.
                checkOverlap(Sn, 0);
                checkOverlap(M, 1);
                checkOverlap(T, 2);
                checkOverlap(W, 3);
                checkOverlap(TH, 4);
                checkOverlap(F, 5);
                checkOverlap(St, 6);
                // Switches to the day panel only after all seven buttons are restyled, so the user
                // never sees styles left over from a previous template.
                container.setVisibility(LinearLayout.GONE);
                container2.setVisibility(LinearLayout.VISIBLE);
                toolbar.setTitle(chosenTemplate);
                Log.d("PageTracker", "Scheduler_Detail_Page");
                // Reports the day panel as the current screen; back press reports the template
                // screen when it returns.
                FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Scheduler_Detail_Page", "Scheduler_Detail");

            }
        });

        Sn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles Sunday (0). Selected shows a blue background with white text; unselected
                // shows a transparent background with blue text. A button that checkOverlap made
                // unclickable does not receive taps, so a clashing day cannot be added.
                if (daySchedListHolder.contains(0)) {
                    // Integer.valueOf makes this remove(Object), which removes by value. A plain
                    // int would call remove(int index) and remove by position, so the wrong day
                    // could be removed or an index error thrown.
                    daySchedListHolder.remove(Integer.valueOf(0));
                    Sn.setBackgroundColor(Color.TRANSPARENT);
                    Sn.setTextColor(getResources().getColor(R.color.buddee_blue, null));

                } else {
                    daySchedListHolder.add(0);
                    Sn.setBackgroundColor(getResources().getColor(R.color.buddee_blue, null));
                    Sn.setTextColor(Color.WHITE);

                }
            }
        });

        // Same toggle as Sunday, for Monday (1); the boxed remove again removes by value, not
        // position.
        M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (daySchedListHolder.contains(1)) {
                    daySchedListHolder.remove(Integer.valueOf(1));
                    M.setBackgroundColor(Color.TRANSPARENT);
                    M.setTextColor(getResources().getColor(R.color.buddee_blue, null));

                } else {
                    daySchedListHolder.add(1);
                    M.setBackgroundColor(getResources().getColor(R.color.buddee_blue, null));
                    M.setTextColor(Color.WHITE);

                }
            }
        });

        // Same toggle for Tuesday (2).
        T.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (daySchedListHolder.contains(2)) {
                    daySchedListHolder.remove(Integer.valueOf(2));
                    T.setBackgroundColor(Color.TRANSPARENT);
                    T.setTextColor(getResources().getColor(R.color.buddee_blue, null));

                } else {
                    daySchedListHolder.add(2);
                    T.setBackgroundColor(getResources().getColor(R.color.buddee_blue, null));
                    T.setTextColor(Color.WHITE);

                }
            }
        });

        // Same toggle for Wednesday (3).
        W.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (daySchedListHolder.contains(3)) {
                    daySchedListHolder.remove(Integer.valueOf(3));
                    W.setBackgroundColor(Color.TRANSPARENT);
                    W.setTextColor(getResources().getColor(R.color.buddee_blue, null));

                } else {
                    daySchedListHolder.add(3);
                    W.setBackgroundColor(getResources().getColor(R.color.buddee_blue, null));
                    W.setTextColor(Color.WHITE);

                }
            }
        });

        // Same toggle for Thursday (4).
        TH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (daySchedListHolder.contains(4)) {
                    daySchedListHolder.remove(Integer.valueOf(4));
                    TH.setBackgroundColor(Color.TRANSPARENT);
                    TH.setTextColor(getResources().getColor(R.color.buddee_blue, null));

                } else {
                    daySchedListHolder.add(4);
                    TH.setBackgroundColor(getResources().getColor(R.color.buddee_blue, null));
                    TH.setTextColor(Color.WHITE);

                }
            }
        });

        // Same toggle for Friday (5).
        F.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (daySchedListHolder.contains(5)) {
                    daySchedListHolder.remove(Integer.valueOf(5));
                    F.setBackgroundColor(Color.TRANSPARENT);
                    F.setTextColor(getResources().getColor(R.color.buddee_blue, null));

                } else {
                    daySchedListHolder.add(5);
                    F.setBackgroundColor(getResources().getColor(R.color.buddee_blue, null));
                    F.setTextColor(Color.WHITE);

                }
            }
        });

        // Same toggle for Saturday (6), the day the overnight branch on confirm wraps to Sunday.
        St.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (daySchedListHolder.contains(6)) {
                    daySchedListHolder.remove(Integer.valueOf(6));
                    St.setBackgroundColor(Color.TRANSPARENT);
                    St.setTextColor(getResources().getColor(R.color.buddee_blue, null));

                } else {
                    daySchedListHolder.add(6);
                    St.setBackgroundColor(getResources().getColor(R.color.buddee_blue, null));
                    St.setTextColor(Color.WHITE);

                }
            }
        });

        confirmSchedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on chosenTemplate set by the list click; Java throws a
                // NullPointerException when switching on a null String.
                String selectedTemplate = chosenTemplate;

                // Logs one analytics event per template, matched by the same name strings the list
                // click stores.
                switch (selectedTemplate) {
                    case "Template 1":
                        Log.d("EventTracker", "tapped_template_day1_save");
                        FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_template_Template1_save", null);
                        break;
                    case "Template 2":
                        Log.d("EventTracker", "tapped_template_day2_save");
                        FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_template_Template2_save", null);
                        break;
                    case "Template 3":
                        Log.d("EventTracker", "tapped_template_day3_save");
                        FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_template_Template3_save", null);
                        break;
                    case "Template 4":
                        Log.d("EventTracker", "tapped_template_night1_save");
                        FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_template_Template4_save", null);
                        break;
                    case "Template 5":
                        Log.d("EventTracker", "tapped_template_night2_save");
                        FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_template_Template5_save", null);
                        break;
                    case "Template 6":
                        Log.d("EventTracker", "tapped_template_night3_save");
                        FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_template_Template6_save", null);
                        break;
                }

                // Day templates start and end on the same day, so each chosen index is used as
                // both start and end day.
                if (!isOvernight) {
                    Log.d("BDSchedArray", "daySchedListHolder SIZE:" + daySchedListHolder.size());
                    for (int i = 0; i < daySchedListHolder.size(); i++) {
                        // Argument order is start day, start hour, minute, AM/PM flag, then end
                        // day, end hour, minute, AM/PM flag. For example, Monday with Template 2
                        // gives (1, 8, 0, 0, 1, 5, 0, 1).
                        schedModel = new SchedModel(daySchedListHolder.get(i), sh, sm, sampm, daySchedListHolder.get(i), eh, em, eampm);
                        // One getSched call per chosen day, in tap order; with no day selected
                        // nothing is sent and the dialog still closes.
                        callingActivity.getSched(schedModel, 0, 0);
                    }
                } else {
                    // overnight shifts end on the following day; Saturday wraps to Sunday
                    for (int i = 0; i < daySchedListHolder.size(); i++) {
                        // Saturday (6) has no day 7, so its end day is set to 0. For example,
                        // Template 5 on Saturday gives start day 6 at 9 PM and end day 0 at 6 AM.
                        if (daySchedListHolder.get(i) == 6) {
                            schedModel = new SchedModel(daySchedListHolder.get(i), sh, sm, sampm, 0, eh, em, eampm);
                            callingActivity.getSched(schedModel, 0, 0);
                        } else {
                            // Any other day ends on the next index. For example, Friday (5) with
                            // Template 4 gives end day 6 at 4:00 AM.
                            int oneDayPlus = daySchedListHolder.get(i) + 1;
                            schedModel = new SchedModel(daySchedListHolder.get(i), sh, sm, sampm, oneDayPlus, eh, em, eampm);
                            callingActivity.getSched(schedModel, 0, 0);
                        }
                    }
                }
                // Closes the dialog once every chosen day has been sent, so the activity has
                // already received all schedules when the dismissal occurs.
                getDialog().dismiss();
            }
        });
    }

    /**
     * Forwards a Uri to the host listener only while attached, since mListener is null before
     * onAttach and after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface or attaching fails with a
        // RuntimeException. Together with the ScheduleActivity cast, the host needs both types.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach means onButtonPressed does nothing while the fragment
        // is detached.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Callback the host activity implements to receive a Uri from this fragment.
         */
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Restyles one day button by whether day index i clashes with schedules held by the activity.
     * The activity keeps parallel lists: daySchedListAM/PM for days, startHourSchedListAM/PM and
     * endHourSchedListAM/PM for hours at the same positions. indexOf finds the first entry for a
     * day. Checks run only when both the AM and PM day lists are non-empty; otherwise the button
     * is left clickable.
     */
    public void checkOverlap(Button b, Integer i) {

        final ScheduleActivity cActivity = (ScheduleActivity) getActivity();

        boolean overlapStatus = false;
        Log.d("BDCheckOverlap", "Checking for overlap...");
        // The rule is chosen from the label text, not from chosenTemplate, so the label must
        // already be set. Any unknown text maps to -1, which matches no case and leaves the button
        // clickable.
        String templateHolder = template.getText().toString();
        int templateNum;
        switch (templateHolder) {
            case "Template 1":
                templateNum = 0;
                break;
            case "Template 2":
                templateNum = 1;
                break;
            case "Template 3":
                templateNum = 2;
                break;
            case "Template 4":
                templateNum = 3;
                break;
            case "Template 5":
                templateNum = 4;
                break;
            case "Template 6":
                templateNum = 5;
                break;
            default:
                templateNum = -1;
                break;
        }

        // Day cases compare against the template's start hour on the AM side and its end hour on
        // the PM side. Night cases compare the same day's PM entry against the start hour, and the
        // next day's AM entry against the end hour.
        switch (templateNum) {
            //6-3pm 1
            case 0:
                Log.d("BDCheckOverlap", "Template 1 Template chosen for reference...");
                // Template 1 (6 AM - 3 PM). An AM entry for the day clashes if it ends at 6 or
                // later, or has no end hour. A PM entry clashes if it starts at 3 or earlier. For
                // example, an AM entry ending at 7 gives 7 >= 6, which is a clash. A PM entry
                // starting at 4 gives 4 <= 3, which is false, so there is no clash.
                if (!cActivity.daySchedListAM.isEmpty() && !cActivity.daySchedListPM.isEmpty()) {
                    Log.d("BDCheckOverlap", "Index: " + i.toString());
                    if (cActivity.daySchedListAM.contains(i)) {
                        if (cActivity.endHourSchedListAM.get(cActivity.daySchedListAM.indexOf(i)) != null) {
                            if (cActivity.endHourSchedListAM.get(cActivity.daySchedListAM.indexOf(i)) >= 6) {
                                Log.d("BDCheckOverlap", "AM Overlap... TRUE!");
                                overlapStatus = true;
                            }
                        } else {
                            Log.d("BDCheckOverlap", "AM Overlap... TRUE!");
                            overlapStatus = true;
                        }
                    }
                    if (cActivity.daySchedListPM.contains(i)) {
                        if (cActivity.startHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) != null) {
                            if (cActivity.startHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) <= 3) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;
                            }
                        }
                    } else {
                        Log.d("BDCheckOverlap", "Overlap... FALSE!");
                    }
                }
                break;
            //8-5pm 2
            case 1:
                Log.d("BDCheckOverlap", "Day 2 Template chosen for reference...");
                // Same checks with 8 as the AM bound and 5 as the PM bound for Template 2 (8 AM -
                // 5 PM).
                if (!cActivity.daySchedListAM.isEmpty() && !cActivity.daySchedListPM.isEmpty()) {
                    if (cActivity.daySchedListAM.contains(i)) {
                        if (cActivity.endHourSchedListAM.get(cActivity.daySchedListAM.indexOf(i)) != null) {
                            if (cActivity.endHourSchedListAM.get(cActivity.daySchedListAM.indexOf(i)) >= 8) {
                                Log.d("BDCheckOverlap", "AM Overlap... TRUE!");
                                overlapStatus = true;
                            }
                        } else {
                            Log.d("BDCheckOverlap", "AM Overlap... TRUE!");
                            overlapStatus = true;
                        }
                    }
                    if (cActivity.daySchedListPM.contains(i)) {
                        if (cActivity.startHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) != null) {
                            if (cActivity.startHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) <= 5) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;
                            }
                        }
                    } else {
                        Log.d("BDCheckOverlap", "Overlap... FALSE!");
                    }
                }
                break;
            //9-6pm 3
            case 2:
                Log.d("BDCheckOverlap", "Day 3 Template chosen for reference...");
                // Same checks with 9 and 6 for Template 3 (9 AM - 6 PM).
                if (!cActivity.daySchedListAM.isEmpty() && !cActivity.daySchedListPM.isEmpty()) {
                    if (cActivity.daySchedListAM.contains(i)) {
                        if (cActivity.endHourSchedListAM.get(cActivity.daySchedListAM.indexOf(i)) != null) {
                            if (cActivity.endHourSchedListAM.get(cActivity.daySchedListAM.indexOf(i)) >= 9) {
                                Log.d("BDCheckOverlap", "AM Overlap... TRUE!");
                                overlapStatus = true;
                            }
                        } else {
                            Log.d("BDCheckOverlap", "AM Overlap... TRUE!");
                            overlapStatus = true;
                        }
                    }
                    if (cActivity.daySchedListPM.contains(i)) {
                        if (cActivity.startHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) != null) {
                            if (cActivity.startHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) <= 6) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;
                            }
                        }
                    } else {
                        Log.d("BDCheckOverlap", "Overlap... FALSE!");
                    }
                    break;
                }
            //7pm-4am
            case 3:
                Log.d("BDCheckOverlap", "Night 1 Template chosen for reference...");
                if (!cActivity.daySchedListAM.isEmpty() && !cActivity.daySchedListPM.isEmpty()) {
                    // ip is the day after i, wrapping Saturday (6) to Sunday (0), because a 7 PM -
                    // 4 AM shift runs into the next day's morning.
                    int ip = 0;
                    ip = i + 1;
                    if (ip == 7)
                        ip = 0;
                    Log.d("BDCheckOverlap", "Index is: " + ip);
                    // A PM entry on the same day clashes if it starts at 7 or later. It also
                    // clashes if it starts earlier but has no end hour, or if its end hour is 7 or
                    // later. For example, a PM entry from 5 to 8 gives end 8 >= 7, which is a
                    // clash.
                    if (cActivity.daySchedListPM.contains(i)) {
                        Log.d("BDCheckOverlap", "Checking daySchedListPM...");
                        if (cActivity.startHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) != null) {
                            if (cActivity.startHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) >= 7) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;
                            } else {
                                if (cActivity.endHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) == null) {
                                    Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                    overlapStatus = true;
                                }
                            }
                        }
                        if (cActivity.endHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) != null) {
                            if (cActivity.endHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) >= 7) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;
                            }
                        }
                    } else if (cActivity.daySchedListAM.contains(ip)) {
                        // Reached only when day i has no PM entry. Then an AM entry on the next
                        // day clashes if it starts or ends at 4 or earlier. For example, Monday
                        // checks Tuesday's morning, where a 3 AM start gives 3 <= 4, which is a
                        // clash.
                        Log.d("BDCheckOverlap", "Checking daySchedListAM...");
                        if (cActivity.startHourSchedListAM.get(cActivity.daySchedListAM.indexOf(ip)) != null) {
                            if (cActivity.startHourSchedListAM.get(cActivity.daySchedListAM.indexOf(ip)) <= 4) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;

                            }
                        }
                        if (cActivity.endHourSchedListAM.get(cActivity.daySchedListAM.indexOf(ip)) != null) {
                            if (cActivity.endHourSchedListAM.get(cActivity.daySchedListAM.indexOf(ip)) <= 4) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;
                            }
                        }
                    } else {
                        Log.d("BDCheckOverlap", "Overlap... FALSE!");
                    }
                    break;
                }
            //9pm-6am
            case 4:
                Log.d("BDCheckOverlap", "Night 2 Template chosen for reference...");
                // Same night checks as Template 4, with 9 as the PM bound and 6 as the
                // next-morning bound, for 9 PM - 6 AM.
                if (!cActivity.daySchedListAM.isEmpty() && !cActivity.daySchedListPM.isEmpty()) {
                    int ip = 0;
                    ip = i + 1;
                    if (ip == 7)
                        ip = 0;
                    Log.d("BDCheckOverlap", "Index is: " + ip);
                    if (cActivity.daySchedListPM.contains(i)) {
                        Log.d("BDCheckOverlap", "Checking daySchedListPM...");
                        if (cActivity.startHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) != null) {
                            if (cActivity.startHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) >= 9) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;
                            } else {
                                if (cActivity.endHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) == null) {
                                    Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                    overlapStatus = true;
                                }
                            }
                        }
                        if (cActivity.endHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) != null) {
                            if (cActivity.endHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) >= 9) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;
                            }
                        }
                    } else if (cActivity.daySchedListAM.contains(ip)) {
                        Log.d("BDCheckOverlap", "Checking daySchedListAM...");
                        if (cActivity.startHourSchedListAM.get(cActivity.daySchedListAM.indexOf(ip)) != null) {
                            if (cActivity.startHourSchedListAM.get(cActivity.daySchedListAM.indexOf(ip)) <= 6) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;

                            }
                        }
                        if (cActivity.endHourSchedListAM.get(cActivity.daySchedListAM.indexOf(ip)) != null) {
                            if (cActivity.endHourSchedListAM.get(cActivity.daySchedListAM.indexOf(ip)) <= 6) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;
                            }
                        }
                    } else {
                        Log.d("BDCheckOverlap", "Overlap... FALSE!");
                    }
                    break;
                }
            //10pm-7am
            case 5:
                Log.d("BDCheckOverlap", "Night 3 Template chosen for reference...");
                // Same night checks with 10 and 7 for Template 6 (10 PM - 7 AM). The next day
                // wraps from 6 to 0 as in the other night cases.
                if (!cActivity.daySchedListAM.isEmpty() && !cActivity.daySchedListPM.isEmpty()) {
                    int ip = 0;
                    ip = i + 1;
                    if (ip == 7)
                        ip = 0;
                    Log.d("BDCheckOverlap", "Index is: " + ip);
                    if (cActivity.daySchedListPM.contains(i)) {
                        Log.d("BDCheckOverlap", "Checking daySchedListPM...");
                        if (cActivity.startHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) != null) {
                            if (cActivity.startHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) >= 10) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;
                            } else {
                                if (cActivity.endHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) == null) {
                                    Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                    overlapStatus = true;
                                }
                            }
                        }
                        if (cActivity.endHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) != null) {
                            if (cActivity.endHourSchedListPM.get(cActivity.daySchedListPM.indexOf(i)) >= 10) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;
                            }
                        }
                    } else if (cActivity.daySchedListAM.contains(ip)) {
                        Log.d("BDCheckOverlap", "Checking daySchedListAM...");
                        if (cActivity.startHourSchedListAM.get(cActivity.daySchedListAM.indexOf(ip)) != null) {
                            if (cActivity.startHourSchedListAM.get(cActivity.daySchedListAM.indexOf(ip)) <= 7) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;

                            }
                        }
                        if (cActivity.endHourSchedListAM.get(cActivity.daySchedListAM.indexOf(ip)) != null) {
                            if (cActivity.endHourSchedListAM.get(cActivity.daySchedListAM.indexOf(ip)) <= 7) {
                                Log.d("BDCheckOverlap", "PM Overlap... TRUE!");
                                overlapStatus = true;
                            }
                        }
                    } else {
                        Log.d("BDCheckOverlap", "Overlap... FALSE!");
                    }
                }
        }

        // A clash greys the button and makes it unclickable so it cannot be selected. Otherwise
        // the button gets the unselected look and is made clickable again, which undoes a greyed
        // state left by an earlier template.
        if (overlapStatus) {
            b.setBackgroundColor(Color.rgb(172, 172, 172));
            b.setTextColor(Color.WHITE);
            b.setClickable(false);
        } else {
            b.setBackgroundColor(Color.TRANSPARENT);
            b.setTextColor(getResources().getColor(R.color.buddee_blue));
            b.setClickable(true);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Stretches the dialog window to the full screen each time it starts. It is guarded
            // because getDialog() is null when the fragment is not shown as a dialog.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }

    }
}
