/*
 * Static helpers that tell the calculation runtime that data has changed so a provisioning
 * calculator gets scheduled. notifyPublishCalculator targets the publish calculator of one
 * calculation job, while notifyEvaluationCalculator targets the evaluation calculator for a whole
 * tenant.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator;

import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotificationKey;
import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotifier;
import com.vmware.vidm.usergroup.CalculatorTypes;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context.EvaluationContext;

import java.time.Clock;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorUtil {

    private static final Logger log = LoggerFactory.getLogger(ProcessorUtil.class);

    private ProcessorUtil() {
    }

    public static void notifyPublishCalculator(CalculationJobDataChangeNotifier calculationJobDataChangeNotifier,
                                               EvaluationContext evaluationContext) {
        log.debug("Notify publishing calculator");
        // The key carries both tenant id and job id, so only that job's publish calculator is
        // notified; the change time is the current UTC time.
        calculationJobDataChangeNotifier.notify(
                new CalculationJobDataChangeNotificationKey(evaluationContext.getCalculationJobKey().getTenantId(),
                        evaluationContext.getCalculationJobKey().getId()),
                LocalDateTime.now(Clock.systemUTC()),
                new CalculatorType[]{CalculatorTypes.PROVISIONING_PUBLISH});
    }

    public static void notifyEvaluationCalculator(CalculationJobDataChangeNotifier calculationJobDataChangeNotifier,
                                                  String tenantId) {

        log.info("notifyEvaluationCalculator {}", LocalDateTime.now(Clock.systemUTC()));
        // Keyed by tenant alone, unlike the publish notice; the logged time and the notified time
        // come from separate clock reads and can differ slightly.
        calculationJobDataChangeNotifier.notify(
                new CalculationJobDataChangeNotificationKey(tenantId),
                LocalDateTime.now(Clock.systemUTC()),
                new CalculatorType[]{CalculatorTypes.PROVISIONING_EVAL});
    }
}
