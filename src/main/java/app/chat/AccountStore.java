/*
 * Loads and saves one brand's account credentials, each encrypted with CryptoUtil version 1 under
 * a preference key scoped by the brand id. The constructor picks the CSDS server host from the
 * brand id, decrypts the token, non-auth code, original consumer id and connector id into fields,
 * and opens an EncryptedDataStore for free-form values. Setters update the field and then write
 * the encrypted value straight back, so memory and preferences stay in step. AuthInfo is held only
 * in memory. Its certificate public keys are the one part that is persisted, and they are read
 * back from preferences when no AuthInfo has been set.
 */
package app.chat;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.audio.CryptoUtil;
import app.common.BroadcastSender;
import app.common.EncryptionVersion;
import app.datastore.AccountConfig;
import app.datastore.EncryptedDataStore;
import app.R;
import logging.Logger;
import app.prefs.AppPreferences;
import app.resources2.ApiClientHolder;
import app.resources2.AuthInfo;

/**
 * Keeps the encrypted account data of a brand in the preferences.
 */
public class AccountStore
{
    private static final String TAG = AccountStore.class.getSimpleName();

    /**
     * Shared preference access. Every read and write below passes brandId, so several brands keep
     * separate values under the same key names.
     */
    private AppPreferences preferences = AppPreferences.getInstance();

    private String brandId;
    private String serverUrl;

    private AuthInfo authInfo;
    private String token;
    private String nonAuthCode;
    private String connectorId;
    private String originalConsumerId;
    private AccountConfig dataStore;

    public AccountStore(final String brandId)
    {
        String csdsServerUrl;
        // Brand ids beginning with "qa" or "le" use a fixed development host. For example,
        // "qa1234" gets "csds.dev.example", while any other id reads the host from the csds_url
        // string resource.
        if (brandId.startsWith("qa") || brandId.startsWith("le"))
        {
            csdsServerUrl = "csds.dev.example";
        }
        else
        {
            csdsServerUrl = ApiClientHolder.instance.getApplicationContext().getResources().getString(R.string.csds_url);
        }
        this.serverUrl = csdsServerUrl;

        this.brandId = brandId;

        //get and handle Token
        String encryptedToken = preferences.getString("account_token_enc", brandId, null);
        // With no encrypted token yet, the plain value stored under account_token is taken,
        // deleted, and rewritten encrypted, so the next construction for this brand takes the
        // decrypt branch instead.
        if (TextUtils.isEmpty(encryptedToken))
        {
            token = preferences.getString("account_token", brandId, null);
            preferences.remove("account_token", brandId);
            storeToken();
        }
        else
        {
            token = CryptoUtil.decrypt(EncryptionVersion.VERSION_1, encryptedToken);
        }

        //get and handle NonAuthCode
        String encryptedNonAuthCode = preferences.getString("account_non_auth_enc", brandId, null);
        // The remaining three values have no plain-text fallback; a missing or empty entry leaves
        // the field null.
        if (!TextUtils.isEmpty(encryptedNonAuthCode))
        {
            nonAuthCode = CryptoUtil.decrypt(EncryptionVersion.VERSION_1, encryptedNonAuthCode);
        }

        //get and handle ConsumerID
        String encryptedOriginalConsumerId = preferences.getString("account_original_consumer_id_enc", brandId, null);
        if (!TextUtils.isEmpty(encryptedOriginalConsumerId))
        {
            originalConsumerId = CryptoUtil.decrypt(EncryptionVersion.VERSION_1, encryptedOriginalConsumerId);
        }

        //get and handle ConnectorID
        String encryptedConnectorId = preferences.getString("account_connector_id_enc", brandId, null);
        if (!TextUtils.isEmpty(encryptedConnectorId))
        {
            connectorId = CryptoUtil.decrypt(EncryptionVersion.VERSION_1, encryptedConnectorId);
        }

        dataStore = new EncryptedDataStore(brandId);


        Logger.debug(TAG, "restoring mOriginalConsumerId = " + originalConsumerId + ", mConnectorId = " + connectorId);
        // The non-auth code and the token are logged only as empty or set, not as their values.
        Logger.debug(TAG, "restoring data: mNonAuthCode is " + (TextUtils.isEmpty(nonAuthCode) ? "empty" : "set"));
        Logger.debug(TAG, "restoring data: mToken is " + (TextUtils.isEmpty(token) ? "empty" : "set"));
    }

    /**
     * Decrypts each stored certificate key, and returns null rather than an empty list when
     * nothing was saved for this brand. The order follows the stored set's iteration, not the
     * order in which the keys were given.
     */
    private List<String> loadCertificatePublicKeys()
    {
        List<String> pubKeys = null;
        Set<String> encryptedPubKeys = preferences.getStringSet("certificate_public_keys_enc", brandId, null);
        if (encryptedPubKeys != null)
        {
            pubKeys = new ArrayList<>(encryptedPubKeys.size());
            for (String encryptedKey : encryptedPubKeys)
            {
                String decryptedKey = CryptoUtil.decrypt(EncryptionVersion.VERSION_1, encryptedKey);
                pubKeys.add(decryptedKey);
            }
        }
        return pubKeys;
    }

    private void saveCertificatePublicKeys()
    {
        // There is nothing to persist without AuthInfo or with an empty key list; in both cases
        // keys saved earlier stay in preferences untouched.
        if (authInfo == null)
        {
            return;
        }

        List<String> pubKeys = authInfo.getCertificatePublicKeys();
        if (pubKeys == null || pubKeys.size() <= 0)
        {
            return;
        }

        Set<String> encryptedKeys = new HashSet<>(pubKeys.size());
        for (String pubKey : pubKeys)
        {
            encryptedKeys.add(CryptoUtil.encrypt(EncryptionVersion.VERSION_1, pubKey));
        }
        preferences.setStringSet("certificate_public_keys_enc", brandId, encryptedKeys);
    }

    private void storeToken()
    {
        Logger.debug(TAG, "setToken: storing token in preferences");
        String encryptedToken = CryptoUtil.encrypt(EncryptionVersion.VERSION_1, token);
        preferences.setString("account_token_enc", brandId, encryptedToken);
    }

    // dataStore
    public AccountConfig getDataStore()
    {
        return dataStore;
    }
    public boolean storeValues(HashMap<String, String> map)
    {
        return dataStore.storeValues(map);
    }
    /**
     * Returns null while the data store is locked, without asking the store for the value.
     */
    public String getStoredValue(String key)
    {
        if (!dataStore.isUnlocked())
        {
            return null;
        }
        return dataStore.getValue(key);
    }
    public boolean isDataStoreReady()
    {
        return dataStore.isReady();
    }
    public boolean isDataStoreLocked()
    {
        return !dataStore.isUnlocked();
    }

    // connectorId
    public String getConnectorId()
    {
        return connectorId;
    }
    public void setConnectorId(String connectorId)
    {
        this.connectorId = connectorId;
        String encryptedConnectorId = CryptoUtil.encrypt(EncryptionVersion.VERSION_1, connectorId);
        preferences.setString("account_connector_id_enc", brandId, encryptedConnectorId);
    }

    // serverUrl
    public String getServerUrl()
    {
        return serverUrl;
    }

    // authInfo
    public AuthInfo getAuthInfo()
    {
        return authInfo;
    }
    /**
     * Setting AuthInfo also persists its certificate keys, so getCertificatePublicKeys can still
     * answer after a restart, when no AuthInfo is in memory.
     */
    public void setAuthInfo(AuthInfo authInfo)
    {
        this.authInfo = authInfo;
        saveCertificatePublicKeys();
    }
    /**
     * Prefers the live AuthInfo list. Only when no AuthInfo has been set does it fall back to
     * decrypting the persisted copy, which may be null.
     */
    public List<String> getCertificatePublicKeys()
    {
        if (authInfo != null)
        {
            return authInfo.getCertificatePublicKeys();
        }
        return loadCertificatePublicKeys();
    }
    public boolean isAuthenticated()
    {
        return authInfo.isAuthenticated();
    }
    public boolean isAuthIdMissing()
    {
        return TextUtils.isEmpty(authInfo.getAuthId());
    }
    public boolean isUnAuth()
    {
        return getAuthInfo().getAuthType() == AuthInfo.AuthType.UN_AUTH;
    }

    // nonAuthCode
    public String getNonAuthCode()
    {
        return nonAuthCode;
    }
    public void setNonAuthCode(String nonAuthCode)
    {
        this.nonAuthCode = nonAuthCode;
        Logger.debug(TAG, "setNonAuthCode: storing mNonAuthCode in preferences");
        String encryptedNonAuthCode = CryptoUtil.encrypt(EncryptionVersion.VERSION_1, nonAuthCode);
        preferences.setString("account_non_auth_enc", brandId, encryptedNonAuthCode);
    }

    // consumerId
    public void setOriginalConsumerId(String originalConsumerId)
    {
        this.originalConsumerId = originalConsumerId;
        String encryptedOriginalConsumerId = CryptoUtil.encrypt(EncryptionVersion.VERSION_1, originalConsumerId);
        preferences.setString("account_original_consumer_id_enc", brandId, encryptedOriginalConsumerId);
    }

    public String getOriginalConsumerId()
    {
        return originalConsumerId;
    }

    // token
    public String getToken()
    {
        return token;
    }
    /**
     * Stores the token and re-encrypts it into preferences at once; hasToken then reports true
     * only for a non-empty value.
     */
    public void setToken(String token)
    {
        this.token = token;
        storeToken();
    }
    public boolean hasToken()
    {
        return !TextUtils.isEmpty(token);
    }
    public boolean isConnectorIdMissing()
    {
        return TextUtils.isEmpty(getToken());
    }

    // event broadcast
    public void broadcastAuthCompleted()
    {
        // Announces the brand id on BROADCAST_KEY_AUTH_COMPLETED_ACTION; AuthConnectTask listens
        // for this action and re-checks its session when it arrives.
        Bundle bundle = new Bundle();
        bundle.putString("BROADCAST_KEY_BRAND_ID", brandId);
        BroadcastSender.sendBroadcastWithExtras("BROADCAST_KEY_AUTH_COMPLETED_ACTION", bundle);
    }
}
