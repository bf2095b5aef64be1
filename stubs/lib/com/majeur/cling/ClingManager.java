// Stand-in for com.majeur.cling's ClingManager (tutorial overlay library, not served): the app only
// creates one for its activity; it keeps the activity and shows nothing.
package com.majeur.cling;

import android.content.Context;

public class ClingManager {

    private final Context mContext;

    public ClingManager(Context context) {
        mContext = context;
    }
}
