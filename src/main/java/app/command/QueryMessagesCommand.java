/*
 * Asks the controller's messages handler to query messages from a given sequence id, and reports
 * completion through a one-shot broadcast receiver. setListener stores the listener and builds a
 * receiver keyed by the message-event-completed action with the token appended. When that
 * broadcast arrives, the receiver unregisters itself and calls the listener's success or error
 * method, depending on the intent's task-success extra. Without a setListener call no receiver
 * exists, so the outcome of execute is not observed.
 */
package app.command;

import android.content.Context;
import android.content.Intent;

import app.messaging.OperationCallback;
import app.messaging.SubscriptionManager;
import app.resources2.ActionReceiver;

import logging.Logger;

import app.core.ChatController;
import app.core.OperationType;

public class QueryMessagesCommand extends BaseCommand {
    private static final String TAG = QueryMessagesCommand.class.getSimpleName();

    private int sequenceId;
    private ActionReceiver receiver;

    public QueryMessagesCommand(final ChatController controller, final String brandId, final String conversationId, final String dialogId, final String token, final int sequenceId, final boolean active) {
        super(controller, brandId, conversationId, dialogId, token, active);
        this.sequenceId = sequenceId;
    }

    @Override
    public void setListener(final OperationCallback listener) {
        super.setListener(listener);
        // The receiver is built (and registered) only once.
        if (receiver == null) {
            receiver = new ActionReceiver.ReceiverBuilder()
                    .addAction(SubscriptionManager.Companion.getMessageEventCompletedKey() + token)
                    .build(new ActionReceiver.ReceiverListener() {

                        @Override
                        public void onBroadcastReceived(final Context context, final Intent intent) {
                            // Unregistering first means each registration fires at most once; the
                            // receiver field stays set, so a later setListener call does not
                            // rebuild it.
                            receiver.unregister();
                            Logger.debug(TAG, "Got Message Event notification for dialog id: " + token + " conversation ID: " + brandId + ". Sending callback finished successfully");

                            // A missing success extra defaults to false, so the error path is
                            // taken and the exception's message is read from the error-message
                            // extra, which may be absent.
                            if (intent.getBooleanExtra(SubscriptionManager.Companion.getTaskSuccessKey(), false)) {
                                QueryMessagesCommand.this.listener.onTaskSuccess();
                            } else {
                                QueryMessagesCommand.this.listener.onTaskError(OperationType.QUERY_MESSAGES, new Exception(intent.getStringExtra(SubscriptionManager.Companion.getTaskErrorMessageKey())));
                            }
                        }
                    });

        }
    }

    @Override
    public void execute() {
        Logger.debug(TAG, "Sending query messages from sequence " + sequenceId);
        controller.getMessagesHandler().queryMessages(controller, dialogId, brandId, token, sequenceId, active);

    }
}
