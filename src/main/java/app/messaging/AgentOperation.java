/*
 * Fetches profiles for the stored agents that lack one, strictly one request at a time. Each
 * success starts the next request, the first error ends the operation with an AGENT error and
 * leaves the rest unloaded, and running out of agents reports success.
 */
package app.messaging;

import java.util.Iterator;

import app.chat.ExtendedMessage;
import app.core.ChatController;
import app.core.OperationType;
import app.messaging.request.AgentDetailsRequest;
import app.resources2.ResponseCallback;

/**
 * Loads the profiles of the stored agents that have none, one after another, from the brand's
 * AC-CDN domain (AgentDetailsRequest, which stores them with the users).
 */
public class AgentOperation extends MessagingOperation {
    private final ChatController controller;

    public AgentOperation(ChatController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        // The iterator is shared by every callback in the chain; an empty list of agents means
        // immediate success.
        loadNext(controller.users.getUsersWithoutProfile().iterator());
    }

    private void loadNext(final Iterator<String> agents) {
        if (!agents.hasNext()) {
            callback.onTaskSuccess();
            return;
        }
        new AgentDetailsRequest(controller, brandId, agents.next(), null, false)
                .setCallback(new ResponseCallback<ExtendedMessage, Exception>() {
                    @Override
                    public void onSuccess(ExtendedMessage agent) {
                        loadNext(agents);
                    }

                    @Override
                    public void onError(Exception error) {
                        callback.onTaskError(OperationType.AGENT, error);
                    }
                }).execute();
    }
}
