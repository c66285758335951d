/*
 * Turns an XML HTTP body into a typed Volley response by running it through one or more SAX
 * content handlers, then handing the parsed handler to a subclass's createFromXmlHandler. Volley
 * calls parseNetworkResponse off the main thread, and deliverResponse passes its result to the
 * listener. parseNetworkError reuses the same parsing on the queue's cached bytes when the network
 * is unreachable or times out. It reaches the cache through _requestQueue, which is set only by
 * setRequestQueue, so the request must be added to a queue before an error can be parsed.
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
import com.quavaren.xml.XmlItemHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A Volley request for retrieving an XML response.
 */
public abstract class XmlRequest<T> extends Request<T> {
    /**
     * Called only from deliverResponse with a successful result; failures go to the error listener
     * given to the superclass.
     */
    public final Response.Listener<T> _listener;
    /**
     * Tried in list order: with one entry that handler's result is always returned, and with
     * several the first that collects at least one item wins.
     */
    public final List<XmlItemHandler> _xmlItemHandlers;
    public RequestQueue _requestQueue;

    /**
     * Constructor for a single XmlItemHandler.
     *
     * @param method        Request method
     * @param url           URL of the request to make
     * @param xmlHandler    Handler to parse the response.
     * @param listener      Listener to receive the XML response
     * @param errorListener Error listener
     */
    public XmlRequest(int method, String url, XmlItemHandler xmlHandler,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // Wraps the handler in a one-element list, so parseNetworkResponse takes its
        // single-handler branch.
        this(method, url, Collections.singletonList(xmlHandler), listener, errorListener);
    }

    /**
     * Constructor for creators that need the option of switching between multiple XmlItemHandlers.
     *
     * @param method          Request method
     * @param url             URL of the request to make
     * @param xmlItemHandlers Handlers to parse the response.
     * @param listener        Listener to receive the XML response
     * @param errorListener   Error listener
     */
    public XmlRequest(int method,
                         String url,
                         List<XmlItemHandler> xmlItemHandlers,
                         Response.Listener<T> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _listener = listener;
        _xmlItemHandlers = xmlItemHandlers;
    }

    @Override
    public final void deliverResponse(T response) {
        _listener.onResponse(response);
    }

    /**
     * If there is a cached response, and an error of type {@link NoConnectionError} or
     * {@link TimeoutError} occurs, uses the cached response.
     */
    @Override
    public final VolleyError parseNetworkError(VolleyError volleyError) {
        // Only connectivity failures fall back to the cache; server errors and parse errors are
        // returned unchanged.
        if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
            Cache cache = _requestQueue.getCache();
            Cache.Entry entry = cache.get(getUrl());
            if (entry != null && entry.data != null) {
                // Wraps the cached bytes as a fresh 200 response carrying the cached headers, so
                // charset lookup and handler parsing run exactly as for a live response.
                NetworkResponse networkResponse = new NetworkResponse(200,
                        entry.data, false, 0L, entry.allResponseHeaders);
                T data = parseNetworkResponse(networkResponse).result;
                // A failed parse yields a null result, in which case the original error is kept.
                if (data != null) {
                    volleyError = new VolleyErrorWithCachedResponse(volleyError, data);
                }
            }
        }
        return volleyError;
    }

    @Override
    public final Response<T> parseNetworkResponse(NetworkResponse networkResponse) {
        // An empty handler list becomes an error response rather than an exception.
        if (_xmlItemHandlers.size() == 0) return Response.error(new VolleyError("No XML Handler"));
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Handlers match the item tag by local name, which only a namespace-aware parser
            // reports (Android's parser is by default, the JVM's is not).
            factory.setNamespaceAware(true);
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            try {
                // Disables loading of external entities referenced from the body; a parser that
                // does not recognise these features throws SAXException, which is ignored.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // Parser doesn't support these features.
            }
            if (_xmlItemHandlers.size() == 1) {
                XmlItemHandler xmlItemHandler = _xmlItemHandlers.get(0);
                // A handler's own encoding wins; otherwise the Content-Type charset is used,
                // falling back to the handler's default, e.g. "text/xml; charset=ISO-8859-1" gives
                // ISO-8859-1.
                String encoding = xmlItemHandler.getCustomEncoding();
                if (encoding == null) {
                    encoding = HttpHeaderParser.parseCharset(networkResponse.headers,
                            xmlItemHandler.getDefaultCharset());
                }
                xmlReader.setContentHandler(xmlItemHandler);
                InputSource inputSource =
                        new InputSource(new ByteArrayInputStream(networkResponse.data));
                inputSource.setEncoding(encoding);
                xmlReader.parse(inputSource);

                // The result comes from the handler's collected state, and the response's cache
                // headers decide whether Volley stores it.
                return Response.success((T) createFromXmlHandler(xmlItemHandler),
                        HttpHeaderParser.parseCacheHeaders(networkResponse));

            } else {
                String encoding = null;
                XmlItemHandler xmlItemHandler = null;
                // Each handler re-parses the whole body from the start; one that gathers zero
                // items lets the next one try.
                for (Iterator<XmlItemHandler> iter = _xmlItemHandlers.iterator();
                        iter.hasNext();) {
                    xmlItemHandler = iter.next();
                    String currentEncoding = xmlItemHandler.getCustomEncoding();
                    if (currentEncoding == null) {
                        currentEncoding =
                                HttpHeaderParser.parseCharset(networkResponse.headers,
                                        xmlItemHandler.getDefaultCharset());
                    }
                    if (!currentEncoding.equalsIgnoreCase(encoding)) {
                        encoding = currentEncoding;
                    }
                    xmlReader.setContentHandler(xmlItemHandler);
                    // A new stream over the same bytes is needed on each pass because the previous
                    // parse consumed the last one.
                    InputSource inputSource =
                            new InputSource(new ByteArrayInputStream(networkResponse.data));
                    inputSource.setEncoding(encoding);
                    xmlReader.parse(inputSource);

                    if (xmlItemHandler.size() > 0) {
                        return Response.success((T) createFromXmlHandler(xmlItemHandler),
                                HttpHeaderParser.parseCacheHeaders(networkResponse));
                    }
                }
                // When no handler found any items, the last handler's empty result is returned as
                // a success, not an error.
                return xmlItemHandler == null? Response.error(new VolleyError("No Handler.")) :
                        Response.success((T) createFromXmlHandler(xmlItemHandler),
                                HttpHeaderParser.parseCacheHeaders(networkResponse));
            }
        } catch (SAXException e) {
            // Malformed XML, parser setup failures and read errors are all logged and reported as
            // ParseError.
            Log.e("XmlRequest", "SAXException parsing data: " + e.getMessage());
            return Response.error(new ParseError(e));
        } catch (ParserConfigurationException e) {
            Log.e("XmlRequest", "ParserConfigurationException parsing data: " + e.getMessage());
            return Response.error(new ParseError(e));
        } catch (IOException e) {
            Log.e("XmlRequest", "IOException parsing data: " + e.getMessage());
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Builds the delivered value from the handler after parsing; the returned list is cast
     * unchecked to T.
     */
    public abstract List createFromXmlHandler(XmlItemHandler xmlHandler);

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        _requestQueue = requestQueue;
        // Keeps the queue so the cache fallback in parseNetworkError can reach it.
        return super.setRequestQueue(requestQueue);
    }
}
