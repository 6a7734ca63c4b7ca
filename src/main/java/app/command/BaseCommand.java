/*
 * Holds the shared state of commands that act on one dialog for a controller: the brand,
 * conversation and dialog ids, a token and an active flag, all set at construction. It also holds
 * an optional completion listener that subclasses call to report results.
 */
package app.command;

import app.messaging.OperationCallback;
import app.resources2.Command;

import app.core.ChatController;

public abstract class BaseCommand implements Command {
    protected final ChatController controller;
    protected final String dialogId;
    protected final String conversationId;
    protected final String brandId;
    protected final String token;
    protected boolean active;

    /**
     * Stays null until setListener is called, so a subclass that calls it needs setListener to
     * have run first.
     */
    protected OperationCallback listener = null;

    public BaseCommand(final ChatController controller, final String brandId, final String conversationId, final String dialogId, final String token, final boolean active) {
        this.controller = controller;
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.brandId = brandId;
        this.token = token;
        this.active = active;
    }

    public void setListener(final OperationCallback listener) {
        this.listener = listener;
    }
}
