/*
 * Saves data-change times for a calculator type through a repository, running the write on a
 * context-passing executor. The returned future reports success as a boolean rather than failing,
 * so callers never receive the persistence exception themselves.
 */
package com.vmware.vidm.calculators.runtime.rds;

import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotificationKey;
import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeRecorder;
import com.vmware.vidm.calculators.runtime.rds.repositories.CalculationJobDataChangeRecorderRepository;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records data changes in the database; the only state is the repository and the executor given to
 * the constructor.
 */
public class CalculationJobDataChangeDatabaseRecorder implements CalculationJobDataChangeRecorder {

    private static final Logger log = LoggerFactory.getLogger(CalculationJobDataChangeDatabaseRecorder.class);

    private CalculationJobDataChangeRecorderRepository repository;
    private final ContextPassingExecutor executor;

    public CalculationJobDataChangeDatabaseRecorder(
            CalculationJobDataChangeRecorderRepository repository,
            ContextPassingExecutor executor) {
        this.repository = repository;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<Boolean> record(final CalculatorType type,
                                             final Map<CalculationJobDataChangeNotificationKey, LocalDateTime> changes) {
        return CompletableFutures
                .runAsync(() -> repository.record(type, changes), executor)
                .handleAsync((result, exception) -> {
                    if (exception != null) {
                        log.error("Failed to persist calculation job notification.", exception);
                        return false;
                    }

                    return true;
                }, executor);
    }
}
