package com.quavaren.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Cache;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.quavaren.wallaby.YouTubeJsonRequest;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import com.quavaren.stubs.AppTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Feed requests turn XML and JSON responses into items, and fall back to the cache when offline. */
@RunWith(AppTestRunner.class)
public class FeedRequestsTest {
    private static final String URL = "http://127.0.0.1:8765/feed.xml";
    private static final byte[] RSS = ("<?xml version=\"1.0\"?><rss><channel><title>Station</title>"
            + "<item><title>Morning show</title><link>http://127.0.0.1:8765/a</link></item>"
            + "<item><title>Café news</title><link>http://127.0.0.1:8765/b</link></item></channel></rss>")
            .getBytes(StandardCharsets.UTF_8);
    private static final ValueIdentifier TITLE = new ValueIdentifier("title", false);
    private static final ValueIdentifier LINK = new ValueIdentifier("link", false);

    @Rule
    public TemporaryFolder cacheDir = new TemporaryFolder();

    /** Builds its items from the handler the way the app's feed requests (e.g. RssFeed's) do. */
    static class TitleRequest extends XmlRequest<List<String>> {
        TitleRequest(Response.Listener<List<String>> listener, Response.ErrorListener errorListener) {
            super(Request.Method.GET, URL, new GenericXmlItemHandler("item", Arrays.asList(TITLE, LINK)), listener, errorListener);
        }

        @Override
        public ArrayList<String> createFromXmlHandler(XmlItemHandler handler) {
            ArrayList<String> items = new ArrayList<>();
            for (int i = 0; i < handler.size(); i++) {
                items.add(handler.getValueForIndex(i, TITLE) + " " + handler.getValueForIndex(i, LINK));
            }
            return items;
        }
    }

    @Test
    public void xmlFeedParsesItemsAsUtf8WhenTheResponseNamesNoCharset() {
        NetworkResponse response = new NetworkResponse(200, RSS, false, 0,
                Collections.singletonList(new Header("Content-Type", "text/xml")));

        List<String> items = new TitleRequest(null, null).parseNetworkResponse(response).result;

        assertEquals(Arrays.asList("Morning show http://127.0.0.1:8765/a", "Café news http://127.0.0.1:8765/b"), items);
    }

    @Test
    public void youTubeJsonKeepsTheNewestVideosUpToTheLimit() {
        String json = "{\"items\":[" + video("old", "2024-05-01T10:00:00.000Z") + "," + video("new", "2024-06-01T10:00:00.000Z") + "]}";
        YouTubeJsonRequest request = new YouTubeJsonRequest("http://127.0.0.1:8765/videos", 1, null, null);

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

    @Test
    public void offlineRequestDeliversTheCachedFeedWithTheError() throws Exception {
        Cache cache = new DiskBasedCache(cacheDir.getRoot());
        cache.initialize();
        Cache.Entry entry = new Cache.Entry();
        entry.data = RSS;
        entry.allResponseHeaders = Collections.emptyList();
        cache.put(URL, entry); // expired, so the queue goes to the network first
        RequestQueue queue = new RequestQueue(cache, request -> {
            throw new NoConnectionError();
        }, 1, new com.android.volley.ExecutorDelivery(Runnable::run));
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<VolleyError> error = new AtomicReference<>();
        queue.start();

        queue.add(new TitleRequest(response -> done.countDown(), e -> {
            error.set(e);
            done.countDown();
        }));

        assertTrue(done.await(10, TimeUnit.SECONDS));
        queue.stop();
        VolleyErrorWithCachedResponse cached = (VolleyErrorWithCachedResponse) error.get();
        assertTrue(cached.getCause() instanceof NoConnectionError);
        assertEquals(2, ((List<?>) cached.response).size());
    }
}
