package app.messaging;

import app.core.OperationType;

/**
 * Told once whether a messaging operation succeeded.
 */
public interface OperationCallback {
    void onTaskSuccess();

    void onTaskError(OperationType reason, Throwable throwable);
}
