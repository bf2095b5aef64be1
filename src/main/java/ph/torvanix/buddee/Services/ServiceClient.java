package ph.torvanix.buddee.Services;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The HTTP part shared by AuthService, PlugService and SharingService. The base URL is the system
 * property "buddee.api", read on every call (default: the cloud URL the app names). Calls run on
 * OkHttp's threads: a reply whose body is a JSON object goes to onSuccess whatever its status (the
 * callers read error / code / message from it); a network failure or any other body goes to
 * onFailure, and so does a non-2xx reply that onSuccess cannot read.
 */
final class ServiceClient {

    interface Success { void onSuccess(JSONObject response) throws JSONException; }

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    static String baseUrl() {
        return System.getProperty("buddee.api", "https://service.plugcloud.example/tio/app");
    }

    static Request post(String path, JSONObject body, String jwt) {
        Request.Builder b = new Request.Builder().url(baseUrl() + path)
                .post(RequestBody.create(JSON, body == null ? "{}" : body.toString()));
        if (jwt != null && !jwt.isEmpty()) b.header("Authorization", "Bearer " + jwt);
        return b.build();
    }

    /** GET with the given name/value pairs as query parameters (null values left out). */
    static Request get(String path, String jwt, String... params) {
        HttpUrl.Builder url = HttpUrl.parse(baseUrl() + path).newBuilder();
        for (int i = 0; i + 1 < params.length; i += 2)
            if (params[i + 1] != null) url.addQueryParameter(params[i], params[i + 1]);
        Request.Builder b = new Request.Builder().url(url.build());
        if (jwt != null && !jwt.isEmpty()) b.header("Authorization", "Bearer " + jwt);
        return b.build();
    }

    static void send(final Request request, final Success success, final Runnable failure) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Services", request.method() + " " + request.url() + " failed: " + e);
                failure.run();
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json;
                try {
                    json = new JSONObject(response.body().string());
                } catch (Exception e) {
                    Log.d("Services", request.method() + " " + request.url() + " " + response.code() + ": no JSON object");
                    failure.run();
                    return;
                } finally {
                    response.close();
                }
                try {
                    success.onSuccess(json);
                } catch (JSONException e) {
                    Log.d("Services", request.url() + ": " + e);
                    if (!response.isSuccessful()) failure.run();
                } catch (RuntimeException e) {
                    Log.e("Services", request.url() + ": callback failed", e);
                }
            }
        });
    }

    private ServiceClient() {
    }
}
