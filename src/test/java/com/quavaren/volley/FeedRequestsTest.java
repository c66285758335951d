/*
 * Feeds YouTubeJsonRequest a response body by hand and checks what parseNetworkResponse keeps:
 * with two videos and a limit of 1, only the one with the later publishedAt survives, its watch
 * link built from its videoId. A body with no items must come back as a ParseError.
 */
package com.quavaren.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.quavaren.wallaby.YouTubeJsonRequest;
import com.quavaren.wallaby.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.quavaren.stubs.AppTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The YouTube feed's request keeps the newest videos up to the feature's limit. */
@RunWith(AppTestRunner.class)
public class FeedRequestsTest {

    @Test
    public void youTubeJsonKeepsTheNewestVideosUpToTheLimit() {
        String json = "{\"items\":[" + video("old", "2024-05-01T10:00:00.000Z") + "," + video("new", "2024-06-01T10:00:00.000Z") + "]}";
        // The 1 is the item limit; the two null arguments are never reached by
        // parseNetworkResponse here.
        YouTubeJsonRequest request = new YouTubeJsonRequest("http://127.0.0.1:8765/videos", 1, null, null);

        // result is untyped, hence the cast to the list of feed items.
        List<FeedItem> items = (List<FeedItem>) request.parseNetworkResponse(new NetworkResponse(json.getBytes(StandardCharsets.UTF_8))).result;

        assertEquals(1, items.size());
        assertEquals("Title new", items.get(0).getTitle());
        assertEquals("https://www.youtube.com/watch?v=new", items.get(0).getLink());
        assertTrue(request.parseNetworkResponse(new NetworkResponse("{}".getBytes())).error instanceof ParseError);
    }

    private static String video(String id, String publishedAt) {
        return "{\"id\":{\"videoId\":\"" + id + "\"},\"snippet\":{\"title\":\"Title " + id + "\",\"publishedAt\":\""
                + publishedAt + "\",\"description\":\"\",\"thumbnails\":{\"default\":{\"url\":\"http://127.0.0.1:8765/" + id + ".jpg\"}}}}";
    }
}
