package browser;

import android.webkit.CookieManager;

/**
 * Reads and writes the web view's cookies.
 */
public final class CookieHelper {
    /**
     * The value of the named cookie that the web view sends to url, or null.
     */
    public static String getCookie(String url, String name) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair[0].equals(name)) {
                return pair.length > 1 ? pair[1] : "";
            }
        }
        return null;
    }

    public static void setCookie(String url, String setCookieHeader) {
        CookieManager.getInstance().setCookie(url, setCookieHeader);
    }

    /**
     * A Cookie header for url: the web view's cookies for it, with the named cookie set to value.
     */
    public static String createCookieHeader(String url, String name, String value) {
        StringBuilder header = new StringBuilder(name).append('=').append(value);
        String cookies = url == null ? null : CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (!cookie.trim().startsWith(name + "=")) {
                    header.append("; ").append(cookie.trim());
                }
            }
        }
        return header.toString();
    }
}
