/*
 * Plain, non-persisted holder for one schedule row: icon, name, start time, end time and status.
 */
package ph.torvanix.buddee.model;

public class ScheduleListModel {
    String name;
    String startTime;
    String endTime;
    Integer templateicon;
    String status;


    /**
     * Status is not set here, so getSchedStatus returns null unless same-package code assigns the
     * field.
     */
    public ScheduleListModel(Integer templateicon, String schedName, String startTime, String endTime) {
        this.templateicon = templateicon;
        this.name = schedName;
        this.startTime = startTime;
        this.endTime = endTime;
    }


    /**
     * Unboxes the stored Integer, so a null icon passed to the constructor throws
     * NullPointerException here.
     */
    public int getTemplateIcon() {
        return templateicon;
    }

    public String getSchedName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getSchedStatus() {
        return status;
    }
}
