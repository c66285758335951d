// Stands in for an OAuth 2 / OpenID authorization server (/oauth/): accounts kept in memory; the authorize page
// signs a user in (or up) and redirects back with a code, the token endpoint exchanges codes (checking the
// client, the redirect URI and the PKCE verifier) and refresh tokens, the end-session page redirects back.
package com.quavaren.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OAuthService {
    /** user name -> password */
    private final Map<String, String> _accounts = new ConcurrentHashMap<>();
    /** code -> the authorize request's query, with the user */
    private final Map<String, Map<String, String>> _codes = new ConcurrentHashMap<>();
    /** refresh token -> client id + " " + user */
    private final Map<String, String> _refreshTokens = new ConcurrentHashMap<>();
    /** the grant types the token endpoint answered, in order */
    public final List<String> grants = Collections.synchronizedList(new ArrayList<>());

    static void register(LocalServer server) {
        OAuthService service = new OAuthService();
        server.addService(service);
        server.route("/oauth/", service::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = LocalServer.query(ex.getRequestURI().getRawQuery());
        boolean post = "POST".equals(ex.getRequestMethod());
        if (post) q.putAll(LocalServer.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        switch (ex.getRequestURI().getPath()) {
            case "/oauth/authorize":
                if (!post) {
                    String page = "<html><body><form method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                            + "<input name=\"signup\" type=\"checkbox\" value=\"1\"><button>Sign in</button></form></body></html>";
                    LocalServer.send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                } else if ("1".equals(q.get("signup")) ? _accounts.putIfAbsent(q.get("username"), q.get("password")) == null
                        : q.get("password") != null && q.get("password").equals(_accounts.get(q.get("username")))) {
                    String code = UUID.randomUUID().toString();
                    _codes.put(code, q);
                    // Only the code goes back on the redirect: a state parameter sent to authorize
                    // is not echoed, whereas RFC 6749 has the server return it with the code.
                    redirect(ex, q.get("redirect_uri"), "code=" + code);
                } else {
                    redirect(ex, q.get("redirect_uri"), "error=access_denied&error_description=" + URLEncoder.encode("Wrong user name or password", StandardCharsets.UTF_8));
                }
                return;
            case "/oauth/token":
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                // A client secret, in the Basic header or the body, is never checked; only the
                // client id is compared.
                String client = auth != null && auth.startsWith("Basic ")
                        ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":")[0] : q.get("client_id");
                String user = null;
                if ("authorization_code".equals(q.get("grant_type"))) {
                    Map<String, String> request = _codes.remove(q.getOrDefault("code", ""));
                    // The challenge is always checked as S256, whatever code_challenge_method
                    // says, whereas RFC 7636 also allows the plain method and uses plain when no
                    // method is sent.
                    if (request != null && request.get("client_id").equals(client) && request.get("redirect_uri").equals(q.get("redirect_uri"))
                            && (request.get("code_challenge") == null || request.get("code_challenge").equals(challenge(q.get("code_verifier"))))) {
                        user = request.get("username");
                    }
                } else if ("refresh_token".equals(q.get("grant_type"))) {
                    String holder = _refreshTokens.remove(q.getOrDefault("refresh_token", ""));
                    if (holder != null && holder.startsWith(client + " ")) user = holder.substring(client.length() + 1);
                }
                JsonObject answer = new JsonObject();
                if (user == null) {
                    // Every refusal answers invalid_grant, including an unknown grant type, for
                    // which RFC 6749 has unsupported_grant_type.
                    answer.addProperty("error", "invalid_grant");
                    LocalServer.send(ex, 400, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                grants.add(q.get("grant_type"));
                String refresh = UUID.randomUUID().toString();
                _refreshTokens.put(refresh, client + " " + user);
                answer.addProperty("access_token", UUID.randomUUID().toString());
                answer.addProperty("token_type", "Bearer");
                answer.addProperty("expires_in", 3600);
                answer.addProperty("refresh_token", refresh);
                LocalServer.send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            case "/oauth/logout":
                redirect(ex, q.get("post_logout_redirect_uri"), null);
                return;
            default:
                LocalServer.send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static String challenge(String verifier) {
        if (verifier == null) return null;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void redirect(HttpExchange ex, String uri, String query) throws IOException {
        ex.getResponseHeaders().set("Location", query == null ? uri : uri + (uri.contains("?") ? "&" : "?") + query);
        LocalServer.send(ex, 302, "text/plain", new byte[0]);
    }
}
