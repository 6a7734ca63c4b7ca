/*
 * Static configuration helpers that work independently of each other. They reach resources through
 * the shared application context, parse floats leniently with a fallback, check the format of
 * certificate pin strings, and turn hex text into bytes.
 */
package app.common;

import android.content.res.Resources;
import android.text.TextUtils;

import logging.Logger;
import app.resources2.ApiClientHolder;
import okio.ByteString;

public class ConfigUtils {

    private static final String TAG = "ConfigUtils";


    public static Resources getResources() {
        return ApiClientHolder.instance.getApplicationContext().getResources();
    }

    /**
     * Parses the value's string form, so "1.5" gives 1.5f. Null returns defaultValue at once, and
     * text such as "abc" is logged and also returns defaultValue.
     */
    public static float toFloat(Object value, float defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Float.valueOf(value.toString());
        }  catch (NumberFormatException nfe) {
            Logger.exception(TAG, nfe);
            return defaultValue;
        }
    }


    /**
     * Accepts only a non-empty key that starts with sha1/ or sha256/ and whose remainder decodes
     * as Base64. The decoded length is not checked, so any valid Base64 after a known prefix
     * passes.
     */
    public static boolean isValidCertificateKey(String certificateKey) {
        if (TextUtils.isEmpty(certificateKey)) {
            Logger.debug(TAG, "Certificate key is empty");
            return false;
        }
        ByteString certificateKeyValue;
        if (certificateKey.startsWith("sha1/")) {
            certificateKeyValue = ByteString.decodeBase64(certificateKey.substring("sha1/".length()));
        } else if (certificateKey.startsWith("sha256/")) {
            certificateKeyValue = ByteString.decodeBase64(certificateKey.substring("sha256/".length()));
        }  else {
            Logger.warn(TAG, "Key must start with 'sha256/' or 'sha1/'");
            return false;
        }

        // Okio's decodeBase64 returns null when the text is not valid Base64.
        if (certificateKeyValue == null) {
            Logger.warn(TAG, "isValidCertificateKey: key must be base64");
            return false;
        }
        return true;
    }


    /**
     * Reads two hex characters per byte, high nibble first, so "1aff" gives {0x1a, (byte) 0xff}.
     * It expects an even-length string of hex digits.
     */
    public static byte[] hexToBytes(String apiKey) {
        int len = apiKey.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(apiKey.charAt(i), 16) << 4)
                    + Character.digit(apiKey.charAt(i+1), 16));
        }
        return data;
    }

}
