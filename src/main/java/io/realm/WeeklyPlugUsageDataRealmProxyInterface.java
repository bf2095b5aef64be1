/*
 * Realm accessor pairs for a weekly usage record: week, serial and key as Strings,
 * power_consumption and cost as doubles, and date as a long.
 */
package io.realm;

public interface WeeklyPlugUsageDataRealmProxyInterface {
    public String realmGet$week();
    public double realmGet$power_consumption();
    public long realmGet$date();
    public double realmGet$cost();
    public String realmGet$serial();
    public String realmGet$key();
    public void realmSet$week(String value);
    public void realmSet$power_consumption(double value);
    public void realmSet$date(long value);
    public void realmSet$cost(double value);
    public void realmSet$serial(String value);
    public void realmSet$key(String value);
}
