/*
 * Keeps one OkHttp WebSocket per socket URL, plus listeners registered under each URL. connect
 * replaces any socket already under that URL. send numbers each request from a shared counter and
 * keeps it pending until a frame with that reqId answers it. Frames without a reqId go to the
 * listeners as notifications. Each socket callback first checks that its Socket is still the one
 * mapped under its URL, so late events from a replaced socket are dropped. A close or failure
 * removes the socket, tells the listeners and fails its pending requests.
 */
package ga;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.requests.SocketRequest;
import ha.SocketEventListener;
import logging.Logger;
import modules.ServerUrls;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The messaging WebSockets, one per socket URL, and the listeners registered under each URL.
 * Requests go out as JSON frames; each answer goes to the request it names. A socket closed by
 * the server is reported with its code, a failed one as ERROR; requests still waiting then fail.
 */
public final class SocketManager {
    private static final String TAG = "SocketManager";
    private static final SocketManager instance = new SocketManager();

    /**
     * Every socket shares this one client and its ServerUrls interceptor.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ServerUrls()).build();
    /**
     * CopyOnWriteArrayList lets notify iterate while listeners are added or removed on other
     * threads.
     */
    private final Map<String, List<SocketEventListener>> listeners = new ConcurrentHashMap<>();
    private final Map<String, Socket> sockets = new ConcurrentHashMap<>();
    /**
     * One counter serves all sockets, so request ids are unique across the manager and start at 1.
     */
    private final AtomicInteger ids = new AtomicInteger();

    public static SocketManager getInstance() {
        return instance;
    }

    public void register(String url, SocketEventListener listener) {
        // Registering the same listener twice adds it twice, so it is told of each event twice.
        listeners.computeIfAbsent(url, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unregister(String url, SocketEventListener listener) {
        List<SocketEventListener> registered = listeners.get(url);
        if (registered != null) {
            registered.remove(listener);
        }
    }

    /**
     * Opens the socket registered under url at connectionUrl (url with its credentials), closing
     * any socket already open under url.
     */
    public void connect(String url, String connectionUrl) {
        // Disconnecting first fails the old socket's pending requests and makes it no longer
        // current, so its later callbacks are ignored.
        disconnect(url);
        Socket socket = new Socket(url);
        // The socket is mapped before newWebSocket runs, so a callback that arrives early already
        // finds it current; onOpen then sets webSocket from its own argument.
        sockets.put(url, socket);
        socket.webSocket = client.newWebSocket(new Request.Builder().url(connectionUrl).build(), socket);
    }

    /**
     * Closes the socket under url, without telling its listeners.
     */
    public void disconnect(String url) {
        // A null url is checked first because ConcurrentHashMap rejects null keys.
        Socket socket = url == null ? null : sockets.remove(url);
        if (socket != null) {
            if (socket.webSocket != null) {
                // 1000 is the WebSocket normal-closure code.
                socket.webSocket.close(1000, null);
            }
            // Pending requests fail at once. Listeners hear nothing, because the socket is already
            // unmapped when onClosing or onFailure would report it.
            socket.failPending(new IOException("Socket closed"));
        }
    }

    /**
     * Whether the socket under url is open.
     */
    public boolean isOpen(String url) {
        Socket socket = url == null ? null : sockets.get(url);
        return socket != null && socket.open;
    }

    public void send(SocketRequest request) {
        Socket socket = request.getSocketUrl() == null ? null : sockets.get(request.getSocketUrl());
        // A socket that is mapped but not yet opened counts as closed, so a request sent between
        // connect and onOpen fails.
        if (socket == null || !socket.open) {
            request.onError(new IOException("No open socket for " + request.getSocketUrl()));
            return;
        }
        int id = ids.incrementAndGet();
        // The request is registered before it is sent, so an answer that comes back at once finds
        // it.
        socket.pending.put(id, request);
        // send returns false when the socket is closing or cannot queue the frame; reporting only
        // when remove finds the id means a request already failed by failPending is not told
        // twice.
        if (!socket.webSocket.send(request.toFrame(id)) && socket.pending.remove(id) != null) {
            request.onError(new IOException("Socket closing"));
        }
    }

    private void notify(String url, Event event) {
        List<SocketEventListener> registered = listeners.get(url);
        if (registered != null) {
            for (SocketEventListener listener : registered) {
                // Listeners run on the thread that delivered the WebSocket callback, not on the
                // main thread.
                event.tell(listener);
            }
        }
    }

    private interface Event {
        void tell(SocketEventListener listener);
    }

    private final class Socket extends WebSocketListener {
        final String url;
        /**
         * Maps request ids to requests still awaiting an answer. Whichever comes first removes the
         * entry: the answer, a send failure or failPending.
         */
        final Map<Integer, SocketRequest> pending = new ConcurrentHashMap<>();
        volatile WebSocket webSocket;
        volatile boolean open;

        Socket(String url) {
            this.url = url;
        }

        boolean isCurrent() {
            // An identity check: a socket replaced by connect or removed by disconnect is no
            // longer current.
            return sockets.get(url) == this;
        }

        void failPending(Exception error) {
            // Each id is removed before its request is told, so a request that is answered at the
            // same moment is not also failed.
            for (Integer id : pending.keySet()) {
                SocketRequest request = pending.remove(id);
                if (request != null) {
                    request.onError(error);
                }
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (!isCurrent()) {
                // A socket that opens after being replaced or disconnected is closed at once, and
                // nobody is told.
                webSocket.close(1000, null);
            } else {
                this.webSocket = webSocket;
                open = true;
                SocketManager.this.notify(url, listener -> listener.onStateChanged(SocketState.OPEN));
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject frame = new JSONObject(text);
                // For example, {"reqId":5,"code":200,"body":{}} answers request 5. A reqId with no
                // pending request is dropped, and a frame without reqId becomes a notification.
                SocketRequest request = frame.has("reqId") ? pending.remove(frame.getInt("reqId")) : null;
                if (request != null) {
                    request.onResponse(frame.getInt("code"), frame.optJSONObject("body"));
                } else if (!frame.has("reqId")) {
                    SocketManager.this.notify(url, listener -> listener.onNotification(frame));
                }
            } catch (JSONException e) {
                // An unreadable frame is logged and skipped, and the socket stays open.
                Logger.warn(TAG, "Unreadable frame: " + e.getMessage());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Echoing the server's close code completes the closing handshake.
            webSocket.close(code, null);
            // remove(url, this) succeeds only while this socket is still mapped, so a socket
            // already disconnected or replaced reports nothing.
            if (sockets.remove(url, this)) {
                open = false;
                SocketManager.this.notify(url, listener -> listener.onDisconnected(reason, code));
                failPending(new IOException("Socket closed: " + code + " " + reason));
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (sockets.remove(url, this)) {
                open = false;
                // A failure is reported as the ERROR state with no close code, unlike a close by
                // the server, which passes its code and reason.
                SocketManager.this.notify(url, listener -> listener.onStateChanged(SocketState.ERROR));
                failPending(new IOException("Socket failed", t));
            }
        }
    }
}
