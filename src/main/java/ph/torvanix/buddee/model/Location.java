/*
 * Realm object that groups the name and address parts of a place as five independent strings.
 */
package ph.torvanix.buddee.model;

import io.realm.RealmObject;

/**
 * With no primary key and no required fields, any field may stay null and identical locations can
 * be stored more than once. Realm needs the public no-argument constructor to build instances when
 * reading.
 */
public class Location extends RealmObject {
    private String name;
    private String address;
    private String city;
    private String street;
    private String province;

    public Location() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }
}
