package app.messaging2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.chat.AccountStore;
import app.resources2.ResponseCallback;
import app.session.SessionState;

/**
 * The brands' accounts: their stored state (AccountStore), their service domains and the
 * messaging socket's URLs built from them.
 */
public class AccountManager {
    private static final String SOCKET_URL = "wss://%s/ws_api/account/%s/messaging/consumer?v=3";

    private final Map<String, AccountStore> accounts = new ConcurrentHashMap<>();

    public AccountStore getAccount(String brandId) {
        return accounts.get(brandId);
    }

    /**
     * The brand's account, restored from storage the first time it is asked for.
     */
    public AccountStore addAccount(String brandId) {
        return accounts.computeIfAbsent(brandId, AccountStore::new);
    }

    public void setAccountToken(String brandId, String token) {
        AccountStore account = accounts.get(brandId);
        if (account != null) {
            account.setToken(token);
        }
    }

    /**
     * The brand's domain for a service (such as "msgHist", "acCdnDomain", "pusher", "idp",
     * "messaging"), or null before the domain lookup.
     */
    public String getDomain(String brandId, String service) {
        AccountStore account = accounts.get(brandId);
        return account == null ? null : account.getStoredValue(service);
    }

    /**
     * Whether the brand's account sends automatic messages, which stand in for the time to
     * respond and the off-hours notice; false unless its stored values say so.
     */
    public boolean isAutoMessagesEnabled(String brandId) {
        return Boolean.parseBoolean(getDomain(brandId, "autoMessages"));
    }

    public String getMessagingWebSocketUrl(String brandId) {
        String domain = getDomain(brandId, "messaging");
        return domain == null ? null : String.format(SOCKET_URL, domain, brandId);
    }

    public String getMessagingUrlWithToken(String brandId) {
        String url = getMessagingWebSocketUrl(brandId);
        return url == null ? null : url + "&token=" + accounts.get(brandId).getToken();
    }

    /**
     * Looks the brand's domains up once, at the account's domain-lookup host, and keeps them in
     * the account's encrypted store.
     */
    public void loadDomains(String brandId, final ResponseCallback<Void, Exception> callback) {
        final AccountStore account = addAccount(brandId);
        if (account.isDataStoreReady() && !account.isDataStoreLocked()) {
            callback.onSuccess(null);
            return;
        }
        SessionState.lookUpDomains(account.getServerUrl(), brandId, new ResponseCallback<Map<String, String>, Exception>() {
            @Override
            public void onSuccess(Map<String, String> domains) {
                if (account.storeValues(new HashMap<>(domains))) {
                    callback.onSuccess(null);
                } else {
                    callback.onError(new IllegalStateException("The domains could not be stored"));
                }
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }

    public void clear() {
        accounts.clear();
    }
}
