// Stands in for Twitter's REST API v1.1 with application-only auth: the OAuth2 token endpoint issues bearer
// tokens to the consumer key and secret of the config's Twitter api, and user timelines (twitter/timelines/
// <screen_name>.json) and tweet searches (over all those timelines) answer only to an issued token.
package com.quavaren.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Issued tokens stay in an in-memory set that only grows, and every token request adds a new
 * random one that stays valid alongside the old ones, whereas Twitter hands an app the same bearer
 * token on repeated requests until that token is invalidated.
 */
final class TwitterService {
    static void register(LocalServer server) {
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        Path timelines = server.data().resolve("twitter/timelines");
        server.route("/twitter/oauth2/token", ex -> {
            String basic = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Basic ", "");
            if (!"client_credentials".equals(SocialHttp.params(ex).get("grant_type")) || !consumer(server).equals(decode(basic))) {
                error(ex, 403, 99, "Unable to verify your credentials");
                return;
            }
            JsonObject token = new JsonObject();
            token.addProperty("token_type", "bearer");
            token.addProperty("access_token", UUID.randomUUID().toString());
            tokens.add(token.get("access_token").getAsString());
            SocialHttp.json(ex, 200, token);
        });
        server.route("/twitter/1.1/", ex -> {
            if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""))) {
                error(ex, 401, 89, "Invalid or expired token.");
                return;
            }
            Map<String, String> q = SocialHttp.query(ex);
            // Count is used as given with no upper bound here, while Twitter caps it at 200 for
            // user timelines and at 100 for search.
            int count = Integer.parseInt(q.getOrDefault("count", "20"));
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/statuses/user_timeline.json")) {
                Path file = timelines.resolve(q.get("screen_name") + ".json");
                if (!Files.isRegularFile(file)) {
                    error(ex, 404, 34, "Sorry, that page does not exist.");
                    return;
                }
                SocialHttp.json(ex, 200, first(JsonParser.parseString(Files.readString(file)).getAsJsonArray(), count, null));
            } else if (path.endsWith("/search/tweets.json")) {
                JsonArray all = new JsonArray();
                try (Stream<Path> files = Files.list(timelines)) {
                    for (Path file : (Iterable<Path>) files::iterator) all.addAll(JsonParser.parseString(Files.readString(file)).getAsJsonArray());
                }
                JsonObject result = new JsonObject();
                result.add("statuses", first(all, count, q.getOrDefault("q", "").toLowerCase(Locale.US)));
                JsonObject meta = new JsonObject();
                meta.addProperty("query", q.get("q"));
                meta.addProperty("count", count);
                result.add("search_metadata", meta);
                SocialHttp.json(ex, 200, result);
            } else {
                error(ex, 404, 34, "Sorry, that page does not exist.");
            }
        });
    }

    /** The newest count tweets (that hold the text, if one is given). */
    private static JsonArray first(JsonArray tweets, int count, String text) {
        JsonArray out = new JsonArray();
        tweets.asList().stream()
                .filter(t -> text == null || t.getAsJsonObject().get("text").getAsString().toLowerCase(Locale.US).contains(text))
                .sorted((a, b) -> Long.compare(b.getAsJsonObject().get("id").getAsLong(), a.getAsJsonObject().get("id").getAsLong()))
                .limit(count).forEach(out::add);
        return out;
    }

    private static String consumer(LocalServer server) throws IOException {
        for (JsonElement api : JsonParser.parseString(server.appConfig()).getAsJsonObject().getAsJsonArray("apis")) {
            JsonObject o = api.getAsJsonObject();
            if (o.get("type").getAsInt() == 2) {
                JsonObject s = o.getAsJsonObject("settings");
                return s.get("consumer_key").getAsString() + ":" + s.get("consumer_secret").getAsString();
            }
        }
        return "";
    }

    private static String decode(String basic) {
        try {
            return new String(Base64.getDecoder().decode(basic), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        SocialHttp.json(ex, status, "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
    }
}
