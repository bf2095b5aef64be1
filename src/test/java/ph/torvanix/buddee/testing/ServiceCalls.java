package ph.torvanix.buddee.testing;

import org.robolectric.util.ReflectionHelpers;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/** The app's cloud calls (Services.ServiceClient's OkHttp client) still under way. */
public final class ServiceCalls {

    /**
     * True when no call is queued or running: every answer has been handed to its callback, which
     * posts to the main looper, so idle it once more after this holds.
     */
    public static boolean none() {
        OkHttpClient client = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                ServiceCalls.class.getClassLoader(), "ph.torvanix.buddee.Services.ServiceClient"), "client");
        Dispatcher d = client.dispatcher();
        return d.runningCallsCount() == 0 && d.queuedCallsCount() == 0;
    }

    private ServiceCalls() {
    }
}
