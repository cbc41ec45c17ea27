/*
 * Holds the versioned AES keys in memory for the encrypter. The constructor either loads every
 * "cfg:<n>" secret-key entry of an existing key store or, when the key store file is absent,
 * generates key 1 with a random password and writes both files. It fails unless at least one key
 * results, so the newest version always exists afterwards. Keys are only added during
 * construction; later calls only read them.
 */
package com.vmware.horizon.common.utils.config;

import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.horizon.security.SecurityProviderHelper;
import com.vmware.horizon.utils.KeystoreUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.TreeMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the AES keys that encrypt configuration values. They live in "configkeystore.bcfks" under
 * the config store path, opened with the password in "configkeystore.pass" beside it, under aliases
 * "cfg:&lt;version&gt;". When neither file exists, a first key (version 1) and a random password are
 * created and written there.
 */
public class ConfigEncrypterKeyMgmt {

    private static final Logger log = LoggerFactory.getLogger(ConfigEncrypterKeyMgmt.class);

    public static final String KEYSTORE_FILE = "configkeystore.bcfks";
    public static final String PASSWORD_FILE = "configkeystore.pass";
    public static final String KEY_ALIAS_PREFIX = "cfg";
    public static final String KEY_VERSION_SEPARATOR = ":";
    private static final String KEY_ALGORITHM = "AES";
    private static final int KEY_SIZE = 256;
    /**
     * Length passed to generateSecurityToken for the key store password.
     */
    private static final int PASSWORD_LENGTH = 32;

    private final Path keystorePath;
    private final Path passwordPath;
    /**
     * Sorted by version, so lastKey is the highest version.
     */
    private final TreeMap<Integer, SecretKey> keys = new TreeMap<>();

    public ConfigEncrypterKeyMgmt(String configStorePath) {
        Path base = Paths.get(configStorePath);
        this.keystorePath = base.resolve(KEYSTORE_FILE);
        this.passwordPath = base.resolve(PASSWORD_FILE);
        try {
            // Only the key store file decides; when loading, the password file must exist too, or
            // Files.readString throws and construction fails.
            if (Files.exists(keystorePath)) {
                loadKeys();
            } else {
                createKeystore();
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Unable to initialize the config key store at " + keystorePath, e);
        }
        // An existing store may hold no matching alias; failing here keeps keys.lastKey() from
        // throwing later.
        if (keys.isEmpty()) {
            throw new IllegalStateException("No config encryption key found in " + keystorePath);
        }
    }

    /**
     * The version of the newest key, which encrypts new values.
     */
    public int getCurrentKeyVersion() {
        // With keys 1, 2 and 5 this returns 5.
        return keys.lastKey();
    }

    /**
     * The key of the given version, or null when there is none.
     */
    public SecretKey getKey(int version) {
        // decrypt turns a null here into an IllegalArgumentException.
        return keys.get(version);
    }

    private void loadKeys() throws IOException, GeneralSecurityException {
        // trim drops a trailing newline left by editing the file by hand.
        String password = Files.readString(passwordPath, StandardCharsets.UTF_8).trim();
        KeyStore keyStore = KeystoreUtilities.getInstance().loadKeystore(keystorePath.toString(), password);
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            // "cfg:2" gives ["cfg", "2"]; other aliases are skipped without a log, while "cfg:x"
            // reaches parseInt and is logged.
            String[] parts = alias.split(KEY_VERSION_SEPARATOR);
            if (parts.length != 2 || !KEY_ALIAS_PREFIX.equals(parts[0])) {
                continue;
            }
            // Each entry is protected with the store password, as createKeystore sets it.
            Key key = keyStore.getKey(alias, password.toCharArray());
            // Entries that are not secret keys are skipped.
            if (key instanceof SecretKey secretKey) {
                try {
                    // "cfg:1" and "cfg:01" both give version 1; whichever comes later in the
                    // enumeration wins.
                    keys.put(Integer.parseInt(parts[1]), secretKey);
                } catch (NumberFormatException e) {
                    log.warn("Ignoring config key with alias {}: version is not a number", alias);
                }
            }
        }
        log.info("Loaded {} config encryption keys from {}", keys.size(), keystorePath);
    }

    private void createKeystore() throws IOException, GeneralSecurityException {
        log.info("Creating config key store {}", keystorePath);
        String password = SecureRandomUtils.generateSecurityToken(PASSWORD_LENGTH);
        KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM, SecurityProviderHelper.getJceProvider());
        generator.init(KEY_SIZE, SecureRandomUtils.getSecureRandomInstance());
        SecretKey key = generator.generateKey();

        KeyStore keyStore = KeystoreUtilities.getInstance().newKeyStore(keystorePath.toString());
        // A KeyStore must be loaded before entries can be set; null, null makes it empty.
        keyStore.load(null, null);
        // Gives alias "cfg:1", the form loadKeys parses.
        keyStore.setKeyEntry(KEY_ALIAS_PREFIX + KEY_VERSION_SEPARATOR + 1, key, password.toCharArray(), null);

        // toAbsolutePath gives even a bare file name a parent directory to create.
        Files.createDirectories(keystorePath.toAbsolutePath().getParent());
        // The key store is written before the password file; the next start picks loading by this
        // file alone and then needs both.
        try (OutputStream out = Files.newOutputStream(keystorePath)) {
            keyStore.store(out, password.toCharArray());
        }
        Files.writeString(passwordPath, password, StandardCharsets.UTF_8);
        // Registers the key in memory so the constructor's empty check passes without reloading.
        keys.put(1, key);
    }
}
