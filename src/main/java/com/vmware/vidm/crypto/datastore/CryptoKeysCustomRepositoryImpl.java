/*
 * Applies a list of crypto key write operations inside a single Spring transaction, saving for add
 * and update and deleting for delete, through the JPA crypto keys repository.
 */
package com.vmware.vidm.crypto.datastore;

import com.vmware.vidm.common.persistence.datastore.WriteOperation;
import com.vmware.vidm.crypto.datastore.entity.CryptoKeysDb;
import com.vmware.vidm.crypto.datastore.model.CryptoKeys;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Accessor code for {@link CryptoKeys} entity
 */
@Repository
@ParametersAreNonnullByDefault
public class CryptoKeysCustomRepositoryImpl implements CryptoKeysCustomRepository {

    @Autowired
    private CryptoKeysRepository repository;

    /**
     * Operations are applied in list order, and because the whole loop runs in one transaction, a
     * runtime exception from any save or delete rolls back the earlier ones in the list.
     */
    @Override
    @Transactional
    public void transactionWriteOperations(
            List<Pair<WriteOperation, CryptoKeys>> transactionWriteObjectsWithOperations) {
        transactionWriteObjectsWithOperations.forEach(
                operationTypeAndObjectPair -> {
                    switch (operationTypeAndObjectPair.getLeft()) {
                        case ADD:
                        case UPDATE:
                            // The cast requires each record to be a CryptoKeysDb; any other
                            // CryptoKeys implementation fails with ClassCastException.
                            repository.save((CryptoKeysDb) operationTypeAndObjectPair.getRight());
                            break;
                        case DELETE:
                            repository.delete((CryptoKeysDb) operationTypeAndObjectPair.getRight());
                            break;
                        // Any other operation value is skipped without error.
                        default:
                            break;
                    }
                }
        );
    }
}
