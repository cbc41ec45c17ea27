/*
 * Sends a data-change notice to the migration-reporting calculator for a tenant and configuration,
 * but only when such a calculator job exists. The job lookup goes through the migration-reporting
 * CalculationJobService, and the check and the notify that follow run on the shared business
 * executor.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.service;

import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotificationKey;
import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotifier;
import com.vmware.vidm.calculators.runtime.CalculationJobService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.CalculatorTypes;

import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ReportingCalculatorNotifierService {
    private static final Logger log = LoggerFactory.getLogger(ReportingCalculatorNotifierService.class);
    private final CalculationJobService migrationReportJobService;
    private final CalculationJobDataChangeNotifier calculationJobDataChangeNotifier;
    private final ContextPassingExecutor executor;



    @Autowired
    public ReportingCalculatorNotifierService(
            @Qualifier("calculationJobService@migration-reporting")  CalculationJobService migrationReportJobService,
            CalculationJobDataChangeNotifier calculationJobDataChangeNotifier,
            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.migrationReportJobService = migrationReportJobService;
        this.calculationJobDataChangeNotifier = calculationJobDataChangeNotifier;
        this.executor = executor;
    }

    /**
     * Looks up the job keyed by tenantId and configId; when it is absent, the returned future
     * simply completes with nothing done. When it is present, the notifier is told that data
     * changed as of lastModifiedDate, and the future completes once notify returns; an exception
     * from the lookup or from notify fails the returned future.
     */
    public CompletableFuture<Void> notifyMigrationCalculatorIfPresent(String tenantId, String configId, LocalDateTime lastModifiedDate){
            return migrationReportJobService.get(new CalculationJobKey(tenantId, configId))
                                     .thenAcceptAsync(migrationReportCalculatorJobOpt -> {
                                      if(migrationReportCalculatorJobOpt.isPresent()){
                                          log.info("Notifying migration calculator for tenantId: {}, configId: {}", tenantId, configId);
                                          calculationJobDataChangeNotifier.notify(
                                                  new CalculationJobDataChangeNotificationKey(tenantId, configId),
                                                  lastModifiedDate,
                                                  CalculatorTypes.MIGRATION_REPORTING);
                                      }
                                     }, executor);
    }

}
