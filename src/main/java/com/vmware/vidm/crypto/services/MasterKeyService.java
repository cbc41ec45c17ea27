/*
 * Supplies master key bytes by version for CryptoMasterKey to load.
 */
package com.vmware.vidm.crypto.services;

import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

public interface MasterKeyService {
    public CompletableFuture<TreeMap<Integer, byte[]>> loadMasterKeys();
}
