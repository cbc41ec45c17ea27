/*
 * Counts, on a fixed schedule, the jobs of this calculator type that the repository reports as
 * long-running, and publishes the count as LONG_RUNNING_JOBS. It follows the same path as the
 * other job metric service: the scheduled method calls recordCalculationJobMetrics in the base
 * class, which runs findCalculationJobs under the lock keeper. The query works from a UTC cutoff
 * time built from the configured threshold. When the bean is destroyed, the lock keeper is
 * released.
 */
package com.vmware.vidm.calculators.management.metrics;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.calculators.CalculatorConfiguration;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.runtime.CalculatorConfigurationService;
import com.vmware.vidm.calculators.runtime.rds.entities.CalculationJobDb;
import com.vmware.vidm.calculators.runtime.rds.repositories.CalculationJobRepository;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.locking.DistributedLockService;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import jakarta.annotation.Nullable;
import jakarta.annotation.PreDestroy;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;

public class LongRunningCalculationJobService extends AbstractCalculationJobMetricService {

  /**
   * Executor on which the repository query runs; it is chosen by the qualifier on the constructor
   * parameter.
   */
  private final ContextPassingExecutor databaseExecutor;
  private final CalculatorConfigurationService calculatorConfigurationService;
  private static final String LOCK_NAME = "longRunningCalculationJobMetricsLock";
  private static final Logger log = LoggerFactory.getLogger(LongRunningCalculationJobService.class);

  @Autowired
  public LongRunningCalculationJobService(CalculatorType type,
                             DistributedLockService distributedLockService,
                             CalculationJobRepository calculationJobRepository,
                             @Nullable MetricsPublisher metricsPublisher,
                             CalculatorConfigurationService calculatorConfigurationService,
                             @Qualifier("calculator-lib-database-executor") ContextPassingExecutor databaseExecutor) {
    super(distributedLockService, calculationJobRepository, metricsPublisher, type, LOCK_NAME);
    this.calculatorConfigurationService = calculatorConfigurationService;
    this.databaseExecutor = databaseExecutor;
  }

  /**
   * Releases the lock keeper at shutdown.
   */
  @PreDestroy
  public void preDestroy() {
    log.debug("releasing lock held by LongRunningCalculationJobService for calculator {}", type);
    this.lockKeeper.release();
  }

  @VisibleForTesting
  CompletableFuture<Integer> findLongRunningCalculationJobs() {
    log.debug("Starting findLongRunningCalculationJobs task for calculator type {}", type);
    return recordCalculationJobMetrics(getType().getValue(), CalculatorMetricsUtil.CalculatorJobMetricName.LONG_RUNNING_JOBS);
  }

  /**
   * Uses the same random 0 to 300000 ms start delay and the same 60000 ms default fixed delay as
   * the delayed-job service.
   */
  @Scheduled(
    initialDelayString = "#{new Double((T(Math).random() * 300000)).intValue()}", // anything between 0 to 5 minutes
    fixedDelayString = "${calculator.metrics.fixed.delayInMillis:60000}" // every minute
  )
  public void doLongRunningCalculationJobsTask() {
    // The returned future is ignored, so the scheduled call returns at once.
    findLongRunningCalculationJobs();
  }

  @Override
  public CompletableFuture<List<CalculationJobDb>> findCalculationJobs() {
    log.debug("Getting LongRunningCalculationJobs task for calculator Type {}", type);

    return calculatorConfigurationService.get()
            .thenApply(CalculatorConfiguration::getLongRunningJobThreshold)
            .thenApplyAsync(calculationJobLongRunningThresholdInMinutes ->
              calculationJobRepository.findLongRunningJobsByType(type.getValue(),
                      LocalDateTime.now(Clock.systemUTC()).minusMinutes(calculationJobLongRunningThresholdInMinutes.toMinutes())), databaseExecutor);
  }
}
