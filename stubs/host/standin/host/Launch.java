/*
 * The host's part of a start (not a test): Robolectric plays the Android host that launches the
 * app's launcher activity, with the stand-in cloud running, and prints what the screen shows.
 * Run by scripts/start.sh.
 */
package standin.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ph.torvanix.buddee.screens.SplashScreen;
import ph.torvanix.buddee.testing.CloudProcess;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        CloudProcess.ensureStarted();
        Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // Building the next screen leaves the previous activity resumed, since nothing
                // pauses or stops it; a real Android host pauses the previous activity before the
                // next one resumes.
                activity = Robolectric.buildActivity(screen, next).setup().get();
                i = 0;
                continue;
            }
            Thread.sleep(100);
        }
        System.out.println("Screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = "";
        if (v.getId() != View.NO_ID) {
            try {
                name = v.getResources().getResourceEntryName(v.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                // an id made at run time
            }
        }
        if (v instanceof TextView) {
            System.out.println(indent + v.getClass().getSimpleName() + " " + name + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
