/*
 * Pairs a string key with a raw DatabaseCommand.Callback so the two can be stored and read back
 * together; neither can be changed after construction.
 */
package app.keyed;

import database.DatabaseCommand.Callback;

public class KeyedCallbackHolder {

    private Callback callback;
    private String key;

    public KeyedCallbackHolder(final String key, final Callback callback) {
        this.key = key;
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    public String getKey() {
        return key;
    }

}
