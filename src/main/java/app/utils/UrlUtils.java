package app.utils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A link preview's image URL as its page gives it (absolute, or relative to the page) made
 * absolute.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * The image URL resolved against the page's URL; "" when it cannot be.
     */
    public static String resolveImageUrl(String pageUrl, String imageUrl) {
        try {
            return new URL(new URL(pageUrl), imageUrl).toString();
        } catch (MalformedURLException e) {
            return "";
        }
    }
}
