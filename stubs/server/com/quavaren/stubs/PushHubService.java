// Stands in for the Jacapush push hub (/push/): keeps the devices registered with their push tokens, the app's
// topics (the data file push/topics.json) with each device's subscriptions, and records the message events.
package com.quavaren.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushHubService {
    /** device id -> its registration (platform, app_id, app_version, token, device_id, device_type) */
    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    /** device id -> topic id -> subscribed */
    public final Map<String, Map<String, Boolean>> subscriptions = new ConcurrentHashMap<>();
    public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
    private final LocalServer _server;

    private PushHubService(LocalServer server) {
        _server = server;
    }

    static void register(LocalServer server) {
        PushHubService service = new PushHubService(server);
        server.addService(service);
        server.route("/push/", service::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("X-App-Key");
        if (key == null || key.isEmpty()) {
            answer(ex, 401, "missing app key");
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.equals("/push/topics") && "GET".equals(ex.getRequestMethod())) {
            Map<String, Boolean> chosen = subscriptions.getOrDefault(LocalServer.query(ex.getRequestURI().getRawQuery()).get("device_id"), Map.of());
            JsonArray topics = JsonParser.parseString(Files.readString(_server.data().resolve("push/topics.json"))).getAsJsonArray();
            for (JsonElement topic : topics) {
                Boolean subscribed = chosen.get(topic.getAsJsonObject().get("topic_id").getAsString());
                if (subscribed != null) topic.getAsJsonObject().addProperty("subscribed", subscribed);
            }
            JsonObject list = new JsonObject();
            list.add("topics", topics);
            LocalServer.send(ex, 200, "application/json", list.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String device = body.has("device_id") ? body.get("device_id").getAsString() : "";
        switch (path) {
            case "/push/devices":
                devices.put(device, body);
                answer(ex, 200, null);
                break;
            case "/push/subscriptions":
                if (!devices.containsKey(device)) {
                    answer(ex, 404, "unknown device");
                    return;
                }
                for (JsonElement s : body.getAsJsonArray("subscriptions")) {
                    subscriptions.computeIfAbsent(device, d -> new ConcurrentHashMap<>())
                            .put(s.getAsJsonObject().get("topic_id").getAsString(), s.getAsJsonObject().get("subscribed").getAsBoolean());
                }
                answer(ex, 200, null);
                break;
            case "/push/events":
                events.add(body);
                answer(ex, 200, null);
                break;
            default:
                answer(ex, 404, "no such method");
        }
    }

    private static void answer(HttpExchange ex, int code, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", code == 200);
        if (message != null) answer.addProperty("message", message);
        LocalServer.send(ex, code, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
