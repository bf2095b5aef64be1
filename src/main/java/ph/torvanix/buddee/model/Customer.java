/*
 * Holds the customer's profile as plain Realm-stored strings with getters and setters. DBManager
 * keeps a single row of it, and SplashScreen checks that row to decide whether a saved session can
 * skip log-in.
 */
package ph.torvanix.buddee.model;

import io.realm.RealmObject;

/**
 * The logged-in user's profile, as the server gives it at log-in. DBManager keeps one customer at
 * a time, so getCustomer() finds it.
 */
public class Customer extends RealmObject {
    /**
     * Every field is a string, including the id and the birthday, so callers compare and format
     * them as text.
     */
    private String customerId;
    private String firstname;
    private String lastname;
    private String name;
    private String birthday;
    private String gender;
    /**
     * Field names are the stored Realm schema, so renaming one changes the schema and requires a
     * migration or a fresh database.
     */
    private String mobile_number;
    private String email;
    private String password;

    public Customer() {
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The password can only be written through this class, because it has a setter and no getter.
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
