package ph.torvanix.buddee.sched;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Realm row for one device schedule, keyed by schedid. Each weekday field is 1 if the schedule
 * runs that day and 0 if not.
 */
public class NewSchedModel extends RealmObject {
    @PrimaryKey
    int schedid;
    String serial;
    long start_time;//start day & time in ms
    long end_time;//end day & time in ms
    String str_start;//string representation of original start time  (HH:mm:ss) based on 24 hr format
    String str_end;//string representation of original end time (HH:mm:ss) based on 24 hr format
    String am_schedule,pm_schedule;//am and pm schedule
    int monday,tuesday,wednesday,thursday,friday,saturday,sunday;

    public NewSchedModel() {
        monday = 0;
        tuesday = 0;
        wednesday = 0;
        thursday = 0;
        friday = 0;
        saturday = 0;
        sunday = 0;
    }

    /**
     * Constructor for reconstructing this model from database
     * @param _schedid schedule id
     * @param _serial device serial no.
     * @param _start the start time in HH:mm:ss format. Used to construct Date
     * @param _end the end time in HH:mm:ss format. Used to construct Date
     * @param _days comma separated day names
     * @param _am am schedule
     * @param _pm pm schedule
     */
    public NewSchedModel(int _schedid, String _serial,String _start,String _end, String _days,String _am,String _pm) {
        monday = 0;
        tuesday = 0;
        wednesday = 0;
        thursday = 0;
        friday = 0;
        saturday = 0;
        sunday = 0;
        serial  =   _serial;
        schedid = _schedid;
        start_time = getStart_time();
        end_time = getEnd_time();
        str_start = _start;
        str_end = _end;
        am_schedule = _am;
        pm_schedule = _pm;
        String[] days_arr;
        // Day names must match exactly apart from case. A split entry with spaces around it, such
        // as " monday", or an unknown name sets no day. A null _days throws.
        days_arr = _days.split(",");

        for(String i: days_arr){

            if(i.equalsIgnoreCase("sunday")){
                sunday = 1;
            }
            if(i.equalsIgnoreCase("monday")){
                monday = 1;
            }
            if(i.equalsIgnoreCase("tuesday")){
                tuesday = 1;
            }
            if(i.equalsIgnoreCase("wednesday")){
                wednesday = 1;
            }
            if(i.equalsIgnoreCase("thursday")){
                thursday = 1;
            }
            if(i.equalsIgnoreCase("friday")){
                friday = 1;
            }
            if(i.equalsIgnoreCase("saturday")){
                saturday =  1;
            }
        }


        // Only the time of day is parsed, so the date part falls on the formatter's base day in
        // the default time zone. The two values are only meaningful relative to each other.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        try {
            Date sdate = sdf.parse(_start);
            Date edate = sdf.parse(_end);
            Timestamp start= new Timestamp(sdate.getTime());
            Timestamp end = new Timestamp((edate.getTime()));
            Calendar c = Calendar.getInstance();
            c.setTime(sdate);
            start_time = c.getTimeInMillis();

            // Example: start 22:00:00 and end 06:00:00 moves the end to the next day, giving a
            // span of 8 h. Equal times give a full 24 h.
            c.setTime(edate);


            // an end at or before the start rolls over to the next day
            if(end.getTime() <= start.getTime()){

                c.add(Calendar.DATE,1);

            }
            end_time = c.getTimeInMillis();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        am_schedule = _am;
        pm_schedule = _pm;

    }

    public int getSchedid(){
        return schedid;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public long getStart_time() {

        return start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public String getStr_start() {
        return str_start;
    }

    public String getStr_end() {
        return str_end;
    }
}
