package ph.torvanix.buddee.testing;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.R;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.SmartPlug;

import static org.robolectric.Shadows.shadowOf;

/** A customer with plugs in the cloud and on the phone, and what the dashboard's grid shows. */
public final class Dashboards {

    /** The cloud account and this phone's session. */
    public static final class Account {
        public final String id, email, session;

        Account(String id, String email, String session) {
            this.id = id; this.email = email; this.session = session;
        }
    }

    /** Plug fields: serial, MAC (12 hex digits), room, location, street, city. */
    public static String[] plug(String serial, String mac, String room, String location, String street, String city) {
        return new String[]{serial, mac, room, location, street, city};
    }

    /** Adds the plug to the account in the cloud, as plug set-up registers it. */
    public static void addToCloud(String userId, String[] p) throws Exception {
        CloudProcess.post("/add_device", new JSONObject().put("user_id", userId).put("serial", p[0])
                .put("bl_mac_address", p[1]).put("device_name", "SMARTPLUG").put("room_name", p[2])
                .put("location_name", p[3]).put("street", p[4]).put("city", p[5]).put("province", "Metro Manila")
                .put("model", "BP-1").put("appliance_name", "Aircon").put("appliance_type", "Split").put("misc", "1.0 HP")
                .put("appliance_brand", "Kolin").put("appliance_model", "KS-10").put("date_of_purchase", "2024-01-15"));
    }

    /**
     * A verified cloud account holding the plugs, logged in on this phone the way SignUp leaves
     * it: session and access token saved, the customer and the account's plugs stored, the plugs
     * in the live list.
     */
    public static Account loggedIn(String first, String last, String[]... plugs) throws Exception {
        CloudProcess.ensureStarted();
        String email = first.toLowerCase() + System.nanoTime() + "@example.com";
        String id = CloudProcess.register(email, "Secret123", first, last, true);
        JSONObject login = CloudProcess.post("/login", new JSONObject().put("username", email).put("password", "Secret123"));
        for (String[] p : plugs) addToCloud(id, p);

        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("session", 0).edit().putString("session_id", login.getString("session")).commit();
        app.getSharedPreferences("ph.torvanix.buddee.prefs", 0).edit()
                .putString("jwt_access_token", login.getString("jwt_access_token")).putBoolean("session:LoggedOut", false).commit();
        DBManager db = DBManager.getInstance();
        db.setCustomerDetails(id, first, last, "1990-01-01", "Female", "09170000000", email);
        JSONArray devices = CloudProcess.get("/get_all_device?user_id=" + id + "&session=" + login.getString("session")).getJSONArray("device");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            db.setNewSmartPlug(Integer.parseInt(id), d.getString("model"),
                    d.getString("bl_mac_address").replaceAll("..(?!$)", "$0:").toUpperCase(), d.getString("room_name"),
                    d.getString("serial"), d.getString("name"), d.getString("wifi_state").equals("ON") ? 1 : 0, 0,
                    d.getString("power_state"), d.getString("firmware"), null, d.getString("appliance_name"),
                    d.getString("appliance_type"), d.getString("misc"), d.getString("appliance_model"),
                    d.getString("appliance_brand"), new SimpleDateFormat("yyyy-MM-dd").parse(d.getString("date_of_purchase")),
                    d.getString("location_name"), d.getString("street"), d.getString("province"), d.getString("city"));
        }
        SmartPlugs.getInstance().getBleDevices().clear();
        for (SmartPlug p : db.getPlugsByUserId(id)) {
            p.backgroundIdentifier = p.getDeviceId();
            SmartPlugs.getInstance().getBleDevices().add(p);
        }
        return new Account(id, email, login.getString("session"));
    }

    /** The cloud's record of the plug. */
    public static JSONObject cloudPlug(String serial) throws Exception {
        return CloudProcess.state().getJSONObject("devices").getJSONObject(serial);
    }

    /** Runs the main looper 20 ms at a time (so views are laid out and drawn) until the condition holds. */
    public static boolean until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    /** The plug grid as the list shows it now: section header -> "room STATUS" of each tile under it. */
    public static Map<String, List<String>> grid(ListView list) {
        Map<String, List<String>> grid = new LinkedHashMap<>();
        List<String> section = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.headerText);
            if (header != null) {
                grid.put(header.getText().toString(), section = new ArrayList<>());
                continue;
            }
            for (View tile : tiles(row)) {
                section.add(((TextView) tile.findViewWithTag("subHeader")).getText() + " "
                        + ((TextView) tile.findViewById(R.id.plugStatus)).getText());
            }
        }
        return grid;
    }

    /** The room's tile in the list. */
    public static View tile(ListView list, String room) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (View tile : tiles(list.getChildAt(i))) {
                if (room.equals(((TextView) tile.findViewWithTag("subHeader")).getText().toString())) return tile;
            }
        }
        throw new AssertionError("no tile " + room + " in " + grid(list));
    }

    private static List<View> tiles(View row) {
        List<View> tiles = new ArrayList<>();
        if (row.findViewById(R.id.headerText) != null || !(row instanceof ViewGroup)) return tiles;
        for (int c = 0; c < ((ViewGroup) row).getChildCount(); c++) {
            View tile = ((ViewGroup) row).getChildAt(c);
            if (tile.getVisibility() == View.VISIBLE && tile.findViewWithTag("subHeader") != null) tiles.add(tile);
        }
        return tiles;
    }

    private Dashboards() {
    }
}
