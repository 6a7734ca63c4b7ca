package core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

import app.R;
import app.callback.ResultCallback;
import app.common.LocaleHelper;
import app.resources2.ApiClientHolder;
import app.resources2.AuthInfo;
import app.resources2.ChatSettings;
import app.ui.ConversationActivity;
import chat.ChatManager;

/**
 * The messaging SDK's core: whether it is initialized and with what, the activity it monitors,
 * and the conversation screen.
 */
public final class LivePersonCore {
    private static final LivePersonCore instance = new LivePersonCore();

    private final HostCallback hostCallback = new HostCallback();
    private SdkConfig config;
    private Activity monitoredActivity;
    private WeakReference<Activity> conversationScreen = new WeakReference<>(null);

    public static LivePersonCore getInstance() {
        return instance;
    }

    /**
     * Takes the configuration and tells the properties' listener that the core is ready.
     */
    public void initialize(Context context, SdkConfig config) {
        ApiClientHolder.instance.setApplicationContext(context.getApplicationContext());
        // Dates and times are shown in the device's language.
        LocaleHelper.getInstance().initFromContext(context);
        this.config = config;
        if (config.getProperties().getResultListener() != null) {
            config.getProperties().getResultListener().onComplete();
        }
    }

    public void initializeWithCallback(Context context, SdkConfig config, ResultCallback callback) {
        ApiClientHolder.instance.setApplicationContext(context.getApplicationContext());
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
     * What the messaging connection tells the host app, as local broadcasts.
     */
    public HostCallback getHostCallback() {
        return hostCallback;
    }

    /**
     * Registers the consumer with the brand and opens the conversation screen over the activity;
     * false when there is no activity to open it from.
     */
    public boolean showConversation(Activity activity, String brand, AuthInfo authInfo, ChatSettings settings) {
        if (activity == null) {
            return false;
        }
        ChatManager.getInstance().getController().setSettings(settings);
        ChatManager.getInstance().getChatService().registerUser(brand, authInfo);
        ChatManager.getInstance().getController().conversationController.createWelcomeConversation(brand, activity.getString(R.string.lp_welcome_message));
        activity.startActivity(new Intent(activity, ConversationActivity.class));
        return true;
    }

    /**
     * Kept by the conversation screen while it is open, so that it can be hidden.
     */
    public void setConversationScreen(Activity screen) {
        conversationScreen = new WeakReference<>(screen);
    }

    public boolean isConversationShown() {
        Activity screen = conversationScreen.get();
        return screen != null && !screen.isFinishing();
    }

    /**
     * Closes the conversation screen if it is open.
     */
    public void hideConversation(Activity activity) {
        Activity screen = conversationScreen.get();
        if (screen != null && !screen.isFinishing()) {
            screen.finish();
        }
    }

    /**
     * Forgets the configuration and closes the messaging connections, so the SDK must be
     * initialized again.
     */
    public void shutDown() {
        ChatManager.getInstance().getController().shutDown();
        config = null;
        monitoredActivity = null;
    }
}
