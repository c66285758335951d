/*
 * Reads OAuth settings from a JSON settings object once, at construction, and hands them to an
 * OAuthClient whenever the registration feature asks for one. The required values (auth endpoint,
 * token endpoint, redirect uri, scope, client id) go through requireNotNull, so a null for any of
 * them throws IllegalArgumentException while the object is built, before getClient can run.
 * Optional values fall back to defaults or stay null. getClient copies the stored vals into a new
 * client on each call, so every client from one instance gets the same configuration.
 */
package com.quavaren.wallaby.api

import androidx.fragment.app.FragmentActivity

import com.google.gson.JsonObject
import com.quavaren.registration.OAuthClient
import com.quavaren.registration.RegistrationFeatureProvider
import com.quavaren.wallaby.feature.Registration

class OAuth(settings: JsonObject) : Api(ApiType.OAUTH, settings), RegistrationApi {

    private val showOnLaunch = getSettingsBoolean(KEY_SHOW_ON_LAUNCH, true)
    /**
     * Only a null setting brings in the default; an empty string is kept as it is, unlike the
     * end-session and post-logout values below.
     */
    private val baseUrl = getSettingString(KEY_BASE_URL) ?: URL_DEFAULT_BASE_URL
    private val authEndpoint = requireNotNull(getSettingString(KEY_AUTH_ENDPOINT)) {
        "missing auth endpoint"
    }
    private val tokenEndpoint = requireNotNull(getSettingString(KEY_TOKEN_ENDPOINT)) {
        "missing token endpoint"
    }
    private val endSessionEndpoint = getSettingString(KEY_END_SESSION_ENDPOINT).nullIfEmpty()
    private val redirectUri = requireNotNull(getSettingString(KEY_REDIRECT_URI)) {
        "missing redirect uri"
    }
    private val postLogoutUri = getSettingString(KEY_POST_LOGOUT_URI).nullIfEmpty()
    private val scope = requireNotNull(getSettingString(KEY_SCOPE)) {
        "missing auth scope"
    }
    private val clientId = requireNotNull(getSettingString(KEY_CLIENT_ID)) {
        "missing client id"
    }
    private val clientSecret = getSettingString(KEY_CLIENT_SECRET)
    /**
     * With no explicit flag, client auth is on only when a non-empty secret exists; for example, a
     * secret of "" gives false.
     */
    private val isClientAuthUsed = getSettingsBoolean(KEY_USE_CLIENT_AUTH,
        !(clientSecret.isNullOrEmpty()))
    private val isPkceUsed = getSettingsBoolean(KEY_USE_PKCE, false)
    private val loggedInMessage = getSettingString(KEY_LOGGED_IN_MESSAGE)
    /**
     * Kept as raw text and passed to the client as validDaysText.
     */
    private val validDays = getSettingString(KEY_VALID_DAYS)

    override fun getClient(
        activity: FragmentActivity,
        featureProvider: RegistrationFeatureProvider,
        feature: Registration
    ): OAuthClient = OAuthClient(
            activity = activity,
            provider = featureProvider,
            feature = feature,
            shouldShowOnLaunch = showOnLaunch,
            baseUrl = baseUrl,
            authEndpoint = authEndpoint,
            tokenEndpoint = tokenEndpoint,
            endSessionEndpoint = endSessionEndpoint,
            redirectUri = redirectUri,
            postLogoutUri = postLogoutUri,
            scope = scope,
            clientId = clientId,
            clientSecret = clientSecret,
            isClientAuthUsed = isClientAuthUsed,
            isPkceUsed = isPkceUsed,
            loggedInMessage = loggedInMessage,
            validDaysText = validDays,
        )

    companion object {
        private const val KEY_SHOW_ON_LAUNCH = "show_on_launch"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_AUTH_ENDPOINT = "auth_endpoint"
        private const val KEY_TOKEN_ENDPOINT = "token_endpoint"
        private const val KEY_END_SESSION_ENDPOINT = "end_session_endpoint"
        private const val KEY_REDIRECT_URI = "redirect_uri"
        private const val KEY_POST_LOGOUT_URI = "post_logout_uri"
        private const val KEY_SCOPE = "scope"
        private const val KEY_CLIENT_ID = "client_id"
        private const val KEY_CLIENT_SECRET = "client_secret"
        private const val KEY_USE_CLIENT_AUTH = "use_client_auth"
        private const val KEY_USE_PKCE = "use_pkce"
        private const val KEY_LOGGED_IN_MESSAGE = "logged_in_message"
        private const val KEY_VALID_DAYS = "valid_days"

        private const val URL_DEFAULT_BASE_URL = "https://appdata.example/"

        // Maps both null and "" to null, so the client sees a single absent value.
        private fun String?.nullIfEmpty(): String? = if (isNullOrEmpty()) null else this
    }
}
