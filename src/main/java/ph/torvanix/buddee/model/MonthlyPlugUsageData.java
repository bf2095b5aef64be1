/*
 * Realm-stored monthly usage record that carries a serial, a month label, a date value, a power
 * consumption and a cost, and is identified by a string key.
 */
package ph.torvanix.buddee.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Monthly data model
 */

public class MonthlyPlugUsageData extends RealmObject {
    private String serial;
    /**
     * The month is held as text beside the numeric date, and the two are set separately, so
     * nothing here keeps them in step.
     */
    private String month;
    private long date;  //date
    private double power_consumption; //power_consumption
    private double cost;  //cost data

    /**
     * The key is unique across stored monthly records. It is set independently of serial and
     * month, so this class places no constraint on their combination.
     */
    @PrimaryKey
    private String key;

    public MonthlyPlugUsageData() {
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getMonth() {
        return month;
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
