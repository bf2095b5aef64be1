/*
 * Covers the screen with the add-plug tutorial. Its root swallows taps, so nothing underneath
 * reacts. "Got it" logs an event, sets "addPlugTutorialTrigger" to false in the PREF_COUNTER
 * preferences, and pops the back stack. The host activity must implement
 * OnFragmentInteractionListener, or attaching throws.
 */
package ph.torvanix.buddee.tutorial;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

import ph.torvanix.buddee.R;

/**
 * Overlay shown to a user without plugs: points at the add-plug button. "Got it" closes it and
 * marks the add-plug tutorial as done (pref "addPlugTutorialTrigger").
 */
public class AddPlugTutorial extends Fragment {
    /**
     * This is the preferences file name that "addPlugTutorialTrigger" is written to.
     */
    public static final String PREF_COUNTER = "ph.torvanix.counter";

    private OnFragmentInteractionListener mListener;

    public AddPlugTutorial() {
    }

    public static AddPlugTutorial newInstance() {
        return new AddPlugTutorial();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_plug_tutorial, container, false);
        Log.d("PageTracker", "Tutorial_AddPlug_Page");
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Tutorial_AddPlug_Page", "Tutorial_AddPlug");
        // Swallow taps on the tutorial overlay
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        Button btnGotit = view.findViewById(R.id.btnGotit);
        btnGotit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EventTracker", "tapped_tutorial_add_plug_done");
                FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_tutorial_add_plug_done", null);
                // The flag is written before popping, so it is recorded even when there is nothing
                // to pop.
                getActivity().getSharedPreferences(PREF_COUNTER, Context.MODE_PRIVATE).edit()
                        .putBoolean("addPlugTutorialTrigger", false).apply();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The overlay closes only if it was added to the back stack. Otherwise this tap
                // only records the flag.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the activity is accepted as the listener, so nesting this fragment inside another
        // fragment throws here.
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
        // The listener reference is dropped on detach so the fragment does not hold on to the
        // activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
