package browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentUtil {
    private static boolean isView(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    private static boolean isWebScheme(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * A link to a web page that the wrapper should open.
     */
    public static boolean isWebUrlIntent(Intent intent) {
        return isView(intent) && isWebScheme(intent.getData());
    }

    /**
     * A link in the app's own scheme, handed to the page.
     */
    public static boolean isDeepLinkIntent(Intent intent) {
        return isView(intent) && !isWebScheme(intent.getData());
    }

    public static boolean canHandle(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
