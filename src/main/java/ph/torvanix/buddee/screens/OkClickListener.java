/*
 * Click handler that logs the tap and dismisses the alert dialog held by the PlugDetailsActivity
 * passed to its constructor.
 */
package ph.torvanix.buddee.screens;

import android.util.Log;
import android.view.View;

class OkClickListener implements View.OnClickListener
{
    final PlugDetailsActivity outer;
    OkClickListener(PlugDetailsActivity b)
    {
        super();
        this.outer = b;
    }
    public void onClick(View v)
    {
        Log.d("test", "OK CLICKED");
        outer.alertDialog.dismiss();
    }
}
