/*
 * Turns configuration strings into version-tagged AES-GCM text and back. encrypt asks the key
 * manager for the newest version, draws a fresh IV and writes version, IV and ciphertext. decrypt
 * parses the version back out and looks up that key, so the key manager must keep every version
 * still in use. getInstance builds one shared encrypter lazily; its key store is opened or created
 * on the first call only.
 */
package com.vmware.horizon.common.utils.config;

import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.horizon.security.SecurityProviderHelper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts configuration values with AES-GCM under the newest key of a {@link ConfigEncrypterKeyMgmt}.
 * An encrypted value reads "&lt;key version&gt;:" followed by Base64 of the 12-byte IV and the
 * ciphertext with its tag, so values encrypted under an older key still decrypt after a new key is
 * added.
 */
public class ConfigEncrypterImpl implements ConfigEncrypter {

    /**
     * System property naming the config store folder used by {@link #getInstance()}.
     */
    public static final String CONFIG_STORE_PATH_PROPERTY = "crypto.configstore.path";
    /**
     * Used by getInstance when the system property is not set.
     */
    public static final String DEFAULT_CONFIG_STORE_PATH = "/opt/vmware/idm/accesscontrol/config/";

    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * decrypt takes the first 12 decoded bytes as the IV, so this length binds both directions.
     */
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a 16-byte tag to the ciphertext; decrypting a changed value or using the wrong
     * key fails in doFinal with a GeneralSecurityException.
     */
    private static final int TAG_LENGTH_BITS = 128;
    /**
     * The Base64 alphabet has no ':', so the first colon always ends the version.
     */
    private static final String VERSION_SEPARATOR = ":";

    /**
     * volatile so a thread that sees a non-null instance also sees it fully constructed.
     */
    private static volatile ConfigEncrypterImpl instance;

    private final ConfigEncrypterKeyMgmt keyMgmt;
    /**
     * One generator per encrypter supplies every IV.
     */
    private final SecureRandom random = SecureRandomUtils.getSecureRandomInstance();

    public ConfigEncrypterImpl(ConfigEncrypterKeyMgmt keyMgmt) {
        this.keyMgmt = keyMgmt;
    }

    /**
     * The shared encrypter over the config store named by the "crypto.configstore.path" system
     * property, or the default store folder.
     */
    public static ConfigEncrypterImpl getInstance() {
        ConfigEncrypterImpl result = instance;
        if (result == null) {
            synchronized (ConfigEncrypterImpl.class) {
                // Read again under the lock so two racing first callers build only one encrypter.
                result = instance;
                if (result == null) {
                    // The property is read only on the first call; changing it later has no
                    // effect.
                    String path = System.getProperty(CONFIG_STORE_PATH_PROPERTY, DEFAULT_CONFIG_STORE_PATH);
                    result = new ConfigEncrypterImpl(new ConfigEncrypterKeyMgmt(path));
                    instance = result;
                }
            }
        }
        return result;
    }

    @Override
    public String decrypt(String encryptedText) {
        // null passes through, as it does in encrypt(String).
        if (encryptedText == null) {
            return null;
        }
        int separator = encryptedText.indexOf(VERSION_SEPARATOR);
        // Rejects a value with no colon (-1) and one with an empty version (0); "3:AbC…" gives
        // separator 1 and version 3.
        if (separator <= 0) {
            throw new IllegalArgumentException("Value is not in the encrypted config format");
        }
        // A non-numeric prefix throws NumberFormatException, itself an IllegalArgumentException.
        int version = Integer.parseInt(encryptedText.substring(0, separator));
        SecretKey key = keyMgmt.getKey(version);
        if (key == null) {
            throw new IllegalArgumentException("No config encryption key of version " + version);
        }
        // Bad Base64 throws IllegalArgumentException; fewer than 12 decoded bytes make
        // data.get(iv) throw BufferUnderflowException.
        ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(encryptedText.substring(separator + 1)));
        byte[] iv = new byte[IV_LENGTH];
        data.get(iv);
        // The rest is ciphertext plus tag, so the clear text is 16 bytes shorter.
        byte[] cipherText = new byte[data.remaining()];
        data.get(cipherText);
        try {
            // A new Cipher per call, so calls from several threads share no cipher state.
            Cipher cipher = Cipher.getInstance(CIPHER, SecurityProviderHelper.getJceProvider());
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to decrypt config value", e);
        }
    }

    @Override
    public String encrypt(byte[] clearText) {
        // Read once so the key used and the version written always agree.
        int version = keyMgmt.getCurrentKeyVersion();
        byte[] iv = new byte[IV_LENGTH];
        // GCM needs a distinct IV for each encryption under the same key.
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER, SecurityProviderHelper.getJceProvider());
            cipher.init(Cipher.ENCRYPT_MODE, keyMgmt.getKey(version), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] cipherText = cipher.doFinal(clearText);
            byte[] out = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
            // Version 1 and 5 bytes of clear text give 12 + 5 + 16 = 33 bytes, 44 Base64
            // characters, so "1:" plus 44 characters.
            return version + VERSION_SEPARATOR + Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt config value", e);
        }
    }

    @Override
    public String encrypt(String clearText) {
        return clearText == null ? null : encrypt(clearText.getBytes(StandardCharsets.UTF_8));
    }
}
