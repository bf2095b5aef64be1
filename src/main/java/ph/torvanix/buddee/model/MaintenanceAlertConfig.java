/*
 * Realm object that stores one maintenance alert setting per device: a frequency string, a start
 * date and a status.
 */
package ph.torvanix.buddee.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;

public class MaintenanceAlertConfig extends RealmObject {
	/**
	 * With both annotations the device ID must be non-null and unique, so saving a second config
	 * for the same device cannot add a new row beside the first.
	 */
	@PrimaryKey
	@Required
	private String deviceId;
	
	private String frequency;
	private Date startdate;
	private String status;
	
	public MaintenanceAlertConfig() {
		
	}

	public String getDeviceId() {
		return deviceId;
	}

	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
	
	public String getFrequency() {
		return frequency;
	}
	
	public void setStartdate(Date startdate) {
		this.startdate = startdate;
	}
	
	public Date getStartdate() {
		return startdate;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getStatus() {
		return status;
	}
}
