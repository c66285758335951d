/*
 * Builds a Volley request that attaches two headers each time Volley asks for headers: a
 * User-Agent made from app, library and device build details, and an Authorization header carrying
 * an HMAC-SHA1 signature. getHeaders hashes the request body with SHA-1, joins client key, device
 * id, HTTP verb, encoded path with query, lowercased host, port and body hash into
 * newline-separated text, then signs that text with the client secret. Subclasses supply response
 * parsing, and parsed results go to the stored listener. The queue reference is captured when
 * Volley attaches the request to a queue.
 */
package com.quavaren.volley;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Custom Volley request that signs itself with authentication headers.
 */
public abstract class AuthRequest<T> extends Request<T> {

	/**
	 * Used both to encode the body in getBody and in the declared content type, so the bytes sent
	 * match the charset named in the header.
	 */
	private static final String PROTOCOL_CHARSET = "utf-8";
	private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

	/**
	 * Holds the various information needed to create the authentication headers.
	 */
	public static class AuthInfo {
		/**
		 * clientKey and deviceId are sent in clear in the Authorization header and also lead the
		 * signed text; clientSecret is read only as the HMAC key and is put in no header.
		 */
		public final String clientKey;
		public final String clientSecret;
		public final String deviceId;
		/**
		 * appName/appVersion and libraryName/libraryVersion form the first two product tokens of
		 * the User-Agent.
		 */
		public final String appName;
		public final String appVersion;
		public final String libraryName;
		public final String libraryVersion;

		public AuthInfo(String clientKey, String clientSecret, String deviceId, String appName, String appVersion, String libraryName, String libraryVersion) {
			this.clientKey = clientKey;
			this.clientSecret = clientSecret;
			this.deviceId = deviceId;
			this.appName = appName;
			this.appVersion = appVersion;
			this.libraryName = libraryName;
			this.libraryVersion = libraryVersion;
		}
	}

	public final AuthInfo _authInfo;
	public final Response.Listener<T> _listener;
	/**
	 * Read by both getBody and getHeaders; a null body is sent as no body but hashed as the empty
	 * string.
	 */
	public final String _requestBody;
	/**
	 * Set by setRequestQueue when Volley adds the request; null until then.
	 */
	public RequestQueue _requestQueue;

	public AuthRequest(AuthInfo authInfo, int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		_authInfo = authInfo;
		_listener = listener;
		_requestBody = requestBody;
	}

	@Override
	public final void deliverResponse(T response) {
		_listener.onResponse(response);
	}

	@Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	public byte[] getBody() {
		String body = _requestBody;

		try {
			// A null body yields null so Volley sends no body.
			return body == null ? null : body.getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, PROTOCOL_CHARSET);
			return null;
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Sized for the two headers added below.
		Map<String, String> result = new HashMap<>(2);

		// Create the user agent string
		Locale LOCALE_US = Locale.US;
		AuthInfo authInfo = _authInfo;
		String cliAppName = authInfo.appName;
		String cliOsVersion = Build.VERSION.RELEASE;
		String cliDeviceModel = Build.MODEL;
		String cliDeviceBuild = Build.ID;

		// With appName Foo, appVersion 1.2, libraryName Lib, libraryVersion 3.0, Android release
		// 13, model X1 and build ID ABC, this gives Foo/1.2 Lib/3.0 (Android 13; X1 Build/ABC).
		String userAgent = String.format(LOCALE_US, "%s/%s %s/%s (Android %s; %s Build/%s)",
				cliAppName, authInfo.appVersion, authInfo.libraryName, authInfo.libraryVersion, cliOsVersion, cliDeviceModel, cliDeviceBuild
		);
		result.put("User-Agent", userAgent);

		// Get the request body and compute the body hash
		String body = _requestBody;

		byte[] digestBytes = null;
		// A missing body is hashed as the empty string, so the bodyhash field is filled even for
		// bodiless requests.
		if (body == null) {
			body = "";
		}

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			VolleyLog.wtf("No Such Algorithm while trying to create digest using %s", "SHA-1");
			md = null;
		}

		if (md != null) {
			md.reset();
			// Hashes the body bytes in the platform default charset.
			digestBytes = md.digest(body.getBytes());
		}

		// NO_WRAP keeps the Base64 text on one line so it can sit inside a header value.
		String bodyHash = Base64.encodeToString(digestBytes, Base64.NO_WRAP);

		// Construct the MAC signature string
		Uri requestUri = Uri.parse(getUrl());

		String methodString;
		// Maps Volley's integer method codes to the verb that is signed; DEPRECATED_GET_OR_POST
		// and unknown codes are signed as GET.
		switch (getMethod()) {
			case Method.DEPRECATED_GET_OR_POST:
			case Method.GET:
				methodString = "GET";
				break;
			case Method.POST:
				methodString = "POST";
				break;
			case Method.PUT:
				methodString = "PUT";
				break;
			case Method.DELETE:
				methodString = "DELETE";
				break;
			case Method.HEAD:
				methodString = "HEAD";
				break;
			case Method.OPTIONS:
				methodString = "OPTIONS";
				break;
			case Method.TRACE:
				methodString = "TRACE";
				break;
			case Method.PATCH:
				methodString = "PATCH";
				break;
			default:
				methodString = "GET";
				break;
		}

		// Path and query are taken in encoded form, and the question mark is added only when a
		// query exists: path /v1/items with query id=5 gives /v1/items?id=5, with no query just
		// /v1/items.
		String pathString = requestUri.getEncodedPath() + (requestUri.getEncodedQuery() != null ? "?" + requestUri.getEncodedQuery() : "");
		String host = requestUri.getHost().toLowerCase(Locale.US);

		// getPort returns -1 when the URL names no port; the scheme's default is signed instead,
		// 443 for https in any letter case and 80 for any other scheme.
		int port = requestUri.getPort();
		if (port == -1) {
			if ("https".equalsIgnoreCase(requestUri.getScheme())) {
				port = 443;
			} else {
				port = 80; 
			}
		}

		// Seven fields, each followed by a newline including the last: key K, device D, GET,
		// /v1/items, host h, port 443 and hash B give K\nD\nGET\n/v1/items\nh\n443\nB\n. Changing
		// the order or separators changes the signature.
		StringBuilder sbToSign = new StringBuilder();
		sbToSign.append(authInfo.clientKey);
		sbToSign.append("\n");
		sbToSign.append(authInfo.deviceId);
		sbToSign.append("\n");
		sbToSign.append(methodString);
		sbToSign.append("\n");
		sbToSign.append(pathString);
		sbToSign.append("\n");
		sbToSign.append(host);
		sbToSign.append("\n");
		sbToSign.append(port); 
		sbToSign.append("\n");
		sbToSign.append(bodyHash);
		sbToSign.append("\n");

		String sigString = sbToSign.toString();
		String clientSecret = authInfo.clientSecret;

		// The secret's bytes in the platform default charset become the HMAC-SHA1 key.
		SecretKeySpec key = new SecretKeySpec(clientSecret.getBytes(), "HmacSHA1");
		Mac mac = null;
		try {
			mac = Mac.getInstance("HmacSHA1");
			// If getInstance throws, mac keeps its null initializer; an InvalidKeyException sets
			// it back to null explicitly.
			mac.init(key);
		} catch (NoSuchAlgorithmException e) {
			VolleyLog.wtf("No Such Algorithm while trying to create mac using %s", "HmacSHA1");
		} catch (InvalidKeyException e) {
			VolleyLog.wtf("Invalid Key Specification while initializing mac");
			mac = null;
		}

		byte[] hmacbytes = null;

		if (mac != null) {
			hmacbytes = mac.doFinal(sigString.getBytes());
		}

		String macString = Base64.encodeToString(hmacbytes, Base64.NO_WRAP);

		// Create the authentication header out of all these parts
		String authHeader = String.format(
				LOCALE_US, "JAAuth client_id=\"%s\",  device_id=\"%s\", bodyhash=\"%s\", mac=\"%s\"",
				authInfo.clientKey, authInfo.deviceId, bodyHash, macString
		);

		result.put("Authorization", authHeader);

		return result;
	}

	@Override
	public Request<?> setRequestQueue(RequestQueue requestQueue) {
		// Stores the queue in the public field before delegating, so the field is set from the
		// moment Volley attaches the request.
		_requestQueue = requestQueue;
		return super.setRequestQueue(requestQueue);
	}

}
