/*
 * Gives the app one shared ChatManager, created when the class loads, which owns a single
 * ChatService and a single ChatController reached through its getters.
 */
package chat;

import app.core.ChatController;

/**
 * The messaging SDK's chat side.
 */
public final class ChatManager {
    private static final ChatManager instance = new ChatManager();

    private final ChatService chatService = new ChatService();
    private final ChatController controller = new ChatController();

    public static ChatManager getInstance() {
        return instance;
    }

    public ChatService getChatService() {
        return chatService;
    }

    public ChatController getController() {
        return controller;
    }
}
