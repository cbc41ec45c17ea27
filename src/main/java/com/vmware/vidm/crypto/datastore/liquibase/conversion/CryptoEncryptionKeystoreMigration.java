/*
 * Liquibase custom change that writes the single initial row of Crypto_Encryption_Keystore.
 * generateStatements first tries to build the keystore from two JVM system properties and, when
 * that gives nothing usable, creates a random one at version 1. The chosen values are then
 * formatted into one raw INSERT statement. The remaining CustomSqlChange methods do no work.
 */
package com.vmware.vidm.crypto.datastore.liquibase.conversion;

import com.vmware.vidm.crypto.datastore.entity.CryptoEncryptionKeystoreDb;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;

import liquibase.change.custom.CustomSqlChange;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoEncryptionKeystoreMigration implements CustomSqlChange {
    private static final Logger log = LoggerFactory.getLogger(CryptoEncryptionKeystoreMigration.class);
    /**
     * These are JVM system property names, not environment variables, even though the log messages
     * say "Env".
     */
    private static final String ENCRYPTION_KEYSTORE_PASSWORD = "broker.encryption.key";
    private static final String ENCRYPTION_KEYSTORE_SALT = "broker.encryption.salt";
    /**
     * It is passed to String.split, so it is treated as a regular expression. It contains no
     * special characters, so it matches the literal text "::".
     */
    private static final String KEY_VERSION_SPLITTER = "::";
    /**
     * The alphabet holds 67 characters with '$' listed twice, so '$' is drawn twice as often as
     * any other character. It contains no single quote.
     */
    private static final String ALLOWED_STR = "ABCDEFGHIJKLMNOPQRSTUVWXYZ$*^#$abcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom secureRandom = new SecureRandom();

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Use the keystore supplied through system properties, otherwise generate a new one
        Optional<CryptoEncryptionKeystoreDb> keyStoreValueFromEnv = getKeyStoreValueFromEnvIfExists();
        // orElseGet defers generation, so the SecureRandom work runs only when the properties give
        // no usable keystore.
        CryptoEncryptionKeystoreDb keyStore = keyStoreValueFromEnv.orElseGet(this::generateNewKeyStore);

        // Single quotes in the password and salt are doubled for SQL, so ab'c is written as
        // 'ab''c'. Version and timestamp are inserted unquoted as numbers.
        return new SqlStatement[] {
            new RawSqlStatement(String.format(
                "INSERT INTO \"Crypto_Encryption_Keystore\" (version, \"encryptionPassword\", \"encryptionSalt\", timestamp)" +
                " VALUES (%s, '%s', '%s', %s);",
                keyStore.getVersion(), StringUtils.replace(keyStore.getEncryptionPassword(), "'", "''"),
                StringUtils.replace(keyStore.getEncryptionSalt(), "'", "''"),
                keyStore.getTimestamp()))
        };
    }

    @Override
    public String getConfirmationMessage() {
        return "Successfully initialized the Crypto Encryption KeyStore";
    }

    @Override
    public void setUp() {
        // No implementation
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
        // No implementation
    }

    @Override
    public ValidationErrors validate(Database database) {
        // No implementation
        return null;
    }

    private CryptoEncryptionKeystoreDb generateNewKeyStore() {
        log.info("Generating new Crypto Encryption keystore");

        // Produces 64 characters drawn from ALLOWED_STR, which is stored as the password as is.
        final String password = generateStrongPassword(64);
        // The 50 ASCII characters encode to 50 bytes, which Base64 turns into a 68-character salt.
        // A salt supplied through a property is stored without this encoding.
        final String salt = generateStrongPassword(50);

        final CryptoEncryptionKeystoreDb encryptionKeyStore = new CryptoEncryptionKeystoreDb();
        // A freshly generated keystore always starts at version 1.
        encryptionKeyStore.withVersion(1)
                          .withEncryptionSalt(Base64.getEncoder().encodeToString(salt.getBytes()))
                          .withEncryptionPassword(password)
                          .withCurrentTimestamp();

        return encryptionKeyStore;
    }

    private Optional<CryptoEncryptionKeystoreDb> getKeyStoreValueFromEnvIfExists() {
            final String encryptionKeyPassword = System.getProperty(ENCRYPTION_KEYSTORE_PASSWORD);
            final String encryptionKeySalt = System.getProperty(ENCRYPTION_KEYSTORE_SALT);

            // Both properties must be non-blank. If either one is missing or blank, or the password
            // does not split at "::" into two parts, a new keystore is generated instead.
            if (StringUtils.isNotBlank(encryptionKeyPassword) && StringUtils.isNotBlank(encryptionKeySalt)) {
                final CryptoEncryptionKeystoreDb cryptoEncryptionKeystoreDb = new CryptoEncryptionKeystoreDb();
                // Expected password format is "<version>::<password>"
                final String[] keyVersionFormat = encryptionKeyPassword.split(KEY_VERSION_SPLITTER);

                if (keyVersionFormat.length == 2) {
                    // A non-numeric version part such as "v2" makes Integer.valueOf throw a
                    // NumberFormatException, which propagates out of generateStatements.
                    cryptoEncryptionKeystoreDb.withVersion(Integer.valueOf(keyVersionFormat[0]))
                                              .withEncryptionPassword(keyVersionFormat[1])
                                              .withEncryptionSalt(encryptionKeySalt)
                                              .withCurrentTimestamp();
                }

                log.info("Crypto Encryption Keystore values fetched from Env");

                return keyVersionFormat.length == 2 ? Optional.of(cryptoEncryptionKeystoreDb) : Optional.empty();
            }

            log.info("Crypto Encryption Keystore values not available in Env");

            return Optional.empty();
    }

    private String generateStrongPassword(int length) {
        final StringBuilder passwordBuilder = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            // nextInt(67) returns an index from 0 to 66 inclusive, so every position in
            // ALLOWED_STR can be chosen.
            final int randomIndex = secureRandom.nextInt(ALLOWED_STR.length());

            passwordBuilder.append(ALLOWED_STR.charAt(randomIndex));
        }

        return passwordBuilder.toString();
    }
}
