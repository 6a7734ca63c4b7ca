package app.command;

import java.util.List;

import app.chat.AuthConnectTask;
import app.resources2.AuthInfo;
import app.resources2.Command;
import app.resources2.ResponseCallback;

import app.logging.Logger;

import app.core.ChatController;

import app.network.RegisterPushTask;

/**
 * Registers the push token only after authentication succeeds. If the auth task cannot start, it
 * falls back to a full connect when fallback credentials were given.
 */
public class RegisterPusherCommand implements Command {

    private final static String TAG = "j";
    private final ChatController session;
    private final AuthInfo fallback;
    private ResponseCallback<Void, Exception> resultCallback;
    private String userId;
    private String pushToken;
    private String appId;

    public RegisterPusherCommand(final ChatController session, final String userId, final String appId, final String pushToken, final AuthInfo fallback, final ResponseCallback<Void, Exception> resultCallback) {
        this.session = session;
        this.userId = userId;
        this.pushToken = pushToken;
        this.appId = appId;
        this.fallback = fallback;
        this.resultCallback = resultCallback;
    }

    @Override
    public void execute() {
        Logger.info(TAG, "execute with token " + pushToken);

        final AuthConnectTask authConnectTask = new AuthConnectTask(session.accounts, userId, new ResponseCallback<Void, Exception>() {
            @Override
            public void onError(final Exception param) {
                // The result callback is optional, so errors are dropped when none was set.
                if (resultCallback != null) {
                    resultCallback.onError(param);
                }
            }

            @Override
            public void onSuccess(final Void result) {
                final List<String> authHosts = session.accounts.getAuthHosts(userId);
                final String url = String.format("https://%s/api/account/%s/device/register", session.accounts.getServiceDomain(userId, "pusher"), userId);

                Logger.info(TAG, "Running register pusher with token " + pushToken);

                final RegisterPushTask registerPushTask = new RegisterPushTask(
                        url,
                        session.consumers.getConsumerId(userId),
                        appId,
                        pushToken,
                        session.accounts.getToken(userId),
                        authHosts);

                // The same result callback reports the outcome of the registration, and it may be
                // null.
                registerPushTask.setCallback(resultCallback).execute();
            }
        });

        // When the task cannot start and fallback is null, nothing happens and resultCallback is
        // never called.
        if (!authConnectTask.tryExecute()) {
            if (fallback != null) {
                session.connect(userId, fallback, null, true, false);
            }
        }
    }


}
