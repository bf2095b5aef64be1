// Stand-in for the cloud's alert, usage and after-sales API: a plug's consumption and maintenance
// alert settings (/set_consumption_alert, /set_maintenance_alert, /get_plug_setting), its readings
// computed from the time it was switched on (/reading../reading5, /usage_summary) at its rate
// (/get_amount), live data published on <prefix>/update/<customerId>/realtime after
// /enable_livedata, and service requests with their reference numbers (/request_service).
package standin.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.cloud.Cloud.json;
import static standin.cloud.Cloud.need;

final class AccountRoutes {

    /** Mains voltage of the readings, in volts. */
    static final double VOLTS = 230.0;
    /** How long live data keeps coming after /enable_livedata, and how often. */
    static final long LIVE_MILLIS = Long.getLong("cloud.livedata.millis", 60000), LIVE_PERIOD = 1000;

    /** serial -> consumption alert {interval, status, value, unit}; serial -> maintenance alert {interval, status, starting_date}. */
    static final Map<String, JSONObject> consumption = new HashMap<>(), maintenance = new HashMap<>();
    /** serial -> end of its live data (ms). */
    static final Map<String, Long> live = new HashMap<>();
    /** Every service request, in order. */
    static final List<JSONObject> requests = new ArrayList<>();

    static void register(final Cloud cloud) {
        final Cloud.State s = cloud.state;

        cloud.post("/set_consumption_alert", r -> {
            JSONObject d = CoreRoutes.owned(s, r);
            String status = status(r);
            try {
                Double.parseDouble(need(r, "value"));
            } catch (NumberFormatException e) {
                throw new Cloud.HttpError(400, json("error", 400, "message", "value must be a number"));
            }
            consumption.put(d.getString("serial"), json("interval", need(r, "interval"), "status", status,
                    "value", need(r, "value"), "unit", need(r, "unit")));
            return json("error", 0, "message", "Consumption alert saved.");
        });

        cloud.post("/set_maintenance_alert", r -> {
            JSONObject d = CoreRoutes.owned(s, r);
            String status = status(r);
            String interval = need(r, "interval");
            if (!interval.matches("[123]"))
                throw new Cloud.HttpError(400, json("error", 400, "message", "interval must be 1, 2 or 3"));
            String start = need(r, "startDate");
            day().parse(start);
            maintenance.put(d.getString("serial"), json("interval", interval, "status", status, "starting_date", start));
            return json("error", 0, "message", "Maintenance alert saved.");
        });

        // Each section is an object when set, an empty array otherwise.
        cloud.get("/get_plug_setting", r -> {
            String serial = CoreRoutes.owned(s, r).getString("serial");
            ScheduleRoutes.Plan plan = ScheduleRoutes.plans.get(serial);
            return new JSONObject()
                    .put("consumption", consumption.containsKey(serial) ? consumption.get(serial) : new JSONArray())
                    .put("schedule", plan != null ? json("schedule_status", plan.state) : new JSONArray())
                    .put("maintenance", maintenance.containsKey(serial) ? maintenance.get(serial) : new JSONArray());
        });

        cloud.get("/get_amount", r -> json("error", 0, "amount", Double.toString(rate(CoreRoutes.owned(s, r)))));

        // "" daily, "2" hourly, "3" weekly, "4" monthly, "5" yearly; oldest first, the current period last.
        String[] filters = {"", "2", "3", "4", "5"};
        final int[] fields = {Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
        final int[] counts = {7, 24, 8, 6, 3};
        for (int i = 0; i < filters.length; i++) {
            final int f = i;
            cloud.get("/reading" + filters[i], r -> {
                JSONObject d = CoreRoutes.owned(s, r);
                JSONArray reading = new JSONArray();
                Calendar c = start(fields[f]);
                c.add(fields[f], 1 - counts[f]);
                for (int n = 0; n < counts[f]; n++) {
                    long from = c.getTimeInMillis();
                    Date date = c.getTime();
                    c.add(fields[f], 1);
                    JSONObject row = usage(s, d, from, c.getTimeInMillis());
                    row.put("date", (f == 1 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) : day()).format(date));
                    Calendar at = Calendar.getInstance();
                    at.setTime(date);
                    if (f == 2) row.put("week", Integer.toString(at.get(Calendar.WEEK_OF_YEAR)));
                    if (f == 3) row.put("month", new SimpleDateFormat("MMMM", Locale.US).format(date));
                    row.put("year", Integer.toString(at.get(Calendar.YEAR)));
                    reading.put(row);
                }
                return json("error", 0, "reading", reading);
            });
        }

        // The user's own plugs together, per day of the last 30 (days in GMT).
        cloud.get("/usage_summary", r -> {
            String id = CoreRoutes.user(s, need(r, "user_id")).getString("user_id");
            JSONArray summary = new JSONArray();
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.DAY_OF_MONTH, -29);
            SimpleDateFormat gmt = day();
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            for (int n = 0; n < 30; n++) {
                long from = c.getTimeInMillis();
                c.add(Calendar.DAY_OF_MONTH, 1);
                double cost = 0, kwh = 0;
                for (JSONObject d : s.devices.values()) {
                    if (!d.getString("user_id").equals(id)) continue;
                    JSONObject u = usage(s, d, from, c.getTimeInMillis());
                    cost += u.getDouble("cost");
                    kwh += u.getDouble("power_consumption");
                }
                summary.put(json("date", gmt.format(new Date(from)), "cost", round(cost), "power_consumption", round(kwh)));
            }
            return json("error", 0, "summary", summary);
        });

        cloud.post("/enable_livedata", r -> {
            final String serial = CoreRoutes.owned(s, r).getString("serial");
            boolean ticking = !live.isEmpty();
            live.put(serial, System.currentTimeMillis() + LIVE_MILLIS);
            if (!ticking) cloud.later(0, () -> tick(cloud));
            return json("error", 0, "message", "Live data enabled.", "serial", serial);
        });

        cloud.post("/request_service", r -> {
            JSONObject d = CoreRoutes.owned(s, r);
            String time = need(r, "time");
            if (!time.matches("(Morning|Afternoon|Evening) \\(.*\\)"))
                throw new Cloud.HttpError(400, json("error", 400, "message", "No such time frame: " + time));
            day().parse(need(r, "date"));
            String ref = "SR" + new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()) + String.format(Locale.US, "%04d", requests.size() + 1);
            requests.add(json("ref_num", ref, "user_id", d.getString("user_id"), "serial", d.getString("serial"),
                    "service_type", need(r, "service_type"), "contact_number", need(r, "contact_number"),
                    "date", r.param("date"), "time", time));
            return json("error", 0, "message", "Your request has been sent.", "ref_num", ref);
        });

        // For tests and runs: the service requests received, and a past period the plug was on.
        cloud.get("/_service_requests", r -> json("requests", new JSONArray(requests)));
        cloud.post("/_switched_on", r -> {
            String serial = CoreRoutes.device(s, need(r, "serial")).getString("serial");
            List<long[]> periods = s.onPeriods.get(serial);
            if (periods == null) s.onPeriods.put(serial, periods = new ArrayList<>());
            periods.add(0, new long[]{Long.parseLong(need(r, "from")), Long.parseLong(need(r, "to"))});
            return json("error", 0);
        });
    }

    /** Publishes one reading of each live plug to its owner, then again in a second while any is live. */
    private static void tick(Cloud cloud) {
        long now = System.currentTimeMillis();
        live.values().removeIf(until -> until < now);
        for (String serial : new ArrayList<>(live.keySet())) {
            JSONObject d = cloud.state.devices.get(serial);
            if (d == null) {
                live.remove(serial);
                continue;
            }
            try {
                double watts = "ON".equals(d.optString("power_state")) ? watts(d) : 0;
                String payload = json("serial", serial, "P", Math.round(watts * 1000), "V", Math.round(VOLTS * 100),
                        "C", Math.round(watts / VOLTS * 1000)).toString();
                for (String prefix : Cloud.TOPIC_PREFIXES)
                    cloud.publish(prefix + "/update/" + d.getString("user_id") + "/realtime", payload);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!live.isEmpty()) cloud.later(LIVE_PERIOD, () -> tick(cloud));
    }

    /** The plug's draw while on: its appliance's horsepower ("1.0 HP" in misc) at 746 W each, else 1000 W. */
    static double watts(JSONObject d) {
        Matcher m = Pattern.compile("([0-9]+(\\.[0-9]+)?)\\s*HP", Pattern.CASE_INSENSITIVE).matcher(d.optString("misc"));
        return m.find() ? Double.parseDouble(m.group(1)) * 746 : 1000;
    }

    /** The plug's rate per kWh: its own (CustomElectricity) or the default. */
    static double rate(JSONObject d) {
        String own = d.optString("custom_amount");
        return Double.parseDouble(own.isEmpty() ? PlugRoutes.DEFAULT_AMOUNT : own);
    }

    /** kWh and cost of the plug in [from, to). */
    static JSONObject usage(Cloud.State s, JSONObject d, long from, long to) throws Exception {
        double kwh = s.onMillis(d.getString("serial"), from, to) / 3600000.0 * watts(d) / 1000;
        return json("power_consumption", round(kwh), "cost", round(kwh * rate(d)));
    }

    /** The start of the current hour, day, week, month or year (local time). */
    private static Calendar start(int field) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (field != Calendar.HOUR_OF_DAY) c.set(Calendar.HOUR_OF_DAY, 0);
        if (field == Calendar.WEEK_OF_YEAR) c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        if (field == Calendar.MONTH || field == Calendar.YEAR) c.set(Calendar.DAY_OF_MONTH, 1);
        if (field == Calendar.YEAR) c.set(Calendar.MONTH, Calendar.JANUARY);
        return c;
    }

    private static String status(Cloud.Request r) throws Exception {
        String status = need(r, "status").toUpperCase();
        if (!status.equals("ON") && !status.equals("OFF"))
            throw new Cloud.HttpError(400, json("error", 400, "message", "status must be ON or OFF"));
        return status;
    }

    private static SimpleDateFormat day() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setLenient(false);
        return f;
    }

    private static double round(double v) {
        return Math.round(v * 10000) / 10000.0;
    }
}
