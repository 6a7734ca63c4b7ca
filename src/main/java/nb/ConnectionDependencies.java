package nb;

import app.chat.DialogStore;
import app.chat.MessageStoreApi;
import app.chat.UserStore;
import app.core.ChatController;
import app.messaging2.AccountManager;
import app.messaging2.ConnectionManager;

/**
 * The parts of the messaging SDK that a brand's connection works with.
 */
public interface ConnectionDependencies {
    AccountManager getAccountManager();

    DialogStore getDialogStore();

    MessageStoreApi getMessageStore();

    UserStore getUserStore();

    ConnectionManager getConnectionManager();

    ChatController getController();
}
