/*
 * Declares Realm realmGet$ and realmSet$ accessors for a SchedModel record: one int getter and
 * setter pair for each of eight fields, the start and end hour, minute, ampm and day.
 */
package io.realm;

public interface SchedModelRealmProxyInterface {
    public int realmGet$start_hour();
    public int realmGet$start_minute();
    public int realmGet$start_ampm();
    public int realmGet$end_hour();
    public int realmGet$end_minute();
    public int realmGet$end_ampm();
    public int realmGet$start_day();
    public int realmGet$end_day();
    public void realmSet$start_hour(int value);
    public void realmSet$start_minute(int value);
    public void realmSet$start_ampm(int value);
    public void realmSet$end_hour(int value);
    public void realmSet$end_minute(int value);
    public void realmSet$end_ampm(int value);
    public void realmSet$start_day(int value);
    public void realmSet$end_day(int value);
}
