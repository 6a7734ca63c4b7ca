package app.resources2;

/**
 * Where a messaging connection stands.
 */
public enum ConnectionState {
    CLOSE,
    CONNECTING,
    OPEN
}
