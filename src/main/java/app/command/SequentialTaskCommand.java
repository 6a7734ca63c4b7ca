/*
 * Runs a fixed chain of messaging operations for one brand, one at a time, and reports the whole
 * chain's outcome to a callback. The constructor fills the queue through initTasks, which
 * subclasses can override. Each execute call takes the head operation, runs it on a worker
 * executor, and lets its success callback call execute again for the next one. An empty queue
 * reports success with null, and the first failure stops the chain and passes the throwable to the
 * callback.
 */
package app.command;

import java.util.LinkedList;

import app.common.TaskExecutors;
import app.messaging.AgentOperation;
import app.messaging.AgentSyncOperation;
import app.messaging.ConversationSyncOperation;
import app.messaging.ConversationUpdateOperation;
import app.messaging.DialogSyncOperation;
import app.messaging.MessageLoadOperation;
import app.messaging.MessagingOperation;
import app.messaging.OperationCallback;
import app.messaging.TaskOperation;
import app.resources2.Command;
import app.resources2.Connectivity;
import app.resources2.ResponseCallback;

import logging.Logger;

import app.core.ChatController;
import app.core.OperationType;

public class SequentialTaskCommand implements Command {

    private static final String TAG = SequentialTaskCommand.class.getSimpleName();
    protected final ChatController controller;
    protected LinkedList<MessagingOperation> tasks = new LinkedList<>();
    protected String brandId;
    protected ResponseCallback callback;

    public SequentialTaskCommand(final ChatController controller, final String brandId, final ResponseCallback callback) {
        this.controller = controller;
        this.brandId = brandId;
        this.callback = callback;

        initTasks();
    }

    /**
     * The add order is the run order, because execute removes from the front: conversation sync
     * runs first and message load last.
     */
    protected void initTasks() {
        tasks.add(new ConversationSyncOperation(controller));
        tasks.add(new DialogSyncOperation(controller));
        tasks.add(new AgentSyncOperation(controller));
        tasks.add(new ConversationUpdateOperation(controller.messages, controller.conversations, controller.dialogs, controller.users));
        tasks.add(new TaskOperation(controller));
        tasks.add(new AgentOperation(controller));
        tasks.add(new MessageLoadOperation(controller));
    }

    @Override
    public void execute() {
        //post to worker thread
        if (tasks.size() == 0) {
            //done with the chain of operations
            callback.onSuccess(null);

        } else if (Connectivity.isNetworkAvailable()) {
            // Without a network connection nothing runs and no callback fires; the remaining
            // operations stay queued for a later execute call.
            TaskExecutors.execute(new Runnable() {
                @Override
                public void run() {
                    // The operation is taken off the list before it runs, so calling execute again
                    // after a failure starts with the next operation, not the failed one.
                    final MessagingOperation op = tasks.removeFirst();
                    op.setBrandId(brandId);
                    op.setOperationCallback(new OperationCallback() {
                        @Override
                        public void onTaskSuccess() {
                            execute();
                        }

                        @Override
                        public void onTaskError(final OperationType reason, final Throwable throwable) {
                            Logger.debug(TAG, reason.name() + " failed");
                            callback.onError(throwable);
                        }
                    });
                    op.execute();
                }
            });

        }
    }
}
