package app.chat;

/**
 * What the messaging SDK asks of its message store. The store itself (MessageStore, with the
 * database) is not built yet; its members are declared here when it comes.
 */
public interface MessageStoreApi {
}
