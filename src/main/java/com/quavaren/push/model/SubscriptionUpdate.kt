package com.quavaren.push.model

import androidx.annotation.Keep
import androidx.work.Data
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Contains the data for a subscription update request.
 *
 * @property deviceId the ID of the device
 * @property subscriptions the list of subscriptions
 */
@Keep
@JsonClass(generateAdapter = true)
data class SubscriptionUpdate(
    @Json(name = "device_id")
    val deviceId: String,
    val subscriptions: List<Subscription>
) {

    /**
     * Converts the device ID and list of subscriptions to a WorkManager data object.
     *
     * @return a WorkManager data object
     */
    fun toWorkData(): Data {
        // Keys are flattened per index, so WorkManager's total Data size limit caps how many
        // subscriptions fit in one request.
        val builder = Data.Builder().apply {
            putLong("ENQUEUE_TIMESTAMP", System.currentTimeMillis())
            putString(DATA_DEVICE_ID, deviceId)
            putInt(DATA_COUNT, subscriptions.size)
        }

        // For two subscriptions this writes COUNT=2, TOPIC_ID_0, SUBSCRIBED_0, TOPIC_ID_1 and
        // SUBSCRIBED_1.
        for ((index, sub) in subscriptions.withIndex()) {
            builder.apply {
                putString(DATA_TOPIC_ID + index, sub.topicId)
                putBoolean(DATA_SUBSCRIBED + index, sub.isSubscribed)
            }
        }

        return builder.build()
    }

    companion object {
        private const val DATA_DEVICE_ID = "DEVICE_ID"
        private const val DATA_COUNT = "COUNT"
        private const val DATA_TOPIC_ID = "TOPIC_ID_"
        private const val DATA_SUBSCRIBED = "SUBSCRIBED_"

        /**
         * Converts the contents of a WorkManager data object to a SubscriptionUpdate object.
         *
         * @param data the WorkManager data object
         */
        @JvmStatic
        fun fromWorkData(data: Data): SubscriptionUpdate {
            // A missing COUNT reads as 0 and gives an empty list; missing entries become an empty
            // topic ID and unsubscribed.
            val count = data.getInt(DATA_COUNT, 0)
            val deviceId = data.getString(DATA_DEVICE_ID) ?: ""
            val subscriptions = ArrayList<Subscription>()

            for (i in 0 until count) {
                val topicId = data.getString(DATA_TOPIC_ID + i) ?: ""
                val subscribed = data.getBoolean(DATA_SUBSCRIBED + i, false)
                subscriptions.add(Subscription(topicId, subscribed))
            }
            return SubscriptionUpdate(deviceId, subscriptions)
        }
    }

}
