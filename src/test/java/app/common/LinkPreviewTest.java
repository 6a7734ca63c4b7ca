/*
 * Runs LinkPreviewLoader against pages served by a MockWebServer and collects onResult's data and
 * flag. fetch then polls the main looper until a result arrives. One case pins down how tags,
 * charset and the cleaned link are read, and another covers the title fallback and empty previews.
 * A third checks that fetching again on the same loader yields only the newer page and leaves no
 * worker thread running. The last drives LruMemoryCache directly.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.resources2.ApiClientHolder;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A message's link preview as its bubble loads it: the first URL of the text is fetched and the
 * page's title, description, image and site are read; previews are kept in the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkPreviewTest {
    /**
     * Started before each case and shut down after it.
     */
    private final MockWebServer web = new MockWebServer();
    /**
     * Set only by onResult; a case that fetches again clears it first, so the poll waits for the
     * new result.
     */
    private LinkPreviewData result;
    /**
     * Holds onResult's flag: the cases expect false when a page was read and true when the preview
     * is empty.
     */
    private Boolean empty;

    @Before
    public void start() throws IOException {
        // The loader's calls depend on the application context being set here.
        ApiClientHolder.instance.setApplicationContext(RuntimeEnvironment.getApplication());
        web.start();
    }

    @After
    public void stop() throws IOException {
        web.shutdown();
    }

    /** Fetches as a bubble does and waits for the result on the main thread. */
    private void fetch(String message) throws InterruptedException {
        fetch(new LinkPreviewLoader(), message);
    }

    private void fetch(LinkPreviewLoader loader, String message) throws InterruptedException {
        loader.fetch(new LoadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(LinkPreviewData data, boolean isValid) {
                result = data;
                empty = isValid;
            }

            @Override
            public void onFinish() {
            }
        }, message);
        // Up to 200 rounds of 25 ms, about five seconds, idling the main looper so that a result
        // posted there is delivered.
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void thePagesOpenGraphTagsAreReadInItsCharsetAndTheLinkIsCutAtItsFirstAmpersand() throws Exception {
        // The body is encoded in ISO-8859-1 and the header names that charset, so the é comes out
        // right only if the loader decodes the page with it.
        web.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=ISO-8859-1")
                .setBody(new Buffer().writeString("<html><head><title>Plain title</title>\n"
                        + "<meta property=\"og:title\" content=\"Caf\u00e9   of the\n week\">"
                        + "<meta property='og:description' content=\"Odds and ends\">"
                        + "<meta property=\"og:image\" content=\"https://img.example/cup.png\">"
                        + "<meta property=\"og:site_name\" content=\"Sportsbook\"></head>"
                        + "<body><meta property=\"og:title\" content=\"Not in the head\"></body></html>",
                        java.nio.charset.Charset.forName("ISO-8859-1"))));
        String link = web.url("/promo?week=12&utm=chat").toString();

        // Neither the zero-width space nor the tab hides the first link; the second URL is never
        // fetched, and only one request is counted.
        fetch("See\u200b " + link + " and\tmore http://other.example/");

        assertEquals(Boolean.FALSE, empty);
        // Runs of spaces and the line break collapse to single spaces, the og:title in the body is
        // ignored, and a single-quoted property attribute is still read.
        assertEquals("Caf\u00e9 of the week", result.getTitle());
        assertEquals("Odds and ends", result.getDescription());
        assertEquals("https://img.example/cup.png", result.getImageUrl());
        assertEquals("Sportsbook", result.getSiteName());
        // The clean URL stops before the first '&', yet the request below used the full link.
        assertEquals(link.substring(0, link.indexOf('&')), result.getCleanUrl());
        assertEquals("/promo?week=12&utm=chat", web.takeRequest().getPath());
        assertEquals(1, web.getRequestCount());
    }

    @Test
    public void withoutAnOpenGraphTitleThePagesTitleIsUsedAndAFailedOrMissingLinkGivesAnEmptyPreview() throws Exception {
        // Attributes on head and title do not stop the title being read; a description given as a
        // name attribute rather than og:description is not used.
        web.enqueue(new MockResponse().setBody("<html><head lang=\"en\"><title id=\"t\">Match day</title>"
                + "<meta name=\"description\" content=\"Plain tag\"></head></html>"));
        fetch(web.url("/match").toString());
        assertEquals(Boolean.FALSE, empty);
        assertEquals("Match day", result.getTitle());
        assertEquals("", result.getDescription());
        assertEquals("", result.getImageUrl());

        result = null;
        // A 404 gives an empty preview that still carries the link as its clean URL.
        web.enqueue(new MockResponse().setResponseCode(404));
        fetch(web.url("/gone").toString());
        assertEquals(Boolean.TRUE, empty);
        assertEquals(web.url("/gone").toString(), result.getCleanUrl());

        result = null;
        // Text without a URL gives an empty preview with an empty URL.
        fetch("no link here");
        assertEquals(Boolean.TRUE, empty);
        assertEquals("", result.getUrl());
    }

    @Test
    public void aFetchAgainWhileTheFirstPageLoadsGetsOnlyTheSecondPagesPreviewAndNoThreadStaysBehind() throws Exception {
        // Answers by path: the first page after a 300 ms delay, the second after 1500 ms, so the
        // first would finish while the second is still loading.
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The first page answers while the second still loads.
                return request.getPath().equals("/first") ? new MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS)
                        .setBody("<head><meta property=\"og:title\" content=\"First\"><meta property=\"og:image\" content=\"https://img.example/1.png\"></head>")
                        : new MockResponse().setHeadersDelay(1500, TimeUnit.MILLISECONDS).setBody("<head><title>Second</title></head>");
            }
        });
        // Taking the threads that exist now means the final check only looks at threads started by
        // these fetches.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        LinkPreviewLoader loader = new LinkPreviewLoader();
        // The first fetch has no callback and is never waited on.
        loader.fetch(null, web.url("/first").toString());
        // The first page is being loaded when the same loader fetches the second.
        web.takeRequest();
        fetch(loader, web.url("/second").toString());
        // The second page's title comes through with no image, so nothing from the first page is
        // delivered or merged in.
        assertEquals("Second", result.getTitle());
        assertEquals("", result.getImageUrl());

        // Each fetch's thread ends with its task.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // pool- is the default name of Executors' worker threads; each gets up to five seconds
            // to end.
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void theCacheKeepsTheFirstPreviewOfALinkAndDropsTheLeastRecentlyUsedOfTen() {
        LruMemoryCache cache = LruMemoryCache.getInstance();
        LinkPreviewData first = new LinkPreviewData();
        cache.addToCache("https://a.example/0", first);
        // Adding a second preview under a key that is already present keeps the first one.
        cache.addToCache("https://a.example/0", new LinkPreviewData());
        assertSame(first, cache.getFromCache("https://a.example/0"));

        for (int i = 1; i <= 9; i++) {
            cache.addToCache("https://a.example/" + i, new LinkPreviewData());
        }
        // Reading key 0 marks it as the most recently used of the ten entries now held.
        cache.getFromCache("https://a.example/0");
        // An eleventh entry evicts the least recently used one, key 1, so the cache keeps ten.
        cache.addToCache("https://a.example/10", new LinkPreviewData());
        assertSame(first, cache.getFromCache("https://a.example/0"));
        assertNull(cache.getFromCache("https://a.example/1"));
        assertTrue(cache.getFromCache("https://a.example/10") != null);
    }
}
