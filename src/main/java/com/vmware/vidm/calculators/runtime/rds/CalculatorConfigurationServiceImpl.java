/*
 * Reads and writes the single stored configuration for one calculator type, running each
 * repository call on the given executor and handing back a future. get looks the row up by the
 * type's value and, if none exists, saves and returns a new entity built from that value, so the
 * first read creates the row. save casts the caller's configuration to the database entity and
 * fills any unset settings with the library defaults. It then stamps this service's type on the
 * entity and saves it, so the type field ties every row this service touches to one key.
 */
package com.vmware.vidm.calculators.runtime.rds;

import com.vmware.vidm.calculators.CalculatorConfiguration;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.runtime.CalculatorConfigurationService;
import com.vmware.vidm.calculators.runtime.rds.entities.CalculatorConfigurationDb;
import com.vmware.vidm.calculators.runtime.rds.repositories.CalculatorConfigurationRepository;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.concurrent.CompletableFuture;

public class CalculatorConfigurationServiceImpl implements CalculatorConfigurationService {

    private final CalculatorType                            type;
    private final ContextPassingExecutor                    executor;
    private final CalculatorConfigurationRepository         repository;

    public CalculatorConfigurationServiceImpl(
            final CalculatorType type,
            final ContextPassingExecutor executor,
            final CalculatorConfigurationRepository repository) {
        this.type = type;
        this.executor = executor;
        this.repository = repository;
    }

    @Override
    public CalculatorType getType() {
        return type;
    }

    @Override
    public CompletableFuture<CalculatorConfiguration> get() {
        // orElseGet runs the insert only when findById finds nothing, so later reads return the
        // stored row unchanged.
        return CompletableFutures.supplyAsync(() -> repository.findById(type.getValue())
                .orElseGet(() -> repository.save(new CalculatorConfigurationDb(type.getValue()))), executor);
    }

    @Override
    public CompletableFuture<CalculatorConfiguration> save(CalculatorConfiguration configuration) {
        return CompletableFutures.supplyAsync(() -> {
            // Only CalculatorConfigurationDb instances are accepted; any other
            // CalculatorConfiguration implementation fails this cast with a ClassCastException
            // inside the async task.
            CalculatorConfigurationDb configurationToUpdate = (CalculatorConfigurationDb) configuration;
            setDefaultsIfMissing(configurationToUpdate);
            // Overwrites whatever type the caller set, so a configuration saved through this
            // service always belongs to this service's calculator type.
            configurationToUpdate.setType(type.getValue());
            return repository.save(configurationToUpdate);
        }, executor);
    }

    /**
     * Mutates the entity in place: values the caller set are kept, and only null settings are
     * replaced by the matching CalculatorConfiguration default.
     */
    private void setDefaultsIfMissing(CalculatorConfigurationDb config) {
        if (config.getHeartbeatFrequency() == null) {
            config.setHeartbeatFrequency(CalculatorConfiguration.DEFAULT_HEARTBEAT_FREQUENCY);
        }
        if (config.getProducerFrequency() == null) {
            config.setProducerFrequency(CalculatorConfiguration.DEFAULT_PRODUCER_FREQUENCY);
        }
        if (config.getDriftTime() == null) {
            config.setDriftTime(CalculatorConfiguration.DEFAULT_DRIFT_TIME);
        }
        if (config.getExpiredStateTransitionDelay() == null) {
            config.setExpiredStateTransitionDelay(CalculatorConfiguration.DEFAULT_EXPIRATION_STATE_TRANSITION_DELAY);
        }
        if (config.getInQueueMessageExpiration() == null) {
            config.setInQueueMessageExpiration(CalculatorConfiguration.DEFAULT_INQUEUE_MESSAGE_EXPIRATION);
        }
        if (config.getMaxLastProcessedTimeThreshold() == null) {
            config.setMaxLastProcessedTimeThreshold(CalculatorConfiguration.DEFAULT_MAX_LAST_PROCESSED_TIME_THRESHOLD);
        }
        // Checked as a number rather than against null, so zero or a negative limit counts as
        // unset; for example a limit of 0 is saved as DEFAULT_INQUEUE_JOBS_LIMIT.
        if (config.getInQueueJobsLimit() <= 0) {
            config.setInQueueJobsLimit(CalculatorConfiguration.DEFAULT_INQUEUE_JOBS_LIMIT);
        }
        if (config.getWaitIntervalForSuccessWithErrors() == null) {
            config.setWaitIntervalForSuccessWithErrors(CalculatorConfiguration.DEFAULT_WAIT_FOR_RETRY_SUCCESS_WITH_ERRORS);
        }
        if (config.getLongRunningJobThreshold() == null) {
            config.setLongRunningJobThreshold(CalculatorConfiguration.DEFAULT_LONG_RUNNING_JOB_THRESHOLD);
        }
        if (config.getDelayedJobThreshold() == null) {
            config.setDelayedJobThreshold(CalculatorConfiguration.DEFAULT_DELAYED_JOB_THRESHOLD);
        }
    }
}
