package app.messaging2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.chat.BrandConnection;
import app.core.ChatController;

/**
 * One messaging connection per brand.
 */
public class ConnectionManager {
    private final ChatController controller;
    private final Map<String, BrandConnection> connections = new ConcurrentHashMap<>();

    public ConnectionManager(ChatController controller) {
        this.controller = controller;
    }

    public BrandConnection getBrandConnection(String brandId) {
        return connections.get(brandId);
    }

    /**
     * The brand's connection, made (and so started) the first time it is asked for.
     */
    public BrandConnection addBrandConnection(String brandId) {
        return connections.computeIfAbsent(brandId, brand -> new BrandConnection(controller, brand));
    }

    /**
     * The URL the brand's socket is registered under, or null before its domains are known.
     */
    public String getConnectionUrl(String brandId) {
        return controller.accountManager.getMessagingWebSocketUrl(brandId);
    }

    /**
     * Whether the brand's socket is open and synced.
     */
    public boolean isConnectionReady(String brandId) {
        BrandConnection connection = connections.get(brandId);
        return connection != null && connection.isSocketReady();
    }

    public void disconnectAll() {
        for (BrandConnection connection : connections.values()) {
            connection.disconnect();
        }
        connections.clear();
    }
}
