/*
 * ScheduleByteArrayModel is a Realm record that holds a device's name and two byte arrays, one for
 * the AM schedule and one for the PM schedule, keyed by the device serial. The getters and setters
 * pass the array references in and out directly.
 */
package ph.torvanix.buddee.sched;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ScheduleByteArrayModel extends RealmObject{

    /**
     * Serial is the primary key, so Realm keeps at most one record for each serial.
     */
    @PrimaryKey
    String Serial;
    String DeviceName;
    byte[] AMschedule;
    byte[] PMschedule;

    public ScheduleByteArrayModel() {
    }

    /**
     * The argument order (AM, PM, name, serial) is the reverse of the field declaration order.
     */
    public ScheduleByteArrayModel(byte[] amSched, byte[] pMschedule, String deviceName, String serial) {
        AMschedule = amSched;
        PMschedule = pMschedule;
        DeviceName = deviceName;
        Serial = serial;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public String getSerial() {
        return Serial;
    }

    public byte[] getAmSched() {
        return AMschedule;
    }

    public byte[] getPMschedule() {
        return PMschedule;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public void setSerial(String serial) {
        Serial = serial;
    }

    public void setAMschedule(byte[] AMschedule) {
        this.AMschedule = AMschedule;
    }

    public void setPMschedule(byte[] PMschedule) {
        this.PMschedule = PMschedule;
    }
}
