/*
 * Receives Firebase Cloud Messaging messages and only logs them. It logs the sender of every
 * message, and the notification body when a notification payload is present. Nothing is displayed
 * or stored, and data payloads are not read.
 */
package notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class BuddeeNotificationService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    public BuddeeNotificationService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }
    }


}
