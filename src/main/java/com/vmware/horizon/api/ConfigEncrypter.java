package com.vmware.horizon.api;

/**
 * Encrypts and decrypts configuration values, such as passwords kept in property files.
 */
public interface ConfigEncrypter {

    /**
     * The clear text of an encrypted value.
     */
    String decrypt(String encryptedText);

    /**
     * The encrypted form of the given bytes.
     */
    String encrypt(byte[] clearText);

    /**
     * The encrypted form of the given text.
     */
    String encrypt(String clearText);
}
