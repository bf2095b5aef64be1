/*
 * Realm-stored usage reading that holds a date value, a power consumption and a cost, each exposed
 * through a getter and a setter.
 */
package ph.torvanix.buddee.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DetailedPlugUsageData extends RealmObject {
    private long date;  //date
    private double power_consumption; //power_consumption
    private double cost;  //cost data
    /**
     * Identity comes from this string and not from the date, so several stored readings can share
     * one date. The constructor leaves it unset, so callers assign it before storing.
     */
    @PrimaryKey
    private String primaryKey;

    public DetailedPlugUsageData() {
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

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }
}
