// Stand-in for im.delight.android.location.SimpleLocation (location helper, not served), over
// android.location: whether a location provider is on, and the newest last known fix of the
// providers (0 when there is none, as no updates are ever requested).
package im.delight.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class SimpleLocation {

    private final LocationManager mLocationManager;

    public SimpleLocation(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean hasLocationEnabled() {
        return isEnabled(LocationManager.GPS_PROVIDER) || isEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public double getLatitude() {
        Location location = lastKnown();
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        Location location = lastKnown();
        return location == null ? 0 : location.getLongitude();
    }

    private boolean isEnabled(String provider) {
        try {
            return mLocationManager != null && mLocationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    private Location lastKnown() {
        if (mLocationManager == null) return null;
        Location newest = null;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
            try {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for this provider, or no such provider
            }
        }
        return newest;
    }
}
