/*
 * Rebuilds a Message from WorkManager input data and shows it through Jacapush. A missing ID or
 * body becomes an empty string, the link and media URL may stay null, and the result is always
 * success.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.Message

class NotificationWithMediaWorker(context: Context, workerParameters: WorkerParameters)
    : Worker(context, workerParameters) {

    override fun doWork(): Result {
        val message = Message(
                inputData.getString("MESSAGE_ID") ?: "",
                inputData.getString("MESSAGE_BODY") ?: "",
                inputData.getString("MESSAGE_LINK_URL"),
                inputData.getString("MESSAGE_MEDIA_URL"))
        Jacapush.getInstance().showNotification(applicationContext, message)
        return Result.success()
    }

}
