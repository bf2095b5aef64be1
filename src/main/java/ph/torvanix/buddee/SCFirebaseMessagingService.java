/*
 * Turns each incoming push message into a notification that opens PushCatcherActivity. The
 * message's data map supplies a type, a customer id and a device id. When a type is present, the
 * device id is looked up among the SmartPlug rows stored in Realm, and whether it matches decides
 * which extras the tapped notification carries. Both branches build the same notification under a
 * fixed id, so the newest push replaces any earlier one. On Android O and later they register the
 * default channel before posting.
 */
package ph.torvanix.buddee;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.realm.Realm;

import java.util.Map;

import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.screens.PushCatcherActivity;

public class SCFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The payload keys read below are type, customer_id and device_id; any key that is absent
        // comes back as null.
        Map<String, String> payload = remoteMessage.getData();
        // The push host hands every message in on the same worker thread: prepare its Looper once.
        if (Looper.myLooper() == null) Looper.prepare();
        Log.d("test", "REQUEST : " + payload.get("type"));
        Log.d("test", "CUSTOMER ID : " + payload.get("customer_id"));
        Log.d("test", "DEVICE ID : " + payload.get("device_id"));

        String type = payload.get("type"), userid = payload.get("customer_id"), deviceId =  payload.get("device_id");
        // A data-only push has no notification block: it is shown under the app's name, with no body.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = notification != null ? notification.getTitle() : getString(R.string.app_name);
        String body = notification != null ? notification.getBody() : null;
        // Starts as a blank plug, not null. When the push has no type the lookup is skipped, so
        // such a message always takes the first branch below with type "none" and carries no plug
        // extras.
        SmartPlug plug = new SmartPlug();

        if(type != null){
            Log.d("BUDDEEALERT","It went here");
            Log.d("BUDDEEALERT","Tried DBManager");
            // The Realm is opened and closed inside this call. The row is copied out first because
            // a managed Realm object can't be read after its Realm is closed.
            Realm realm = Realm.getDefaultInstance();
            SmartPlug found = realm.where(SmartPlug.class)
                    .equalTo("deviceId",deviceId).findFirst();
            // copyFromRealm detaches the match. If no row has that device id, plug becomes null
            // and the message goes to the second branch.
            plug = found != null ? realm.copyFromRealm(found) : null;
            realm.close();

        } else{
            type = "none";
        }
        if(plug!=null){
            Log.d("test", "REMOTE MESSAGE : " + remoteMessage.getData().toString());
            Intent intent = new Intent(this, PushCatcherActivity.class);
            intent.putExtra("TYPE", type);
            // With a real type and a stored plug, the tapped notification also carries the plug's
            // serial, its room name and the customer id.
            if(!type.equalsIgnoreCase("none")){
                intent.putExtra("PLUG_SERIAL", plug.getDeviceSerial());
                intent.putExtra("USER_ID", userid);
                intent.putExtra("PLUG_NAME", plug.getRoomName());
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(title);
            builder.setContentText(body);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.mipmap.buddeeicon);

            // If PushCatcherActivity is already in the task, CLEAR_TOP closes the activities above
            // it when the notification is tapped.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 and notify id 0 are fixed, so each new push replaces the one shown
            // before it (FLAG_UPDATE_CURRENT gives the kept pending intent this push's extras).
            // FLAG_ONE_SHOT lets the pending intent fire only once.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Channels exist only from Android O. Registering an id that is already registered
            // keeps a single channel, so repeating this for every push does not add channels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = getApplicationContext().getString(R.string.default_notification_channel_id);
                NotificationChannel channel = new NotificationChannel(channelId,title
                        , NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(body);
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId(channelId);
            }

            notificationManager.notify(0, builder.build());

        } else{
            Log.d("test", "REMOTE MESSAGE : " + remoteMessage.getData().toString());
            // Same notification as above, but here the type is known and no local plug matched, so
            // the intent carries only TYPE and, below, USER_ID.
            Intent intent = new Intent(this, PushCatcherActivity.class);
            intent.putExtra("TYPE", type);
            // Reaching this branch means the payload had a type, so this test only skips USER_ID
            // when that type is itself "none" in any letter case.
            if(!type.equalsIgnoreCase("none")){
                // no matching plug stored locally, so only the user is known
                intent.putExtra("USER_ID", userid);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(title);
            builder.setContentText(body);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.mipmap.buddeeicon);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = getApplicationContext().getString(R.string.default_notification_channel_id);
                NotificationChannel channel = new NotificationChannel(channelId,title
                        , NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(body);
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId(channelId);
            }

            notificationManager.notify(0, builder.build());
        }

    }
}
