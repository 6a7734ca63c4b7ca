/*
 * A single shared bus hands requests to the SocketManager's send. A TypedRequest is first replaced
 * by its socket request, and any object that is not then a SocketRequest is dropped without
 * notice.
 */
package app.events;

import app.requests.SocketRequest;
import app.requests.TypedRequest;
import ga.SocketManager;

/**
 * Carries the messaging SDK's requests to the socket they are meant for.
 */
public final class EventBus {
    private static final EventBus instance = new EventBus();

    public static EventBus getInstance() {
        return instance;
    }

    public void post(Object request) {
        if (request instanceof TypedRequest) {
            request = ((TypedRequest<?, ?>) request).getSocketRequest();
        }
        if (request instanceof SocketRequest) {
            SocketManager.getInstance().send((SocketRequest) request);
        }
    }
}
