/*
 * Wraps a private SharedPreferences so that string entries pass through AES-GCM on the way in and
 * out. The static factory first loads or creates the key in its companion file. The returned
 * object decrypts in getString, and the EncryptedEditor from edit() encrypts in putString before
 * handing the result to the wrapped editor. Entry names stay in clear text, so contains, remove,
 * clear and the change listeners work directly on the wrapped file. getAll and every other typed
 * getter and putter throw UnsupportedOperationException, so only strings can be stored.
 */
package com.calvivia.helper.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//! \addtogroup android
//! @{

/**
 * SharedPreferences whose string values are stored AES/GCM encrypted, each with a fresh IV, as
 * Base64 of IV and cipher text. The AES key is generated once and kept in a private preferences
 * file of its own, as the JVM has no AndroidKeyStore to hold it.
 */
public class WasistoEncryptedSharedPreferences implements SharedPreferences
{
    /**
     * Appended to the preferences file name to get the key file's name, e.g. "pkg_preferences"
     * gives "pkg_preferences_encryption_key".
     */
    private static final String KEY_FILE_SUFFIX = "_encryption_key";
    private static final String KEY_NAME = "aes_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt reads exactly this many bytes off the front of the stored data as the IV, so
     * changing it makes values already stored unreadable.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends the full 16-byte tag to the cipher text, so a value of n UTF-8 bytes is
     * stored as 12 + n + 16 bytes before Base64.
     */
    private static final int TAG_BITS = 128;

    private final SharedPreferences preferences;
    private final SecretKey key;
    /**
     * One generator per instance, shared by every encrypt call to draw each value's IV.
     */
    private final SecureRandom random = new SecureRandom();

    private WasistoEncryptedSharedPreferences(SharedPreferences preferences, SecretKey key) {
        this.preferences = preferences;
        this.key = key;
    }

    // encrypted preferences over the context's default preferences file
    public static WasistoEncryptedSharedPreferences getContextDefaultEncryptedSharedPreferences(Context context) {
        // Same name the framework gives the default preferences file, which is why KeychainTest
        // can read the stored cipher text there.
        String name = context.getPackageName() + "_preferences";
        SharedPreferences keyFile = context.getSharedPreferences(name + KEY_FILE_SUFFIX, Context.MODE_PRIVATE);
        // Null on first use or after the key file was emptied; a new key is then made, and values
        // encrypted under an earlier key fail the tag check in decrypt.
        String encodedKey = keyFile.getString(KEY_NAME, null);
        if (encodedKey == null) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // A 256-bit key is 32 raw bytes, kept as Base64 with NO_WRAP so the stored text is
                // a single line.
                generator.init(256);
                encodedKey = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot create encryption key", e);
            }
            // commit writes synchronously, so the key is on disk before any value is encrypted
            // with it.
            keyFile.edit().putString(KEY_NAME, encodedKey).commit();
        }
        // The key is rebuilt from its stored bytes on each factory call, so separate instances
        // over the same context share one key.
        SecretKey key = new SecretKeySpec(Base64.decode(encodedKey, Base64.NO_WRAP), "AES");
        return new WasistoEncryptedSharedPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE), key);
    }

    /**
     * Each call draws new IV bytes, so the same text encrypted twice gives different stored
     * strings; the output layout is exactly what decrypt splits apart.
     */
    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The buffer is sized for both arrays exactly, so array() returns IV then cipher text
            // with nothing left over.
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt value", e);
        }
    }

    /**
     * The first IV_LENGTH decoded bytes are the IV and the rest is cipher text plus tag; a wrong
     * key or altered data fails the tag check and surfaces as IllegalStateException.
     */
    private String decrypt(String stored) {
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // E.g. 40 decoded bytes: 28 go to doFinal, which checks and strips the 16-byte tag and
            // yields 12 bytes of text.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decrypt value", e);
        }
    }

    @Override
    public String getString(String name, String defValue) {
        // Reads with a null default so a missing entry is told apart from a stored one; defValue
        // is returned as is and never decrypted.
        String stored = preferences.getString(name, null);
        return stored == null ? defValue : decrypt(stored);
    }

    @Override
    public Editor edit() {
        // Each call wraps a new underlying editor; its changes take effect only after apply or
        // commit on that wrapper.
        return new EncryptedEditor(preferences.edit());
    }

    @Override
    public boolean contains(String name) { return preferences.contains(name); }

    @Override
    public Map<String, ?> getAll() { throw new UnsupportedOperationException(); }

    @Override
    public Set<String> getStringSet(String name, Set<String> defValues) { throw new UnsupportedOperationException(); }

    @Override
    public int getInt(String name, int defValue) { throw new UnsupportedOperationException(); }

    @Override
    public long getLong(String name, long defValue) { throw new UnsupportedOperationException(); }

    @Override
    public float getFloat(String name, float defValue) { throw new UnsupportedOperationException(); }

    @Override
    public boolean getBoolean(String name, boolean defValue) { throw new UnsupportedOperationException(); }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { preferences.registerOnSharedPreferenceChangeListener(listener); }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { preferences.unregisterOnSharedPreferenceChangeListener(listener); }

    /**
     * Encrypts on the way in and forwards everything else; putString returns this wrapper, not the
     * inner editor, so chained puts keep encrypting.
     */
    private class EncryptedEditor implements Editor
    {
        private final Editor editor;

        EncryptedEditor(Editor editor) {
            this.editor = editor;
        }

        @Override
        public Editor putString(String name, String value) {
            // a null value removes the entry, as in SharedPreferences
            if (value == null)
                editor.remove(name);
            else
                editor.putString(name, encrypt(value));
            return this;
        }

        @Override
        public Editor remove(String name) {
            editor.remove(name);
            return this;
        }

        @Override
        public void apply() {
            // Both apply and commit write through the wrapped editor: apply writes asynchronously,
            // while commit blocks and returns the write's outcome.
            editor.apply();
        }

        @Override
        public boolean commit() { return editor.commit(); }

        /**
         * Empties only the wrapped values file; the key lives in its own file and survives.
         */
        @Override
        public Editor clear() { editor.clear(); return this; }

        @Override
        public Editor putStringSet(String name, Set<String> values) { throw new UnsupportedOperationException(); }

        @Override
        public Editor putInt(String name, int value) { throw new UnsupportedOperationException(); }

        @Override
        public Editor putLong(String name, long value) { throw new UnsupportedOperationException(); }

        @Override
        public Editor putFloat(String name, float value) { throw new UnsupportedOperationException(); }

        @Override
        public Editor putBoolean(String name, boolean value) { throw new UnsupportedOperationException(); }
    }
}

//! @}
