/*
 * Holds one plug's reading for one day: energy used and cost, with the day as epoch milliseconds.
 * The string key is the primary key, so storing a reading again under the same key replaces it
 * instead of duplicating it.
 */
package ph.torvanix.buddee.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A plug's daily reading (date in epoch ms); key is the serial, "--" and the date, as for the
 * other granularities.
 */
public class DailyPlugUsageData extends RealmObject {
    private String serial;
    /**
     * Epoch milliseconds, so two readings of the same day must carry the same instant to share a
     * key.
     */
    private long date;
    private double power_consumption;
    private double cost;
    /**
     * Realm enforces that this key is unique, and the serial and date fields are kept separately
     * from it.
     */
    @PrimaryKey
    private String key;

    public DailyPlugUsageData() {
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public double getPower_consumption() {
        return power_consumption;
    }

    public void setPower_consumption(double power_consumption) {
        this.power_consumption = power_consumption;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
