/*
 * Sets up a single process-wide push client: a Builder fills in defaults, and the companion stores
 * the one instance, which getInstance returns only after initialize has run. The instance wires an
 * OkHttp client that adds an app-key header into a Retrofit PushApi, and also holds a Room topic
 * DAO, WorkManager and shared preferences. Topic fetches, device registration and subscription
 * updates are each enqueued as unique WorkManager jobs that replace any pending job of the same
 * name. Constructing the instance creates the notification channel and requests the Firebase
 * token, and a successful token starts device registration. showNotification turns incoming
 * messages into notifications, and handleIntent passes opened ones to a link handler.
 */
package com.quavaren.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.room.Room
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import com.quavaren.push.model.Message
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.model.Status
import com.quavaren.push.model.Subscription
import com.quavaren.push.model.SubscriptionUpdate
import com.quavaren.push.model.Topic
import com.quavaren.push.repository.PushDatabase
import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.moshi.Moshi
import com.squareup.picasso.Picasso
import java.io.IOException
import java.util.Random
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * okHttpClient and moshi are used only while the properties below are initialised. Construction
 * runs LiveData setValue calls, so it must happen on the main thread.
 */
class Jacapush private constructor(
        context: Context,
        val packageName: String,
        okHttpClient: OkHttpClient,
        moshi: Moshi,
        val picasso: Picasso,
        private val executor: Executor,
        internal val baseUrl: String
) {
    companion object {
        /**
         * Volatile lets the unlocked first read in getInstance see an instance that another thread
         * published under the lock.
         */
        @Volatile
        private var __instance: Jacapush? = null

        /**
         * Computed once, when the class loads, as "Android <release> - <model>".
         */
        @JvmField
        val DEVICE_TYPE = "Android " + Build.VERSION.RELEASE + " - " + Build.MODEL

        /**
         * The fast path returns without locking. Only a null read takes the lock, re-reads the
         * field, and throws if initialize has not completed.
         */
        @JvmStatic
        fun getInstance(): Jacapush =
                __instance ?: synchronized(Jacapush::class.java) {
                    __instance ?: throw IllegalStateException("Jacapush.getInstance() called before initialized.")
                }

        @JvmStatic
        fun initialize(builder: Builder) {
            // If an instance already exists, the call returns silently. It throws only when it
            // passes this check and then finds an instance under the lock, which means another
            // thread initialised first.
            if (__instance == null) {
                synchronized(Jacapush::class.java) {
                    if (__instance != null) {
                        throw IllegalStateException("Already initialized.")
                    }
                    // Building under the class lock means the constructor's side effects, the
                    // channel and the token request, run only once.
                    __instance = builder.build()
                }
            }
        }
    }

    /**
     * Only packageName has a setter, so every other field stays null until build replaces it with
     * a default.
     */
    class Builder(private val context: Context, private val appKey: String) {
        private var baseUrl: String? = null
        private var executor: ExecutorService? = null
        private var moshi: Moshi? = null
        private var okHttpClient: OkHttpClient? = null
        private var packageName: String? = null
        private var picasso: Picasso? = null

        fun packageName(packageName: String) = apply { this.packageName = packageName }

        fun build(): Jacapush {
            if (packageName == null) {
                packageName = context.packageName
            }
            if (okHttpClient == null) {
                okHttpClient = OkHttpClient.Builder().build()
            }
            // Picasso gets the client before the interceptor and timeouts are added below, so
            // image downloads carry no X-App-Key header and use the default timeouts.
            if (picasso == null) {
                picasso = Picasso.Builder(context)
                    .downloader(OkHttp3Downloader(okHttpClient!!))
                    .build()
            }

            // newBuilder derives a separate client. Every API request through it gets the
            // X-App-Key header and 60-second connect, read and write timeouts.
            okHttpClient = okHttpClient?.newBuilder()?.addInterceptor { chain ->
                val request = chain.request().newBuilder()
                        .addHeader("X-App-Key", appKey)
                        .build()
                chain.proceed(request)
            }?.connectTimeout(60L, TimeUnit.SECONDS)
                ?.readTimeout(60L, TimeUnit.SECONDS)
                ?.writeTimeout(60L, TimeUnit.SECONDS)
                ?.build()

            if (moshi == null) {
                moshi = Moshi.Builder().build()
            }
            if (executor == null) {
                // A cached pool creates threads on demand and reuses idle ones, so the jobs
                // submitted here never wait in a queue.
                executor = Executors.newCachedThreadPool()
            }
            if (baseUrl == null) {
                baseUrl = context.getString(R.string.settings_jacapush_base_url)
            }
            // Each !! holds because every field was assigned a non-null value above.
            return Jacapush(
                    context,
                    packageName!!,
                    okHttpClient!!,
                    moshi!!,
                    picasso!!,
                    executor!!,
                    baseUrl!!
            )
        }
    }

    interface MessageHandler {
        /**
         * Process a message delivered in-app.
         *
         * @param message The [Message] to be delivered in-app
         */
        fun onMessageReceived(message: Message): Boolean
    }

    /**
     * handleIntent calls this only with a non-empty link.
     */
    interface PushLinkHandler {
        fun openPushLink(linkUrl: String)
    }

    /**
     * Utility interface for logging push work results
     */
    interface PushResultLogger {
        /**
         * Log a [PushWorkResult]
         */
        fun onPushWorkResult(pushWorkResult: PushWorkResult)
    }

    /**
     * Holds the PUSH_ENABLED flag and the LAST_TOPIC_SYNC time in milliseconds.
     */
    internal val sharedPreferences = context.getSharedPreferences("com.quavaren.push.settings", Context.MODE_PRIVATE)
    @JvmField internal val workManager = WorkManager.getInstance(context)
    @JvmField internal val random = Random()

    @JvmField internal val messageHandler: MessageHandler? = null
    private val pushResultLogger: PushResultLogger? = null
    /**
     * When the schema changes and no migration exists, destructive migration drops the stored
     * topics and pending flags. getTopicsRunnable then refetches because the count is 0.
     */
    internal val topicDao = Room.databaseBuilder(context.applicationContext, PushDatabase::class.java, "com.quavaren.push.database")
        .fallbackToDestructiveMigration()
        .build()
        .topicDao()
    /**
     * Retrofit requires baseUrl to end with "/"; otherwise build throws IllegalArgumentException
     * during construction.
     */
    internal val pushApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(okHttpClient)
            .build()
            .create(PushApi::class.java)!!
    /**
     * When the lookup throws IOException, a fresh random UUID is used, so the ID differs on each
     * launch that hits this path.
     */
    val deviceId: String = try {
        InstanceId.get(context)
    } catch (e: IOException) {
        Log.w("Jacapush", "IOException getting device ID: ${e.message}", e)
        UUID.randomUUID().toString()
    }
    /**
     * Falls back to "unknown" when the package lookup fails or versionName is null.
     */
    val versionName: String = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        Log.w("Jacapush", "NameNotFoundException getting package info for version name: ${e.message}", e)
        null
    }?.versionName ?: "unknown"
    /**
     * Stays unset until a sync time exists, so observers get nothing rather than 0.
     */
    private val lastTopicSyncData = MutableLiveData<Long>()

    val lastTopicSync: LiveData<Long>
        get() = lastTopicSyncData

    // Refreshes the topic list at most once an hour, or whenever no topics are stored
    internal val getTopicsRunnable = Runnable {
        // Room forbids queries on the main thread, which is why this check runs on the executor.
        // With topicTimestamp at 0 the first clause is always true. With a timestamp of 10:00, a
        // check at 10:30 enqueues only if the table is empty.
        if (topicTimestamp + 3600000L < System.currentTimeMillis() || topicDao.getCount() == 0) {
            Log.d("Jacapush", "enqueue get topics")
            // REPLACE cancels a pending fetch. Linear backoff waits 60 s, then 120 s, then 180 s
            // between retries, and runs only while a network is connected.
            workManager.enqueueUniqueWork(
                    "com.quavaren.push.GET_TOPICS",
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest.Builder(GetTopicsWorker::class.java)
                            .setBackoffCriteria(
                                    BackoffPolicy.LINEAR,
                                    60000L,
                                    TimeUnit.MILLISECONDS)
                            .setConstraints(Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build())
                            .setInputData(GetTopicsWorker.data())
                            .build())
        }
    }

    /**
     * Returns the DAO's LiveData at once. It emits again whenever the topic table changes,
     * including after a fetch.
     */
    fun getTopics(): LiveData<List<Topic>> {
        executor.execute(getTopicsRunnable)
        return topicDao.getAll()
    }

    /**
     * Starts at 0, so the hourly check passes until this is set to a fetch time.
     */
    internal var topicTimestamp: Long = 0L

    /**
     * The first work info that has not SUCCEEDED or been CANCELLED decides the status: FAILED
     * gives ERROR, anything else gives LOADING. For example, [SUCCEEDED, RUNNING] gives LOADING,
     * and an empty list gives NONE. The mapping runs only while subscriptionStatus has an
     * observer.
     */
    val subscriptionStatus: LiveData<Status> = workManager.getWorkInfosForUniqueWorkLiveData("com.quavaren.push.SUBSCRIPTION_WORK").map {
        var status = Status.NONE
        var hasActiveSubscriptionWork = false
        if (!it.isNullOrEmpty()) {
            for (workInfo in it) {
                val state = workInfo.state
                Log.d("Jacapush", "observed subscription work info ${workInfo.id} (${workInfo.runAttemptCount}): $state")
                if (state != WorkInfo.State.SUCCEEDED && state != WorkInfo.State.CANCELLED) {
                    hasActiveSubscriptionWork = hasActiveSubscriptionWork || state != WorkInfo.State.FAILED
                    if (status == Status.NONE) {
                        if (state == WorkInfo.State.FAILED) {
                            status = Status.ERROR
                        } else {
                            status = Status.LOADING
                        }
                    }
                }
            }
        } else {
            Log.d("Jacapush", "observed subscription work infos: null or empty")
        }
        // Work counts as active only while it is enqueued, blocked or running. Failed, finished or
        // absent work clears the pending flags.
        if (!hasActiveSubscriptionWork) {
            Log.d("Jacapush", "no pending subscriptions in progress")
            // Runs on the executor because Room rejects writes on the main thread. It repeats on
            // every emission that has no active work.
            executor.execute { topicDao.clearPendingSubscriptions() }
        }
        return@map status
    }

    @JvmField val lastLogMessage = MutableLiveData<String>()

    init {
        workManager.getWorkInfosForUniqueWorkLiveData("com.quavaren.push.GET_TOPICS").map {
            var status = Status.NONE
            var hasActiveTopicWork = false
            if (!it.isNullOrEmpty()) {
                for (workInfo in it) {
                    val state = workInfo.state
                    Log.d("Jacapush", "observed topic work info ${workInfo.id} (${workInfo.runAttemptCount}): $state")
                    if (state != WorkInfo.State.SUCCEEDED && state != WorkInfo.State.CANCELLED) {
                        hasActiveTopicWork = hasActiveTopicWork || state != WorkInfo.State.FAILED
                        if (status == Status.NONE) {
                            if (state == WorkInfo.State.FAILED
                                || state == WorkInfo.State.ENQUEUED && workInfo.runAttemptCount > 0) {
                                status = Status.ERROR
                            } else {
                                status = Status.LOADING
                            }
                        }
                    }
                }
            } else {
                Log.d("Jacapush", "observed topic work infos: null or empty")
            }
            return@map status
        }

        // Only positive times are restored, which keeps lastTopicSync empty on a first install.
        val lastTopicSync = sharedPreferences.getLong("LAST_TOPIC_SYNC", 0L)
        if (lastTopicSync > 0L) {
            // setValue throws off the main thread, which is why initialize has to be called there.
            lastTopicSyncData.value = lastTopicSync
        }

        // Posting an empty string gives observers a non-null starting value.
        lastLogMessage.value = ""

        workManager.getWorkInfosForUniqueWorkLiveData("com.quavaren.push.REGISTER_WORK")

        // Channels exist only from API 26. Creating an existing channel ID keeps its importance
        // but updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (notificationManager != null) {
                val pushChannel = NotificationChannel(
                        context.getString(R.string.default_notification_channel_id),
                        context.getString(R.string.default_notification_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT
                )
                pushChannel.description = context.getString(R.string.default_notification_channel_description)
                notificationManager.createNotificationChannel(pushChannel)
            }
        }

        Log.d("Jacapush", "initialized: $packageName $versionName $deviceId")

        // The token arrives asynchronously. A failure is only logged and nothing here retries it.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("Jacapush", "getInstanceId failed", task.exception)
                return@addOnCompleteListener
            }

            task.result?.also { token ->
                registerDevice(token)
            }
        }
    }

    /**
     * You may check the preference if you need
     *
     * @return `true` if push notifications are enabled
     * (default is `true`)
     */
    fun isEnabled(): Boolean = sharedPreferences.getBoolean("PUSH_ENABLED", true)

    /**
     * Use if you must disable push notifications
     *
     * @param enabled `true` to enable push notifications
     */
    fun setEnabled(enabled: Boolean) {
        sharedPreferences.edit().putBoolean("PUSH_ENABLED", enabled).apply()
    }

    /**
     * Returns true only when the intent carries a Message with a non-empty link. A false result
     * leaves the intent for the caller to handle.
     */
    fun handleIntent(intent: Intent, pushLinkHandler: PushLinkHandler): Boolean {
        if (intent.hasExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE")) {
            intent.extras?.also {
                // The Bundle needs Message's class loader to unparcel the extra.
                it.classLoader = Message::class.java.classLoader
                val message = it.getParcelable<Message>("com.quavaren.push.EXTRA_PUSH_MESSAGE")
                if (message?.linkUrl?.isNotEmpty() == true) {
                    pushLinkHandler.openPushLink(message.linkUrl)
                    return true
                }
            }
        }
        return false
    }

    fun logPushWorkResult(pushWorkResult: PushWorkResult) {
        pushResultLogger?.onPushWorkResult(pushWorkResult)
    }

    // Logs and also shows the line as the last log message
    internal fun logD(message: String) {
        Log.d("Jacapush", message)
        // postValue works from any thread. Rapid posts coalesce, so only the latest message
        // reaches observers.
        lastLogMessage.postValue(message)
    }

    internal fun logW(message: String, throwable: Throwable? = null) {
        Log.w("Jacapush", message, throwable)
        lastLogMessage.postValue(message)
    }

    private var notificationId = 10
    fun showNotification(context: Context, message: Message) {
        // On API 33 and later, the method does nothing if the POST_NOTIFICATIONS permission is not
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Notification ids cycle through 10..1024
            val id = synchronized(this::class.java) {
                // Returns the current value, then increments it. At 1023 it returns 1023 and
                // stores 1024; the next call resets to 10 and returns 10, so the IDs actually used
                // run from 10 to 1023.
                if (notificationId > 1023) {
                    notificationId = 10
                }
                notificationId++
            }
            // Using the notification ID as the request code keeps one PendingIntent per
            // notification. When an ID recurs after wrapping, FLAG_UPDATE_CURRENT replaces the old
            // extras, and API 31 and later require the immutability flag.
            val pendingIntent = PendingIntent.getActivity(
                context,
                id,
                NotificationActivity.create(context, message),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            var notification = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                .setAutoCancel(true)
                .setContentText(message.body)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.notification_icon))
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.body))
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.notification))

            // The trim check also skips URLs that are only whitespace.
            if (message.mediaUrl?.isNotEmpty() == true && message.mediaUrl.trim().isNotEmpty()) {
                try {
                    // get blocks until the download finishes, and Picasso rejects it on the main
                    // thread, so a message with media must be shown from a background thread. On
                    // failure, the BigTextStyle stays in place.
                    val bitmap = picasso.load(message.mediaUrl).get()
                    notification = notification.setStyle(NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap))
                } catch (e: IOException) {
                    Log.w("Jacapush", "Error loading push image: <${message.mediaUrl}>", e)
                } catch (e: IllegalArgumentException) {
                    Log.w("Jacapush", "Error loading push image: <${message.mediaUrl}>", e)
                }
            }

            val notificationManger = NotificationManagerCompat.from(context)
            // Notifying with an ID that is still showing replaces that notification.
            notificationManger.notify(id, notification.build())
        }
    }

    fun registerDevice(token: String) {
        Log.d("Jacapush", "enqueue device registration")
        // REPLACE lets the newest token supersede a pending registration. Retries back off
        // linearly in 60-second steps and need a network connection.
        workManager.enqueueUniqueWork(
                "com.quavaren.push.REGISTER_WORK",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(RegisterDeviceWorker::class.java)
                        .setBackoffCriteria(
                                BackoffPolicy.LINEAR,
                                60000L,
                                TimeUnit.MILLISECONDS
                        )
                        .setConstraints(Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .setInputData(RegisterDeviceWorker.dataForToken(token))
                        .build()
        )
    }

    /**
     * An empty list does nothing. Because REPLACE cancels a pending update, topics sent in an
     * earlier call but absent from the latest call are never sent.
     */
    fun updateSubscriptions(context: Context, topics: List<Topic>) {
        if (topics.isNotEmpty()) {
            // The pending flags are written on the executor with no ordering against the enqueue
            // below, so the job can start before the flags are stored.
            executor.execute { topicDao.updatePendingTopics(topics) }
            val subscriptionUpdate = SubscriptionUpdate(
                    deviceId,
                    topics.map { Subscription(it.topicId, it.isSubscribed) }
            )
            Log.d("Jacapush", "updateSubscriptions: $subscriptionUpdate")
            Log.d("Jacapush", "enqueue subscription update")
            // Exponential backoff waits 10 s, then 20 s, then 40 s, doubling after each failed
            // attempt.
            workManager.enqueueUniqueWork(
                    "com.quavaren.push.SUBSCRIPTION_WORK",
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest.Builder(UpdateSubscriptionsWorker::class.java)
                            .setBackoffCriteria(
                                    BackoffPolicy.EXPONENTIAL,
                                    10000L,
                                    TimeUnit.MILLISECONDS
                            )
                            .setConstraints(Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build()
                            )
                            .setInputData(subscriptionUpdate.toWorkData())
                            .build()
            )
        }
    }

    /**
     * The DAO query runs synchronously, so this must be called off the main thread. The sync time
     * is recorded only once no topic is still pending.
     */
    fun maybeUpdateTopicSyncTime() {
        val pending = topicDao.getPendingCount()
        if (pending == 0) {
            val sync = System.currentTimeMillis()
            sharedPreferences.edit().putLong("LAST_TOPIC_SYNC", sync).apply()
            // postValue is used because this method runs off the main thread.
            lastTopicSyncData.postValue(sync)
        }
    }
}
