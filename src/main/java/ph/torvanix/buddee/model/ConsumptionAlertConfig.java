/*
 * Holds one plug's consumption alert setting as Realm-stored strings. ConsumptionAlert creates and
 * updates the row, first with status "OFF" and then with the user's choice, and reads it back to
 * fill its form.
 */
package ph.torvanix.buddee.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * A plug's consumption alert setting, one per plug: deviceId is the primary key, so storing it
 * again replaces it.
 */
public class ConsumptionAlertConfig extends RealmObject {
    /**
     * The row is looked up by this id, and a second row with the same id replaces the first rather
     * than being added.
     */
    @PrimaryKey
    @Required
    private String deviceId;
    private String frequency;
    /**
     * ConsumptionAlert writes either "OFF" or "ON" here.
     */
    private String status;
    /**
     * The limit is kept as the trimmed text the user typed, not as a number, so any parsing is up
     * to the reader.
     */
    private String threshold;
    private String unit;

    public ConsumptionAlertConfig() {
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getThreshold() {
        return threshold;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
