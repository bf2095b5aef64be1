// Stand-in for Firebase Messaging's FirebaseMessagingService (push, not served): a Service that
// takes each messaging intent it is started with, turns it into a RemoteMessage and hands it to
// onMessageReceived on one worker thread of the service instance (as the push library does), then
// stops once every start has been handled.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private ExecutorService mExecutor;

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction()) || intent.getExtras() == null) {
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        if (mExecutor == null) mExecutor = Executors.newSingleThreadExecutor();
        final RemoteMessage message = new RemoteMessage(intent.getExtras());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(message);
                stopSelfResult(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mExecutor != null) mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
