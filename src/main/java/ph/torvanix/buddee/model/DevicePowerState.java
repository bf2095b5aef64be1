/*
 * Realm object that pairs a power state string with the date it was added. It declares no primary
 * key, so repeated identical entries can be stored side by side.
 */
package ph.torvanix.buddee.model;

import io.realm.RealmObject;

import java.util.Date;

public class DevicePowerState extends RealmObject {
    private Date dataAdded;
    private String powerState;


    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    public Date getDataAdded() {
        return dataAdded;
    }

    public void setDataAdded(Date dataAdded) {
        this.dataAdded = dataAdded;
    }
}
