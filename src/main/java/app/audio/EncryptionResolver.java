package app.audio;

import android.content.Context;

import app.common.EncryptionVersion;

/**
 * The encryption version the SDK stores new values with: VERSION_1 (CryptoUtil's AES-GCM with the
 * app's own key), which every device this app runs on offers.
 */
public final class EncryptionResolver {
    public static EncryptionVersion resolve(Context context) {
        return EncryptionVersion.VERSION_1;
    }
}
