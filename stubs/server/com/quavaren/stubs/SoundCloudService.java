// Stands in for SoundCloud's connect page, its OAuth2 token endpoint and the signed-in user's favourites:
// the connect page signs the user in (no form: sign-in is not rebuilt) and redirects with a code it issued,
// the token endpoint trades an issued code or refresh token for a new token, and /me/favorites keeps the
// tracks each token's user added.
package com.quavaren.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class SoundCloudService {
    private final Map<String, String> _codes = new ConcurrentHashMap<>();     // code -> client id
    private final Map<String, String> _tokens = new ConcurrentHashMap<>();    // access token -> user
    private final Map<String, String> _refresh = new ConcurrentHashMap<>();   // refresh token -> user
    private final Map<String, Set<String>> _favorites = new ConcurrentHashMap<>();

    static void register(LocalServer server) {
        SoundCloudService sc = new SoundCloudService();
        server.route("/soundcloud.com/connect", ex -> {
            Map<String, String> q = SocialHttp.query(ex);
            String code = UUID.randomUUID().toString();
            sc._codes.put(code, q.get("client_id"));
            // The redirect carries only the code, and a state parameter is not echoed as OAuth 2
            // requires. A redirect_uri that already holds a query gets a second question mark.
            ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + code);
            LocalServer.send(ex, 302, "text/plain", new byte[0]);
        });
        server.route("/api.soundcloud.com/oauth2/token", ex -> {
            Map<String, String> p = SocialHttp.params(ex);
            String user = null;
            if ("authorization_code".equals(p.get("grant_type"))) {
                String client = sc._codes.remove(String.valueOf(p.get("code")));
                if (client != null && client.equals(p.get("client_id"))) user = "user-" + client;
            } else if ("refresh_token".equals(p.get("grant_type"))) {
                user = sc._refresh.remove(String.valueOf(p.get("refresh_token")));
            }
            if (user == null) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "invalid_grant");
                // A refused grant answers 401 here, whereas RFC 6749 sends invalid_grant with
                // status 400.
                SocialHttp.json(ex, 401, error);
                return;
            }
            JsonObject token = new JsonObject();
            token.addProperty("access_token", UUID.randomUUID().toString());
            token.addProperty("refresh_token", UUID.randomUUID().toString());
            token.addProperty("expires_in", 3600);
            token.addProperty("scope", "*");
            sc._tokens.put(token.get("access_token").getAsString(), user);
            sc._refresh.put(token.get("refresh_token").getAsString(), user);
            SocialHttp.json(ex, 200, token);
        });
        server.route("/api.soundcloud.com/me/favorites", ex -> {
            String user = sc._tokens.get(String.valueOf(SocialHttp.query(ex).get("oauth_token")));
            if (user == null) {
                SocialHttp.json(ex, 401, "{\"errors\":[{\"error_message\":\"401 - Unauthorized\"}]}");
                return;
            }
            Set<String> favorites = sc._favorites.computeIfAbsent(user, u -> new LinkedHashSet<>());
            String track = ex.getRequestURI().getPath().replaceFirst("^/me/favorites/?", "");
            if ("PUT".equals(ex.getRequestMethod()) || "POST".equals(ex.getRequestMethod())) {
                favorites.add(track);
                SocialHttp.json(ex, 201, "{\"status\":\"201 - Created\"}");
            } else {
                JsonArray list = new JsonArray();
                for (String id : favorites) {
                    JsonObject t = new JsonObject();
                    t.addProperty("id", Long.parseLong(id));
                    list.add(t);
                }
                SocialHttp.json(ex, 200, list);
            }
        });
    }
}
