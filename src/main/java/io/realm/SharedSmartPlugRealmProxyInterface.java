/*
 * Realm accessor pairs for a record of three Strings: deviceId, deviceSerial and customerId, which
 * is a String here.
 */
package io.realm;

public interface SharedSmartPlugRealmProxyInterface {
    public String realmGet$deviceId();
    public String realmGet$deviceSerial();
    public String realmGet$customerId();
    public void realmSet$deviceId(String value);
    public void realmSet$deviceSerial(String value);
    public void realmSet$customerId(String value);
}
