/*
 * Realm-stored usage reading of power consumption and cost, keyed by its date value.
 */
package ph.torvanix.buddee.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PlugUsageData extends RealmObject {


    /**
     * The date doubles as identity, so only one reading can exist per date value. A second reading
     * for the same date collides with the first instead of adding a row.
     */
    @PrimaryKey
    private long date;  //date
    private double power_consumption; //power_consumption
    private double cost;  //cost data

    public PlugUsageData(){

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
