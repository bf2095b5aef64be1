package ph.torvanix.buddee.model;

import io.realm.RealmObject;

/**
 * A log of a plug unlinked from the account: who, which serial, and when. No primary key, the same
 * serial may be logged twice.
 */
public class DeletedPlug extends RealmObject {
    private String userid;
    private String plugserial;
    private String date_updated;
    private String time_updated;

    public DeletedPlug() {
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setPlugserial(String plugserial) {
        this.plugserial = plugserial;
    }

    public void setDate_updated(String date_updated) {
        this.date_updated = date_updated;
    }

    public void setTime_updated(String time_updated) {
        this.time_updated = time_updated;
    }
}
