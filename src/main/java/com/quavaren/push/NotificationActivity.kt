/*
 * Handles a tap on a push notification without showing any UI. It reads the Message that create
 * put in, queues a delayed click event for EventWorker and opens the app's launch activity with
 * the same message. finish() runs on every path, including when the extras or the message are
 * missing.
 */
package com.quavaren.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import android.os.Bundle
import android.util.Log
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import com.quavaren.push.model.Message
import java.util.concurrent.TimeUnit

class NotificationActivity: Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        if (extras != null) {
            // The bundle's class loader must be able to load Message before getParcelable can
            // unparcel it.
            extras.classLoader = Message::class.java.classLoader
            // From Android 13 the typed getParcelable overload is used; older versions use the
            // untyped one.
            val message = if (SDK_INT >= TIRAMISU) {
                extras.getParcelable("com.quavaren.push.EXTRA_NOTIFICATION_MESSAGE", Message::class.java)
            } else {
                extras.getParcelable<Message>("com.quavaren.push.EXTRA_NOTIFICATION_MESSAGE")
            }
            if (message != null) {
                val jacapush = Jacapush.getInstance()
                jacapush.logD("onNotificationClicked: $message")
                // Random delay of up to two minutes before the click event is sent
                val delay = jacapush.random.nextInt(120000).toLong()
                val id = message.id

                Log.d("Jacapush", "enqueue click event")
                // The worker runs only on a connected network, so together with the delay the
                // event may be sent well after the tap.
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                val work = OneTimeWorkRequest.Builder(EventWorker::class.java)
                    .setConstraints(constraints)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setInputData(EventWorker.dataForClickId(id))
                    .build()
                jacapush.workManager.enqueue(work)

                // This is null when the package has no launch activity, and then only the click
                // event is queued.
                val mainIntent = packageManager.getLaunchIntentForPackage(packageName)
                if (mainIntent != null) {
                    // CLEAR_TOP brings an existing instance of the launch activity forward and
                    // removes the activities above it, and NEW_TASK starts it as a new task. The
                    // message is passed under a different extra key from the one this activity
                    // read.
                    mainIntent
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE", message)
                    startActivity(mainIntent)
                }
            }
        }

        finish()
    }

    companion object {

        /**
         * Builds the intent with the same extra key that onCreate reads.
         */
        @JvmStatic
        fun create(context: Context, message: Message): Intent =
                Intent(context, NotificationActivity::class.java)
                        .putExtra("com.quavaren.push.EXTRA_NOTIFICATION_MESSAGE", message)

    }
}
