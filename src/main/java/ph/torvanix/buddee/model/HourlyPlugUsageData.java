/*
 * Realm-stored hourly usage record that ties a serial to a date value, a power consumption and a
 * cost, and is looked up by its string key.
 */
package ph.torvanix.buddee.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Hourly data model
 */

public class HourlyPlugUsageData extends RealmObject {
    private String serial;
    private long date;  //date
    private double power_consumption; //power_consumption
    private double cost;  //cost data

    /**
     * The key is unique across stored hourly records. Serial and date are ordinary fields, so
     * nothing here forces the key to match them, and two records with the same serial and date
     * stay distinct if their keys differ.
     */
    @PrimaryKey
    private String key;

    public HourlyPlugUsageData() {
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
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
}
