/*
 * Retrofit interface for the push hub: one GET returns the topic list for this app and device, and
 * three POSTs send JSON bodies that register the device, change subscriptions and log events. Each
 * method returns a Call that the caller must execute or enqueue.
 */
package com.quavaren.push

import com.quavaren.push.model.DeviceRegistration
import com.quavaren.push.model.Event
import com.quavaren.push.model.PushResponse
import com.quavaren.push.model.SubscriptionUpdate
import com.quavaren.push.model.TopicList
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * REST API of the push hub, relative to the base URL; bodies and answers are JSON.
 */
interface PushApi {

    /**
     * Both values travel in the query string, as app_id and device_id.
     */
    @GET("topics")
    fun getTopics(@Query("app_id") packageName: String, @Query("device_id") deviceId: String): Call<TopicList>

    @POST("devices")
    fun registerDevice(@Body deviceRegistration: DeviceRegistration): Call<PushResponse>

    @POST("subscriptions")
    fun updateSubscriptions(@Body subscriptionUpdate: SubscriptionUpdate): Call<PushResponse>

    @POST("events")
    fun logEvent(@Body event: Event): Call<PushResponse>

}
