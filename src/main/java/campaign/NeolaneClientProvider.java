/*
 * Created once at class load; getClient always returns that instance.
 */
package campaign;

import com.neolane.android.v1.Neolane;

/**
 * The app's one campaign-tracking client.
 */
public final class NeolaneClientProvider {
    private static final Neolane client = new Neolane();

    public static Neolane getClient() {
        return client;
    }
}
