/*
 * Encrypts and decrypts Wi-Fi passwords with AES-CBC, putting a random 16-byte IV in front of the
 * ciphertext and Base64-encoding the whole. Storage mode uses a random 128-bit key that is created
 * once and kept in the app's preferences, while device mode derives the key from the given parts.
 * decrypt always uses the storage key.
 */
package b.a.p;

import android.content.Context;
import android.content.SharedPreferences;

import b.a.q.g.h.SharedPreferenceHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Wi-Fi password's encryption (AES, the IV before the text, Base64): for storage with the app's
 * own key, or for the device with a key made from its MAC, serial number (and model, for an IoT device).
 */
public class WiFiSecurityUtil {

    /**
     * The storage key is kept as Base64 under this key, in the same preferences file that
     * SharedPreferenceHelper uses.
     */
    private static final String KEY_STORAGE_KEY = "storage_key";

    /** Decrypts a password encrypted for storage. */
    public String decrypt(String text, Context context, boolean iotDevice, String[] deviceParts) {
        return crypt(Cipher.DECRYPT_MODE, text, storageKey(context));
    }

    /** Encrypts: mode 1 for storage, 0 for the device with these parts. */
    public String encrypt(String text, Context context, int mode, String[] deviceParts, boolean iotDevice, String model) {
        if (mode == 1) {
            return crypt(Cipher.ENCRYPT_MODE, text, storageKey(context));
        }
        // The key text is the first two parts joined together, plus the model for an IoT device;
        // fewer than two parts throws ArrayIndexOutOfBoundsException.
        return crypt(Cipher.ENCRYPT_MODE, text, sha256Key(deviceParts[0] + deviceParts[1] + (iotDevice ? model : "")));
    }

    private static byte[] sha256Key(String keyText) {
        try {
            // Keeps the first 16 bytes of the SHA-256 digest, which gives an AES-128 key.
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8)), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized so two first calls cannot each create and store a different key.
     */
    private static synchronized byte[] storageKey(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SharedPreferenceHelper.PREFERENCES_NAME, Context.MODE_PRIVATE);
        String key = preferences.getString(KEY_STORAGE_KEY, null);
        if (key == null) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            key = Base64.getEncoder().encodeToString(random);
            // commit writes synchronously, so the key is on disk before any text is encrypted with
            // it.
            preferences.edit().putString(KEY_STORAGE_KEY, key).commit();
        }
        return Base64.getDecoder().decode(key);
    }

    private static String crypt(int mode, String text, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
                // The layout is IV then ciphertext. A 10-byte password pads to 16 bytes, plus the
                // 16 IV bytes makes 32, which is 44 Base64 characters.
                byte[] all = Arrays.copyOf(iv, 16 + sealed.length);
                System.arraycopy(sealed, 0, all, 16, sealed.length);
                return Base64.getEncoder().encodeToString(all);
            }
            byte[] all = Base64.getDecoder().decode(text);
            // Takes the IV from the first 16 bytes and decrypts the rest. Input shorter than 16
            // bytes or failed padding ends in the IllegalStateException below.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Password could not be " + (mode == Cipher.ENCRYPT_MODE ? "encrypted" : "decrypted"), e);
        }
    }
}
