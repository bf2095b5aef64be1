package ph.torvanix.buddee.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Model of a smart plug shared with other users.
 */

public class SharedSmartPlug extends RealmObject {

    //serial of the shared smart plug
    @PrimaryKey
    private String deviceSerial;

    /**
     * DeviceId has a field but no accessors here.
     */
    private String customerId;
    private String deviceId;


    public SharedSmartPlug() {

    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    /**
     * Package-private getters, so only classes in this package can read the serial and customer
     * id.
     */
    String getDeviceSerial() {
        return deviceSerial;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    String getCustomerId() {
        return customerId;
    }
}
