// Stand-in for the Facebook SDK's GraphResponse (sign-in, not served): the answer to a request,
// an object or an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final GraphRequest request;
    private final JSONObject object;
    private final String error;

    GraphResponse(GraphRequest request, JSONObject object, String error) {
        this.request = request;
        this.object = object;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return object;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + object + ", error: " + error + "}";
    }
}
