package ph.torvanix.buddee.tutorial;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Tutorial overlay of the schedule screens. The screens only implement its listener; nothing
 * shows the overlay (their AddFragment has no caller).
 */
public class AddScheduleTutorial extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
