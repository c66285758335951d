/*
 * Adapts Volley's BaseHttpStack to OkHttp. Each Volley request becomes an OkHttp request run on a
 * client derived from the stored one, with the request's timeout applied to connect, read and
 * write. Headers are copied from the request and then from Volley's extra headers, and the verb
 * and body are chosen from the Volley method code. The call runs synchronously on Volley's network
 * thread, and OkHttp's status, headers, length and body stream are handed back in Volley's
 * HttpResponse.
 */
package com.quavaren.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An HTTPStack implementation that uses the OkHTTP3 library to execute the request.
 * See https://github.com/square/okhttp/.
 */
public class OkHttp3Stack extends BaseHttpStack {

	/**
	 * Base client; each request derives its own through newBuilder, which shares the base's
	 * connection pool and dispatcher, so per-request timeouts leave the base untouched.
	 */
	public final OkHttpClient okHttpClient;

	/**
	 * Creates an instance of the stack using a default OkHTTP client.
	 */
	public OkHttp3Stack() {
		this(new OkHttpClient.Builder().build());
	}

	/**
	 * Creates an instance of the stack using the given OkHTTP client.
	 *
	 * @param okHttpClient the OkHTTP client responsible for executing the request
	 */
	public OkHttp3Stack(final OkHttpClient okHttpClient) {
		this.okHttpClient = okHttpClient;
	}

	@Override
	public HttpResponse executeRequest(
			Request<?> request,
			Map<String, String> additionalHeaders
	) throws IOException, AuthFailureError {
		OkHttpClient.Builder clientBuilder = okHttpClient.newBuilder();
		// Volley's per-request timeout applies to all three phases: with 2500 ms, connecting may
		// take up to 2500 ms, and each later read or write may wait as long again.
		clientBuilder.connectTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS);
		clientBuilder.readTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS);
		clientBuilder.writeTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS);
		okhttp3.Request.Builder okHttpRequestBuilder = new okhttp3.Request.Builder();
		okHttpRequestBuilder.url(request.getUrl());

		Map<String, String> headers = request.getHeaders();
		// addHeader appends instead of replacing, so a name present in both maps is sent twice.
		for (final String name : headers.keySet()) {
			okHttpRequestBuilder.addHeader(name, headers.get(name));
		}
		for (final String name : additionalHeaders.keySet()) {
			okHttpRequestBuilder.addHeader(name, additionalHeaders.get(name));
		}

		// Verb and body are set last, after the URL and headers.
		setConnectionParametersForRequest(okHttpRequestBuilder, request);

		okhttp3.Request okHttpRequest = okHttpRequestBuilder.build();
		Call okHttpCall = clientBuilder.build().newCall(okHttpRequest);
		// execute blocks until the response headers arrive; the body stays an open stream for
		// Volley to read.
		Response okHttpResponse = okHttpCall.execute();

		ResponseBody responseBody = okHttpResponse.body();
		InputStream content = responseBody != null ? responseBody.byteStream() : null;
		// OkHttp reports -1 when the length is unknown, and that value is passed through as is.
		int contentLength = responseBody == null ? 0 : (int) responseBody.contentLength();

		HttpResponse response =
				new HttpResponse(
						okHttpResponse.code(),
						headersToList(okHttpResponse.headers()),
						contentLength,
						content
				);

		return response;
	}

	private static List<Header> headersToList(Headers headers) {
		List<Header> headerList = new ArrayList<>();
		// The index loop keeps repeated header names as separate entries, in their original order.
		for (int i = 0, len = headers.size(); i < len; i++) {
			final String name = headers.name(i), value = headers.value(i);
			if (name != null) {
				headerList.add(new Header(name, value));
			}
		}

		return headerList;
	}

	/**
	 * Used for DELETE, POST, PUT and PATCH.
	 */
	public static RequestBody createRequestBody(Request request) throws AuthFailureError {
		final byte[] body = request.getBody();
		// OkHttp takes no null body for POST and PUT: a request without one sends an empty body.
		return RequestBody.create(MediaType.parse(request.getBodyContentType()), body != null ? body : new byte[0]);
	}

	private static void setConnectionParametersForRequest(
			okhttp3.Request.Builder builder,
			Request<?> request) throws AuthFailureError {
		// GET and HEAD carry no body; OPTIONS and TRACE go through method() with a null body.
		switch (request.getMethod()) {
			case Request.Method.GET:
				builder.get();
				break;
			case Request.Method.DELETE:
				builder.delete(createRequestBody(request));
				break;
			case Request.Method.POST:
				builder.post(createRequestBody(request));
				break;
			case Request.Method.PUT:
				builder.put(createRequestBody(request));
				break;
			case Request.Method.HEAD:
				builder.head();
				break;
			case Request.Method.OPTIONS:
				builder.method("OPTIONS", null);
				break;
			case Request.Method.TRACE:
				builder.method("TRACE", null);
				break;
			case Request.Method.PATCH:
				builder.patch(createRequestBody(request));
				break;
			case Request.Method.DEPRECATED_GET_OR_POST:
				// Ensure backwards compatibility with Volley's behavior.
				final byte[] body = request.getBody();
				// With a body the request goes out as POST; without one the builder keeps its
				// default verb, GET.
				if (body != null) {
					builder.post(RequestBody.create(MediaType.parse(request.getBodyContentType()), body));
				}
				break;
			default:
				// Any method code not listed aborts the request with an IllegalStateException.
				throw new IllegalStateException("Unknown method type.");
		}
	}

}
