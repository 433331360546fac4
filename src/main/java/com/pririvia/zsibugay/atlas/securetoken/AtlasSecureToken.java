/*
 * Stores an authentication token and named data strings encrypted with an AES-GCM key held in the
 * Android keystore, keeping each ciphertext and IV as Base64 text in private shared preferences.
 * execute accepts six actions and runs each on the Cordova thread pool. Token actions use the
 * fixed name "auth_token", while data actions prefix a checked caller name with "data_"; both
 * share one write and read pair and one keystore key, created lazily by key(). A failed "get"
 * wipes stored preferences and the key and reports null, while other failures report a generic
 * error.
 */
package com.pririvia.zsibugay.atlas.securetoken;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public final class AtlasSecureToken extends CordovaPlugin {
    private static final String PREFERENCES = "com.pririvia.zsibugay.atlas.securetoken";
    private static final String KEY_ALIAS = "project.atlas.auth.token.v1";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String CIPHERTEXT = "auth_token_ciphertext";
    private static final String IV = "auth_token_iv";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Unknown actions return false so Cordova treats them as unhandled; known ones return true
        // at once and answer later from a pool thread.
        if (!"get".equals(action) && !"set".equals(action) && !"remove".equals(action)
                && !"getData".equals(action) && !"setData".equals(action) && !"removeData".equals(action)) return false;
        cordova.getThreadPool().execute(() -> {
            Context context = cordova.getActivity().getApplicationContext();
            try {
                if ("get".equals(action)) {
                    callbackContext.success(readToken(context));
                } else if ("set".equals(action)) {
                    // Surrounding whitespace is trimmed before storing, so " abc " is saved as
                    // "abc", and a blank token is refused.
                    String token = args.optString(0, "").trim();
                    if (token.isEmpty()) {
                        callbackContext.error("Authentication token is required.");
                        return;
                    }
                    writeToken(context, token);
                    callbackContext.success();
                } else if ("remove".equals(action)) {
                    removeToken(context);
                    callbackContext.success();
                } else {
                    // The name check runs before any data action, so an invalid name throws here
                    // and ends in the generic error below.
                    String scopedName = safeName(args.optString(0, ""));
                    if ("getData".equals(action)) {
                        callbackContext.success(readEncrypted(context, "data_" + scopedName));
                    } else if ("setData".equals(action)) {
                        // A missing value argument stores an empty string rather than removing the
                        // entry.
                        writeEncrypted(context, "data_" + scopedName, args.optString(1, ""));
                        callbackContext.success();
                    } else {
                        removeEncrypted(context, "data_" + scopedName);
                        callbackContext.success();
                    }
                }
            } catch (Exception error) {
                // Any failure while reading the token, for instance a ciphertext the current key
                // rejects, counts as no token: everything is wiped so the next "set" starts with a
                // fresh key.
                if ("get".equals(action)) {
                    clearUndecryptableState(context);
                    callbackContext.success((String) null);
                } else {
                    callbackContext.error("Secure token operation failed.");
                }
            }
        });
        return true;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Reuses the key stored under the alias and creates it on first use. Synchronized, so actions
     * running at once on the thread pool make one key between them.
     */
    private static synchronized Key key() throws Exception {
        KeyStore store = KeyStore.getInstance(KEY_STORE);
        // The keystore must be loaded before any lookup; its key has no password, hence the null.
        store.load(null);
        Key existing = store.getKey(KEY_ALIAS, null);
        if (existing != null) return existing;

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // Randomized encryption makes the keystore pick a fresh IV for each encryption, which is
        // why the IV is read back from the cipher and stored.
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build());
        return generator.generateKey();
    }

    private static void writeToken(Context context, String value) throws Exception {
        writeEncrypted(context, "auth_token", value);
    }

    private static void writeEncrypted(Context context, String name, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously and reports success; ciphertext and IV go in one edit so
        // they are replaced together.
        boolean committed = preferences(context).edit()
                .putString(name + "_ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .putString(name + "_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .commit();
        // A false commit becomes an exception, so the action reports failure rather than success.
        if (!committed) throw new IllegalStateException("Secure preferences write failed.");
    }

    public static String readToken(Context context) throws Exception {
        return readEncrypted(context, "auth_token");
    }

    private static String readEncrypted(Context context, String name) throws Exception {
        String encodedCiphertext = preferences(context).getString(name + "_ciphertext", null);
        String encodedIv = preferences(context).getString(name + "_iv", null);
        // If either half of the pair is missing, nothing counts as stored and the result is null,
        // not an error.
        if (encodedCiphertext == null || encodedIv == null) return null;

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag length; a ciphertext or IV that does not match makes doFinal throw.
        cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                new GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP))
        );
        byte[] plaintext = cipher.doFinal(Base64.decode(encodedCiphertext, Base64.NO_WRAP));
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    private static void removeToken(Context context) throws Exception {
        // clear() removes every entry in the preferences file, data_ entries included, and
        // deleting the key leaves nothing decryptable; key() makes a new key on the next write.
        preferences(context).edit().clear().commit();
        KeyStore store = KeyStore.getInstance(KEY_STORE);
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) store.deleteEntry(KEY_ALIAS);
    }

    private static void clearUndecryptableState(Context context) {
        preferences(context).edit().clear().commit();
        try {
            KeyStore store = KeyStore.getInstance(KEY_STORE);
            store.load(null);
            if (store.containsAlias(KEY_ALIAS)) store.deleteEntry(KEY_ALIAS);
        } catch (Exception ignored) {
            // Best-effort removal only.
        }
    }

    /**
     * Unlike removeToken, drops only the two entries for one name and keeps the key.
     */
    private static void removeEncrypted(Context context, String name) {
        preferences(context).edit()
                .remove(name + "_ciphertext")
                .remove(name + "_iv")
                .commit();
    }

    /**
     * Allows 1 to 80 letters, digits, dots, underscores or hyphens after trimming: " notes-1 "
     * becomes "notes-1", stored as data_notes-1_ciphertext and data_notes-1_iv, while "a/b" or an
     * empty name throws.
     */
    private static String safeName(String value) {
        String name = value == null ? "" : value.trim();
        if (!name.matches("[A-Za-z0-9._-]{1,80}")) throw new IllegalArgumentException("Invalid secure data name.");
        return name;
    }
}
