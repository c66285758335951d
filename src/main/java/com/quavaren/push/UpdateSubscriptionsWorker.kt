/*
 * Sends a SubscriptionUpdate rebuilt from WorkManager input data to the push server. Once the
 * server confirms it, the same subscriptions are applied to the local topic store, and local state
 * is never changed before that confirmation. HTTP errors, missing bodies, refusals and
 * IOExceptions all lead to a retry until the attempt cap, where a failed result is logged.
 */
package com.quavaren.push

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.model.PushWorkResult.PushAction
import com.quavaren.push.model.SubscriptionUpdate
import java.io.IOException

class UpdateSubscriptionsWorker(context: Context, parameters: WorkerParameters): Worker(context, parameters) {

    override fun doWork(): Result {
        val update = SubscriptionUpdate.fromWorkData(inputData)
        // An update without a device ID ends in success with no call, so it is not retried.
        if (update.deviceId.isEmpty()) return Result.success()
        val jacapush = Jacapush.getInstance()

        val retry = runAttemptCount
        // This is 0 when the input data has no timestamp.
        val enqueue = inputData.getLong("ENQUEUE_TIMESTAMP", 0L)

        jacapush.logD("callUpdateSubscriptions ($retry): $update")
        val call = jacapush.pushApi.updateSubscriptions(update)
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val pushResponse = response.body()
                if (pushResponse != null) {
                    if (pushResponse.isSuccess) {
                        Log.d("Jacapush", "subscriptions update success")
                        // The DAO is updated with the subscriptions that were sent, not with
                        // anything from the response.
                        jacapush.topicDao.updateSubscriptions(update.subscriptions)
                        jacapush.maybeUpdateTopicSyncTime()

                        jacapush.logPushWorkResult(
                            PushWorkResult(
                                PushAction.SUBSCRIBE,
                                true,
                                retry,
                                enqueue
                            )
                        )

                        return Result.success()
                    } else {
                        jacapush.logW("subscription update failed: ${pushResponse.message}")
                    }
                } else {
                    jacapush.logW("subscription update missing body")
                }
            } else {
                jacapush.logW("subscription update failed: ${response.code()} ${response.message()}")
            }
        } catch (e: IOException) {
            jacapush.logW("subscription update failed", e)
        }

        // runAttemptCount starts at 0, so the 21st attempt logs the failure and stops; earlier
        // attempts return retry.
        return if (retry >= 20) {
            jacapush.logPushWorkResult(
                PushWorkResult(
                    PushAction.SUBSCRIBE,
                    false,
                    retry,
                    enqueue
                )
            )
            Result.failure()
        } else {
            Result.retry()
        }
    }


}
