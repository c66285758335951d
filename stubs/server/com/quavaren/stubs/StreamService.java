// Stands in for the station's Shoutcast stream server (streams/tone.mp3 looped at its bit rate, with ICY StreamTitle
// metadata that follows the on-air rotation of streams/rotation.txt, one song every two passes of the file), its Triton
// mounts (the same rotation with Triton cue points, and their history), the iTunes song search used for album art, and
// TuneGenie's on-air and track-artwork lookups, all answered from that rotation.
package com.quavaren.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class StreamService {
    private static final int BYTES_PER_SECOND = 4000; // tone.mp3 is 32 kbit/s
    private static final int METAINT = BYTES_PER_SECOND; // a metadata block after each second of audio
    private static final int BURST_SECONDS = 1;
    private static final int PASSES_PER_SONG = 2;
    private static final long MAX_MILLIS = 10 * 60_000L;

    private final LocalServer _server;
    private final long _start = System.currentTimeMillis();

    private StreamService(LocalServer server) {
        _server = server;
    }

    static void register(LocalServer server) {
        StreamService service = new StreamService(server);
        server.route("/streams/live", service::live)
                .route("/triton/", service::triton)
                .route("/ax.phobos.apple.com.edgesuite.net/WebObjects/MZStoreServices.woa/wa/wsSearch", service::search)
                .route("/tunegenie/v1/", service::onAir)
                .route("/api.tunegenie.com/v1/music/track/", service::trackArtwork);
    }

    private byte[] audio() throws IOException {
        return Files.readAllBytes(_server.data().resolve("streams/tone.mp3"));
    }

    /** "Artist - Title" on air now: the station plays its rotation round. */
    String onAirTitle() throws IOException {
        List<String> rotation = Files.readAllLines(_server.data().resolve("streams/rotation.txt"));
        long songMillis = PASSES_PER_SONG * audio().length * 1000L / BYTES_PER_SECOND;
        return rotation.get((int) ((System.currentTimeMillis() - _start) / songMillis % rotation.size()));
    }

    private void live(HttpExchange ex) throws IOException {
        stream(ex, "InTown Radio", () -> "StreamTitle='" + onAirTitle() + "';");
    }

    /** The ICY metadata of what is on air now. */
    private interface OnAir {
        String metadata() throws IOException;
    }

    private void stream(HttpExchange ex, String name, OnAir onAir) throws IOException {
        byte[] audio = audio();
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", name);
        if (icy) ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        long begin = System.currentTimeMillis();
        String sentMetadata = null;
        try {
            // a burst on connect, then one second of audio a second, until the listener leaves
            for (long second = 0; System.currentTimeMillis() - begin < MAX_MILLIS; second++) {
                long wait = begin + (second - BURST_SECONDS) * 1000 - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
                byte[] chunk = new byte[METAINT];
                for (int i = 0; i < METAINT; i++) chunk[i] = audio[(int) ((second * METAINT + i) % audio.length)];
                out.write(chunk);
                if (icy) {
                    String metadata = onAir.metadata();
                    out.write(metadataBlock(metadata.equals(sentMetadata) ? "" : metadata));
                    sentMetadata = metadata;
                }
                out.flush();
            }
        } catch (IOException | InterruptedException gone) {
            // the listener stopped or the server closed
        }
    }

    /** A length byte in 16-byte units, then the text padded with zeros; empty when the title is unchanged. */
    private static byte[] metadataBlock(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int units = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    /**
     * A Triton mount, its data in triton/MOUNT.json (its broadcaster and station, its songs' details, its ad breaks): the
     * mount's stream, /triton/MOUNT?broadcaster=..&station=.., plays the rotation with the cue point on air as JSON in the ICY
     * StreamUrl; /triton/MOUNT/history?type=..&max=.. lists the cue points aired of that type, newest first. A mount it
     * doesn't know (or another station's) gets 404.
     */
    private void triton(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring("/triton/".length()).split("/");
        Map<String, String> query = LocalServer.query(ex.getRequestURI().getRawQuery());
        String file = "triton/" + path[0] + ".json";
        JsonObject mount = Files.isRegularFile(_server.data().resolve(file)) ? json(file) : null;
        if (mount == null || path.length == 1 && !(mount.get("broadcaster").getAsString().equals(query.get("broadcaster"))
                && mount.get("station").getAsString().equals(query.get("station")))) {
            LocalServer.send(ex, 404, "text/plain", ("no mount " + path[0]).getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 1) {
            stream(ex, mount.get("station").getAsString(),
                    () -> "StreamUrl='" + URLEncoder.encode(aired(mount).get(0).toString(), StandardCharsets.UTF_8) + "';");
        } else {
            JsonArray history = new JsonArray();
            for (JsonObject cue : aired(mount)) {
                if (history.size() < Integer.parseInt(query.get("max")) && cue.get("cue_type").getAsString().equals(query.get("type"))) history.add(cue);
            }
            sendJson(ex, history);
        }
    }

    /**
     * The cue points aired on a mount until now, newest first: each song of the rotation as it goes on air, with the
     * mount's details of it, and an ad break that the mount lists after a song, in that song's last pass of the file.
     */
    private List<JsonObject> aired(JsonObject mount) throws IOException {
        List<String> rotation = Files.readAllLines(_server.data().resolve("streams/rotation.txt"));
        long songMillis = PASSES_PER_SONG * audio().length * 1000L / BYTES_PER_SECOND;
        long now = System.currentTimeMillis();
        List<JsonObject> aired = new ArrayList<>();
        for (int slot = 0; _start + slot * songMillis <= now; slot++) {
            long start = _start + slot * songMillis;
            String song = rotation.get(slot % rotation.size());
            JsonObject track = cue(mount.getAsJsonObject("songs").get(song), "track", start);
            track.addProperty("track_artist_name", song.split(" - ", 2)[0]);
            track.addProperty("cue_title", song.split(" - ", 2)[1]);
            aired.add(0, track);
            long breakStart = start + songMillis - songMillis / PASSES_PER_SONG;
            if (mount.getAsJsonObject("ad_breaks").has(song) && breakStart <= now) aired.add(0, cue(mount.getAsJsonObject("ad_breaks").get(song), "ad", breakStart));
        }
        return aired;
    }

    /** A cue point of that type and start: the mount's details of it, when it lists any. */
    private static JsonObject cue(JsonElement details, String type, long start) {
        JsonObject cue = details == null ? new JsonObject() : details.getAsJsonObject().deepCopy();
        cue.addProperty("cue_type", type);
        cue.addProperty("cue_time_start", start);
        return cue;
    }

    /** iTunes search: the catalogue's songs whose artist and track name hold every word of the term. */
    private void search(HttpExchange ex) throws IOException {
        // Only term is read. The iTunes parameters limit, media and entity are ignored, so every
        // matching catalogue song comes back.
        List<String> words = Arrays.asList(LocalServer.query(ex.getRequestURI().getRawQuery()).getOrDefault("term", "").toLowerCase(Locale.US).split("\\s+"));
        JsonArray results = new JsonArray();
        for (JsonElement e : json("ax.phobos.apple.com.edgesuite.net/songs.json").getAsJsonArray("results")) {
            JsonObject song = e.getAsJsonObject();
            String text = (song.get("artistName").getAsString() + " " + song.get("trackName").getAsString()).toLowerCase(Locale.US);
            if (words.stream().allMatch(text::contains)) results.add(song);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCount", results.size());
        answer.add("results", results);
        sendJson(ex, answer);
    }

    /** TuneGenie on-air: the song on air now, when TuneGenie knows it. */
    private void onAir(HttpExchange ex) throws IOException {
        JsonObject tracks = json("tunegenie/tracks.json");
        String[] onAir = onAirTitle().split(" - ", 2);
        JsonArray response = new JsonArray();
        for (JsonElement e : tracks.getAsJsonArray("tracks")) {
            JsonObject track = e.getAsJsonObject();
            if (track.get("artist").getAsString().equals(onAir[0]) && track.get("song").getAsString().equals(onAir[1])) response.add(track);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("base_url", tracks.get("base_url").getAsString());
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        answer.add("response", response);
        sendJson(ex, answer);
    }

    /** TuneGenie track lookup by artist and song slugs: its artwork. */
    private void trackArtwork(HttpExchange ex) throws IOException {
        Map<String, String> slugs = LocalServer.query(ex.getRequestURI().getRawQuery());
        JsonElement artwork = json("api.tunegenie.com/artwork.json").get(slugs.getOrDefault("aslg", "") + "/" + slugs.getOrDefault("sslg", ""));
        JsonObject track = new JsonObject();
        if (artwork != null) track.add("artwork", artwork);
        JsonObject answer = new JsonObject();
        answer.add("response", track);
        sendJson(ex, answer);
    }

    private JsonObject json(String path) throws IOException {
        return JsonParser.parseString(Files.readString(_server.data().resolve(path))).getAsJsonObject();
    }

    private static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        LocalServer.send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
