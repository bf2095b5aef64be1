/*
 * Stores one week's usage total for a plug in Realm: the key it is stored under, a long date,
 * power consumption and cost as doubles, and the week label and serial as strings.
 */
package ph.torvanix.buddee.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class WeeklyPlugUsageData extends RealmObject {

    /**
     * Realm keeps this key unique among stored weekly rows, so two rows cannot share it.
     */
    @PrimaryKey
    private String key;
    /**
     * Held as a long, separate from the String week label, so each one must be set on its own.
     */
    private long date;
    private double power_consumption;
    private double cost;
    private String week;
    private String serial;

    public String getSerial() {
        return this.serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getWeek() {
        return this.week;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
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
