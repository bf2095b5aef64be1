/*
 * Covers the screen with the plug-tile tutorial. Its root swallows taps, so nothing underneath
 * reacts. "Got it" logs an event and pops the back stack. The listener can come from the host
 * activity or, failing that, from a parent fragment.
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
 * Overlay that explains the plug tile: tap for the plug's details panel, press and hold to switch
 * it. "Got it" closes it.
 */
public class PlugDetailsTutorial extends Fragment {

    /**
     * Holds the activity or parent fragment that onAttach found, and is cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public PlugDetailsTutorial() {
    }

    public static PlugDetailsTutorial newInstance() {
        return new PlugDetailsTutorial();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plug_details_tutorial, container, false);
        Log.d("PageTracker", "Tutorial_PlugDetails_Page");
        // The screen view is logged each time the view is created, including re-creation after a
        // configuration change.
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Tutorial_PlugDetails_Page", "Tutorial_PlugDetails");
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
                Log.d("EventTracker", "tapped_tutorial_plug_details_done");
                // Unlike AddPlugTutorial, this handler writes no preference, so this class records
                // nothing about the tutorial being done.
                FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_tutorial_plug_details_done", null);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    // With an empty back stack, the overlay stays on screen after the tap.
                    fm.popBackStack();
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is checked first. A parent fragment is used only when the activity does not
        // implement the listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else if (getParentFragment() instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getParentFragment();
        } else {
            // When neither the activity nor a parent fragment implements the listener, attaching
            // fails with this exception.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
