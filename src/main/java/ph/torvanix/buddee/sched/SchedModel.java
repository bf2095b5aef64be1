/*
 * SchedModel is a Realm record for one schedule window. It stores a start and an end, each as four
 * ints: day, hour, minute and an am/pm value. Values are stored exactly as given; nothing here
 * checks ranges or converts the 12-hour form. The same eight fields can be reached two ways:
 * through the plain getters and setters, and through the realmGet$/realmSet$ pairs required by
 * SchedModelRealmProxyInterface. In this class both paths read and write the same fields directly.
 * toString prints all eight values.
 */
package ph.torvanix.buddee.sched;

import io.realm.RealmObject;
import io.realm.SchedModelRealmProxyInterface;

public class SchedModel extends RealmObject implements SchedModelRealmProxyInterface {
    /**
     * Hour and minute are stored separately from start_ampm, so a full start time needs all three
     * fields read together.
     */
    int start_hour;
    int start_minute;
    int start_day;
    int start_ampm;
    int end_hour;
    int end_minute;
    int end_day;
    int end_ampm;

    /**
     * Realm needs a public no-argument constructor for RealmObject subclasses; a record built this
     * way has all eight fields set to 0.
     */
    public SchedModel() {
    }

    /**
     * The arguments come in the order day, hour, minute, am/pm for the start, then the same order
     * for the end. For example, (1, 9, 30, 0, 1, 5, 0, 1) sets start_day 1, start_hour 9,
     * start_minute 30, start_ampm 0 and end_day 1, end_hour 5, end_minute 0, end_ampm 1.
     */
    public SchedModel(int start_day,int start_hour,int start_minute,int start_ampm ,int end_day, int end_hour, int end_minute, int end_ampm) {
        this.start_hour     = start_hour;
        this.start_minute   = start_minute;
        this.start_day      = start_day;
        this.start_ampm     = start_ampm;
        this.end_hour       = end_hour;
        this.end_minute     = end_minute;
        this.end_day        = end_day;
        this.end_ampm       = end_ampm;
    }

    public int getStart_hour() {
        return start_hour;
    }

    public int getStart_minute() {
        return start_minute;
    }

    public int getStart_day() {
        return start_day;
    }

    public int getStart_ampm() {
        return start_ampm;
    }

    public int getEnd_hour() {
        return end_hour;
    }

    public int getEnd_minute() {
        return end_minute;
    }

    public int getEnd_day() {
        return end_day;
    }

    public int getEnd_ampm() {
        return end_ampm;
    }

    /**
     * The setters store any int as given; a value such as 13 for an hour or 2 for am/pm is kept
     * unchanged.
     */
    public void setStart_hour(int start_hour) {
        this.start_hour = start_hour;
    }

    public void setStart_minute(int start_minute) {
        this.start_minute = start_minute;
    }

    public void setStart_day(int start_day) {
        this.start_day = start_day;
    }

    public void setStart_ampm(int start_ampm) {
        this.start_ampm = start_ampm;
    }

    public void setEnd_hour(int end_hour) {
        this.end_hour = end_hour;
    }

    public void setEnd_minute(int end_minute) {
        this.end_minute = end_minute;
    }

    public void setEnd_day(int end_day) {
        this.end_day = end_day;
    }

    public void setEnd_ampm(int end_ampm) {
        this.end_ampm = end_ampm;
    }

    // Realm's field accessors, which EditScheduleFragment calls directly.
    public int realmGet$start_hour() {
        return start_hour;
    }

    public int realmGet$start_minute() {
        return start_minute;
    }

    public int realmGet$start_ampm() {
        return start_ampm;
    }

    public int realmGet$end_hour() {
        return end_hour;
    }

    public int realmGet$end_minute() {
        return end_minute;
    }

    public int realmGet$end_ampm() {
        return end_ampm;
    }

    public int realmGet$start_day() {
        return start_day;
    }

    public int realmGet$end_day() {
        return end_day;
    }

    /**
     * Writes the same field as setStart_hour, so a value set through either path is returned by
     * both getStart_hour and realmGet$start_hour.
     */
    public void realmSet$start_hour(int value) {
        start_hour = value;
    }

    public void realmSet$start_minute(int value) {
        start_minute = value;
    }

    public void realmSet$start_ampm(int value) {
        start_ampm = value;
    }

    public void realmSet$end_hour(int value) {
        end_hour = value;
    }

    public void realmSet$end_minute(int value) {
        end_minute = value;
    }

    public void realmSet$end_ampm(int value) {
        end_ampm = value;
    }

    public void realmSet$start_day(int value) {
        start_day = value;
    }

    public void realmSet$end_day(int value) {
        end_day = value;
    }

    /**
     * Prints the fields in the order start hour, minute, day, am/pm, then the same for the end;
     * this differs from the constructor's argument order.
     */
    @Override
    public String toString() {
        return "SchedModel{" +
                "start_hour=" + start_hour +
                ", start_minute=" + start_minute +
                ", start_day=" + start_day +
                ", start_ampm=" + start_ampm +
                ", end_hour=" + end_hour +
                ", end_minute=" + end_minute +
                ", end_day=" + end_day +
                ", end_ampm=" + end_ampm +
                '}';
    }
}
