// Stands in for the Gigya accounts REST API (/gigya/<data center>/_accounts.*): accounts kept in memory, register,
// login, account info, password reset requests. Answers are JSON with an errorCode, 0 for success, as Gigya's.
// Social sign-in: the provider's own page is the host's, which hands on the provider's access token; socialize.login
// checks it with the provider (Facebook's Graph API, the one provider played) and leads to the redirect URI with
// the UID of the account linked to that provider user, or with a regToken while its registration is pending (until
// its profile has an email); setAccountInfo and finalizeRegistration complete it.
package com.quavaren.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves every call from one shared in-memory account map. It finds the account by loginID or
 * email, then by UID, then by regToken, so a later parameter overrides an earlier one. Unlike
 * Gigya, it checks only that apiKey is not empty, never its value or any secret or signature.
 */
public final class GigyaService {
    /** UID -> account (UID, email, password or provider identity, profile, data, isRegistered, regToken) */
    public final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> _resetRequests = new ConcurrentHashMap<>();

    static void register(LocalServer server) {
        GigyaService service = new GigyaService();
        server.addService(service);
        server.route("/gigya/", service::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Parameters come from the query string only. A form body, which Gigya's REST API also
        // accepts on POST, is ignored.
        Map<String, String> q = LocalServer.query(ex.getRequestURI().getRawQuery());
        if (q.getOrDefault("apiKey", "").isEmpty()) {
            answer(ex, error(400093, "Invalid ApiKey parameter"));
            return;
        }
        JsonObject account = find("email", q.getOrDefault("loginID", q.getOrDefault("email", "")));
        if (q.containsKey("UID")) account = accounts.get(q.get("UID"));
        if (q.containsKey("regToken")) account = find("regToken", q.get("regToken"));
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "accounts.login":
                answer(ex, account == null || !account.get("password").getAsString().equals(q.get("password"))
                        ? error(403042, "Invalid LoginID") : info(account));
                return;
            // Needs no regToken from accounts.initRegistration, which Gigya's accounts.register
            // requires.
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
                accounts.put(account.get("UID").getAsString(), account);
                answer(ex, info(account));
                return;
            case "accounts.getAccountInfo":
                answer(ex, account == null ? error(403005, "Unauthorized user") : info(account));
                return;
            case "accounts.setAccountInfo":
                if (account == null) {
                    answer(ex, unknown(q));
                    return;
                }
                try {
                    for (String field : new String[] {"profile", "data"}) {
                        if (!account.has(field)) account.add(field, new JsonObject());
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(q.getOrDefault(field, "{}")).getAsJsonObject().entrySet()) {
                            account.getAsJsonObject(field).add(e.getKey(), e.getValue());
                        }
                    }
                } catch (RuntimeException e) {
                    answer(ex, error(400006, "Invalid parameter value"));
                    return;
                }
                answer(ex, error(0, null));
                return;
            case "accounts.finalizeRegistration":
                if (account == null) {
                    answer(ex, unknown(q));
                } else if (!account.getAsJsonObject("profile").has("email")) {
                    JsonObject pending = error(206001, "Account Pending Registration");
                    pending.add("regToken", account.get("regToken"));
                    answer(ex, pending);
                } else {
                    account.addProperty("isRegistered", true);
                    answer(ex, info(account));
                }
                return;
            case "socialize.login":
                socialLogin(ex, q);
                return;
            case "accounts.resetPassword":
                // Only records a token in _resetRequests and sends no reset email, unlike Gigya's
                // resetPassword.
                if (account != null) _resetRequests.put(account.get("UID").getAsString(), UUID.randomUUID().toString());
                answer(ex, account == null ? error(403047, "Login ID does not exist") : error(0, null));
                return;
            default:
                answer(ex, error(400096, "Not supported"));
        }
    }

    /** Finds or makes the account linked to the provider's user of the access token, and leads on to the redirect URI. */
    private void socialLogin(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!q.containsKey("x_provider") || !q.containsKey("access_token") || !q.containsKey("redirect_uri")) {
            answer(ex, error(400002, "Missing required parameter"));
            return;
        }
        JsonObject user = "facebook".equals(q.get("x_provider")) ? facebookUser(q.get("access_token")) : null;
        if (user == null) {
            answer(ex, error(400006, "Invalid parameter value"));
            return;
        }
        String identity = "facebook:" + user.get("id").getAsString();
        JsonObject account = find("identity", identity);
        if (account == null) {
            account = new JsonObject();
            account.addProperty("UID", UUID.randomUUID().toString().replace("-", ""));
            account.addProperty("identity", identity);
            String[] name = user.get("name").getAsString().split(" ", 2);
            JsonObject profile = new JsonObject();
            profile.addProperty("firstName", name[0]);
            profile.addProperty("lastName", name.length > 1 ? name[1] : "");
            String[] birthday = user.has("birthday") ? user.get("birthday").getAsString().split("/") : new String[0];
            if (birthday.length == 3) { // the Graph API's MM/DD/YYYY
                profile.addProperty("birthYear", Integer.parseInt(birthday[2]));
                profile.addProperty("birthMonth", Integer.parseInt(birthday[0]));
                profile.addProperty("birthDay", Integer.parseInt(birthday[1]));
            }
            account.add("profile", profile);
            account.addProperty("isRegistered", false);
            accounts.put(account.get("UID").getAsString(), account);
        }
        String redirect;
        if (account.get("isRegistered").getAsBoolean()) {
            redirect = "?UID=" + account.get("UID").getAsString();
        } else {
            account.addProperty("regToken", UUID.randomUUID().toString());
            redirect = "?regToken=" + account.get("regToken").getAsString();
        }
        ex.getResponseHeaders().set("Location", q.get("redirect_uri") + redirect);
        LocalServer.send(ex, 302, "text/plain", new byte[0]);
    }

    /** The provider's user of the access token (Graph API /me), null when Facebook refuses it. */
    private static JsonObject facebookUser(String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://graph.facebook.com/me?access_token="
                + URLEncoder.encode(token, StandardCharsets.UTF_8)).openConnection();
        if (c.getResponseCode() != 200) return null;
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private JsonObject find(String field, String value) {
        for (JsonObject account : accounts.values()) {
            if (account.has(field) && account.get(field).getAsString().equalsIgnoreCase(value)) return account;
        }
        return null;
    }

    /** The error for a call whose account (UID or regToken) is not given, or not known. */
    private static JsonObject unknown(Map<String, String> q) {
        return q.containsKey("UID") || q.containsKey("regToken") ? error(400006, "Invalid parameter value") : error(400002, "Missing required parameter");
    }

    /**
     * Carries no sessionInfo, data or login details, which Gigya's login and account-info
     * responses also return.
     */
    private static JsonObject info(JsonObject account) {
        JsonObject answer = error(0, null);
        answer.add("UID", account.get("UID"));
        answer.add("profile", account.get("profile"));
        answer.add("isRegistered", account.get("isRegistered"));
        return answer;
    }

    /**
     * Gives only errorCode, statusCode and errorMessage, while Gigya's responses also carry
     * callId, statusReason and time.
     */
    private static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", code);
        answer.addProperty("statusCode", code == 0 ? 200 : code / 1000);
        if (message != null) answer.addProperty("errorMessage", message);
        return answer;
    }

    /**
     * Always HTTP 200. The httpStatusCodes parameter, with which Gigya sets the HTTP status from
     * the error, is ignored.
     */
    private static void answer(HttpExchange ex, JsonObject answer) throws IOException {
        LocalServer.send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
