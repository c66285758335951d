/*
 * Retrofit interface for an OAuth token endpoint whose URL is passed with each call, covering the
 * authorization-code exchange, with an optional PKCE verifier, and token refresh. A client
 * identifies itself with client_id in the form, with an Authorization header from buildClientAuth,
 * or with both. TokenResponse reads the refresh token or the error fields from either answer.
 */
package com.quavaren.registration

import android.util.Base64
import com.google.gson.annotations.SerializedName
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The token endpoint of an OAuth server (RFC 6749). Null arguments are left out of the request.
 */
interface OAuthService {

    /**
     * Returning Response means that non-2xx statuses arrive as values, with their status code and
     * error body, rather than as thrown exceptions.
     */
    @FormUrlEncoded
    @POST
    suspend fun getToken(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Field("client_id") clientId: String?,
        @Field("grant_type") grantType: String,
        @Field("redirect_uri") redirectUri: String,
        @Field("code") code: String,
        @Field("code_verifier") codeVerifier: String?,
    ): Response<TokenResponse>

    @FormUrlEncoded
    @POST
    suspend fun refreshToken(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Field("client_id") clientId: String?,
        @Field("grant_type") grantType: String,
        @Field("refresh_token") refreshToken: String,
    ): Response<TokenResponse>

    /**
     * A token or error answer; only the refresh token is kept. It is logged, so the token shows
     * as its length.
     */
    class TokenResponse(
        @SerializedName("refresh_token") val refreshToken: String?,
        @SerializedName("error") val error: String?,
        @SerializedName("error_description") val errorDescription: String?,
    ) {
        // A refresh token "abcdef" is printed as HIDDEN(6), and a null token as null.
        override fun toString() =
            "TokenResponse(refreshToken=${refreshToken?.let { "HIDDEN(${it.length})" }}, error=$error, errorDescription=$errorDescription)"
    }

    /**
     * For clientId "app" and secret "s" the text "app:s" is Base64-encoded; a null secret gives
     * "app:", and NO_WRAP keeps the header value on one line.
     */
    companion object {
        /**
         * HTTP Basic client authentication.
         */
        fun buildClientAuth(clientId: String, clientSecret: String?): String =
            "Basic " + Base64.encodeToString("$clientId:${clientSecret.orEmpty()}".toByteArray(), Base64.NO_WRAP)
    }
}
