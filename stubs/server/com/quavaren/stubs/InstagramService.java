// Stands in for Instagram's v1 user search: finds the users of v1/users.json whose name holds the query
// (the media lists are plain data files under api.instagram.com/v1/).
package com.quavaren.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.Locale;

/**
 * Ignores access_token and count, and answers without the meta object that Instagram's v1
 * responses carried beside data.
 */
final class InstagramService {
    static void register(LocalServer server) {
        server.route("/api.instagram.com/v1/users/search", ex -> {
            String q = SocialHttp.query(ex).getOrDefault("q", "").toLowerCase(Locale.US);
            JsonObject users = JsonParser.parseString(Files.readString(server.data().resolve("api.instagram.com/v1/users.json"))).getAsJsonObject();
            JsonArray found = new JsonArray();
            for (JsonElement user : users.getAsJsonArray("data")) {
                if (!q.isEmpty() && user.getAsJsonObject().get("username").getAsString().toLowerCase(Locale.US).contains(q)) found.add(user);
            }
            JsonObject answer = new JsonObject();
            answer.add("data", found);
            SocialHttp.json(ex, 200, answer);
        });
    }
}
