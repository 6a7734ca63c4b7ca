package ga;

/**
 * What happened to a messaging socket.
 */
public enum SocketState {
    OPEN,
    ERROR,
    CLOSED
}
