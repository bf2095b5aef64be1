// Stand-in for Firebase Messaging's RemoteMessage (push, not served): a push as the app reads it
// (sender, data map, optional notification title and body). The push host is a stand-in: a run or
// test builds a message with the Builder and hands it to a FirebaseMessagingService, directly or as
// the extras of a start intent (toIntent / the Bundle constructor).
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;
    private final Notification mNotification;

    /** Reads a message from the extras of a messaging intent (see toIntent). */
    public RemoteMessage(Bundle extras) {
        mFrom = extras.getString("from");
        mData = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("gcm.") && !key.equals("from")) mData.put(key, String.valueOf(extras.get(key)));
        }
        mNotification = extras.containsKey("gcm.n.title") || extras.containsKey("gcm.n.body")
                ? new Notification(extras.getString("gcm.n.title"), extras.getString("gcm.n.body")) : null;
    }

    private RemoteMessage(String from, Map<String, String> data, Notification notification) {
        mFrom = from;
        mData = data;
        mNotification = notification;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    /** The messaging intent that carries this message to a FirebaseMessagingService. */
    public Intent toIntent() {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (Map.Entry<String, String> e : mData.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        if (mFrom != null) intent.putExtra("from", mFrom);
        if (mNotification != null) {
            intent.putExtra("gcm.n.title", mNotification.getTitle());
            intent.putExtra("gcm.n.body", mNotification.getBody());
        }
        return intent;
    }

    public static class Notification {

        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    public static class Builder {

        private final String mFrom;
        private final Map<String, String> mData = new HashMap<>();
        private Notification mNotification;

        public Builder(String from) {
            mFrom = from;
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        public Builder setNotification(String title, String body) {
            mNotification = new Notification(title, body);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(mFrom, new HashMap<>(mData), mNotification);
        }
    }
}
