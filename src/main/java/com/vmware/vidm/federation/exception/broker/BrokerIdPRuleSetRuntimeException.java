/*
 * Formattable unchecked error with a fixed message key and no parameters, used for broker IdP rule
 * set failures.
 */
package com.vmware.vidm.federation.exception.broker;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class BrokerIdPRuleSetRuntimeException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "broker.idp.ruleset.error";
    public BrokerIdPRuleSetRuntimeException() {
        super(MESSAGE_KEY);
    }
}
