/*
 * Contract for applying a batch of add, update and delete operations on crypto key records as one
 * write.
 */
package com.vmware.vidm.crypto.datastore;

import com.vmware.vidm.common.persistence.datastore.WriteOperation;
import com.vmware.vidm.crypto.datastore.model.CryptoKeys;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Accessor code for {@link CryptoKeys} entity
 */
@ParametersAreNonnullByDefault
public interface CryptoKeysCustomRepository {

    /**
     * Each pair gives the operation and the record it applies to.
     */
    void transactionWriteOperations(List<Pair<WriteOperation, CryptoKeys>> transactionWriteObjectsWithOperations);
}
