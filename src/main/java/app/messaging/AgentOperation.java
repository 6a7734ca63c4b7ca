package app.messaging;

import java.util.Iterator;

import app.chat.UserProfile;
import app.core.ChatController;
import app.core.OperationType;
import app.dispatch.Dispatcher;
import app.http.GetRequest;
import app.resources2.ResponseCallback;

/**
 * Loads the profiles of the stored agents that have none, one after another, from the brand's
 * AC-CDN domain.
 */
public class AgentOperation extends MessagingOperation {
    private static final String PROFILE_URL = "https://%s/api/account/%s/configuration/le-users/users/%s";

    private final ChatController session;

    public AgentOperation(ChatController session) {
        this.session = session;
    }

    @Override
    public void execute() {
        loadNext(session.users.getUsersWithoutProfile().iterator());
    }

    private void loadNext(final Iterator<String> agents) {
        if (!agents.hasNext()) {
            callback.onTaskSuccess();
            return;
        }
        final String agentId = agents.next();
        GetRequest request = new GetRequest(String.format(PROFILE_URL,
                session.accountManager.getDomain(conversationId, "acCdnDomain"), conversationId, agentId));
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String profile) {
                session.users.saveProfile(agentId, new UserProfile(profile));
                loadNext(agents);
            }

            @Override
            public void onError(Exception error) {
                callback.onTaskError(OperationType.AGENT, error);
            }
        });
        Dispatcher.execute(request);
    }
}
