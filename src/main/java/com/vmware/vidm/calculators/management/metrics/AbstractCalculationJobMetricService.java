/*
 * Counts the calculation jobs that match a subclass-specific condition and publishes that count as
 * a metric, with the query run through a distributed lock keeper. Each subclass supplies the query
 * through findCalculationJobs and calls recordCalculationJobMetrics on a schedule. That method
 * hands the query to the lock keeper, takes the Optional list it yields, logs each job, publishes
 * the count and returns it. The lock keeper is built once in the constructor from the lock name,
 * the host name and an extension interval supplier.
 */
package com.vmware.vidm.calculators.management.metrics;

import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.runtime.CalculatorComponent;
import com.vmware.vidm.calculators.runtime.rds.entities.CalculationJobDb;
import com.vmware.vidm.calculators.runtime.rds.repositories.CalculationJobRepository;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.locking.DistributedLockKeeper;
import com.vmware.vidm.common.locking.DistributedLockService;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * Generic class to provide implementation for service classes of different CalculationJobInspector such as LongRunningCalculationJob, delayedCalculationJob
 */
public abstract class AbstractCalculationJobMetricService implements CalculatorComponent {

  private static final Logger log = LoggerFactory.getLogger(AbstractCalculationJobMetricService.class);

  /**
   * Passed to the lock keeper through withFaultToleranceFactor when it is created.
   */
  public static final int FAULT_TOLERANCE_FACTOR = 2;
  protected final DistributedLockKeeper lockKeeper;
  protected final CalculationJobRepository calculationJobRepository;
  protected final MetricsPublisher metricsPublisher;
  protected final CalculatorType type;

  @Value("${calculator.metrics.publisher.lockExtensionDurationInMinutes:2}")
  protected long lockExtensionDurationInMinutes = 2L;
  /**
   * The lambda reads the field each time it is called, so a value injected after construction is
   * seen on later calls. Field initializers run before the constructor body, so this supplier is
   * already set when the constructor passes it to getLockKeeper.
   */
  protected Supplier<Duration> extensionIntervalSupplier = () -> Duration.ofMinutes(lockExtensionDurationInMinutes);

  public AbstractCalculationJobMetricService(DistributedLockService distributedLockService,
                            CalculationJobRepository calculationJobRepository,
                            MetricsPublisher metricsPublisher,
                            CalculatorType type,
                            String lockName) {
    this.calculationJobRepository = calculationJobRepository;
    this.metricsPublisher = metricsPublisher;
    this.type = type;
    this.lockKeeper = distributedLockService.getLockKeeper(
      lockName,
      getInstanceName(),
      extensionIntervalSupplier)
      .withFaultToleranceFactor(FAULT_TOLERANCE_FACTOR);
  }

  /**
   * Subclasses put their database query here; recordCalculationJobMetrics runs it only through
   * lockKeeper.executeInSync.
   */
  abstract CompletableFuture<List<CalculationJobDb>> findCalculationJobs();

  /**
   * Returns null after a warning if the host name cannot be resolved, and that null is then used
   * as the lock keeper's instance name.
   */
  protected String getInstanceName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      log.warn("unable to get instance name");
    }
    return null;
  }

  /**
   * Example: if the query returns three jobs, three warnings are logged, a count of 3 is published
   * and the future completes with 3. Any exception from the lock keeper, the query or publishing
   * is logged and turned into 0, so callers never see a failed future.
   */
  protected CompletableFuture<Integer> recordCalculationJobMetrics(String calculatorType,
                                                                 CalculatorMetricsUtil.CalculatorJobMetricName calculatorJobMetricName) {

    return lockKeeper.executeInSync(this::findCalculationJobs)
            .thenApply(jobList -> {
              int count = 0;
              // An empty Optional leaves count at 0, and that zero is still published below.
              if (jobList.isPresent()) {
                count = jobList.get().size();
                jobList.get().forEach(job -> {
                  log.warn("Found calculation Job with key {} for metric {}", job.getKey(), calculatorJobMetricName);
                });
              }
              CalculatorMetricsUtil.recordCalculationJobMetrics(calculatorType, metricsPublisher, count, calculatorJobMetricName);
              return count;
            })
            .exceptionally(e -> {
              log.error("Exception occurred during recording calculationJob Metrics", ExceptionUtils.cleanse(e));
              return 0;
            });
  }

  @Override
  public CalculatorType getType() {
    return type;
  }
}
