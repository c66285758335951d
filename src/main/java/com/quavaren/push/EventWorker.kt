/*
 * Reports a push message's receive or click to the push server as a WorkManager job, and the CLICK
 * flag in the input data picks which of the two events is sent. The companion builders make that
 * input data with the message ID and an enqueue timestamp, and doWork reads the same keys back.
 * Each run sends one event synchronously through jacapush.pushApi. A run ends in success only when
 * the response is HTTP-successful, has a body and reports isSuccess. Every other outcome asks
 * WorkManager for a retry until the attempt cap, where a failed PushWorkResult is logged.
 */
package com.quavaren.push

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.Event
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.model.PushWorkResult.PushAction
import java.io.IOException

class EventWorker(context: Context, workerParameters: WorkerParameters): Worker(context, workerParameters) {

    override fun doWork(): Result {
        // A missing ID becomes empty, and the check below turns that into an immediate success, so
        // nothing is sent and the job is not retried.
        val id = inputData.getString("ID") ?: ""

        return if (id.isNotEmpty()) {
            val jacapush = Jacapush.getInstance()

            if (inputData.getBoolean("CLICK", false)) {
                // runAttemptCount is 0 on the first run, so it counts earlier attempts; it is
                // logged with the event and stored in PushWorkResult.
                val retry = runAttemptCount
                // The companion builders set this when the data was built; it is 0 if the key is
                // absent.
                val enqueue = inputData.getLong("ENQUEUE_TIMESTAMP", 0L)

                val event = Event.newClicked(id, jacapush.deviceId)
                jacapush.logD("clicked event ($retry): $event")
                val call = jacapush.pushApi.logEvent(event)
                // execute() blocks this worker thread, and only IOException is caught here. An
                // HTTP error, a missing body, a refusal from the server and a network failure are
                // each logged and then reach the retry decision below.
                try {
                    val response = call.execute()
                    if (response.isSuccessful) {
                        val pushResponse = response.body()
                        if (pushResponse != null) {
                            if (pushResponse.isSuccess) {
                                Log.d("Jacapush", "click event success")
                                jacapush.logPushWorkResult(
                                    PushWorkResult(
                                        PushAction.CLICK,
                                        true,
                                        retry,
                                        enqueue
                                    )
                                )
                                return Result.success()
                            } else {
                                jacapush.logW("click event failed: ${pushResponse.message}")
                            }
                        } else {
                            jacapush.logW("click event missing body")
                        }
                    } else {
                        jacapush.logW("click event failed: ${response.code()} ${response.message()}")
                    }
                } catch (e: IOException) {
                    jacapush.logW("click event failed", e)
                }

                // With retry counted from 0, the run whose count is 20 (the 21st attempt) logs the
                // failure and stops; earlier runs return retry, and WorkManager schedules them
                // again.
                return if (retry >= 20) {
                    jacapush.logPushWorkResult(
                        PushWorkResult(
                            PushAction.CLICK,
                            false,
                            retry,
                            enqueue
                        )
                    )
                    Result.failure()
                } else Result.retry()
            } else {
                val retry = runAttemptCount
                val enqueue = inputData.getLong("ENQUEUE_TIMESTAMP", 0L)

                val event = Event.newReceived(id, jacapush.deviceId)
                jacapush.logD("receive event ($retry): $event")
                val call = jacapush.pushApi.logEvent(event)
                try {
                    val response = call.execute()
                    if (response.isSuccessful) {
                        val pushResponse = response.body()
                        if (pushResponse != null) {
                            if (pushResponse.isSuccess) {
                                Log.d("Jacapush", "receive event success")
                                jacapush.logPushWorkResult(
                                    PushWorkResult(
                                        PushAction.RECEIVE,
                                        true,
                                        retry,
                                        enqueue
                                    )
                                )
                                return Result.success()
                            } else {
                                jacapush.logW("receive event failed: ${pushResponse.message}")
                            }
                        } else {
                            jacapush.logW("receive event missing body")
                        }
                    } else {
                        jacapush.logW("receive event failed: ${response.code()} ${response.message()}")
                    }
                } catch (e: IOException) {
                    jacapush.logW("receive event failed", e)
                }

                // runAttemptCount holds the same value as retry, so the receive branch stops at
                // the same 21st attempt as the click branch.
                return if (runAttemptCount >= 20) {
                    jacapush.logPushWorkResult(
                        PushWorkResult(
                            PushAction.RECEIVE,
                            false,
                            retry,
                            enqueue
                        )
                    )
                    Result.failure()
                } else Result.retry()
            }
        } else {
            Result.success()
        }
    }

    companion object {

        /**
         * Input for a receive event. The timestamp is taken when the data is built, and it reaches
         * PushWorkResult unchanged on every retry, because a request's input data stays the same
         * across attempts.
         */
        @JvmStatic
        fun dataForReceiveId(id: String): Data = Data.Builder()
            .putString("ID", id)
            .putBoolean("CLICK", false)
            .putLong("ENQUEUE_TIMESTAMP", System.currentTimeMillis())
            .build()

        /**
         * Same as dataForReceiveId but with CLICK set to true, which sends doWork into the click
         * branch.
         */
        @JvmStatic
        fun dataForClickId(id: String): Data = Data.Builder()
            .putString("ID", id)
            .putBoolean("CLICK", true)
            .putLong("ENQUEUE_TIMESTAMP", System.currentTimeMillis())
            .build()

    }

}
