/*
 * Fetches a URL with GET and streams the body through a caller-supplied SAX DefaultHandler on
 * Volley's worker thread, then delivers that same handler to the listener so the caller reads
 * whatever state it collected. Parsing turns off external entities where the parser allows it and
 * takes the charset from the Content-Type header. When the fetch fails for lack of connection or a
 * timeout, the disk cache entry for the URL is parsed through the same path and the handler comes
 * back inside a VolleyErrorWithCachedResponse.
 */
package com.quavaren.volley;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Custom Volley request for parsing XML off main thread using DefaultHandler
 */
public class DefaultHandlerXmlRequest extends Request<DefaultHandler> {
	public final Response.Listener<DefaultHandler> _listener;
	/**
	 * The handler is filled in place and returned, and it is never reset here, so reusing one
	 * handler across requests carries its earlier state forward.
	 */
	public final DefaultHandler _handler;
	public RequestQueue _requestQueue;

	public DefaultHandlerXmlRequest(final String url, final DefaultHandler handler,
									final Response.Listener<DefaultHandler> listener,
									final Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		_listener = listener;
		_handler = handler;
	}

	@Override
	public final void deliverResponse(final DefaultHandler handler) {
		_listener.onResponse(handler);
	}

	@Override
	public final VolleyError parseNetworkError(VolleyError volleyError) {
		if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
			// _requestQueue is set by setRequestQueue when the request is added to a queue.
			Cache cache = _requestQueue.getCache();
			String key = this.getUrl();
			Cache.Entry entry = cache.get(key);

			if (entry != null && entry.data != null) {
				// Cached bytes are wrapped as a 200 response marked not-modified false with zero
				// network time, then run through parseNetworkResponse; a parse failure yields a
				// null result and leaves the original error in place.
				NetworkResponse networkResponse = new NetworkResponse(HttpURLConnection.HTTP_OK, entry.data,
						false, 0, entry.allResponseHeaders);

				Response<DefaultHandler> parsedResponse = this.parseNetworkResponse(networkResponse);

				if (parsedResponse.result != null) {
					volleyError = new VolleyErrorWithCachedResponse(volleyError, parsedResponse.result);
				}
			}
		}

		return volleyError;
	}

	@Override
	public final Response<DefaultHandler> parseNetworkResponse(final NetworkResponse response) {
		DefaultHandler handler = _handler;

		try {

			// A new parser is built for each parse, so no reader state is shared between parses.
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// The parser may not support these features; parse anyway
				Log.w("DefaultHandlerXmlRequest", "Unable to disable external entities: " + e.getMessage());
			}
			reader.setContentHandler(handler);

			// The body is parsed from memory, since Volley has already read it fully into
			// response.data.
			InputSource source = new InputSource(new ByteArrayInputStream(response.data));
			// Uses the charset from the Content-Type header, or lets the parser detect it from the
			// XML when the header has none.
			source.setEncoding(HttpHeaderParser.parseCharset(response.headers, null));
			
			reader.parse(source);

		} catch (SAXException e) {
			Log.e("DefaultHandlerXmlRequest", "SAXException parsing data: " + e.getMessage());
			// Each parse failure becomes a ParseError so Volley routes it to the error listener;
			// the handler may still hold partial state from the input read before the failure.
			return Response.error(new ParseError(e));

		} catch (ParserConfigurationException e) {
			Log.e("DefaultHandlerXmlRequest", "ParserConfigurationException parsing data: " + e.getMessage());
			return Response.error(new ParseError(e));

		} catch (IOException e) {
			Log.e("DefaultHandlerXmlRequest", "IOException parsing data: " + e.getMessage());
			return Response.error(new ParseError(e));
		}


		// The cache entry is built from the response headers, which is what lets the offline
		// fallback find this URL later.
		return Response.success(handler, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	public Request<?> setRequestQueue(RequestQueue requestQueue) {
		_requestQueue = requestQueue;
		return super.setRequestQueue(requestQueue);
	}
}
