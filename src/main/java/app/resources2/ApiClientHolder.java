package app.resources2;

import core.LivePersonCore;

/**
 * The messaging SDK's hold on its host app.
 */
public final class ApiClientHolder {
    public static final ApiClientHolder instance = new ApiClientHolder();

    /**
     * A crash inside the SDK shuts the SDK down, so that it does not crash the app again.
     */
    public void handleLibraryCrash() {
        LivePersonCore.getInstance().shutDown();
    }
}
