/*
 * Runs an OAuth authorization-code login inside an Android activity. startLogIn opens the
 * authorization endpoint in a Custom Tab, the browser redirect comes back through handleIntent,
 * and tryGetToken exchanges the returned code for tokens through the Retrofit OAuthService. Only
 * the refresh token, the time of the last code exchange and the PKCE verifier are kept, all in
 * encrypted shared preferences; on construction, a stored refresh token still inside the
 * valid-days window marks the user logged in and starts a refresh. Login state and loading
 * progress are published as StateFlows, and changes of login state are followed by
 * onUserLevelChanged. The welcome fragment is tracked by tag so it can be found again after
 * recreation, and logout either finishes locally or waits for the server's end-session redirect.
 */
package com.quavaren.registration

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import androidx.security.crypto.EncryptedSharedPreferences
import com.quavaren.wallaby.WallabyCommonApplication
import com.quavaren.wallaby.ext.daysBetween
import com.quavaren.wallaby.feature.Registration
import com.jacobsmedia.view.AlertDialogFragment
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Manages an OAuth login flow.
 *
 * Sensitive data stored in this class will be stored in encrypted shared preferences.
 * This includes the refresh token and the PKCE code verifier.
 */
class OAuthClient(
    activity: FragmentActivity,
    provider: RegistrationFeatureProvider,
    feature: Registration,
    private val shouldShowOnLaunch: Boolean,
    baseUrl: String,
    private val authEndpoint: String,
    private val tokenEndpoint: String,
    private val endSessionEndpoint: String?,
    private val redirectUri: String,
    private val postLogoutUri: String?,
    private val scope: String,
    private val clientId: String,
    private val clientSecret: String?,
    private val isClientAuthUsed: Boolean,
    private val isPkceUsed: Boolean,
    val loggedInMessage: String?,
    validDaysText: String?,
) : RegistrationClient(activity, provider, feature) {

    /**
     * Holds the preference keys, the fragment tag and the PKCE helpers used by every instance.
     */
    companion object {
        private const val logTag = "OAuthClient"

        /**
         * Keys inside the encrypted preferences for the PKCE verifier, the epoch millis of the
         * last code exchange, and the refresh token.
         */
        private const val codeVerifierKey = "cv"
        private const val lastFetchAtKey = "lfa"
        private const val refreshTokenKey = "rt"

        /**
         * Tag under which the welcome fragment is added, so findWelcomeFragment can recover it
         * after the activity is recreated.
         */
        private const val welcomeTag = "com.quavaren.registration.OAUTH_WELCOME"

        // Query param for authorization code
        private const val codeKey = "code"

        /**
         * For logging urls with sensitive data
         */
        private fun Uri.forLogging(): Uri {
            // The query is cleared and rebuilt parameter by parameter, in the original order, so
            // the two sensitive values can be swapped for their lengths; for example
            // ?code=abc123&state=x is logged as ?code=HIDDEN(6)&state=x.
            val toLog = buildUpon().clearQuery()
            for (queryName in queryParameterNames) {
                when (queryName) {
                    codeKey ->
                        toLog.appendQueryParameter(
                            queryName, "HIDDEN(${getQueryParameter(codeKey)?.length ?: 0})")
                    // pkceKey is declared further down the companion; as a compile-time constant
                    // it can be used here.
                    pkceKey ->
                        toLog.appendQueryParameter(
                            queryName, "HIDDEN(${getQueryParameter(pkceKey)?.length ?: 0})")
                    else -> toLog.appendQueryParameter(queryName, getQueryParameter(queryName))
                }
            }
            return toLog.build()
        }

        private const val keySize = 32

        /**
         * 32 random bytes, base64url-encoded without padding or line breaks, give a 43-character
         * verifier.
         */
        private fun getCodeVerifier(): String {
            val bytes = ByteArray(keySize).also { SecureRandom().nextBytes(it) }
            return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }

        /**
         * S256 challenge: the SHA-256 digest of the verifier's UTF-8 bytes, base64url-encoded
         * without padding, which for the 32-byte digest is also 43 characters. Only this challenge
         * goes in the authorization URL; the verifier itself is sent later with the code exchange.
         */
        private fun String.toCodeChallenge() =
            Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(toByteArray()),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )

        private const val pkceKey = "code_challenge"

    }

    /**
     * Null or non-numeric text yields 0, which checkLoginDays treats as no expiry; for example
     * "30" gives 30 and "abc" gives 0.
     */
    private val validDays: Int = try {
        validDaysText?.toInt() ?: 0
    } catch (e: NumberFormatException) {
        0
    }
    /**
     * Preference values are encrypted with AES256-GCM and preference names with AES256-SIV, which
     * is deterministic, so the same key name can still be looked up.
     */
    private val sharedPreferences = EncryptedSharedPreferences.create(
        "OAuthPrefs",
        "OAuthPrefs",
        activity.applicationContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Reuses the application's OkHttpClient when the application is a WallabyCommonApplication,
     * otherwise a default client; baseUrl is required by Retrofit even though every call here
     * passes a full endpoint url.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client((activity.application as? WallabyCommonApplication)?.okHttpClient
            ?: OkHttpClient.Builder().build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val service = retrofit.create(OAuthService::class.java)
    /**
     * Only used to parse an error body into a TokenResponse so it can be logged; it is created on
     * first use.
     */
    private val serviceConverter: Converter<ResponseBody?, OAuthService.TokenResponse> by lazy {
        retrofit.responseBodyConverter(OAuthService.TokenResponse::class.java, arrayOf())
    }

    /**
     * Written only inside this class; outside code reads it through isUserLoggedIn or isLoggedIn.
     */
    private val _isUserLoggedIn: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isUserLoggedIn = _isUserLoggedIn.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /**
     * The welcome fragment currently shown, or null once it is closed or the session ends.
     */
    private var loginFragment: OAuthLoyaltyFragment? = null
    /**
     * Set by startSession; handleRefreshFailure needs it to show the welcome screen again.
     */
    private var loginFragmentContainerId: Int? = null
    /**
     * Lets only the first startSession call ask for the welcome screen.
     */
    private var didStartSession = false
    /**
     * In-memory copy of the persisted verifier, restored in init so a redirect that arrives after
     * process death can still be exchanged.
     */
    private var lastCodeVerifier: String? = null

    /**
     * The verifier is restored first so a pending code exchange can use it. With a valid stored
     * token the user is marked logged in before the refresh completes, so the UI sees the
     * logged-in state at once; tryRefreshToken may set it back to false. An expired token is
     * deleted and the user stays logged out.
     */
    init {
        Log.d(logTag, "OAuthClient initialized")
        lastCodeVerifier = sharedPreferences.getString(codeVerifierKey, null)
        sharedPreferences.getString(refreshTokenKey, null)?.let { refreshToken ->
            if (checkLoginDays()) {
                _isUserLoggedIn.value = true
                onUserLevelChanged()
                activity.lifecycleScope.launch {
                    tryRefreshToken(refreshToken)
                }
            } else {
                sharedPreferences.edit {
                    remove(refreshTokenKey)
                }
            }
        }
        // Reattaches a welcome fragment that survived recreation.
        findWelcomeFragment()
    }

    /**
     * Adds client_id and, when configured, post_logout_redirect_uri to the end-session endpoint.
     */
    private fun buildEndSessionUri(endSessionEndpoint: String) =
        Uri.parse(endSessionEndpoint).buildUpon().apply {
            appendQueryParameter("client_id", clientId)
            postLogoutUri?.let {
                appendQueryParameter("post_logout_redirect_uri", it)
            }
        }.build().also {
            Log.d(logTag, "End session URI: ${it.forLogging()}")
        }

    /**
     * Exchanges an authorization code for tokens; the user counts as logged in only if a refresh
     * token comes back and is stored.
     */
    private suspend fun tryGetToken(code: String) {
        Log.d(logTag, "Start get token")
        _isLoading.value = true
        _isUserLoggedIn.update {
            try {
                // The client authenticates either through an Authorization header or through a
                // client_id form field, never both.
                val authorization = if (isClientAuthUsed)
                    OAuthService.buildClientAuth(clientId, clientSecret)
                else null
                val basicClientId = if (isClientAuthUsed) null else clientId

                // The verifier is sent only when PKCE is enabled, and it must be the one whose
                // challenge went into the authorization URL in startLogIn.
                val codeVerifier = if (isPkceUsed) lastCodeVerifier else null
                val response = service.getToken(
                    url = tokenEndpoint,
                    authorization = authorization,
                    clientId = basicClientId,
                    grantType = "authorization_code",
                    redirectUri = redirectUri,
                    code = code,
                    codeVerifier = codeVerifier,
                )
                if (response.isSuccessful) {
                    val tokenResponse = response.body()
                    if (tokenResponse != null) {
                        Log.d(logTag, "tryGetToken Response: $tokenResponse")
                        // lastFetchAt is written only here, so the valid-days window counts from
                        // the last code exchange, not from refreshes.
                        if (tokenResponse.refreshToken != null) {
                            sharedPreferences.edit {
                                putString(refreshTokenKey, tokenResponse.refreshToken)
                                putLong(lastFetchAtKey, System.currentTimeMillis())
                            }
                            true
                        } else {
                            sharedPreferences.edit {
                                remove(refreshTokenKey)
                            }
                            false
                        }
                    } else {
                        Log.d(logTag, "tryGetToken Empty Response")
                        false
                    }
                } else {
                    // The error body is decoded only so it can appear in the log; if decoding
                    // fails, null is logged instead.
                    val errorBody = response.errorBody()?.let {
                        try {
                            serviceConverter.convert(it)
                        } catch (e: IOException) {
                            Log.d(logTag, "Failed converting error response", e)
                            null
                        }
                    }
                    Log.d(
                        logTag,
                        "tryGetToken Failed: ${response.code()} ${response.message()}: $errorBody"
                    )
                    false
                }
            } catch (e: Exception) {
                Log.d(logTag, "tryGetToken Failed", e)
                false
            }
        }
        // Loading is reset only after the state update, so observers never see loading end before
        // the result is published.
        _isLoading.value = false
        if (_isUserLoggedIn.value) {
            onUserLevelChanged()
            closeWelcome()
        } else {
            Log.d(logTag, "show token error")
            activity.run {
                // commitAllowingStateLoss lets the alert be added even if the coroutine resumes
                // after the activity has saved its state, where a plain commit would throw.
                supportFragmentManager.beginTransaction()
                    .add(AlertDialogFragment.newInstance(R.string.oauth_token_alert_text, false), "oauth alert")
                    .commitAllowingStateLoss()
            }
        }
    }

    /**
     * this is meant for kickout support.
     * We do not refresh the JWT or provide normal refresh token auth.
     */
    private suspend fun tryRefreshToken(refreshToken: String) {
        Log.d(logTag, "Start refresh token")

        // Once a refresh token exists, the verifier from the earlier login is no longer needed, so
        // both the memory and stored copies are cleared.
        lastCodeVerifier = null
        sharedPreferences.edit {
            remove(codeVerifierKey)
        }

        _isLoading.value = true
        _isUserLoggedIn.update {
            try {
                val authorization = if (isClientAuthUsed)
                    OAuthService.buildClientAuth(clientId, clientSecret)
                else null
                val basicClientId = if (isClientAuthUsed) null else clientId
                val response = service.refreshToken(
                    url = tokenEndpoint,
                    authorization = authorization,
                    clientId = basicClientId,
                    grantType = "refresh_token",
                    refreshToken = refreshToken,
                )
                // Any successful response with a body counts as logged in; a rotated refresh token
                // replaces the stored one, otherwise the old one is kept. lastFetchAt is not
                // touched.
                if (response.isSuccessful) {
                    val tokenResponse = response.body()
                    if (tokenResponse != null) {
                        Log.d(logTag, "tryRefreshToken Response: $tokenResponse")
                        if (tokenResponse.refreshToken != null) {
                            sharedPreferences.edit {
                                putString(refreshTokenKey, tokenResponse.refreshToken)
                            }
                        }
                        true
                    } else {
                        Log.d(logTag, "tryRefreshToken Empty Response")
                        false
                    }
                } else {
                    val errorBody = response.errorBody()?.let {
                        try {
                            serviceConverter.convert(it)
                        } catch (e: IOException) {
                            Log.d(logTag, "Failed converting error response", e)
                            null
                        }
                    }
                    Log.d(
                        logTag,
                        "tryRefreshToken Failed: ${response.code()} ${response.message()}: $errorBody"
                    )
                    false
                }
            } catch (e: Exception) {
                Log.d(logTag, "tryRefreshToken Failed", e)
                false
            }
        }
        _isLoading.value = false
        // On failure the dialog's positive action starts a new login, while cancelling goes to
        // handleRefreshFailure, which also calls onUserLevelChanged for the logged-out state.
        if (!_isUserLoggedIn.value) {
            Log.d(logTag, "show refresh error")
            activity.run {
                AlertDialogFragment.newInstance(R.string.oauth_refresh_alert_text, false).apply {
                    setAlertDialogFragmentListener {
                        startLogIn()
                    }
                    setAlertDialogFragmentCancelListener {
                        handleRefreshFailure()
                    }
                }.show(supportFragmentManager, "oauth alert")
            }
        }
    }

    @VisibleForTesting
    fun checkLoginDays(): Boolean {
        // A non-positive validDays means the login never expires. Otherwise daysBetween counts
        // from the last code exchange to now, and the boundary is inclusive: with validDays 30, a
        // count of 30 is still valid and 31 is not. A missing timestamp reads as 0L, the epoch.
        if (validDays <= 0) return true
        val lastFetchAt = Calendar.getInstance().apply {
            timeInMillis = sharedPreferences.getLong(lastFetchAtKey, 0L)
        }
        val daysElapsed = lastFetchAt.daysBetween(Calendar.getInstance())
        return daysElapsed <= validDays
    }

    @VisibleForTesting
    fun closeWelcome() {
        // The reference may have been dropped by endSession or lost on recreation, so it is looked
        // up again by tag. The provider is told the login result even when no fragment was shown.
        if (loginFragment == null) findWelcomeFragment()
        Log.d(logTag, "closeWelcome ${loginFragment?.let { "had login fragment" } ?: ""}")
        loginFragment?.let {
            activity.supportFragmentManager.commit(allowStateLoss = true) {
                remove(it)
            }
            loginFragment = null
        }
        val isLoggedIn = _isUserLoggedIn.value
        provider.loginFinished(isLoggedIn)
    }

    /**
     * Only drops the reference; the fragment stays in the fragment manager and can still be found
     * by tag.
     */
    override fun endSession() {
        Log.d(logTag, "endSession")
        loginFragment = null
    }

    /**
     * Leaves any existing reference unchanged when nothing is found under the tag.
     */
    fun findWelcomeFragment() {
        (activity.supportFragmentManager.findFragmentByTag(welcomeTag) as? OAuthLoyaltyFragment)?.let {
            loginFragment = it
        }
    }

    @VisibleForTesting
    fun finishLogOut() {
        Log.d(logTag, "finish log out")
        lastCodeVerifier = null
        sharedPreferences.edit {
            remove(codeVerifierKey)
            remove(refreshTokenKey)
        }
        _isUserLoggedIn.value = false
        onUserLevelChanged()
    }

    /**
     * Both checks match by prefix of the full URI string. For the client redirect, a code wins
     * first, then access_denied, then any other redirect is shown as a token error. The exception
     * is when the logout URI equals the redirect URI and no error is present: that redirect falls
     * through to the logout branch.
     */
    override fun handleIntent(intent: Intent): Boolean {
        intent.data?.let { data ->
            // The client redirect
            if (data.toString().startsWith(redirectUri)) {
                Log.d(logTag, "Auth result redirect: ${data.forLogging()}")
                data.getQueryParameter(codeKey)?.let { code ->
                    activity.lifecycleScope.launch {
                        tryGetToken(code)
                    }
                    return true
                }
                if ("access_denied" == data.getQueryParameter("error")) {
                    Log.d(logTag, "show access denied")
                    activity.run {
                        AlertDialogFragment.newInstance(R.string.oauth_rejected_access_text, false)
                            .show(supportFragmentManager, "oauth alert")
                    }
                    return true
                }
                // A redirect without a code is an error, unless it may be the logout redirect sharing this URI.
                if (postLogoutUri != redirectUri || data.getQueryParameter("error") != null) {
                    Log.d(logTag, "show token error")
                    activity.run {
                        AlertDialogFragment.newInstance(R.string.oauth_token_alert_text, false)
                            .show(supportFragmentManager, "oauth alert")
                    }
                    return true
                }
            }
            // The server redirect
            postLogoutUri?.let { logoutUri ->
                if (data.toString().startsWith(logoutUri)) {
                    Log.d(logTag, "Logout redirect: ${data.forLogging()}")
                    activity.lifecycleScope.launch {
                        // finishLogOut runs in the activity's lifecycle scope about 10 ms after
                        // handleIntent has returned true.
                        delay(10)
                        finishLogOut()
                    }
                    return true
                }
            }
        }
        return false
    }

    @VisibleForTesting
    fun handleRefreshFailure() {
        Log.d(logTag, "handle refresh failure")
        activity.run {
            lifecycleScope.launch {
                delay(10)
                onUserLevelChanged()
                val container = loginFragmentContainerId
                if (container != null && shouldShowOnLaunch) {
                    delay(500)
                    if (loginFragment == null) {
                        showWelcomeInternal(container)
                    }
                }
            }
        }
    }

    override fun getLoyaltyFragment() = OAuthLoyaltyFragment()

    override fun isLoggedIn() = _isUserLoggedIn.value

    /**
     * Back is consumed only while a welcome fragment exists, found by reference or by tag; it then
     * closes the welcome screen.
     */
    override fun onBackPressed(): Boolean {
        if (loginFragment == null) findWelcomeFragment()
        if (loginFragment != null) {
            closeWelcome()
            return true
        }
        return false
    }

    @VisibleForTesting
    fun showWebsite(link: String) {
        provider.showWebsite(link, feature.colors.foreground, feature.colors.background)
    }

    override fun showWelcome(containerId: Int) {
        Log.d(logTag, "showWelcome")
        showWelcomeInternal(containerId)
    }

    /**
     * Always adds a new fragment under the welcome tag; callers that must avoid a second copy
     * check loginFragment first, as handleRefreshFailure does.
     */
    fun showWelcomeInternal(containerId: Int) {
        OAuthLoyaltyFragment().also { loyaltyFragment ->
            activity.supportFragmentManager.commit(allowStateLoss = true) {
                add(containerId, loyaltyFragment, welcomeTag)
            }
            loginFragment = loyaltyFragment
        }
        provider.loginStarted()
    }

    @VisibleForTesting
    fun startLogIn() {
        Log.d(logTag, "start log in")
        val customTabsIntent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(feature.colors.background)
                    .build()
            )
            .setUrlBarHidingEnabled(true)
            .setShowTitle(true)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)

        val authUrl = Uri.parse(authEndpoint).buildUpon().apply {
            appendQueryParameter("client_id", clientId)
            appendQueryParameter("response_type", "code")
            appendQueryParameter("redirect_uri", redirectUri)
            appendQueryParameter("response_mode", "query")
            appendQueryParameter("scope", scope)
            if (isPkceUsed) {
                // The verifier is persisted before the Custom Tab opens so it survives process
                // death while the user is in the browser.
                getCodeVerifier().also { verifier ->
                    sharedPreferences.edit {
                        putString(codeVerifierKey, verifier)
                    }
                    appendQueryParameter(pkceKey, verifier.toCodeChallenge())
                    lastCodeVerifier = verifier
                }
                appendQueryParameter("code_challenge_method", "S256")
            }
        }.build().also {
            Log.d(logTag, "Authorization URI: ${it.forLogging()}")
        }
        val customTabsSession = customTabsIntent.build()
        customTabsSession.launchUrl(activity, authUrl)
    }

    @VisibleForTesting
    fun startLogOut() {
        Log.d(logTag, "start log out")
        // If there is no post_logout_redirect_uri set, log out immediately
        if (postLogoutUri == null) {
            finishLogOut()
        }
        // If there is an end session endpoint, let the server complete logout.
        if (endSessionEndpoint != null) {
            activity.lifecycleScope.launch {
                delay(10)
                val customTabsIntent = CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(
                        CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(feature.colors.background)
                            .build()
                    )
                    .setUrlBarHidingEnabled(true)
                    .setShowTitle(true)
                    .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                    .build()
                customTabsIntent.launchUrl(activity, buildEndSessionUri(endSessionEndpoint))
            }
        }
    }

    /**
     * The container is recorded on every call. Only the first call may request the welcome screen,
     * and only when shouldShowOnLaunch is set and init did not already restore a login from a
     * stored token; later calls always pass false.
     */
    override fun startSession(welcomeContainerId: Int) {
        Log.d(logTag, "startSession ${didStartSession.let { if (it) "already started" else "first time" }}")
        loginFragmentContainerId = welcomeContainerId
        if (!didStartSession) {
            didStartSession = true
            provider.onSessionStarted(shouldShowOnLaunch && !isLoggedIn())
        } else {
            provider.onSessionStarted(false)
        }
    }
}
