/*
 * Shows a tutorial overlay page and reports both the screen and the tap on its button to Firebase
 * Analytics. The button pops the activity's fragment back stack and clears a "hasRemote" flag kept
 * in shared preferences. The host must implement OnFragmentInteractionListener, which onAttach
 * enforces and onDetach releases. The button handler also casts the host activity to MainActivity.
 */
package ph.torvanix.buddee.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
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

import ph.torvanix.buddee.MainActivity;
import ph.torvanix.buddee.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link OnOffTutorial#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OnOffTutorial extends Fragment {
    Button btnGotit;
    public static final String PREF_COUNTER = "ph.torvanix.counter";
    public OnOffTutorial() {
        // Required empty public constructor
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment OnOffTutorial.
     */
    public static OnOffTutorial newInstance() {
        // The bundle carries no values, so an instance made here differs from one made by the
        // constructor only in having an arguments object.
        OnOffTutorial fragment = new OnOffTutorial();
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
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_on_off_tutorial, container, false);
        String screeName = "Tutorial_ControlPlug_Page";
        Log.d("PageTracker", screeName);
        // getContext and getActivity are non-null here because onCreateView runs while the
        // fragment is attached.
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(),screeName,"Tutorial_ControlPlug");
        // Swallow taps on the tutorial overlay
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        btnGotit =  view.findViewById(R.id.btnGotit);

        btnGotit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = "tapped_tutorial_ctrl_plug_done";
                Log.d("EventTracker", message);
                //Set Analytics
                FirebaseAnalytics.getInstance(getContext()).logEvent(message,null);
                FragmentManager fm = getActivity().getSupportFragmentManager();

                // Pops one entry only when one exists. popBackStack is asynchronous, so the pop
                // takes effect after this handler returns.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }

                // Clear the pending remote prompt flag
                SharedPreferences prefs = ((MainActivity)getActivity()).getSharedPreferences(PREF_COUNTER, 0);
                // The flag is rewritten only when it is true, so a missing key or a false value
                // leaves preferences untouched. apply writes to disk asynchronously.
                if (prefs.getBoolean("hasRemote",false)){

                    Log.d("BDRemotePrompt","Your device has remote!");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("hasRemote",false);
                    editor.apply();
                }

            }
        });
        return view;
    }

    /**
     * Forwards to the host while attached. After onDetach the listener is null and the call does
     * nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface fails at attach time with a RuntimeException, not later
        // at a call site.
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
        mListener = null;
    }

    /**
     * Assigned only in onAttach and cleared in onDetach, so it is non-null exactly between those
     * two calls.
     */
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
