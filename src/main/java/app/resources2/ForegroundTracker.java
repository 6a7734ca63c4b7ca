package app.resources2;

/**
 * Which part of the messaging SDK is in the foreground. The connection is handed it; what the
 * conversation screen shows is reported to it with the screen's content (not built yet).
 */
public final class ForegroundTracker {
    private static final ForegroundTracker instance = new ForegroundTracker();

    public static ForegroundTracker getInstance() {
        return instance;
    }
}
