// Stands in for Google's Geocoding API (maps.googleapis.com/maps/api/geocode/json?address=...): answers an
// address with the sample place of that name (maps.googleapis.com/geocode/<address>.json under the data
// folder, in the API's own format), else with the API's ZERO_RESULTS.
package com.quavaren.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Ignores the key, which Google requires, and answers a missing address with ZERO_RESULTS, where
 * Google gives INVALID_REQUEST.
 */
final class GeocoderService {
    static void register(LocalServer server) {
        server.route("/maps.googleapis.com/maps/api/geocode/json", ex -> {
            String address = LocalServer.query(ex.getRequestURI().getRawQuery()).getOrDefault("address", "");
            Path place = server.data().resolve("maps.googleapis.com/geocode")
                    .resolve(address.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-") + ".json");
            byte[] body = Files.isRegularFile(place) ? Files.readAllBytes(place)
                    : "{\"results\":[],\"status\":\"ZERO_RESULTS\"}".getBytes(StandardCharsets.UTF_8);
            LocalServer.send(ex, 200, "application/json; charset=utf-8", body);
        });
    }
}
