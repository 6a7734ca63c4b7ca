/*
 * Drains the controller's request queue, running each waiting request's onComplete in order until
 * poll returns null, so requests queued during the drain also run. It then reports success and
 * never reports an error.
 */
package app.messaging;

import app.core.ChatController;
import ma.CompletionCallback;

/**
 * Sends the requests that waited for the connection.
 */
public class TaskOperation extends MessagingOperation {
    private final ChatController controller;

    public TaskOperation(ChatController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        CompletionCallback request;
        while ((request = controller.requestQueue.poll()) != null) {
            request.onComplete();
        }
        callback.onTaskSuccess();
    }
}
