/*
 * Loads versioned master keys from a local keystore file whose password is held in encrypted form
 * and unlocked through ConfigEncrypter. An entry is put in the map under its version when its
 * alias is the configured base alias, the separator and a decimal version, and its key algorithm
 * matches the configured one. Failures are logged, not thrown, so callers get whatever was loaded,
 * possibly an empty map. Settings come from properties with defaults or from initialize, and all
 * access is synchronized.
 */
package com.vmware.vidm.crypto.services;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.horizon.utils.KeystoreUtilities;

import jakarta.annotation.Nonnull;

import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class LocalMasterKeyService implements MasterKeyService {
    private static final Logger log = LoggerFactory.getLogger(LocalMasterKeyService.class);

    private KeystoreUtilities keystoreUtilities;

    @Value("${crypto.masterKeyAlias:cfg}")
    private String masterKeyAlias = null;

    @Value("${crypto.masterKeyAlgorithm:AES}")
    private String masterKeyAlgorithm = null;

    /**
     * The default separator is ":" (the text after the first colon), and split treats it as a
     * regular expression.
     */
    @Value("${crypto.masterKeyVersionSeparator::}")
    private String masterKeyVersionSeparator = null;

    @Value("${crypto.masterKeyStorePwd:}")
    private String masterKeyStorePwd = null;

    @Value("${crypto.masterKeyStoreFile:/opt/vmware/idm/accesscontrol/config/masterkeys.bcfks}")
    private String masterKeyStoreFile = null;

    private ConfigEncrypter configEncrypter;

    public LocalMasterKeyService(ConfigEncrypter configEncrypter) {
        this.configEncrypter = configEncrypter;
        this.keystoreUtilities = KeystoreUtilities.getInstance();
    }

    @Override
    @Nonnull
    public synchronized CompletableFuture<TreeMap<Integer, byte[]>> loadMasterKeys() {
        TreeMap<Integer, byte[]> masterKeys = new TreeMap<>();
        // With no password, nothing is read and an empty map is returned.
        if (StringUtils.isBlank(masterKeyStorePwd)) {
            log.warn("Unable to initialize encryption service. No Keystore password specified");
        } else {
            String clearMasterPwd = configEncrypter.decrypt(masterKeyStorePwd);
            try {
                log.info("Loading master key from {} with alias {} ", masterKeyStoreFile, masterKeyAlias);
                KeyStore masterKeyStore = keystoreUtilities.loadKeystore(masterKeyStoreFile, clearMasterPwd);
                for (Enumeration<String> e = masterKeyStore.aliases(); e.hasMoreElements();) {
                    String alias = e.nextElement();
                    // With alias cfg and separator ":", "cfg:3" splits to ["cfg", "3"] and loads
                    // as version 3, while "cfg" or "other:1" are skipped.
                    String[] aliasParts = alias.split(masterKeyVersionSeparator);
                    if (aliasParts.length == 2 && aliasParts[0] != null && aliasParts[1] != null
                            && aliasParts[0].equals(masterKeyAlias)) {
                        Key key = masterKeyStore.getKey(alias, clearMasterPwd.toCharArray());
                        // Only the part before the first "/" is compared, so "AES/GCM/NoPadding"
                        // still matches "AES".
                        String algBase = key.getAlgorithm().split("/")[0];
                        if (algBase.equalsIgnoreCase(masterKeyAlgorithm)) {
                            // A non-numeric suffix such as "cfg:x" throws here; the catch below
                            // ends the loop and keeps only the keys already added.
                            int keyVersion = Integer.parseInt(aliasParts[1], 10);
                            log.info("loading master key with alias {} version {} with algorithm {}", alias, keyVersion,
                                    algBase);
                            // A version seen twice keeps the later entry.
                            masterKeys.put(keyVersion, key.getEncoded());
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a wrong password or a missing file, is logged and leaves
                // masterKeys holding whatever was added before it.
                log.warn("Failed to load master keys : ", e);
            }
        }
        log.info("Found {} master keys", masterKeys.size());
        return CompletableFuture.completedFuture(masterKeys);
    }

    @VisibleForTesting
    synchronized void setMasterKeyStorePwd(String masterKeyStorePwd) {
        this.masterKeyStorePwd = masterKeyStorePwd;
    }

    @VisibleForTesting
    synchronized void initialize(String masterKeyStoreFile, String masterKeyStorePwd, String masterKeyAlias,
            String masterKeyVersionSeparator, String masterKeyAlgorithm, KeystoreUtilities keystoreUtilities) {
        this.masterKeyStoreFile = masterKeyStoreFile;
        this.masterKeyStorePwd = masterKeyStorePwd;
        this.masterKeyAlias = masterKeyAlias;
        this.masterKeyVersionSeparator = masterKeyVersionSeparator;
        this.masterKeyAlgorithm = masterKeyAlgorithm;
        this.keystoreUtilities = keystoreUtilities;
    }

}
