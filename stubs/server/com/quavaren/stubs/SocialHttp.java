// Reads what the social stand-ins (Facebook Graph, Twitter, Instagram, SoundCloud) are sent: query strings
// and form bodies, url-encoded or multipart, gzip-compressed as the Facebook SDK sends them (it says gzip on a GET too).
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

final class SocialHttp {
    private static final Pattern PART = Pattern.compile("name=\"([^\"]+)\"[^\\r\\n]*\\r?\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n(.*?)\\r?\\n--", Pattern.DOTALL);

    static Map<String, String> query(HttpExchange ex) {
        return LocalServer.query(ex.getRequestURI().getRawQuery());
    }

    /** The query's parameters and then the body's. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = query(ex);
        byte[] bytes = ex.getRequestBody().readAllBytes();
        if (bytes.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        }
        String body = new String(bytes, StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            Matcher m = PART.matcher(body);
            while (m.find()) params.put(m.group(1), m.group(2));
        } else {
            params.putAll(LocalServer.query(body));
        }
        return params;
    }

    static void json(HttpExchange ex, int code, Object body) throws IOException {
        LocalServer.send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
