/*
 * Login error for a misconfigured access policy. Every instance carries the same message key plus
 * a Reason naming the failed check. The constructor is private, so instances come from the four
 * static factories, each fixing one Reason.
 */
package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.federation.login.FormattableLoginError;

public class InvalidRuleConfigurationException extends FormattableRuntimeException implements FormattableLoginError {
    public enum Reason {
        RULE_ADVICE_NOT_SET,
        RULE_ADVICE_INVALID,
        ALLOW_ACTION_ON_RULE_IN_DEFAULT_POLICY,
        MISSING_TEXT_FOR_AUTH_TYPE_NAME_OR_DESCRIPTION
    }

    /**
     * Shared by all reasons, so callers tell the cases apart through getReason rather than the
     * message.
     */
    public static final String MESSAGE_KEY = "access.policy.is.invalid";

    private final Reason reason;

    private InvalidRuleConfigurationException(Reason reason) {
        // The key goes to FormattableRuntimeException as the message to format.
        super(MESSAGE_KEY);
        this.reason = reason;
    }

    public static InvalidRuleConfigurationException forRuleAdviceNotSet() {
        return new InvalidRuleConfigurationException(Reason.RULE_ADVICE_NOT_SET);
    }

    public static InvalidRuleConfigurationException forRuleAdviceInvalid() {
        return new InvalidRuleConfigurationException(Reason.RULE_ADVICE_INVALID);
    }

    public static InvalidRuleConfigurationException forAllowActionOnDefaultPolicy() {
        return new InvalidRuleConfigurationException(Reason.ALLOW_ACTION_ON_RULE_IN_DEFAULT_POLICY);
    }

    public static InvalidRuleConfigurationException forMissingAuthTypeText() {
        return new InvalidRuleConfigurationException(Reason.MISSING_TEXT_FOR_AUTH_TYPE_NAME_OR_DESCRIPTION);
    }

    public Reason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // Shows the reason only, not the message key.
        return String.format("InvalidRuleConfigurationException{reason=%s}", this.reason);
    }
}
