// Stand-in for the brand's web pages that a message links to: the brand's side puts a page with
// its title, description and image (putPage), and GET of the page's URL answers it as HTML with
// the title in its <title> and its OpenGraph meta tags (og:title, og:description, og:image naming
// the image under the page's path), GET of that image answers its bytes.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class WebPages {
    private static WebPages running;

    private final Map<String, String[]> pages = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final StandInServer server;

    private WebPages(StandInServer server) {
        this.server = server;
    }

    public static void register(StandInServer server) {
        running = new WebPages(server);
        server.on("GET", "/pages/[^/]+", running::page);
        server.on("GET", "/pages/[^/]+/image\\.png", running::image);
    }

    public static WebPages get() {
        return running;
    }

    /** Puts a page (its image a PNG) and returns its URL. */
    public String putPage(String title, String description, byte[] png) {
        String path = "/pages/" + UUID.randomUUID();
        pages.put(path, new String[] {title, description});
        images.put(path + "/image.png", png);
        return server.url() + path;
    }

    private MockResponse page(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String[] page = pages.get(path);
        if (page == null) {
            return new MockResponse().setResponseCode(404);
        }
        String title = escape(page[0]);
        String description = escape(page[1]);
        return new MockResponse().setHeader("Content-Type", "text/html; charset=UTF-8").setBody("<html><head>"
                + "<title>" + title + "</title>"
                + "<meta property=\"og:title\" content=\"" + title + "\">"
                + "<meta property=\"og:description\" content=\"" + description + "\">"
                + "<meta property=\"og:image\" content=\"" + path + "/image.png\">"
                + "</head><body><h1>" + title + "</h1><p>" + description + "</p></body></html>");
    }

    private MockResponse image(RecordedRequest request) {
        byte[] png = images.get(request.getRequestUrl().encodedPath());
        return png == null ? new MockResponse().setResponseCode(404)
                : new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
