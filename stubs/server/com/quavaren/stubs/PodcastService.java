// Stands in for the podcast host's episode files: each episode is streams/tone.mp3 played over and over for a minute
// (a file of constant bit rate, so the player seeks in it by its length).
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;

public final class PodcastService {
    private static final int PASSES = 20;

    static void register(LocalServer server) {
        server.route("/podcasts/episodes/", ex -> episode(server, ex));
    }

    /** The episode's bytes, as a client that downloads it stores them. */
    public static byte[] episode(LocalServer server) throws IOException {
        byte[] tone = Files.readAllBytes(server.data().resolve("streams/tone.mp3"));
        byte[] out = new byte[tone.length * PASSES];
        for (int i = 0; i < PASSES; i++) System.arraycopy(tone, 0, out, i * tone.length, tone.length);
        return out;
    }

    private static void episode(LocalServer server, HttpExchange ex) throws IOException {
        LocalServer.send(ex, 200, "audio/mpeg", episode(server));
    }
}
