package core;

import android.app.Activity;
import android.content.Context;

import app.callback.ResultCallback;
import app.resources2.AuthInfo;
import app.resources2.ChatSettings;

/**
 * The messaging SDK's core: whether it is initialized and with what, the activity it monitors,
 * and the conversation screen.
 */
public final class LivePersonCore {
    private static final LivePersonCore instance = new LivePersonCore();

    private SdkConfig config;
    private Activity monitoredActivity;

    public static LivePersonCore getInstance() {
        return instance;
    }

    /**
     * Takes the configuration and tells the properties' listener that the core is ready.
     */
    public void initialize(Context context, SdkConfig config) {
        this.config = config;
        if (config.getProperties().getResultListener() != null) {
            config.getProperties().getResultListener().onComplete();
        }
    }

    public void initializeWithCallback(Context context, SdkConfig config, ResultCallback callback) {
        this.config = config;
        callback.onSuccess();
    }

    public boolean isInitialized() {
        return config != null;
    }

    public SdkConfig getConfig() {
        return config;
    }

    public void monitor(Activity activity) {
        monitoredActivity = activity;
    }

    /**
     * Opens the brand's conversation screen; false when it cannot be shown. The conversation
     * screen is not part of this build yet.
     */
    public boolean showConversation(Activity activity, String brand, AuthInfo authInfo, ChatSettings settings) {
        return false;
    }

    /**
     * Closes the conversation screen if it is open.
     */
    public void hideConversation(Activity activity) {
    }

    /**
     * Forgets the configuration, so the SDK must be initialized again.
     */
    public void shutDown() {
        config = null;
        monitoredActivity = null;
    }
}
