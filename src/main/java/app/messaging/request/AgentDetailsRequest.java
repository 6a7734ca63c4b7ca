/*
 * Fetches an agent profile over HTTP and passes the result to the user store, an optional callback
 * and, for a given dialog, the controller's agent-details and message notifications. execute
 * resolves the domain, marks the conversation with attachConversation, then dispatches the
 * request. Each response path calls detachConversation once, before anything else it reports. The
 * dialog lookup runs later on a database worker callback, so notifyAgentDetails and the UI refresh
 * happen after callback.onSuccess has already returned.
 */
package app.messaging.request;

import android.text.TextUtils;

import app.chat.ConversationDialog;
import app.chat.ExtendedMessage;
import app.chat.UserProfile;
import app.resources2.Command;
import app.resources2.ResponseCallback;

import app.core.ChatController;
import app.dispatch.Dispatcher;
import app.http.GetRequest;
import app.http.HttpRequest;
import database.DatabaseCommand;
import logging.Logger;
import participant.Participant;

/**
 * Fetches an agent's profile, stores it in the user store and reports it to callback. When
 * dialogId is set, it also notifies agent details if that conversation's assigned agent is
 * agentId.
 */
public class AgentDetailsRequest implements Command {
    private static final String TAG = "AgentDetailsRequest";
    private String brandId;
    private String agentId;
    private String dialogId;
    protected final ChatController controller;
    /**
     * Optional; when null, results reach only the stores and controller notifications. The
     * response handlers read this field when the reply arrives, so setCallback must run before
     * then, normally before execute.
     */
    private ResponseCallback<ExtendedMessage, Exception> callback;
    /**
     * When true and a dialog lookup runs, notifyTimeRangeChanged is sent for dialogId after the
     * lookup, whether or not the agent matched.
     */
    private boolean updateUi;

    public AgentDetailsRequest(ChatController controller, String brandId, String agentId, String dialogId, boolean updateUi) {
        this.brandId = brandId;
        this.agentId = agentId;
        this.dialogId = dialogId;
        this.updateUi = updateUi;
        this.controller = controller;
    }

    /**
     * Clears the query state set by attachConversation; a no-op when dialogId is null or empty.
     */
    private void detachConversation() {
        if (!TextUtils.isEmpty(this.dialogId)) {
            controller.conversations.clearQueryState(this.dialogId);
        }
    }

    private void attachConversation() {
        if (!TextUtils.isEmpty(this.dialogId)) {
            controller.conversations.closeQueryState(this.dialogId);
        }
    }

    @Override
    public void execute() {
        // No domain means no request: execute returns without attaching, logging or calling
        // callback, so a caller waiting on callback gets no answer.
        final String domain = controller.accountManager.getDomain(brandId, "acCdnDomain");

        if (TextUtils.isEmpty(domain)) {
            return;
        }
        String url = String.format("https://%s/api/account/%s/configuration/le-users/users/%s",
                domain, brandId, agentId);

        Logger.debug(TAG, "Getting agent details url " + url);

        final HttpRequest request = new GetRequest(url);
        request.setTimeout(30000);
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onError(Exception e) {
                Logger.error(TAG, "JSONException " + e);
                detachConversation();
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onSuccess(String response) {
                if (!TextUtils.isEmpty(response)) {
                    Logger.debug(TAG, "onSuccess with agent details " + response);

                    // Detach pairs with the attach at enqueue; a failure or an empty body detaches
                    // too.
                    detachConversation();

                    // The body is parsed into a profile and copied into an agent-type message:
                    // nickname becomes the display name, brandId the label and the employee id the
                    // description.
                    UserProfile profile = new UserProfile(response);
                    final ExtendedMessage agent = new ExtendedMessage(profile.getFirstName(),
                            profile.getLastName(),
                            Participant.ParticipantType.AGENT);

                    agent.setDisplayName(profile.getNickname());
                    agent.setLabel(brandId);
                    agent.setDescription(profile.getEmployeeId());
                    agent.setUserId(agentId);
                    agent.setAvatarUrl(profile.getPictureUrl());
                    agent.setMail(profile.getEmail());

                    // Saved before callback runs, so a callback that reads the user store finds
                    // the new profile.
                    controller.users.saveUser(agent);

                    // Runs before the dialog lookup, so callback fires even when dialogId is
                    // empty.
                    if (callback != null) {
                        callback.onSuccess(agent);
                    }

                    if (TextUtils.isEmpty(dialogId)) {
                        Logger.debug(TAG, "onResult: updating agent details. without conversation id.");
                        return;
                    }

                    controller.dialogs.queryDialogById(dialogId)
                            .setWorkerCallback(new DatabaseCommand.Callback<ConversationDialog>() {
                                @Override
                                public void onResult(ConversationDialog dialog) {
                                    // A null dialog, or one assigned to another agent, skips
                                    // notifyAgentDetails; the open flag passed along comes from
                                    // the stored dialog.
                                    if (dialog != null && TextUtils.equals(dialog.getAssignedAgentId(), agentId)) {
                                        Logger.debug(TAG, "onResult: Calling agent details callback");
                                        controller.notifyAgentDetails(agent, dialog.isOpen());
                                    }
                                    Logger.debug(TAG, "got user details (" + agentId + ") related to dialog ID: " + dialogId);

                                    if (updateUi) {
                                        Logger.debug(TAG, "Updating ui with agent details! ");
                                        controller.messages.notifyTimeRangeChanged(dialogId);
                                    }
                                }
                            })
                            .execute();
                } else {
                    // An empty body is reported as a failure and leaves the user store unchanged.
                    detachConversation();
                    if (callback != null) {
                        callback.onError(new Exception("Empty response"));
                    }
                }
            }
        });
        // Attached before the request goes out, so that even a fast answer's detach comes after it.
        attachConversation();
        Dispatcher.execute(request);
    }

    /**
     * Returns this so it can be chained between construction and execute.
     */
    public AgentDetailsRequest setCallback(ResponseCallback<ExtendedMessage, Exception> callback) {
        this.callback = callback;
        return this;
    }
}
