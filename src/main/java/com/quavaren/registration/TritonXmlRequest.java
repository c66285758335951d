/*
 * Sends an optional string body as UTF-8 with an XML content type, then parses the XML response by
 * feeding it to the supplied SAX handler. The same handler instance, filled by the parse
 * callbacks, is the success result passed to the listener. Any decoding, parser setup, parse or
 * read failure becomes a ParseError for the error listener.
 */
package com.quavaren.registration;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * {@link Request} that parses an XML response with a SAX {@link DefaultHandler}.
 */
public class TritonXmlRequest extends Request<DefaultHandler> {

	/**
	 * Always evaluates to "application/xml; charset=utf-8".
	 */
	public static final String PROTOCOL_CONTENT_TYPE =
			String.format("application/xml; charset=%s", "utf-8");

	public final Response.Listener<DefaultHandler> _listener;
	public final String _requestBody;
	public final DefaultHandler _handler;

	public TritonXmlRequest(int method, String url, String requestBody, DefaultHandler handler,
									Response.Listener<DefaultHandler> listener,
									Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		_handler = handler;
		_listener = listener;
		_requestBody = requestBody;
	}

	@Override
	public final void deliverResponse(DefaultHandler response) {
		_listener.onResponse(response);
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		try {
			// A null body sends no body; every Java platform supports UTF-8, so the catch is not
			// expected to run.
			return _requestBody == null ? null : _requestBody.getBytes("utf-8");
		} catch (UnsupportedEncodingException uee) {
			return null;
		}
	}

	@Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	public final Response<DefaultHandler> parseNetworkResponse(NetworkResponse response) {
		// The handler gathers its state during parsing and is then returned as the result itself.
		DefaultHandler handler = _handler;
		try {
			// The charset comes from the Content-Type header. When the header names none, the
			// parser reads the encoding from the XML itself.
			String charset = HttpHeaderParser.parseCharset(response.headers, null);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities; ignored where the parser lacks these features
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			xr.setContentHandler(handler);

			// With a header charset, the bytes are decoded to characters first, so that charset
			// overrides any encoding declared in the XML; without one, the raw bytes let the
			// parser detect the encoding.
			InputSource is = charset != null
					? new InputSource(new StringReader(new String(response.data, charset)))
					: new InputSource(new ByteArrayInputStream(response.data));
			xr.parse(is);

			// The cache entry is built from the response headers, so Volley can cache the result.
			return Response.success(handler, HttpHeaderParser.parseCacheHeaders(response));

		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (SAXException | ParserConfigurationException e) {
			return Response.error(new ParseError(e));
		} catch (IOException e) {
			return Response.error(new ParseError(e));
		}
	}
}
