/*
 * Keeps a brand's key/value data in a private preferences file named after the brand. Each value
 * is encrypted on write and decrypted on read with CryptoUtil's VERSION_1 scheme. Every method
 * reopens the file through the application context, so nothing is cached between calls.
 */
package app.datastore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import app.audio.CryptoUtil;
import app.common.EncryptionVersion;
import app.resources2.ApiClientHolder;

/**
 * A brand's key/value data kept in the app's private preferences, each value encrypted with
 * CryptoUtil (VERSION_1).
 */
public final class EncryptedDataStore implements AccountConfig {
    /**
     * Suffix of the preferences file name, so each brand's values live in a separate file.
     */
    private final String brandId;

    public EncryptedDataStore(String brandId) {
        this.brandId = brandId;
    }

    private SharedPreferences preferences() {
        return ApiClientHolder.instance.getApplicationContext()
                .getSharedPreferences("messaging_data_" + brandId, Context.MODE_PRIVATE);
    }

    @Override
    public boolean storeValues(HashMap<String, String> values) {
        // All values go into one editor and are written together by commit, which blocks until the
        // write ends and returns false on failure; keys are stored in plain text, only values are
        // encrypted.
        SharedPreferences.Editor editor = preferences().edit();
        for (Map.Entry<String, String> value : values.entrySet()) {
            editor.putString(value.getKey(), CryptoUtil.encrypt(EncryptionVersion.VERSION_1, value.getValue()));
        }
        return editor.commit();
    }

    /**
     * Locked when a stored value cannot be decrypted with the app's key.
     */
    @Override
    public boolean isUnlocked() {
        // Only the first value the map yields is tried, and an empty store counts as unlocked.
        for (Object stored : preferences().getAll().values()) {
            return CryptoUtil.decrypt(EncryptionVersion.VERSION_1, (String) stored) != null;
        }
        return true;
    }

    @Override
    public String getValue(String key) {
        return CryptoUtil.decrypt(EncryptionVersion.VERSION_1, preferences().getString(key, null));
    }

    @Override
    public boolean isReady() {
        return !preferences().getAll().isEmpty();
    }
}
