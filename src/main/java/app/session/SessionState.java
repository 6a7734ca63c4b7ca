/*
 * Holds the state of one account and app: a concurrent map from service names to domains, plus the
 * session, visitor and connector ids that other code sets and reads. loadDomains checks the map
 * first and looks the domains up only while it is empty. lookUpDomains formats the URL, parses the
 * JSON answer into a new map and reports through the callback. The domain getters read that map,
 * so they return null until a load has succeeded.
 */
package app.session;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.R;
import app.dispatch.Dispatcher;
import app.http.GetRequest;
import app.resources2.ResponseCallback;

/**
 * The messaging SDK's session with one account and app install: the service domains that the
 * domain lookup names for the account, and the visit that monitoring keeps (its session, visitor
 * and connector ids).
 */
public final class SessionState {
    private static final String DOMAIN_LOOKUP_URL = "https://%s/api/account/%s/domains";

    private final Context context;
    private final String accountId;
    private final String appId;
    private final Map<String, String> domains = new ConcurrentHashMap<>();
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads without locking.
     */
    private volatile String sessionId;
    private volatile String visitorId;
    private volatile String connectorId;

    public SessionState(Context context, String accountId, String appId) {
        this.context = context;
        this.accountId = accountId;
        this.appId = appId;
    }

    /**
     * Looks the account's service domains up on the domain-lookup host (R.string.csds_url), once;
     * the callback hears when they are known or why they are not.
     */
    public void loadDomains(final ResponseCallback<Void, Exception> callback) {
        // A non-empty map means an earlier load succeeded, so the callback hears success at once
        // and no request is made; calls made before the first answer arrives each start their own
        // lookup.
        if (!domains.isEmpty()) {
            callback.onSuccess(null);
            return;
        }
        lookUpDomains(context.getString(R.string.csds_url), accountId, new ResponseCallback<Map<String, String>, Exception>() {
            @Override
            public void onSuccess(Map<String, String> found) {
                // Merged into the concurrent map, so readers on other threads see the entries; an
                // answer that names no services leaves the map empty, and the next loadDomains
                // looks the domains up again.
                domains.putAll(found);
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Asks the domain-lookup host for the account's service domains, by service name.
     */
    public static void lookUpDomains(String host, String accountId, final ResponseCallback<Map<String, String>, Exception> callback) {
        GetRequest request = new GetRequest(String.format(DOMAIN_LOOKUP_URL, host, accountId));
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                Map<String, String> found = new HashMap<>();
                try {
                    JSONObject json = new JSONObject(response);
                    // Each top-level key is taken as a service name and its value as that
                    // service's domain; a body that fails to parse calls onError and skips
                    // onSuccess.
                    for (Iterator<String> services = json.keys(); services.hasNext(); ) {
                        String service = services.next();
                        found.put(service, json.getString(service));
                    }
                } catch (JSONException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(found);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
        Dispatcher.execute(request);
    }

    /**
     * Null for a service the lookup did not name, and for every service before a successful load.
     */
    public String getDomain(String service) {
        return domains.get(service);
    }

    /**
     * monitoring, acCdnDomain and idp are keys exactly as they appear in the lookup answer.
     */
    public String getMonitoringDomain() {
        return getDomain("monitoring");
    }

    public String getAcCdnDomain() {
        return getDomain("acCdnDomain");
    }

    public String getIssuerDomain() {
        return getDomain("idp");
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAppId() {
        return appId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public void setVisitorId(String visitorId) {
        this.visitorId = visitorId;
    }

    public String getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(String connectorId) {
        this.connectorId = connectorId;
    }
}
