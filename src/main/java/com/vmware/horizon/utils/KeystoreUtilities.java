package com.vmware.horizon.utils;

import com.vmware.horizon.security.SecurityProviderHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Loads key stores. Files ending in ".p12"/".pfx" are read as PKCS12, ".jks" as JKS, anything else
 * as BCFKS through the FIPS provider.
 */
public class KeystoreUtilities {

    public static final String BCFKS = "BCFKS";

    private static final KeystoreUtilities INSTANCE = new KeystoreUtilities();

    public static KeystoreUtilities getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the key store at keystoreFile, checking its integrity with password.
     */
    public KeyStore loadKeystore(String keystoreFile, String password) throws IOException, GeneralSecurityException {
        Path path = Paths.get(keystoreFile);
        KeyStore keyStore = newKeyStore(keystoreFile);
        try (InputStream in = Files.newInputStream(path)) {
            keyStore.load(in, password == null ? null : password.toCharArray());
        }
        return keyStore;
    }

    /**
     * An empty key store of the type that keystoreFile's name implies.
     */
    public KeyStore newKeyStore(String keystoreFile) throws GeneralSecurityException {
        String name = keystoreFile.toLowerCase();
        if (name.endsWith(".p12") || name.endsWith(".pfx")) {
            return KeyStore.getInstance("PKCS12");
        } else if (name.endsWith(".jks")) {
            return KeyStore.getInstance("JKS");
        }
        return KeyStore.getInstance(BCFKS, SecurityProviderHelper.getJceProvider());
    }
}
