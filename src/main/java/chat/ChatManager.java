package chat;

/**
 * The messaging SDK's chat side.
 */
public final class ChatManager {
    private static final ChatManager instance = new ChatManager();

    private final ChatService chatService = new ChatService();

    public static ChatManager getInstance() {
        return instance;
    }

    public ChatService getChatService() {
        return chatService;
    }
}
