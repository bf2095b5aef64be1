/*
 * Dialog fragment offering to buy a plug. Buy Now logs an analytics event, passes the shop Uri to
 * the host activity, opens it with ACTION_VIEW and dismisses. The host must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package ph.torvanix.buddee.buynow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

import ph.torvanix.buddee.R;

/** "Buy a plug" prompt: "Buy Now" opens the shop page, "Maybe later" closes it. */
public class BuyNow extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    public BuyNow() {
    }

    /**
     * Takes no arguments; the shop URL comes from a string resource at click time.
     */
    public static BuyNow newInstance() {
        return new BuyNow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_now, container, false);
        Button buy = view.findViewById(R.id.btnBuyNow);
        Button later = view.findViewById(R.id.btnLater);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same event name goes both to logcat and to Firebase Analytics.
                Log.d("EventTracker", "tapped_buy_now");
                FirebaseAnalytics.getInstance(getContext()).logEvent("tapped_buy_now", null);
                Uri shop = Uri.parse(getString(R.string.url_buy_now));
                // Guards against a click that arrives after onDetach has cleared the listener.
                if (mListener != null) {
                    mListener.onFragmentInteraction(shop);
                }
                // The Uri is opened by whatever app handles ACTION_VIEW for it, independent of the
                // host's callback.
                startActivity(new Intent(Intent.ACTION_VIEW, shop));
                dismiss();
            }
        });
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the listener fail fast with a RuntimeException when
        // attached.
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
        // Drops the reference so the fragment does not hold a detached activity.
        mListener = null;
    }

    /**
     * Lets the host learn which Uri the dialog is opening.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
