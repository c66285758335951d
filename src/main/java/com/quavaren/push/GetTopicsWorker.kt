/*
 * Fetches the topic list for this app and device from the push server and stores it through
 * jacapush.topicDao, as a WorkManager job that retries. A successful HTTP response always leads to
 * a stored list, even an empty one. An HTTP error or an IOException leads to a retry until the
 * attempt cap.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.model.PushWorkResult.PushAction
import com.quavaren.push.model.TopicList
import java.io.IOException

class GetTopicsWorker(context: Context, workerParameters: WorkerParameters): Worker(context, workerParameters) {

    override fun doWork(): Result {
        val jacapush = Jacapush.getInstance()
        val retry = runAttemptCount
        val enqueue = inputData.getLong("ENQUEUE_TIMESTAMP", 0L)

        jacapush.logD("get topics ($retry)")
        val topics = jacapush.pushApi.getTopics(jacapush.packageName, jacapush.deviceId)
        try {
            val result = topics.execute()
            if (result.isSuccessful) {
                var list: TopicList? = result.body()
                // A null body or a list without topics is replaced by an empty TopicList, so the
                // update below still runs instead of failing the job.
                if (list == null) {
                    jacapush.logW("getTopics returned null")
                    list = TopicList(emptyList())
                } else if (!list.hasTopics()) {
                    jacapush.logW("getTopics internal null")
                    list = TopicList(emptyList())
                }

                jacapush.logD("updating topics: ${list.size}")
                // The timestamp is set before the DAO update and before the sync-time check that
                // follows it.
                jacapush.topicTimestamp = System.currentTimeMillis()
                jacapush.topicDao.updateAll(list)
                jacapush.maybeUpdateTopicSyncTime()

                jacapush.logPushWorkResult(PushWorkResult(PushAction.TOPICS, true, retry, enqueue))

                return Result.success()
            } else {
                jacapush.logW("get topics failed: ${result.code()} ${result.message()}")
            }
        } catch (e: IOException) {
            jacapush.logW("get topics failed", e)
        }

        // runAttemptCount starts at 0, so the failure is logged and returned on the 21st attempt.
        return if (retry >= 20) {
            jacapush.logPushWorkResult(PushWorkResult(PushAction.TOPICS, false, retry, enqueue))
            Result.failure()
        } else {
            Result.retry()
        }
    }

    companion object {

        /**
         * Only the enqueue timestamp is passed, and doWork reads it back as ENQUEUE_TIMESTAMP for
         * PushWorkResult.
         */
        @JvmStatic
        fun data(): Data = Data.Builder()
                .putLong("ENQUEUE_TIMESTAMP", System.currentTimeMillis())
                .build()

    }

}
