// Stands in for the Gigya accounts REST API (/gigya/<data center>/_accounts.*): accounts kept in memory, register,
// login, account info, password reset requests. Answers are JSON with an errorCode, 0 for success, as Gigya's.
// Social sign-in (a provider's own page) is not played.
package com.quavaren.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GigyaService {
    /** UID -> account (UID, email, password, profile, isRegistered) */
    private final Map<String, JsonObject> _accounts = new ConcurrentHashMap<>();
    private final Map<String, String> _resetRequests = new ConcurrentHashMap<>();

    static void register(LocalServer server) {
        GigyaService service = new GigyaService();
        server.addService(service);
        server.route("/gigya/", service::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = LocalServer.query(ex.getRequestURI().getRawQuery());
        if (q.getOrDefault("apiKey", "").isEmpty()) {
            answer(ex, error(400093, "Invalid ApiKey parameter"));
            return;
        }
        JsonObject account = byEmail(q.getOrDefault("loginID", q.getOrDefault("email", "")));
        if (q.containsKey("UID")) account = _accounts.get(q.get("UID"));
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "accounts.login":
                answer(ex, account == null || !account.get("password").getAsString().equals(q.get("password"))
                        ? error(403042, "Invalid LoginID") : info(account));
                return;
            case "accounts.register":
                if (account != null) {
                    answer(ex, error(400003, "Login identifier exists"));
                    return;
                }
                account = new JsonObject();
                account.addProperty("UID", UUID.randomUUID().toString().replace("-", ""));
                account.addProperty("email", q.get("email"));
                account.addProperty("password", q.get("password"));
                account.add("profile", JsonParser.parseString(q.getOrDefault("profile", "{}")));
                account.addProperty("isRegistered", "true".equals(q.get("finalizeRegistration")));
                _accounts.put(account.get("UID").getAsString(), account);
                answer(ex, info(account));
                return;
            case "accounts.getAccountInfo":
                answer(ex, account == null ? error(403005, "Unauthorized user") : info(account));
                return;
            case "accounts.resetPassword":
                if (account != null) _resetRequests.put(account.get("UID").getAsString(), UUID.randomUUID().toString());
                answer(ex, account == null ? error(403047, "Login ID does not exist") : error(0, null));
                return;
            default:
                answer(ex, error(400096, "Not supported"));
        }
    }

    private JsonObject byEmail(String email) {
        for (JsonObject account : _accounts.values()) {
            if (account.get("email").getAsString().equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    private static JsonObject info(JsonObject account) {
        JsonObject answer = error(0, null);
        answer.add("UID", account.get("UID"));
        answer.add("profile", account.get("profile"));
        answer.add("isRegistered", account.get("isRegistered"));
        return answer;
    }

    private static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", code);
        answer.addProperty("statusCode", code == 0 ? 200 : code / 1000);
        if (message != null) answer.addProperty("errorMessage", message);
        return answer;
    }

    private static void answer(HttpExchange ex, JsonObject answer) throws IOException {
        LocalServer.send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
