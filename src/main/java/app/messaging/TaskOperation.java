package app.messaging;

import app.core.ChatController;
import ma.CompletionCallback;

/**
 * Sends the requests that waited for the connection.
 */
public class TaskOperation extends MessagingOperation {
    private final ChatController session;

    public TaskOperation(ChatController session) {
        this.session = session;
    }

    @Override
    public void execute() {
        CompletionCallback request;
        while ((request = session.requestQueue.poll()) != null) {
            request.onComplete();
        }
        callback.onTaskSuccess();
    }
}
