/*
 * Shows the help layout and does nothing beyond inflating it in onCreate.
 */
package ph.torvanix.buddee.setup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ph.torvanix.buddee.R;

public class ViewHelp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_help);
    }
}
