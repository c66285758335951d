// Stands in for the Facebook Graph API (graph.facebook.com), single requests and batches: pages and their
// posts from graph.facebook.com/<page>.json, and what users do to them kept in memory (likes, comments, wall
// posts). Users are Graph test users (POST /<app id>/accounts/test-users, as a developer makes them), each with
// an access token; the app's own token is "<app id>|<anything>" and may only read. A user's or page's picture
// (/<id>/picture) is graph.facebook.com/<id>.png, 404 where there is none.
package com.quavaren.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FacebookGraphService {
    private record Answer(int code, JsonElement body) {}
    private static final Pattern PICTURE = Pattern.compile("/*(?:v\\d+\\.\\d+/+)?([^/]+)/picture");

    private final LocalServer _server;
    private final Map<String, JsonObject> _nodes = new ConcurrentHashMap<>();   // page handle/id, post id, comment id
    private final Map<String, JsonObject> _users = new ConcurrentHashMap<>();   // access token -> user
    private int _nextId = 5000;

    private FacebookGraphService(LocalServer server) {
        _server = server;
    }

    static void register(LocalServer server) {
        FacebookGraphService graph = new FacebookGraphService(server);
        server.route("/graph.facebook.com/", graph::handle);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        // Serves the picture file directly, where the real /picture endpoint answers by default
        // with a redirect to the image.
        Matcher picture = PICTURE.matcher(ex.getRequestURI().getPath());
        if (picture.matches()) {
            _server.serveFile(ex, "/graph.facebook.com/" + picture.group(1) + ".png");
            return;
        }
        Map<String, String> p = SocialHttp.params(ex);
        if (!p.containsKey("batch")) {
            String method = p.containsKey("method") ? p.get("method").toUpperCase(Locale.US) : ex.getRequestMethod();
            Answer a = answer(method, ex.getRequestURI().getPath(), p);
            SocialHttp.json(ex, a.code, a.body);
            return;
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : JsonParser.parseString(p.get("batch")).getAsJsonArray()) {
            JsonObject request = e.getAsJsonObject();
            String[] url = request.get("relative_url").getAsString().split("\\?", 2);
            Map<String, String> params = LocalServer.query(url.length > 1 ? url[1] : "");
            if (request.has("body")) params.putAll(LocalServer.query(request.get("body").getAsString()));
            params.putIfAbsent("access_token", p.get("access_token"));
            Answer a = answer(request.get("method").getAsString().toUpperCase(Locale.US), url[0], params);
            JsonObject r = new JsonObject();
            r.addProperty("code", a.code);
            // Each batch result holds only code and body, without the headers array that the real
            // Graph API includes in each result.
            r.addProperty("body", a.body.toString());
            out.add(r);
        }
        SocialHttp.json(ex, 200, out);
    }

    private Answer answer(String method, String path, Map<String, String> p) throws IOException {
        String[] seg = path.replaceFirst("^/*(v\\d+\\.\\d+)?/*", "").split("/");
        String appId = appId();
        String token = String.valueOf(p.get("access_token"));
        JsonObject user = _users.get(token);
        // Any token that starts with the app id and a bar passes as the app's token, where the
        // real API checks the app token against the app's secret.
        if (user == null && !token.startsWith(appId + "|")) return error(190, "OAuthException", "Invalid OAuth access token.");
        // Any accepted token, a test user's too, may create test users here, where the real API
        // asks for the app's own token.
        if (method.equals("POST") && String.join("/", seg).equals(appId + "/accounts/test-users")) {
            user = new JsonObject();
            user.addProperty("id", String.valueOf(_nextId++));
            user.addProperty("name", p.getOrDefault("name", "Test User"));
            user.addProperty("permissions", p.getOrDefault("permissions", ""));
            if (p.containsKey("birthday")) user.addProperty("birthday", p.get("birthday"));
            JsonObject created = new JsonObject();
            created.addProperty("id", user.get("id").getAsString());
            created.addProperty("access_token", UUID.randomUUID().toString());
            _users.put(created.get("access_token").getAsString(), user);
            return new Answer(200, created);
        }
        if (seg[0].equals("me")) {
            if (user == null) return error(2500, "OAuthException", "An active access token must be used.");
            JsonObject me = from(user);
            // Returns birthday without being asked, where the real API gives only id and name
            // unless the fields parameter names more.
            if (user.has("birthday")) me.add("birthday", user.get("birthday"));
            return new Answer(200, me);
        }
        JsonObject node = node(seg[0]);
        if (node == null) return error(803, "OAuthException", "(#803) Some of the aliases you requested do not exist: " + seg[0]);
        String edge = seg.length > 1 ? seg[1] : "";
        boolean write = !method.equals("GET");
        if (write && (user == null || !user.get("permissions").getAsString().contains("publish_actions"))) {
            return error(200, "OAuthException", "(#200) Requires extended permission: publish_actions");
        }
        JsonObject done = new JsonObject();
        done.addProperty("success", true);
        if (node.has("posts") && edge.equals("posts") && !write) {
            JsonArray data = new JsonArray();
            // Cuts the list at limit and returns no paging cursors, where the real API adds a
            // paging object to reach the remaining posts.
            int limit = Integer.parseInt(p.getOrDefault("limit", "25"));
            for (JsonElement post : node.getAsJsonObject("posts").getAsJsonArray("data")) {
                if (data.size() < limit) data.add(view(post.getAsJsonObject(), user));
            }
            return new Answer(200, list(data));
        }
        if (node.has("posts") && edge.equals("feed") && method.equals("POST")) {
            JsonObject post = new JsonObject();
            post.addProperty("id", node.get("id").getAsString() + "_" + _nextId++);
            post.add("from", from(user));
            post.addProperty("message", p.get("message"));
            post.addProperty("type", "status");
            post.addProperty("created_time", now());
            node.getAsJsonObject("posts").getAsJsonArray("data").add(post); // the newest: the app sorts by date
            _nodes.put(post.get("id").getAsString(), post);
            return new Answer(200, id(post));
        }
        if (edge.equals("likes") && node.has("type")) {
            JsonArray likes = edgeData(node, "likes");
            if (method.equals("GET")) return new Answer(200, list(likes));
            for (int i = likes.size() - 1; i >= 0; i--) {
                if (likes.get(i).getAsJsonObject().get("id").equals(user.get("id"))) likes.remove(i);
            }
            if (method.equals("POST")) likes.add(from(user));
            return new Answer(200, done);
        }
        if (edge.equals("comments") && node.has("type")) {
            JsonArray comments = edgeData(node, "comments");
            if (method.equals("GET")) return new Answer(200, list(view(node, user).getAsJsonObject("comments").getAsJsonArray("data")));
            JsonObject comment = new JsonObject();
            comment.addProperty("id", node.get("id").getAsString().replaceFirst(".*_", "") + "_" + _nextId++);
            comment.add("from", from(user));
            comment.addProperty("message", p.get("message"));
            comment.addProperty("created_time", now());
            comments.add(comment);
            _nodes.put(comment.get("id").getAsString(), comment);
            comment.addProperty("post", node.get("id").getAsString());
            return new Answer(200, id(comment));
        }
        if (edge.isEmpty() && method.equals("DELETE") && node.has("post")) {
            if (!node.getAsJsonObject("from").get("id").equals(user.get("id"))) return error(200, "OAuthException", "(#200) Permissions error");
            edgeData(_nodes.get(node.get("post").getAsString()), "comments").remove(node);
            _nodes.remove(node.get("id").getAsString());
            return new Answer(200, done);
        }
        if (edge.isEmpty() && !write) {
            // The fields parameter is ignored and every stored field comes back, where the real
            // API returns only the default or requested fields.
            JsonObject copy = view(node, user);
            copy.remove("posts");
            return new Answer(200, copy);
        }
        return error(100, "GraphMethodException", "Unsupported " + method.toLowerCase(Locale.US) + " request.");
    }

    /** A page from its data file (by handle, then also by id), or a post or comment seen since. */
    private JsonObject node(String id) throws IOException {
        JsonObject node = _nodes.get(id);
        Path file = _server.data().resolve("graph.facebook.com").resolve(id + ".json").normalize();
        if (node == null && file.getParent().endsWith("graph.facebook.com") && Files.isRegularFile(file)) {
            node = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            _nodes.put(id, node);
            _nodes.put(node.get("id").getAsString(), node);
            for (JsonElement post : node.getAsJsonObject("posts").getAsJsonArray("data")) {
                _nodes.put(post.getAsJsonObject().get("id").getAsString(), post.getAsJsonObject());
                for (JsonElement c : edgeData(post.getAsJsonObject(), "comments")) {
                    _nodes.put(c.getAsJsonObject().get("id").getAsString(), c.getAsJsonObject());
                    c.getAsJsonObject().addProperty("post", post.getAsJsonObject().get("id").getAsString());
                }
            }
        }
        return node;
    }

    /** The node as the user sees it: its comments say whether the user may remove them. */
    private static JsonObject view(JsonObject node, JsonObject user) {
        JsonObject copy = node.deepCopy();
        if (copy.has("comments")) {
            for (JsonElement c : copy.getAsJsonObject("comments").getAsJsonArray("data")) {
                JsonObject comment = c.getAsJsonObject();
                comment.remove("post");
                comment.addProperty("can_remove", user != null && comment.getAsJsonObject("from").get("id").equals(user.get("id")));
            }
        }
        return copy;
    }

    private static JsonArray edgeData(JsonObject node, String edge) {
        if (!node.has(edge)) node.add(edge, list(new JsonArray()));
        return node.getAsJsonObject(edge).getAsJsonArray("data");
    }

    private static JsonObject list(JsonArray data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private static JsonObject from(JsonObject user) {
        JsonObject o = new JsonObject();
        o.add("id", user.get("id"));
        o.add("name", user.get("name"));
        return o;
    }

    private static JsonObject id(JsonObject node) {
        JsonObject o = new JsonObject();
        o.add("id", node.get("id"));
        return o;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private String appId() throws IOException {
        for (JsonElement api : JsonParser.parseString(_server.appConfig()).getAsJsonObject().getAsJsonArray("apis")) {
            JsonObject o = api.getAsJsonObject();
            if (o.get("type").getAsInt() == 1) return o.getAsJsonObject("settings").get("application_id").getAsString();
        }
        return "";
    }

    private static Answer error(int code, String type, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", type);
        e.addProperty("code", code);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return new Answer(400, o);
    }
}
