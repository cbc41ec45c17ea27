package com.vmware.vidm.crypto.datastore.model;

import com.vmware.vidm.common.persistence.datastore.WriteOperation;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Store of {@link CryptoKeys}. Key containers are passed in their encoded form ("TENANT:TYPE").
 */
public interface CryptoKeysDataService {

    /**
     * A new, empty item of the store's own entity type.
     */
    CryptoKeys newCryptoKeys();

    CompletableFuture<List<CryptoKeys>> getCryptoKeys(String keyContainer);

    CompletableFuture<Optional<CryptoKeys>> getCryptoKeysByIdAndKeyContainer(String keyContainer, String certificateId);

    CompletableFuture<Optional<CryptoKeys>> getCryptoKeysByKidAndKeyContainer(String keyContainer, String kid);

    /**
     * Keys of the container with the given status, ordered by timestamp: oldest first when
     * scanIndexForward is true, newest first otherwise.
     */
    CompletableFuture<List<CryptoKeys>> getCryptoKeysByStatus(String keyContainer, KeyStatus keyStatus,
                                                              boolean scanIndexForward);

    /**
     * Keys of the container whose status is not the given one, or that expire at or after expiredAt.
     */
    CompletableFuture<List<CryptoKeys>> getCryptoKeysByKeyContainerAndKeyStatusAndExpiry(String keyContainer,
                                                                                         KeyStatus keyStatus,
                                                                                         LocalDateTime expiredAt);

    CompletableFuture<CryptoKeys> saveCryptoKey(CryptoKeys cryptoKey);

    CompletableFuture<List<CryptoKeys>> saveCryptoKeys(List<CryptoKeys> cryptoKeys);

    CompletableFuture<Void> deleteCryptoKeysByKeyStatus(String keyContainer, KeyStatus keyStatus);

    CompletableFuture<Void> deleteCryptoKey(CryptoKeys cryptoKey);

    CompletableFuture<CryptoKeys> updateCryptoKey(CryptoKeys cryptoKey);

    /**
     * Applies all operations in one transaction, in list order.
     */
    CompletableFuture<Void> transactionWrite(List<Pair<WriteOperation, CryptoKeys>> transactionWriteObjectsWithOperations);

    CompletableFuture<Void> deleteCryptoKeys(String keyContainer);
}
