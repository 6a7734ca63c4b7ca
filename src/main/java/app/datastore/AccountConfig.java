package app.datastore;

import java.util.HashMap;

/**
 * A brand's stored key/value data (such as its service domains).
 */
public interface AccountConfig {
    /**
     * Stores the values, replacing those under the same keys; false when they could not be kept.
     */
    boolean storeValues(HashMap<String, String> values);

    /**
     * Whether the store can read its values (its key is available).
     */
    boolean isUnlocked();

    String getValue(String key);

    /**
     * Whether values have been stored.
     */
    boolean isReady();
}
