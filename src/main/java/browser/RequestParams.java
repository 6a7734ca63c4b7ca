package browser;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import settings.AppSettings;

/**
 * What the wrapper sends with the start page: the app's locale in the query and the device id in
 * a header.
 */
public final class RequestParams {
    public static String queryString(Context context) {
        return "?locale=" + Uri.encode(AppSettings.getLocaleCode());
    }

    public static Map<String, String> headers(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Device-Id", AppSettings.getDeviceId());
        return headers;
    }
}
