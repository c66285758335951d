/*
 * Receives push data messages, keeps only those carrying message_id and body, and wraps them in a
 * Message. Every accepted message enqueues a "receive" work item on the shared Jacapush
 * WorkManager, whether or not push is enabled. When push is enabled and no registered handler
 * claims the message, it is either passed to NotificationWithMediaWorker (if it has a media URL)
 * or shown at once through Jacapush.showNotification. New FCM tokens are forwarded to Jacapush for
 * device registration.
 */
package com.quavaren.push;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.push.model.Message;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived "+remoteMessage.getMessageType() + " " + remoteMessage.getMessageId() + " from " + remoteMessage.getFrom());

        final Map<String, String> params = remoteMessage.getData();
        final String messageId = params.get("message_id");
        final String body = params.get("body");

        // Messages without these two keys are dropped before any event or notification.
        if (messageId == null || body == null) {
            Log.d(TAG, "data missing message_id and/or body");
            return;
        }

        // link_url and media_url are optional and may be null.
        final Message message = new Message(messageId, body, params.get("link_url"), params.get("media_url"));

        final Jacapush jacapush = Jacapush.getInstance();
        jacapush.lastLogMessage.postValue(message.toString());

        // spread the receive events over a random delay
        final long initialDelay = jacapush.random.nextInt(120000);
        // nextInt(120000) yields 0 to 119999 ms, so each receive report waits under two minutes
        // before running.
        Log.d("Jacapush", "onMessageReceived: " + message + ", initial delay = " + initialDelay);

        Log.d("Jacapush", "enqueue receive event");
        // The report only runs once the device has a network connection.
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EventWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setInputData(EventWorker.dataForReceiveId(message.getId()))
                .build();
        final WorkManager workManager = jacapush.workManager;
        workManager.enqueue(request);

        // The receive event above is already queued, so it is reported even when notifications are
        // disabled.
        if (jacapush.isEnabled()) {
            final Jacapush.MessageHandler messageHandler = jacapush.messageHandler;
            // A handler returning true consumes the message; control then skips both notification
            // paths and reaches the final log line.
            if (messageHandler == null || !messageHandler.onMessageReceived(message)) {
                // A null or empty media URL takes the direct showNotification path instead of the
                // worker.
                if (message.getMediaUrl() != null && !message.getMediaUrl().isEmpty()) {
                    Log.d("Jacapush", "enqueue message");
                    // The worker gets the message as four string keys; a null link or media URL is
                    // stored as a null value.
                    final Data data = new Data.Builder()
                            .putString("MESSAGE_ID", message.getId())
                            .putString("MESSAGE_BODY", message.getBody())
                            .putString("MESSAGE_LINK_URL", message.getLinkUrl())
                            .putString("MESSAGE_MEDIA_URL", message.getMediaUrl())
                            .build();
                    final Constraints mediaConstraints = new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build();
                    workManager.enqueue(new OneTimeWorkRequest.Builder(NotificationWithMediaWorker.class)
                            .setConstraints(mediaConstraints)
                            .setInputData(data)
                            .build());
                    return;
                }
                jacapush.showNotification(this, message);
                return;
            }
        }
        // Reached when push is disabled or a handler has consumed the message.
        Log.d("Jacapush", "message received while not enabled");
    }

    @Override
    public void onNewToken(@NonNull String token) {

        Log.d(TAG, "onNewToken: "+token);

        // Each refreshed token is passed on at once, so the hub's registration follows token
        // rotation.
        Jacapush.getInstance().registerDevice(token);

    }

}
