package ph.torvanix.buddee;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

import io.realm.Realm;

import ph.torvanix.buddee.model.PlugPins;
import ph.torvanix.buddee.model.SmartPlug;

/**
 * Opens the local store before any screen or service touches DBManager, and keeps the PIN of each
 * plug the app has paired with in this run, so BLE reads and writes can be encrypted without
 * asking for it again.
 */
public class SmartCoolApplication extends Application {

    /** PINs by plug device id (the BLE address). */
    private final Map<String, String> pins = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }

    public synchronized void setPin(SmartPlug plug, String pin) {
        pins.put(plug.getDeviceId(), pin);
    }

    /**
     * The PIN set in this run, else the one stored with the plug, else the one kept by serial in
     * the pin table (which outlives log-out).
     */
    public synchronized String getPin(SmartPlug plug) {
        String pin = pins.get(plug.getDeviceId());
        if (pin == null) {
            pin = plug.getPin();
        }
        if (pin == null) {
            PlugPins stored = DBManager.getInstance().getPin(plug.getDeviceSerial());
            pin = stored == null ? null : stored.getPin();
        }
        return pin;
    }
}
