// Stand-in for every outside server the app talks to (app config, feeds, weather, social APIs, push hub,
// sign-in backends, album art, streams): one small HTTP server on this machine. Files under the data folder
// are served as they are; stateful services are routes of their own. Requests for the host names that the
// code fixes (mapped to this machine by stubs/hosts) arrive on ports 80/443 and are looked up under
// /<host>/<path>.
package com.quavaren.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Routes each request by the longest registered path prefix, and otherwise serves the file that
 * the path names under the data folder. Port 8765 takes paths as given, while ports 80 and 443 put
 * the Host header's name in front. Unlike the real servers, a file is served the same for every
 * method, query string and request header. A route's runtime failure becomes a 500 carrying the
 * exception's text.
 */
public final class LocalServer {
    public static final int PORT = 8765;
    public static final Path SAMPLE_DATA = Paths.get("stubs/data");

    private final Path _data;
    private final Map<String, HttpHandler> _routes = new LinkedHashMap<>();
    private final List<HttpServer> _servers = new ArrayList<>();
    private final Map<Class<?>, Object> _services = new LinkedHashMap<>();

    public LocalServer(Path data) {
        _data = data;
        route("/config/", ex -> send(ex, 200, "application/json; charset=utf-8", appConfig().getBytes(StandardCharsets.UTF_8)));
        // the stateful services, one line each:
        WeatherService.register(this);
        GeocoderService.register(this);
        FacebookGraphService.register(this);
        TwitterService.register(this);
        InstagramService.register(this);
        SoundCloudService.register(this);
        StreamService.register(this);
        AptivadaService.register(this);
        TritonLoyaltyService.register(this);
        GigyaService.register(this);
        OAuthService.register(this);
        PushHubService.register(this);
    }

    /**
     * The app config server: config.json, with the features and apis of every config/*.json part
     * appended (each job's part of the sample config stands in a file of its own).
     */
    public String appConfig() throws IOException {
        JsonObject config = JsonParser.parseString(Files.readString(_data.resolve("config.json"))).getAsJsonObject();
        Path parts = _data.resolve("config");
        if (Files.isDirectory(parts)) {
            try (Stream<Path> files = Files.list(parts).sorted()) {
                for (Path part : (Iterable<Path>) files::iterator) {
                    JsonObject json = JsonParser.parseString(Files.readString(part)).getAsJsonObject();
                    for (String key : new String[] {"features", "apis"}) {
                        if (json.has(key)) config.getAsJsonArray(key).addAll(json.getAsJsonArray(key));
                    }
                }
            }
        }
        return config.toString();
    }

    /** A stateful service's state, for a test to check what it received. */
    public <T> T service(Class<T> type) {
        return type.cast(_services.get(type));
    }

    void addService(Object service) {
        _services.put(service.getClass(), service);
    }

    /** Routes by path prefix (for the fixed hosts: "/host/path"); the longest prefix wins. */
    public LocalServer route(String prefix, HttpHandler handler) {
        _routes.put(prefix, handler);
        return this;
    }

    public LocalServer start() throws Exception {
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        local.createContext("/", ex -> dispatch(ex, ex.getRequestURI().getRawPath()));
        _servers.add(local);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::dispatchByHost);
        _servers.add(http);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        https.createContext("/", this::dispatchByHost);
        _servers.add(https);
        // a thread per exchange, so that a stream being played holds up no other request
        for (HttpServer s : _servers) s.setExecutor(Executors.newCachedThreadPool(LocalServer::daemon));
        for (HttpServer s : _servers) s.start();
        return this;
    }

    public void stop() {
        for (HttpServer s : _servers) s.stop(0);
        _servers.clear();
    }

    private void dispatchByHost(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "";
        int colon = host.indexOf(':');
        dispatch(ex, "/" + (colon < 0 ? host : host.substring(0, colon)) + ex.getRequestURI().getRawPath());
    }

    private void dispatch(HttpExchange ex, String path) throws IOException {
        try {
            String best = null;
            for (String prefix : _routes.keySet()) {
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
            }
            if (best != null) {
                _routes.get(best).handle(ex);
            } else {
                serveFile(ex, path);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The file under the data folder that the path names; 404 when there is none. */
    public void serveFile(HttpExchange ex, String path) throws IOException {
        Path file = _data.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(_data) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    /** A query string's (or form body's) values, decoded, in their order. */
    public static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    public Path data() {
        return _data;
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Goes by the file's extension only. Any extension not listed goes out as text/plain, whatever
     * the real server would send.
     */
    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "xml": case "rss": return "text/xml; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "mp3": return "audio/mpeg";
            case "m3u": return "audio/x-mpegurl";
            case "pls": return "audio/x-scpls";
            case "mp4": return "video/mp4";
            default: return "text/plain; charset=utf-8";
        }
    }

    /** A key pair for the fixed host names, made with the JDK's keytool; the client trusts it (trustStore). */
    private static SSLContext tlsContext() throws Exception {
        Path dir = Paths.get("target/stubs-tls");
        Path keys = dir.resolve("server.p12"), trust = dir.resolve("trust.p12"), cert = dir.resolve("server.cer");
        if (!Files.exists(trust)) {
            Files.createDirectories(dir);
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String line : Files.readAllLines(Paths.get("stubs/hosts"))) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length > 1 && !line.startsWith("#")) san.append(",dns:").append(parts[1]);
            }
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stubs", "-ext", san.toString(), "-keystore", keys.toString(), "-storepass", "changeit", "-storetype", "PKCS12");
            run(keytool, "-exportcert", "-alias", "stub", "-keystore", keys.toString(), "-storepass", "changeit", "-file", cert.toString());
            run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(), "-keystore", trust.toString(),
                    "-storepass", "changeit", "-storetype", "PKCS12");
        }
        System.setProperty("javax.net.ssl.trustStore", trust.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // HttpsURLConnection's default context may have been made before (the Facebook SDK starts with the app)
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(trust.toFile())) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + new String(out));
    }
}
