/*
 * Keeps preference values unreadable at rest. Each getter decrypts the stored text and parses it
 * into the requested type, and each Editor put turns the value into its string form and encrypts
 * it. Callers pass a Salt to generateKeyBytes before any read or write, and until a key exists
 * every getter returns its default. The key is one field shared by the reads and by Editor, so
 * after a new salt, values written under the old key read as missing. Names are stored unchanged,
 * which is why remove and clear pass straight through.
 */
package com.dalrotia.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps SharedPreferences so that every value is stored AES-GCM encrypted, Base64 encoded, under its
 * plain name. The key is derived from the stored salt by generateKeyBytes, which must run before any
 * read or write.
 */
public class ObscuredSharedPreferences {

    /**
     * Each stored value is Base64 of a 12-byte IV followed by the ciphertext and a 16-byte tag.
     * For "true" that is 12 + 4 + 16 = 32 bytes, which become 44 Base64 characters.
     */
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    /**
     * One generator is shared by all instances and supplies both the salts and a fresh IV for each
     * value.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;
    private final SharedPreferences delegate;
    /**
     * Null until generateKeyBytes succeeds, and decrypt treats a null key the same as a missing
     * value.
     */
    private SecretKeySpec key;

    public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    /**
     * A new random salt for the single row of the salt table.
     */
    public Salt generateSalt() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return new Salt(1, Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    /**
     * Derives the key of the following reads and writes from the salt's value and the app's package.
     */
    public void generateKeyBytes(Salt salt) {
        try {
            // The password is the package name, and the salt is the UTF-8 bytes of the Base64
            // text, not the 16 decoded bytes. 10000 rounds give 256 bits, a 32-byte AES key, and
            // the same salt always derives the same key.
            PBEKeySpec spec = new PBEKeySpec(context.getPackageName().toCharArray(),
                    salt.getValue().getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
            byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            key = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            // The key field is assigned only after derivation succeeds, so a failure leaves any
            // earlier key in place.
            throw new IllegalStateException(e);
        }
    }

    public boolean getBoolean(String name, boolean defValue) {
        String value = decrypt(name);
        // Boolean.parseBoolean never throws: any text other than "true", in any case, reads as
        // false.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public float getFloat(String name, float defValue) {
        String value = decrypt(name);
        // Only missing or undecryptable values fall back to the default. Text that isn't a number
        // makes the parse throw NumberFormatException to the caller.
        return value == null ? defValue : Float.parseFloat(value);
    }

    public int getInt(String name, int defValue) {
        String value = decrypt(name);
        return value == null ? defValue : Integer.parseInt(value);
    }

    public long getLong(String name, long defValue) {
        String value = decrypt(name);
        return value == null ? defValue : Long.parseLong(value);
    }

    public String getString(String name, String defValue) {
        String value = decrypt(name);
        return value == null ? defValue : value;
    }

    public SharedPreferences.Editor edit() {
        // Each call wraps a new editor taken from the wrapped preferences.
        return new Editor(delegate.edit());
    }

    /**
     * The stored value of name in plain text, or null when it is missing or the current key can't
     * read it.
     */
    private String decrypt(String name) {
        String stored = delegate.getString(name, null);
        if (stored == null || key == null) {
            return null;
        }
        // Text that isn't Base64, or data shorter than the IV, throws IllegalArgumentException. A
        // wrong key fails the tag check with a GeneralSecurityException. Both cases return null,
        // so the caller gets its default.
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            // A fresh random IV on every call means the same value encrypts to different text each
            // time.
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The IV is written first and the sealed bytes after it, which is the layout decrypt
            // splits at IV_LENGTH.
            byte[] data = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, data, IV_LENGTH, sealed.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts each value that is put; commit or apply writes them to the wrapped preferences.
     */
    public class Editor implements SharedPreferences.Editor {

        /**
         * Shadows the outer delegate. The outer key is read at put time, so a value is encrypted
         * under the key current when it is put, not when it is committed.
         */
        private final SharedPreferences.Editor delegate;

        Editor(SharedPreferences.Editor delegate) {
            this.delegate = delegate;
        }

        @Override
        public Editor putString(String name, String value) {
            delegate.putString(name, encrypt(value));
            return this;
        }

        @Override
        public Editor putStringSet(String name, Set<String> values) {
            throw new UnsupportedOperationException("String sets are not obscured");
        }

        @Override
        public Editor putInt(String name, int value) {
            // Numbers and booleans are stored as their string forms, the same text the outer
            // getters parse back.
            return putString(name, Integer.toString(value));
        }

        @Override
        public Editor putLong(String name, long value) {
            return putString(name, Long.toString(value));
        }

        @Override
        public Editor putFloat(String name, float value) {
            return putString(name, Float.toString(value));
        }

        @Override
        public Editor putBoolean(String name, boolean value) {
            return putString(name, Boolean.toString(value));
        }

        @Override
        public Editor remove(String name) {
            // Names are stored in plain text, so removing one needs no key.
            delegate.remove(name);
            return this;
        }

        @Override
        public Editor clear() {
            delegate.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return delegate.commit();
        }

        @Override
        public void apply() {
            delegate.apply();
        }
    }
}
