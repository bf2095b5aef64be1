/*
 * Realm accessor pairs for a record with String DeviceName and Serial fields, plus byte-array
 * AMschedule and PMschedule fields.
 */
package io.realm;

public interface ScheduleByteArrayModelRealmProxyInterface {
    public String realmGet$DeviceName();
    public String realmGet$Serial();
    public byte[] realmGet$AMschedule();
    public byte[] realmGet$PMschedule();
    public void realmSet$DeviceName(String value);
    public void realmSet$Serial(String value);
    public void realmSet$AMschedule(byte[] value);
    public void realmSet$PMschedule(byte[] value);
}
