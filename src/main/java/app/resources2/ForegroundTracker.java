package app.resources2;

import core.LivePersonCore;

/**
 * Which part of the messaging SDK is in the foreground. The connection is handed it; a brand's
 * messages are in the foreground while the conversation screen is shown.
 */
public final class ForegroundTracker {
    private static final ForegroundTracker instance = new ForegroundTracker();

    public static ForegroundTracker getInstance() {
        return instance;
    }

    public boolean isInForeground(String targetId) {
        return LivePersonCore.getInstance().isConversationShown();
    }
}
