/*
 * Registers a push token for a brand's device with the pusher service, after making sure the brand
 * is authenticated. execute builds an AuthConnectTask whose success callback builds the register
 * URL from the brand's "pusher" domain and takes the "idp" domain as the single auth host. It then
 * runs a RegisterPushTask with the consumer id, app id, push token and account token, and hands
 * resultCallback on to that task. Auth errors go to resultCallback when one is set.
 */
package app.command;

import java.util.Collections;
import java.util.List;

import app.chat.AuthConnectTask;
import app.resources2.AuthInfo;
import app.resources2.Command;
import app.resources2.ResponseCallback;

import logging.Logger;

import app.core.ChatController;

import app.network.RegisterPushTask;

public class RegisterPusherCommand implements Command {

    private final static String TAG = RegisterPusherCommand.class.getSimpleName();
    private final ChatController controller;
    private final AuthInfo fallback;
    private ResponseCallback<Void, Exception> resultCallback;
    private String brandId;
    private String pushToken;
    private String appId;

    public RegisterPusherCommand(final ChatController controller, final String brandId, final String appId, final String pushToken, final AuthInfo fallback, final ResponseCallback<Void, Exception> resultCallback) {
        this.controller = controller;
        this.brandId = brandId;
        this.pushToken = pushToken;
        this.appId = appId;
        this.fallback = fallback;
        this.resultCallback = resultCallback;
    }

    @Override
    public void execute() {
        Logger.info(TAG, "execute with token " + pushToken);

        final AuthConnectTask authConnectTask = new AuthConnectTask(controller.accountManager, brandId, new ResponseCallback<Void, Exception>() {
            @Override
            public void onError(final Exception param) {
                if (resultCallback != null) {
                    resultCallback.onError(param);
                }
            }

            @Override
            public void onSuccess(final Void result) {
                final List<String> authHosts = Collections.singletonList(controller.accountManager.getDomain(brandId, "idp"));
                final String url = String.format("https://%s/api/account/%s/device/register", controller.accountManager.getDomain(brandId, "pusher"), brandId);

                Logger.info(TAG, "Running register pusher with token " + pushToken);

                final RegisterPushTask registerPushTask = new RegisterPushTask(
                        url,
                        controller.getConsumerId(brandId),
                        appId,
                        pushToken,
                        controller.accountManager.getAccount(brandId).getToken(),
                        authHosts);

                registerPushTask.setCallback(resultCallback).execute();
            }
        });

        // When tryExecute reports false, the fallback AuthInfo, if given, is used to connect the
        // brand; without a fallback nothing else happens and resultCallback is not called.
        if (!authConnectTask.tryExecute()) {
            if (fallback != null) {
                controller.connect(brandId, fallback);
            }
        }
    }


}
