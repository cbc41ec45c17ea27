package com.vmware.vidm.accesscontrol;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

/**
 * Service that resolves transactional issues with batch processing.
 */
@Service
public class BatchTransactionHelperService {

    /**
     * We need to have this in the transaction so that after the transformation happen, the persistence is also done
     * within the same opened in memory transactional context.
     */
    @Transactional
    public <T> void runTransactionalBatch(final List<T> batch, final Consumer<List<T>> transformFn,
            final Consumer<List<T>> batchPersistenceConsumer) {
        // The transform runs first because the persistence consumer stores the list as the
        // transform left it. Both steps share one transaction, so they commit or roll back
        // together.
        transformFn.accept(batch);
        batchPersistenceConsumer.accept(batch);
    }
}
