/*
 * Realm object that links a pin string to a device serial. It has no primary key, so the same pair
 * can be stored more than once.
 */
package ph.torvanix.buddee.model;

import io.realm.RealmObject;

public class PlugPins extends RealmObject {
    private String pin;
    private String serial;

    public PlugPins(){

    }


    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPin() {
        return pin;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }
}
