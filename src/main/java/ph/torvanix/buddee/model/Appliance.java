/*
 * Realm model for the appliance plugged into a smart plug: six plain fields with getters and
 * setters. It has no primary key, so each stored Appliance is a separate row.
 */
package ph.torvanix.buddee.model;

import io.realm.RealmObject;
import java.util.Date;

/**
 * The appliance plugged into a smart plug (linked from SmartPlug); no primary key, each plug has
 * its own.
 */
public class Appliance extends RealmObject {
    /**
     * Name of the appliance; it may be null.
     */
    private String applianceName;
    private String applianceType;
    private String brand;
    private String model;
    private String misc;
    /**
     * It may be null when no purchase date is known.
     */
    private Date purchaseDate;

    /**
     * Realm requires a public no-argument constructor to create its managed objects.
     */
    public Appliance() {
    }

    public String getApplianceName() {
        return applianceName;
    }

    /**
     * On a managed Realm object, this and the other setters must be called inside a write
     * transaction.
     */
    public void setApplianceName(String applianceName) {
        this.applianceName = applianceName;
    }

    public String getApplianceType() {
        return applianceType;
    }

    public void setApplianceType(String applianceType) {
        this.applianceType = applianceType;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getMisc() {
        return misc;
    }

    public void setMisc(String misc) {
        this.misc = misc;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    /**
     * The Date is stored by Realm as given; a null value clears it.
     */
    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }
}
