/*
 * A dialog offers three choices: add a schedule from a template, build a custom schedule, or
 * cancel. The host context must implement OnFragmentInteractionListener; it is captured in
 * onAttach and cleared in onDetach. onViewCreated wires the three buttons. Each button first
 * dismisses this dialog. The two add buttons then record the tap in logcat and Firebase Analytics
 * and open the next dialog on the same fragment manager: ScheduleListFragment for a template, or
 * EditScheduleFragment for a custom schedule.
 */
package ph.torvanix.buddee.sched;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

import ph.torvanix.buddee.R;

public class AddSchedulePrompt extends DialogFragment {
    private OnFragmentInteractionListener mListener;

    public AddSchedulePrompt() {
        // Required empty public constructor
    }


    /**
     * Gives the fragment an empty argument bundle, so getArguments() returns a bundle rather than
     * null when onCreate calls it.
     */
    public static AddSchedulePrompt newInstance() {
        AddSchedulePrompt fragment = new AddSchedulePrompt();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the dialog framework adds the returned view to its own
        // container.
        View rootview = inflater.inflate(R.layout.fragment_add_schedule_prompt, container, false);
        return rootview;
    }

    /**
     * Forwards the Uri only while attached; before onAttach and after onDetach mListener is null,
     * so the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the interface fails at once with a RuntimeException that
        // names the host.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button template    = (Button) view.findViewById(R.id.btnAddTemplate);
        final Button custom      = (Button) view.findViewById(R.id.btnCustomize);
        Button cancel   = (Button) view.findViewById(R.id.btnCancel);
        final ScheduleActivity parent = (ScheduleActivity) getActivity();

        template.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The prompt closes before the template list opens, so only one dialog is showing
                // at a time.
                getDialog().dismiss();
                Log.d("EventTracker","tapped_add_template");
                // The same event name goes to logcat under the EventTracker tag and to Firebase
                // Analytics, with no extra parameters.
                FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_add_template",null);
                FragmentManager fm = getFragmentManager();
                ScheduleListFragment slf = ScheduleListFragment.newInstance();
                slf.show(fm,"test");
            }
        });
        custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                Log.d("EventTracker","tapped_add_custom");
                FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_add_custom",null);
                FragmentManager fm = getFragmentManager();
                // The edit dialog starts from the fixed string shown here, not from any value
                // taken from this prompt.
                EditScheduleFragment slf = EditScheduleFragment.newInstance("Some Title");
                slf.show(fm,"test");

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the dialog; it logs no event and calls no listener.
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference lets onButtonPressed become a no-op once the fragment has
        // left its activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
