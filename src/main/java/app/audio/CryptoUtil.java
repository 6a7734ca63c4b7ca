package app.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.common.EncryptionVersion;
import app.resources2.ApiClientHolder;

/**
 * Encrypts the messaging SDK's stored values. VERSION_1 is AES-GCM with a key made on first use
 * and kept in the app's private storage, written as Base64 of the IV followed by the cipher text;
 * NONE keeps the text as it is.
 */
public final class CryptoUtil {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static SecretKey key;

    private static synchronized SecretKey key() throws GeneralSecurityException {
        if (key == null) {
            SharedPreferences store = ApiClientHolder.instance.getApplicationContext()
                    .getSharedPreferences("messaging_sdk_key", Context.MODE_PRIVATE);
            String stored = store.getString("key", null);
            if (stored == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
                store.edit().putString("key", Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).apply();
            } else {
                key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            }
        }
        return key;
    }

    public static String encrypt(EncryptionVersion version, String text) {
        if (text == null || version == EncryptionVersion.NONE) {
            return text;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes("UTF-8"));
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * The stored text, or null when it cannot be read back (another key, or not this format).
     */
    public static String decrypt(EncryptionVersion version, String stored) {
        if (stored == null || version == EncryptionVersion.NONE) {
            return stored;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
