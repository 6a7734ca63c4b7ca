package app.messaging3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.chat.AccountStore;
import app.common.CrashHandler;

import logging.Logger;

import chat.ChatManager;

import java.util.Map;

import parsing.PushMessageParser;

import app.resources2.ChatSettings;
import sdkapi.InitLivePersonProperties;
import app.resources2.AuthInfo;
import app.resources2.ResponseCallback;

import app.callback.ResultCallback;
import app.callback.ResultListener;

import push.PushMessage;

import executors.AppExecutors;

import monitoring.MonitoringInternalInitParams;

import app.notification.UnreadNotificationManager;

import core.LivePersonCore;
import core.SdkConfig;

import drawables.Icons;

import listeners.SdkCallback;

/**
 * Entry point of the messaging SDK:
 * 1) Initialize the SDK {@link #initialize(Context, InitLivePersonProperties)}.
 * 2) Register a user {@link #registerUser(AuthInfo)}.
 * 3) Show the conversation {@link #showConversation(Activity, AuthInfo, ChatSettings)}.
 */

public class EvdeDexSdk {

    private static final String TAG = "EvdeDexSdk";

    /**
     * The brand used by every chat call. initialize and initializeWithCallback set it, and
     * isInitialized can restore it from the core config.
     */
    private static String brand;
    /**
     * The last value given to setLoggingEnabled. The first initialize applies it to Logger again.
     */
    private static boolean loggingEnabled;

    /**
     * Parses a push message for the given brand and shows a notification for it.
     * Returns null when no brand is given or the message could not be parsed.
     */
    public static PushMessage handlePushMessage(final Context applicationContext, final Map<String, String> pushMessageData, String account, final boolean displayNotification) {

        // An empty or null account returns null before parsing, so no notification is shown.
        if (TextUtils.isEmpty(account)) {
            Logger.info(TAG, "No Brand! ignoring push message?");
            return null;
        }

        final PushMessage pushMessage = PushMessageParser.parse(account, pushMessageData);

        // A null parse result is returned as it is, and the unread notification manager is never
        // called.
        if(pushMessage != null) {
            UnreadNotificationManager.instance.addMessageAndDisplayNotification(applicationContext, account, pushMessage, displayNotification, Icons.evdedex_icon);
        }
        return pushMessage;
    }

    /**
     * Passes the activity to the SDK for monitoring, once the SDK is initialized.
     *
     * @param activity to be monitored
     */
    public static void monitorActivity(Activity activity) {
        if (!isInitialized()) {
            return;
        }
        LivePersonCore.getInstance().monitor(activity);
    }

    /**
     * Initializes the SDK and, when monitoring is enabled in the properties, monitoring as well.
     * The result is reported to the listener set in the properties.
     *
     * @param context    is the app context
     * @param properties required parameters to initialize the SDK
     */
    public static void initialize(Context context, final InitLivePersonProperties properties) {
        // Only the application context is kept for the core and monitoring, never the context
        // passed in.
        final Context appContext = context.getApplicationContext();

        // This replaces the handler of the calling thread only. The previous handler is passed to
        // CrashHandler.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.getInstance(oldHandler));


        // The caller's listener is saved before the wrapper replaces it. The wrapper reports to
        // the saved listener, and on success it runs the monitoring step first.
        final ResultListener listener = properties.getResultListener();
        properties.setResultListener(new ResultListener() {
            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }

            @Override
            public void onComplete() {
                Logger.debug(TAG, "onInitSucceed: lp_messaging_sdk module version = 4.1.0");
                // With monitoring enabled, success is reported only once monitoring is running,
                // either started here or already running. If monitoring fails to start, the caller
                // gets an error instead of success.
                if (properties.isMonitoringEnabled()) {
                    AppExecutors appExecutors = AppExecutors.instance;
                    if (appExecutors.isMonitoringInitialized()) {
                        Logger.debug(TAG, "initialize: Monitoring already initialized. Return success");
                        listener.onComplete();
                        return;
                    }

                    Logger.debug(TAG, "initialize: initializing monitoring");
                    // This reads brand when the callback runs. It is assigned below, before the
                    // core is initialized.
                    boolean monitoringInitialized = appExecutors.initializeMonitoring(new MonitoringInternalInitParams(appContext, brand, properties.getMonitoringSettings().getAppInstallId()));
                    if (monitoringInitialized) {
                        listener.onComplete();
                    } else {
                        listener.onError(new Exception("Monitoring initialization failed"));
                    }
                } else {
                    listener.onComplete();
                }
            }
        });

        // Invalid properties are reported straight to the saved listener, if there is one, and
        // nothing is initialized.
        if (!InitLivePersonProperties.isValid(properties)) {
            if (listener != null) {
                listener.onError(new Exception("InitLivePersonProperties not valid or missing parameters."));
            }
            Logger.warn(TAG, "Invalid InitLivePersonProperties!");
            return;
        }

        // If the core is already initialized, brand is not replaced. Completion goes straight to
        // the saved listener and the monitoring step is skipped.
        if (!isInitialized()) {
            brand = properties.getBrand();
            setLoggingEnabled(loggingEnabled);
            LivePersonCore.getInstance().initialize(appContext, new SdkConfig(properties, getSdkVersion(), properties.getSettings()));
        } else {
            listener.onComplete();
        }
    }

    /**
     * Check if SDK is initialized; restores the brand from the SDK config when it is missing.
     */
    private static boolean isInitialized() {
        boolean isInitialized = LivePersonCore.getInstance().isInitialized();
        boolean brandEmpty = TextUtils.isEmpty(brand);
        if (isInitialized && brandEmpty) {
            brand = LivePersonCore.getInstance().getConfig().getBrand();
        }
        Logger.debug(TAG, "isInitialized = " + isInitialized);
        // This stays false when the config brand is empty too. Every public call guarded by it
        // then does nothing.
        return isInitialized && !TextUtils.isEmpty(brand);
    }

    /**
     * Initializes the SDK and reports the result through a handler of the calling thread.
     *
     * @param context  - The Application Context
     * @param brand    - The brand
     * @param appId    - The application id
     * @param callback - Called on success or failure of the initialization
     */
    public static void initializeWithCallback(final Context context, String brand, String appId, final SdkCallback callback) {
        // The brand is stored before the core starts and is kept whether or not initialization
        // succeeds.
        EvdeDexSdk.brand = brand;
        // The handler is bound to the calling thread's Looper, so that thread must have one. The
        // callback always runs on it.
        final Handler handler = new Handler();
        InitLivePersonProperties properties = new InitLivePersonProperties(brand, appId, null);
        SdkConfig config = new SdkConfig(properties, getSdkVersion(), null);
        LivePersonCore.getInstance().initializeWithCallback(context, config, new ResultCallback() {
            @Override
            public void onSuccess() {
                // A successful core initialization is still reported as a failure when Play
                // Services are unavailable.
                if (AppExecutors.instance.isPlayServicesAvailable(context)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure();
                    }
                });
            }
        });

    }

    /**
     * Registers the user for the current brand, once the SDK is initialized.
     *
     * @param authInfo - the user's authentication info
     */
    public static void registerUser(AuthInfo authInfo) {
        if (!isInitialized()) {
            return;
        }
        ChatManager.getInstance().getChatService().registerUser(brand, authInfo);
    }

    /**
     * Submits user data, once the SDK is initialized.
     *
     * @param name     - The key
     * @param value    - The Value
     * @param scope    - The scope of the data
     * @param authInfo - the user's authentication info
     * @param callback - Reports the result of the upload
     */
    public static void uploadData(String name, String value, String scope, AuthInfo authInfo, ResponseCallback<Void, Exception> callback) {
        // Before initialization the upload is dropped and the callback is never invoked.
        if (!isInitialized()) {
            return;
        }
        ChatManager.getInstance().getChatService().uploadData(name, value, scope, authInfo, callback);
    }

    /**
     * Enable/Disable logging
     *
     * @param isEnabled true if the sdk should write logs otherwise false
     */
    public static void setLoggingEnabled(boolean isEnabled) {
        loggingEnabled = isEnabled;
        Logger.setLoggingEnabled(isEnabled);
    }

    /**
     * Shows the conversation; returns false when the SDK is not initialized.
     *
     * @param activity The activity relating to the conversation
     * @param authInfo the user's authentication info
     * @param settings The settings for the conversation
     */
    public static boolean showConversation(Activity activity, AuthInfo authInfo, ChatSettings settings) {
        // The core is asked to show the conversation only once initialized. Otherwise this returns
        // false.
        return isInitialized() && LivePersonCore.getInstance().showConversation(activity, brand, authInfo, settings);
    }

    /**
     * Closes the conversation screen if it is open.
     */
    public static void hideConversation(Activity activity) {
        LivePersonCore.getInstance().hideConversation(activity);
    }

    /**
     * Logs the consumer out: the account forgets its consumer (token, anonymous code, consumer id)
     * and the SDK is shut down and must be initialized again. The callback hears the outcome.
     */
    public static void logOut(Context context, String brand, String appId, SdkCallback callback) {
        AccountStore account = ChatManager.getInstance().getController().accountManager.getAccount(brand);
        if (account != null) {
            account.setToken(null);
            account.setNonAuthCode(null);
            account.setOriginalConsumerId(null);
        }
        LivePersonCore.getInstance().shutDown();
        EvdeDexSdk.brand = null;
        callback.onSuccess();
    }

    /**
     * Returns current version of the SDK.
     */
    public static String getSdkVersion() {
        // This must stay equal to the version in the success log message above. It is also passed
        // into every SdkConfig built here.
        return "4.1.0";
    }
}
