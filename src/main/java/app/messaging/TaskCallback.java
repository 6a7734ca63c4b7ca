package app.messaging;

import app.chat.FailureReason;

/**
 * Told once whether a step of the connection succeeded.
 */
public interface TaskCallback {
    void onSuccess();

    void onFailure(FailureReason reason, Exception exception);
}
