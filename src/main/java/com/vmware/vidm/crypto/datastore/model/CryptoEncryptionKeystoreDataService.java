package com.vmware.vidm.crypto.datastore.model;

import java.util.List;

/**
 * Read access to the stored encryption keystore versions.
 */
public interface CryptoEncryptionKeystoreDataService {

    List<CryptoEncryptionKeystore> getAllEncryptionKeystore();
}
