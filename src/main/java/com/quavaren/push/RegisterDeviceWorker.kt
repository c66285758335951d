/*
 * Registers this device's push token with the server as a WorkManager job, sending the app ID,
 * version, token, device ID and device type. When the server confirms success, it stores the
 * token, a version string and the base URL in shared preferences, logs the result and then runs
 * the topic fetch. Any other outcome retries until the attempt cap.
 */
package com.quavaren.push

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.DeviceRegistration
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.model.PushWorkResult.PushAction
import java.io.IOException

class RegisterDeviceWorker(context: Context, parameters: WorkerParameters): Worker(context, parameters) {

    override fun doWork(): Result {
        // Without a TOKEN, the elvis at the end returns success and nothing is sent. With a token,
        // every path inside the block returns from doWork directly, because let is inline and
        // these are non-local returns.
        return inputData.getString("TOKEN")?.let { token ->
            val jacapush = Jacapush.getInstance()
            val retry = runAttemptCount
            val enqueue = inputData.getLong("ENQUEUE_TIMESTAMP", 0L)

            val deviceId = jacapush.deviceId
            val deviceType = Jacapush.DEVICE_TYPE
            val appId = jacapush.packageName
            val appVersion = jacapush.versionName
            val deviceRegistration = DeviceRegistration(appId, appVersion, token, deviceId, deviceType)
            jacapush.logD("register device ($retry): $deviceRegistration")
            val call = jacapush.pushApi.registerDevice(deviceRegistration)
            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    val pushResponse = response.body()
                    if (pushResponse != null) {
                        if (pushResponse.isSuccess) {
                            Log.d("Jacapush", "register device success")
                            // apply() writes the preferences asynchronously, and the token is
                            // stored only after the server confirms registration.
                            jacapush.sharedPreferences.edit()
                                .putString("REGISTERED_TOKEN", token)
                                .putString("PUSH_VERSION", "2.0.34.1")
                                .putString("PUSH_HOST", jacapush.baseUrl)
                                .apply()

                            jacapush.logPushWorkResult(
                                    PushWorkResult(
                                            PushAction.REGISTER,
                                            true,
                                            retry,
                                            enqueue
                                    )
                            )

                            // getTopicsRunnable runs synchronously on this worker thread before
                            // success is returned.
                            jacapush.getTopicsRunnable.run()
                            return Result.success()
                        } else {
                            jacapush.logW("register device failed: ${pushResponse.message}")
                        }
                    } else {
                        jacapush.logW("register device missing body")
                    }
                } else {
                    jacapush.logW("register device failed: ${response.code()} ${response.message()}")
                }
            } catch (e: IOException) {
                jacapush.logW("register device failed", e)
            }

            // The cap here is 40 instead of 20: runAttemptCount starts at 0, so the 41st attempt
            // logs the failure and stops.
            return if (retry >= 40) {
                jacapush.logPushWorkResult(
                        PushWorkResult(
                                PushAction.REGISTER,
                                false,
                                retry,
                                enqueue
                        )
                )
                Result.failure()
            } else {
                Result.retry()
            }
        } ?: Result.success()
    }

    companion object {

        /**
         * Input for doWork: the token plus the time the data was built, which stays fixed across
         * retries.
         */
        @JvmStatic
        fun dataForToken(token: String): Data = Data.Builder()
            .putString("TOKEN", token)
            .putLong("ENQUEUE_TIMESTAMP", System.currentTimeMillis())
            .build()

    }

}
