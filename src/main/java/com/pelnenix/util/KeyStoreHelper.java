/*
 * Creates, checks and uses named AES keys to encrypt and decrypt short strings. The backend is
 * chosen once per instance: the Android Keystore if that provider is registered, otherwise a raw
 * 256-bit key stored as Base64 in private shared preferences. A typical caller first uses
 * isKeyExisting, then createKey if needed, and then encryptData and decryptData with the same
 * alias. Every public method catches failures and returns false or null, so callers must check the
 * result.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Named AES keys for encrypting small secrets (player tokens, database passwords). Keys live in
 * the Android Keystore; where that provider is missing (a JVM under Robolectric) they are kept in
 * private app preferences instead. Ciphertext is Base64 of a 12-byte IV followed by AES/GCM output.
 */
public class KeyStoreHelper {
    private static final String TAG = "KeyStoreHelper";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String FALLBACK_PREFS = "pelnenix_key_store";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * This is decided when the instance is built. Data encrypted by one backend cannot be
     * decrypted by an instance using the other, because the two keep separate key stores.
     */
    private final boolean useAndroidKeyStore = Security.getProvider(ANDROID_KEY_STORE) != null;

    public boolean isKeyExisting(String alias) {
        try {
            if (useAndroidKeyStore) {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
                // The Android Keystore must be loaded, with a null parameter, before aliases can
                // be queried.
                keyStore.load(null);
                return keyStore.containsAlias(alias);
            }
            return fallbackPrefs().contains(alias);
        } catch (Exception e) {
            CCLogger.error(TAG, "isKeyExisting", "key store unavailable", e);
            return false;
        }
    }

    /**
     * Creates (or replaces) the key for alias; false when the key store fails.
     */
    public boolean createKey(String alias) {
        try {
            if (useAndroidKeyStore) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
                // The key is created and stored under alias inside the Keystore, and its material
                // never leaves it. Because the key rejects IVs supplied by the caller, encryptData
                // lets the cipher pick the IV.
                generator.init(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                generator.generateKey();
                return true;
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, new SecureRandom());
            String encoded = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            // commit writes synchronously and returns whether the write succeeded, which becomes
            // the method's result.
            return fallbackPrefs().edit().putString(alias, encoded).commit();
        } catch (Exception e) {
            CCLogger.error(TAG, "createKey", "could not create key " + alias, e);
            return false;
        }
    }

    /**
     * Encrypts text with the alias's key; null when the key is missing or encryption fails.
     */
    public String encryptData(String alias, String text) {
        if (text == null) {
            return null;
        }
        try {
            SecretKey key = getKey(alias);
            if (key == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Keystore keys choose their own random IV at init time. The software key gets a fresh
            // 12-byte random IV here, so the same plaintext encrypts differently each time.
            if (useAndroidKeyStore) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                byte[] iv = new byte[IV_LENGTH];
                new SecureRandom().nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            }
            // Whichever backend created the IV, it is read back from the cipher so it can be
            // stored in front of the ciphertext.
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV followed by the ciphertext with its 16-byte tag. For a 5-byte
            // text this is 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            ByteBuffer buffer = ByteBuffer.allocate(iv.length + sealed.length);
            buffer.put(iv).put(sealed);
            return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
        } catch (Exception e) {
            CCLogger.error(TAG, "encryptData", "could not encrypt with " + alias, e);
            return null;
        }
    }

    /**
     * Decrypts what {@link #encryptData} produced; null when the key is missing or the data
     * does not decrypt.
     */
    public String decryptData(String alias, String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            SecretKey key = getKey(alias);
            if (key == null) {
                return null;
            }
            byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
            // Anything no longer than the IV holds no ciphertext at all, so it is rejected before
            // decryption.
            if (all.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read from the first IV_LENGTH bytes, the size that encryptData generates
            // in the fallback path.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, all, 0, IV_LENGTH));
            // If the GCM tag check fails, because the data was altered or the key is wrong,
            // doFinal throws. The catch below then turns that into null.
            byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            CCLogger.error(TAG, "decryptData", "could not decrypt with " + alias, e);
            return null;
        }
    }

    private SecretKey getKey(String alias) throws Exception {
        if (useAndroidKeyStore) {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(alias, null);
            // A missing alias gives a null entry, and a non-secret entry is not accepted as a key;
            // both make the caller return null.
            return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }
        String encoded = fallbackPrefs().getString(alias, null);
        // The key bytes are rebuilt from the Base64 text that createKey stored for alias.
        return encoded == null ? null : new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
    }

    private static SharedPreferences fallbackPrefs() {
        return ApplicationDelegate.getContext().getSharedPreferences(FALLBACK_PREFS, Context.MODE_PRIVATE);
    }
}
