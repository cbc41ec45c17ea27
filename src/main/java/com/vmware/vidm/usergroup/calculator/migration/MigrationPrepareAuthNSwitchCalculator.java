/*
 * Calculator that logs the tenant and config id from the job key and then returns an already
 * completed future holding a SUCCESS_NO_OP result, without any further work.
 */
package com.vmware.vidm.usergroup.calculator.migration;

import com.vmware.vidm.calculators.CalculationJobExecutionOutcome;
import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculationJobExecutionResult;
import com.vmware.vidm.calculators.CalculationJobExecutionStatus;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.Calculator;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MigrationPrepareAuthNSwitchCalculator implements Calculator {

	private static final Logger log = LoggerFactory.getLogger(MigrationPrepareAuthNSwitchCalculator.class);

	@Override
	public CompletableFuture<CalculationJobExecutionResult> calculate(
			CalculationJobExecutionReference calculationJobExecutionReference,
			CalculationJobExecutionStatus calculationJobExecutionStatus) {
		CalculationJobKey calculationJobKey = calculationJobExecutionReference.getKey();
		String tenantId = calculationJobKey.getTenantId();
		// The job key id must be a UUID string. UUID.fromString otherwise throws
		// IllegalArgumentException, which leaves calculate directly instead of as a failed future.
		UUID configId = UUID.fromString(calculationJobKey.getId());
		log.info("Starting migration prepare auth switch calculator run for tenant [{}], config [{}]", tenantId, configId);

		return CompletableFuture.completedFuture(
				new CalculationJobExecutionResult(CalculationJobExecutionOutcome.SUCCESS_NO_OP));
	}
}
