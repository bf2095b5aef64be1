/*
 * Plain, non-persisted record that describes one device share: device name, user email, status,
 * and parent, child and device IDs, set at construction and read back through getters.
 */
package ph.torvanix.buddee.model;

public class SharedDeviceModel {
    String DeviceName;
    String UserEmail;
    String Status;
    String ParentID;
    String ChildID;
    String DeviceID;

    /**
     * All six parameters are Strings, so swapping two arguments compiles without complaint. The
     * argument order must match the field assignments below.
     */
    public SharedDeviceModel(String deviceName, String userEmail, String status, String mParentId, String mChildId, String mDeviceId){
        DeviceName = deviceName;
        UserEmail = userEmail;
        Status = status;
        ParentID = mParentId;
        ChildID = mChildId;
        DeviceID = mDeviceId;

    }

    public String getDeviceName() {
        return DeviceName;
    }

    public String getUserEmail() {
        return UserEmail;
    }

    public String getStatus() {
        return Status;
    }

    public String getParentID() {
        return ParentID;
    }

    public String getChildID() {
        return ChildID;
    }

    public String getDeviceID() {
        return DeviceID;
    }
}
