// Stand-in for the cloud's schedule API: per plug, the listed schedules (the "2" endpoints), the
// two 96-hex halves of the weekly slot map (AM and PM) that every call sends along, and the
// scheduler on/off state. /get_schedule2 answers from them.
package standin.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ScheduleRoutes {

    /** An empty half: only the label bit of each of the 48 quarter bytes is set. */
    static final String EMPTY_HALF = repeat("80", 48);

    /** What the cloud keeps for one plug. */
    static final class Plan {
        final List<JSONObject> schedules = new ArrayList<>();
        String am = EMPTY_HALF, pm = EMPTY_HALF, state = "OFF";
    }

    static final Map<String, Plan> plans = new HashMap<>();
    static int nextId = 1;

    static void register(Cloud cloud) {
        cloud.get("/get_schedule2", r -> {
            Plan p = plan(r);
            return Cloud.json("schedule", new JSONArray(p.schedules), "am_schedule", p.am, "pm_schedule", p.pm,
                    "scheduler_state", p.state);
        });
        cloud.get("/get_schedule", r -> {
            Plan p = plan(r);
            return Cloud.json("am_schedule", p.am, "pm_schedule", p.pm, "scheduler_state", p.state);
        });
        cloud.post("/scheduler2", r -> {
            Plan p = plan(r);
            JSONObject s = schedule(r);
            halves(r, p);
            s.put("schedule_id", String.valueOf(nextId++));
            p.schedules.add(s);
            return Cloud.json("status", "success", "schedule_id", s.getString("schedule_id"));
        });
        cloud.post("/update_scheduler2", r -> {
            Plan p = plan(r);
            JSONObject s = schedule(r);
            int i = find(p, s.optString("schedule_id"));
            halves(r, p);
            p.schedules.set(i, s);
            return Cloud.json("status", "success", "schedule_id", s.getString("schedule_id"));
        });
        cloud.post("/delete_scheduler2", r -> {
            Plan p = plan(r);
            int i = find(p, Cloud.need(r, "schedule_id"));
            halves(r, p);
            p.schedules.remove(i);
            return Cloud.json("status", "success");
        });
        cloud.post("/scheduler", r -> {
            Plan p = plan(r);
            halves(r, p);
            return Cloud.json("status", "success", "am_schedule", p.am, "pm_schedule", p.pm);
        });
        cloud.post("/schedule_onoff", r -> {
            Plan p = plan(r);
            String state = Cloud.need(r, "state").toUpperCase();
            if (!state.equals("ON") && !state.equals("OFF"))
                throw new Cloud.HttpError(400, Cloud.json("error", 400, "message", "state must be ON or OFF"));
            p.state = state;
            return Cloud.json("status", "success", "state", p.state);
        });
    }

    /** The plug's plan, after checking that the request names a user and a plug. */
    static Plan plan(Cloud.Request r) throws Exception {
        Cloud.need(r, "user_id");
        String serial = Cloud.need(r, "serial");
        Plan p = plans.get(serial);
        if (p == null) plans.put(serial, p = new Plan());
        return p;
    }

    /** The schedule object of a list call, with the keys that /get_schedule2 lists. */
    static JSONObject schedule(Cloud.Request r) throws Exception {
        JSONObject in = r.body.optJSONObject("schedule");
        if (in == null) throw new Cloud.HttpError(400, Cloud.json("error", 400, "message", "Missing schedule"));
        JSONObject s = new JSONObject();
        for (String k : new String[]{"start_time", "end_time", "startday", "schedule_status"}) {
            if (!in.has(k)) throw new Cloud.HttpError(400, Cloud.json("error", 400, "message", "Missing " + k));
            s.put(k, in.getString(k));
        }
        if (in.has("schedule_id")) s.put("schedule_id", in.get("schedule_id").toString());
        return s;
    }

    static int find(Plan p, String id) throws Exception {
        for (int i = 0; i < p.schedules.size(); i++)
            if (p.schedules.get(i).getString("schedule_id").equals(id)) return i;
        throw new Cloud.HttpError(404, Cloud.json("error", 404, "message", "Schedule not found"));
    }

    /** Keeps the AM and PM halves sent with the call: 96 hex digits each. */
    static void halves(Cloud.Request r, Plan p) throws Exception {
        String am = Cloud.need(r, "AM").toUpperCase(), pm = Cloud.need(r, "PM").toUpperCase();
        if (!am.matches("[0-9A-F]{96}") || !pm.matches("[0-9A-F]{96}"))
            throw new Cloud.HttpError(400, Cloud.json("error", 400, "message", "AM and PM must be 96 hex digits"));
        p.am = am;
        p.pm = pm;
    }

    static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }
}
