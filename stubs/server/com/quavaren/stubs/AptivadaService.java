// Stands in for the Aptivada user API (api.aptivada.com): accounts kept in memory, sign up, sign in with a JWT
// access token, password reset requests, attribute updates with the token.
package com.quavaren.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AptivadaService {

    /** email -> account (id, email, password, firstName, ..., attributes) */
    public final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> _tokens = new ConcurrentHashMap<>();
    private final Map<String, String> _resetRequests = new ConcurrentHashMap<>();

    static void register(LocalServer server) {
        AptivadaService service = new AptivadaService();
        server.addService(service);
        server.route("/api.aptivada.com/users", service::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        // the fixed host's requests keep their own path
        String path = ex.getRequestURI().getPath().substring("/users".length());
        String key = ex.getRequestHeaders().getFirst("X-Api-Key");
        if (key == null || key.isEmpty()) {
            answer(ex, 403, "missing api key", null);
            return;
        }
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String email = body.has("email") ? body.get("email").getAsString().toLowerCase() : "";
        JsonObject account = accounts.get(email);
        switch (ex.getRequestMethod() + " " + path) {
            case "POST /login":
                if (account == null || !account.get("password").equals(body.get("password"))) {
                    answer(ex, 401, "Invalid email or password", null);
                } else {
                    signedIn(ex, account);
                }
                break;
            case "POST ":
                if (account != null) {
                    answer(ex, 409, "An account with this email already exists", null);
                    return;
                }
                account = body.deepCopy();
                account.addProperty("id", UUID.randomUUID().toString());
                account.add("attributes", new JsonObject());
                accounts.put(email, account);
                signedIn(ex, account);
                break;
            case "POST /password-reset":
                if (account == null) {
                    answer(ex, 404, "No account with this email", null);
                } else {
                    _resetRequests.put(email, UUID.randomUUID().toString());
                    answer(ex, 200, null, null);
                }
                break;
            case "PATCH /me":
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                account = auth != null && auth.startsWith("Bearer ") ? _tokens.get(auth.substring(7)) : null;
                if (account == null) {
                    answer(ex, 401, "Invalid access token", null);
                    return;
                }
                for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("attributes").entrySet()) {
                    account.getAsJsonObject("attributes").add(e.getKey(), e.getValue());
                }
                answer(ex, 200, null, null);
                break;
            default:
                answer(ex, 404, "no such method", null);
        }
    }

    /** Issues a JWT whose payload names the user, as the app reads it. */
    private void signedIn(HttpExchange ex, JsonObject account) throws IOException {
        JsonObject user = new JsonObject();
        user.add("id", account.get("id"));
        user.add("email", account.get("email"));
        JsonObject payload = new JsonObject();
        payload.add("user", user);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // An unsecured JWT ("alg":"none") has an empty third part under the JWT standard, but here
        // that part holds a random UUID. Because the header and payload are the same each time one
        // account signs in, the UUID is what makes every token a distinct key in _tokens.
        String token = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + "." + UUID.randomUUID();
        _tokens.put(token, account);
        JsonObject answer = new JsonObject();
        answer.add("user", user);
        answer.addProperty("accessToken", token);
        answer(ex, 200, null, answer);
    }

    private static void answer(HttpExchange ex, int code, String message, JsonObject answer) throws IOException {
        if (answer == null) answer = new JsonObject();
        answer.addProperty("success", code == 200);
        if (message != null) answer.addProperty("message", message);
        LocalServer.send(ex, code, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
