// Stand-in for the cloud's plug rate API: a plug's own electricity rate (/get_custom_amount, /set_custom_amount).
package standin.cloud;

import org.json.JSONObject;

import static standin.cloud.Cloud.json;
import static standin.cloud.Cloud.need;

/**
 * A plug's own electricity rate (CustomElectricity): the default rate per kWh and the plug's rate,
 * kept on the device record as "custom_amount" ("" while the plug uses the default).
 */
final class PlugRoutes {

    /** The default rate per kWh, as text. */
    static final String DEFAULT_AMOUNT = System.getProperty("cloud.default.amount", "9.74");

    static void register(Cloud cloud) {
        final Cloud.State s = cloud.state;

        cloud.get("/get_custom_amount", r -> {
            JSONObject d = owned(s, r);
            return json("error", 0, "statusCode", "200", "default_amount", DEFAULT_AMOUNT,
                    "plug_amount", d.optString("custom_amount"));
        });

        cloud.post("/set_custom_amount", r -> {
            JSONObject d = owned(s, r);
            String amount = need(r, "amount");
            double value;
            try {
                value = Double.parseDouble(amount);
            } catch (NumberFormatException e) {
                throw new Cloud.HttpError(400, json("error", 400, "statusCode", "400", "message", "amount must be a number"));
            }
            if (value < 1.0 || value > 999.99)
                throw new Cloud.HttpError(400, json("error", 400, "statusCode", "400", "message", "amount must be from 1.00 to 999.99"));
            d.put("custom_amount", amount);
            return json("error", 0, "statusCode", "200", "message", "Electricity rate saved.", "amount", amount);
        });
    }

    /** The device of serial if user_id owns it. */
    private static JSONObject owned(Cloud.State s, Cloud.Request r) throws Exception {
        JSONObject d = s.devices.get(need(r, "serial"));
        if (d == null) throw new Cloud.HttpError(404, json("error", 404, "statusCode", "404", "message", "No such plug."));
        if (!d.getString("user_id").equals(need(r, "user_id")))
            throw new Cloud.HttpError(403, json("error", 403, "statusCode", "403", "message", "This plug is not yours."));
        return d;
    }
}
