/*
 * Counts, on a fixed schedule, the jobs of this calculator type that the repository reports as
 * delayed beyond the configured threshold, and publishes the count as DELAYED_JOBS. The scheduled
 * method calls findDelayedCalculationJobs, which goes through the base class's
 * recordCalculationJobMetrics, which in turn runs findCalculationJobs under the lock keeper. The
 * constructor throws unless the JPA hibernate.dialect property mentions MySQL or H2. When the bean
 * is destroyed, the lock keeper is released.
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

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.scheduling.annotation.Scheduled;

public class DelayedCalculationJobService extends AbstractCalculationJobMetricService {

  private static final String MYSQL_DIALECT = "MySQL";
  private static final String H2_DIALECT = "H2";
  /**
   * The same text is logged and carried by the exception that the constructor throws for an
   * unsupported dialect.
   */
  public static final String UNSUPPORTED_DB_DIALECT_MESSAGE =
                            "DelayedCalculationJob Scheduled task not supported for the db dialect";
  private static final String LOCK_NAME = "delayedCalculationJobMetricsLock";
  private static final Logger log = LoggerFactory.getLogger(DelayedCalculationJobService.class);
  private final ContextPassingExecutor databaseExecutor;
  private final CalculatorConfigurationService calculatorConfigurationService;
  /**
   * Read only by the dialect check during construction.
   */
  private LocalContainerEntityManagerFactoryBean localContainerEntityManagerFactoryBean;

  @Autowired
  public DelayedCalculationJobService(CalculatorType type,
                         DistributedLockService distributedLockService,
                         CalculationJobRepository calculationJobRepository,
                         @Nullable MetricsPublisher metricsPublisher,
                         CalculatorConfigurationService calculatorConfigurationService,
                         @Qualifier("calculator-lib-database-executor")
                         ContextPassingExecutor databaseExecutor,
                         LocalContainerEntityManagerFactoryBean localContainerEntityManagerFactoryBean) {
    super(distributedLockService, calculationJobRepository, metricsPublisher, type, LOCK_NAME);
    this.calculatorConfigurationService = calculatorConfigurationService;
    this.databaseExecutor = databaseExecutor;
    this.localContainerEntityManagerFactoryBean = localContainerEntityManagerFactoryBean;
    // This check runs after super, so the lock keeper has already been created when the exception
    // is thrown.
    if (!isMySqlOrH2Dialect()) {
      log.error(UNSUPPORTED_DB_DIALECT_MESSAGE);
      throw new UnsupportedOperationException(UNSUPPORTED_DB_DIALECT_MESSAGE);
    }
  }

  /**
   * Releases the lock keeper at shutdown.
   */
  @PreDestroy
  public void preDestroy() {
    log.debug("releasing lock held by DelayedCalculationJobService for calculator {}", type);
    this.lockKeeper.release();
  }

  @VisibleForTesting
  CompletableFuture<Integer> findDelayedCalculationJobs() {
    log.debug("Starting findDelayedCalculationJobs task for calculator type {}", type);
    return recordCalculationJobMetrics(getType().getValue(), CalculatorMetricsUtil.CalculatorJobMetricName.DELAYED_JOBS);
  }

  /**
   * The initial delay is a random 0 to 300000 ms, so instances start at different times; for
   * example, a random value of 0.5 gives 150000 ms. Later runs follow the fixed delay, 60000 ms by
   * default.
   */
  @Scheduled(
    initialDelayString = "#{new Double((T(Math).random() * 300000)).intValue()}", // anything between 0 to 5 minutes
    fixedDelayString = "${calculator.metrics.fixed.delayInMillis:60000}" // every minute
  )
  public void doDelayedCalculationJobsTask() {
    // The future is not awaited, so the method returns at once and any failure is logged inside
    // the chain.
    findDelayedCalculationJobs();
  }

  /**
   * Matching ignores case and looks for a substring, so a dialect class name containing "MySQL" or
   * "H2" passes. A missing or empty property, or one naming neither, fails.
   */
  private boolean isMySqlOrH2Dialect() {
    String dialect = (String) localContainerEntityManagerFactoryBean.getJpaPropertyMap()
      .get("hibernate.dialect");
    return StringUtils.isNotEmpty(dialect) &&
             (StringUtils.containsIgnoreCase(dialect, MYSQL_DIALECT) ||
               StringUtils.containsIgnoreCase(dialect, H2_DIALECT));
  }

  @Override
  public CompletableFuture<List<CalculationJobDb>> findCalculationJobs() {
    log.debug("Getting DelayedCalculationJobs for calculator Type {}", type);
    return calculatorConfigurationService.get()
            .thenApply(CalculatorConfiguration::getDelayedJobThreshold)
            .thenApplyAsync(calculationJobDelayedByThresholdInMinutes ->
                    calculationJobRepository.findDelayedJobsByType(type.getValue(),
                            calculationJobDelayedByThresholdInMinutes.toMinutes()), databaseExecutor);
  }
}
