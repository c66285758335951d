/*
 * Reads and writes SubscriptionUpdate as a JSON object with the keys device_id and subscriptions.
 * Each value goes to an adapter taken from the Moshi instance at construction. fromJson accepts
 * the two keys in any order, skips unknown keys and throws on null or absent values. toJson always
 * writes both keys in a fixed order.
 */
package com.quavaren.push.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SubscriptionUpdateJsonAdapter(moshi: Moshi) : JsonAdapter<SubscriptionUpdate>() {
    /**
     * selectName returns indices in this order, so 0 is device_id and 1 is subscriptions in
     * fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("device_id", "subscriptions")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "deviceId")

    private val listOfSubscriptionAdapter: JsonAdapter<List<Subscription>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, Subscription::class.java),
            emptySet(),
            "subscriptions"
        )

    override fun toString(): String =
        buildString(40) {
            append("GeneratedJsonAdapter")
            append('(')
            append("SubscriptionUpdate")
            append(')')
        }

    override fun fromJson(reader: JsonReader): SubscriptionUpdate? {
        var deviceId: String? = null
        var subscriptions: List<Subscription>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null here throws at once, and if a key repeats, the later value replaces
                // the earlier one.
                0 -> deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "deviceId",
                    "device_id",
                    reader
                )
                1 -> subscriptions =
                    listOfSubscriptionAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "subscriptions",
                        "subscriptions",
                        reader
                    )
                -1 -> {
                    // selectName leaves an unmatched name unread, so both the name and its value
                    // must be consumed; for example, "extra": 5 in the object is dropped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absence is only detected after the whole object is read, so a missing subscriptions key
        // throws even when device_id was valid.
        return SubscriptionUpdate(
            deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
            subscriptions ?: throw Util.missingProperty("subscriptions", "subscriptions", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: SubscriptionUpdate?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("device_id")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("subscriptions")
        listOfSubscriptionAdapter.toJson(writer, value_.subscriptions)
        writer.endObject()
    }
}
