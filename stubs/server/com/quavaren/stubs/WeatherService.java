// Stands in for the OpenWeatherMap current-weather API (GET /weather?lat=..&lon=..&appid=..): answers with the
// conditions of the place in weather/places.json nearest to the asked coordinates; the icons are files.
package com.quavaren.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The appid is never read, so any key or none gets weather, whereas OpenWeatherMap answers 401 to
 * a missing or invalid key.
 */
public final class WeatherService {
    private WeatherService() {
    }

    static void register(LocalServer server) {
        server.route("/weather", ex -> {
            String path = ex.getRequestURI().getRawPath();
            if (!path.equals("/weather")) {
                server.serveFile(ex, path);
                return;
            }
            Map<String, String> query = LocalServer.query(ex.getRequestURI().getRawQuery());
            if (!query.containsKey("lat") || !query.containsKey("lon")) {
                LocalServer.send(ex, 400, "application/json", "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
            JsonObject nearest = null;
            double best = Double.MAX_VALUE;
            for (JsonElement e : JsonParser.parseString(Files.readString(server.data().resolve("weather/places.json"))).getAsJsonArray()) {
                JsonObject coord = e.getAsJsonObject().getAsJsonObject("coord");
                double d = Math.pow(coord.get("lat").getAsDouble() - lat, 2) + Math.pow(coord.get("lon").getAsDouble() - lon, 2);
                if (d < best) {
                    best = d;
                    nearest = e.getAsJsonObject();
                }
            }
            LocalServer.send(ex, 200, "application/json; charset=utf-8", String.valueOf(nearest).getBytes(StandardCharsets.UTF_8));
        });
    }
}
