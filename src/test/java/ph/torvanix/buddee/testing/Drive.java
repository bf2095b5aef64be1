package ph.torvanix.buddee.testing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Drives screens under Robolectric while cloud answers arrive on OkHttp threads. */
public final class Drive {

    /** Idles the main looper until the condition holds; false after the timeout. */
    public static boolean until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** The next activity that the given one starts (waiting up to 20 s), or null. */
    public static Intent next(Activity from) throws InterruptedException {
        return next(from, 20000);
    }

    public static Intent next(Activity from, long timeoutMs) throws InterruptedException {
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** Creates, starts and resumes the activity that the intent names, as the host would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Opens the activity as a fresh start of that screen. */
    public static <T extends Activity> T start(Class<T> c) throws ClassNotFoundException {
        return open(new Intent(RuntimeEnvironment.getApplication(), c));
    }

    /** Waits for the activity to start the next one, checks its class and opens it. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        Intent next = next(from);
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next
                    + (next == null ? "; dialogs: " + dialogs() : ""));
        }
        return open(next);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Every text of the dialogs that are showing, one line each. */
    public static String dialogs() {
        StringBuilder b = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) texts(d.getWindow().getDecorView(), b);
        }
        return b.toString();
    }

    /** Waits until a showing dialog holds the text. */
    public static boolean dialogShows(String text) throws InterruptedException {
        return until(() -> dialogs().contains(text), 20000);
    }

    /** Presses the button with the given text in the showing dialogs. */
    public static void press(String buttonText) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && press(d.getWindow().getDecorView(), buttonText)) {
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no button " + buttonText + " in " + dialogs());
    }

    private static boolean press(View v, String text) {
        if (v instanceof android.widget.Button && v.isShown() && text.equalsIgnoreCase(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (press(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void texts(View v, StringBuilder b) {
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
        }
    }

    private Drive() {
    }
}
