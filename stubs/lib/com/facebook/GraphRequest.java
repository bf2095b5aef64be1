// Stand-in for the Facebook SDK's GraphRequest (sign-in, not served): the "me" request, answered
// from the stand-in account's profile (FacebookSdk) for a token of that account: "id" and the
// fields asked in the "fields" parameter that the profile has and the token's permissions allow.
// The callback runs later on the main thread, as after a network round trip.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                if (callback != null) callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse execute() {
        JSONObject profile = FacebookSdk.getStandInUser();
        if (accessToken == null || profile == null || !accessToken.getUserId().equals(profile.optString("id"))) {
            return new GraphResponse(this, null, "Invalid OAuth access token.");
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            me.put("id", profile.getString("id"));
            for (String field : fields.split(",")) {
                field = field.trim();
                String permission = permissionFor(field);
                if (profile.has(field) && (permission == null || accessToken.getPermissions().contains(permission))) {
                    me.put(field, profile.get(field));
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(this, null, e.getMessage());
        }
        return new GraphResponse(this, me, null);
    }

    // profile fields beyond the public profile need their own permission
    private static String permissionFor(String field) {
        switch (field) {
            case "email": return "email";
            case "birthday": return "user_birthday";
            case "gender": return "user_gender";
            default: return null;
        }
    }
}
