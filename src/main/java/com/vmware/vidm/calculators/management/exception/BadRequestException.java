/*
 * Signals request-validation failures. Each static factory passes exactly one of the key constants
 * below to FormattableRuntimeException, so callers pick a failure by method rather than by a raw
 * string. There is one factory per key, and none adds a cause or extra arguments.
 */
package com.vmware.vidm.calculators.management.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Bad request error indicates that one of the passed in values was not supported by the resource method
 * or request was resulted in inconsistent state with covered requirements
 */
public class BadRequestException extends FormattableRuntimeException {

    /**
     * Message keys, passed unchanged to the superclass. Changing a value changes the key that is
     * reported, not just a label.
     */
    public static final String CALCULATION_JOB_ID_NOT_PRESENT = "calculator.job.id.not.present";
    public static final String CALCULATION_JOB_SUSPENSION_NOT_PRESENT = "calculator.job.suspension.not.present";
    public static final String CALCULATION_JOB_SUSPENSION_CAUSE_NOT_PRESENT = "calculator.job.suspension.cause.not.present";

    /**
     * The last three keys cover a missing last-processed time, an action outside the supported set
     * and a tenant id that differs within one request.
     */
    public static final String CALCULATION_JOB_LAST_PROCESSED_TIME_NOT_PRESENT = "calculator.job.last.processed.time.not.present";
    public static final String UNSUPPORTED_JOB_MANAGEMENT_ACTION = "calculator.job.management.unsupported.action";
    public static final String TENANT_ID_MISMATCH_IN_REQUEST = "calculator.job.management.tenantId.mismatch";


    /**
     * This constructor is public, unlike the factories' fixed keys, so any key string can be used
     * with it.
     */
    public BadRequestException(String key) {
        super(key);
    }

    public static BadRequestException withCalculationJobIdNotPresent() {
        return new BadRequestException(CALCULATION_JOB_ID_NOT_PRESENT);
    }

    public static BadRequestException withSuspensionNotPresent() {
        return new BadRequestException(CALCULATION_JOB_SUSPENSION_NOT_PRESENT);
    }

    public static BadRequestException withSuspensionCauseNotPresent() {
        return new BadRequestException(CALCULATION_JOB_SUSPENSION_CAUSE_NOT_PRESENT);
    }

    public static BadRequestException withLastProcessedTimeNotPresent() {
        return new BadRequestException(CALCULATION_JOB_LAST_PROCESSED_TIME_NOT_PRESENT);
    }

    public static BadRequestException withUnSupportedJobManagementAction() {
        return new BadRequestException(UNSUPPORTED_JOB_MANAGEMENT_ACTION);
    }

    public static BadRequestException withTenantIdMismatchInRequest() {
        return new BadRequestException(TENANT_ID_MISMATCH_IN_REQUEST);
    }
}
