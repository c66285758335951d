/*
 * Keeps the Topic table in step with incoming data. updateAll replaces the stored set with a given
 * list but keeps each known topic's subscribed value, and updateSubscriptions writes subscription
 * flags row by row. The rest are single statements for deletes, pending flags, listing and counts.
 */
package com.quavaren.push.repository

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.quavaren.push.model.Subscription
import com.quavaren.push.model.Topic

@Dao
abstract class TopicDao {

    /**
     * Runs as one transaction, so readers never see the inserted rows without the deletes. For
     * example, stored A(subscribed) and B plus incoming A(unsubscribed) and C gives A still
     * subscribed, C as given, and B deleted.
     */
    @Transaction
    open fun updateAll(topics: List<Topic>) {
        // An empty incoming list means no topics remain, so every row is deleted.
        if (topics.isNotEmpty()) {
            val topicIds = ArrayList<String>(topics.size)
            topics.forEach { topicIds.add(it.topicId) }

            // Create a map of existing topics.
            val existingTopics = topicsById(topicIds)
            val existingTopicMap =
                existingTopics.associateByTo(HashMap(existingTopics.size)) { it.topicId }
            val copiedTopics = ArrayList<Topic>(topics.size)

            topics.forEach { topic ->
                // Preserve the current subscription state if specified
                copiedTopics.add(
                    existingTopicMap[topic.topicId]?.isSubscribed?.let { subscribed ->
                        topic.withSubscribed(subscribed)  // copy with old subscribed state
                    } ?: topic // copy not required
                )
            }

            // REPLACE overwrites existing rows with the copies above, so a topic keeps its pending
            // choice.
            insertAll(copiedTopics)
            // Runs after the insert with the same ids, so it only removes rows absent from the
            // incoming list.
            deleteMissing(topicIds)
        } else {
            deleteAll()
        }
    }

    @Transaction
    open fun updateSubscriptions(subscriptions: List<Subscription>) {
        // Each row update stays inside the surrounding transaction, and ids with no stored row
        // change nothing.
        subscriptions.forEach { sub ->
            updateSubscription(if (sub.isSubscribed) 1 else 0, sub.topicId)
        }
    }

    @Query("DELETE FROM Topic")
    abstract fun deleteAll()

    @Query("DELETE FROM Topic WHERE topic_id NOT IN (:topicIds)")
    abstract fun deleteMissing(topicIds: ArrayList<String>)

    @Query("UPDATE Topic SET pendingSubscribed = NULL")
    abstract fun clearPendingSubscriptions()

    @Update(entity = Topic::class)
    abstract fun updatePendingTopics(topics: List<Topic>)

    @Query("UPDATE Topic SET subscribed = :subscribed WHERE topic_id = :topicId")
    abstract fun updateSubscription(subscribed: Int, topicId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(topics: ArrayList<Topic>)

    @Query("SELECT * FROM Topic ORDER BY name")
    abstract fun getAll(): LiveData<List<Topic>>

    @Query("SELECT * FROM Topic WHERE topic_id IN (:topicIds)")
    abstract fun topicsById(topicIds: ArrayList<String>): ArrayList<Topic>

    @Query("SELECT COUNT(*) FROM Topic")
    abstract fun getCount(): Int

    @Query("SELECT COUNT(*) FROM Topic WHERE pendingSubscribed IS NOT NULL")
    abstract fun getPendingCount(): Int
}
