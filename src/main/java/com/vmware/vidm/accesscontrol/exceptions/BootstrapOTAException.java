/*
 * Unchecked errors for bootstrap OTA operations. The private constructor leaves three factories,
 * one each for generation failure, consumption failure and a general operation failure, each with
 * a fixed key and no parameters or cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class BootstrapOTAException extends FormattableRuntimeException {

    public static final String GENERATE_OTA_ERROR = "bootstrap.ota.generation.failed";

    public static final String CONSUME_OTA_ERROR = "bootstrap.ota.consume.failed";
    public static final String OTA_OPERATION_FAILED = "bootstrap.ota.operation.failed";

    private BootstrapOTAException(String i18nMessageKey) {
        super(i18nMessageKey);
    }

    public static BootstrapOTAException failedToGenerateOTA() {
        return new BootstrapOTAException(GENERATE_OTA_ERROR);
    }

    public static BootstrapOTAException failedToConsumeOTA() {
        return new BootstrapOTAException(CONSUME_OTA_ERROR);
    }

    public static BootstrapOTAException otaOperationFailed() {
        return new BootstrapOTAException(OTA_OPERATION_FAILED);
    }
}
