/*
 * Reports why a request to switch a broker directory's provisioning type failed validation, as a
 * MultiFormattableRuntimeException built from FormattableImpl entries. Each for... instance method
 * wraps one message key in a new FormattableImpl, adds a parameter in the two cases that take an
 * argument, passes it to withFormatable and returns the result cast to this class. Because none of
 * the methods is static, a caller constructs the exception with its implicit no-argument
 * constructor first and then calls one or more of them on it before throwing it.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.provisioning;

import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

import java.util.UUID;

/**
 * Exception during switch provisioning request validation.
 */
public class BrokerDirectorySwitchProvisioningValidationRequestException extends MultiFormattableRuntimeException {
    /**
     * Keys for LDAP configuration problems: an LDAP configuration given where it is not allowed,
     * one that is required but absent, and one invalid in GC mode; each is used without
     * parameters.
     */
    public static final String NOT_ALLOWED_LDAP_CONFIG = "not.allowed.ldap.config";
    public static final String NOT_APPLICABLE_PREVIEW_MODE = "not.applicable.preview.mode";
    /**
     * Keys about the broker directory id: REQUIRED_BROKER_DIRECTORY_ID when none is given and
     * MULTIPLE_BROKER_DIRECTORY_ID_FOUND when more than one is found; both factories attach no
     * parameters.
     */
    public static final String REQUIRED_BROKER_DIRECTORY_ID = "required.broker.directory.id";
    public static final String MULTIPLE_BROKER_DIRECTORY_ID_FOUND = "multiple.broker.directory.id.found";
    public static final String REQUIRED_DIRECTORY_CONFIG = "required.directory.config";
    public static final String REQUIRED_LDAP_CONFIG = "required.ldap.config";
    public static final String NOT_ALLOWED_PRE_PROVISIONING_GROUPS_FOR_LDAP
            = "not.allowed.pre-provisioning.groups.for.ldap";
    public static final String REQUIRED_RETENTION_PERIOD = "required.retention.period";
    /**
     * Apart from NOT_FOUND_DIRECTORY_IN_IDP, the only key that carries a parameter;
     * forNotDefinedValidatorForProvisioningType attaches the target provisioning type under
     * TARGET_PROVISIONING_TYPE_PARAM.
     */
    public static final String NOT_FOUND_VALIDATOR_FOR_PROVISIONING_TYPE
            = "not.found.validator.for.provisioning.type";
    public static final String INVALID_LDAP_CONFIG_IN_GC_MODE = "invalid.ldap.config.in.gc.mode";
    public static final String REQUIRED_TARGET_DOMAIN = "required.target.domain";
    public static final String REQUIRED_DIRECTORY = "required.directory";
    public static final String INVALID_DOMAIN = "invalid.domain";
    public static final String NOT_SUPPORTED_EMBEDDED_IDP = "not.supported.embedded.idp";
    public static final String REQUIRED_DIRECTORY_IN_IDP = "required.directory.in.idp";
    public static final String NOT_FOUND_DIRECTORY_IN_IDP = "not.found.directory.in.idp";
    public static final String NOT_ALLOWED_SYSTEM_DOMAIN_FOR_PROVISIONING_CHANGE
            = "not.allowed.system.domain.for.provisioning.change";

    /**
     * Parameter names for the two parameterised keys; TARGET_PROVISIONING_TYPE_PARAM holds the
     * same string as the transition exception's constant of that name.
     */
    public static final String TARGET_PROVISIONING_TYPE_PARAM = "targetProvisioningType";
    public static final String DIRECTORY_ID_PARAM = "directoryId";

    /**
     * Each factory below is called on an existing instance; the cast narrows what withFormatable
     * returns to this class so the caller keeps the specific exception type.
     */
    public BrokerDirectorySwitchProvisioningValidationRequestException forNotAllowedLdapConfigException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(NOT_ALLOWED_LDAP_CONFIG));
    }

    public BrokerDirectorySwitchProvisioningValidationRequestException forNotApplicablePreviewModeException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(NOT_APPLICABLE_PREVIEW_MODE));
    }

    public BrokerDirectorySwitchProvisioningValidationRequestException forRequiredBrokerDirectoryIdException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(REQUIRED_BROKER_DIRECTORY_ID));
    }

    public BrokerDirectorySwitchProvisioningValidationRequestException forFoundMultipleBrokerDirectoryIdException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(MULTIPLE_BROKER_DIRECTORY_ID_FOUND));
    }

    /**
     * Uses the key REQUIRED_DIRECTORY_CONFIG; the method name and the key name differ, so search
     * by the key when tracing where this message comes from.
     */
    public BrokerDirectorySwitchProvisioningValidationRequestException forRequiredDirectoriesConfigurationException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(REQUIRED_DIRECTORY_CONFIG));
    }

    public BrokerDirectorySwitchProvisioningValidationRequestException forRequiredLdapConfigException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(REQUIRED_LDAP_CONFIG));
    }

    public BrokerDirectorySwitchProvisioningValidationRequestException forNotAllowedPreProvisioningGroupsForLdapException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(NOT_ALLOWED_PRE_PROVISIONING_GROUPS_FOR_LDAP));
    }

    public BrokerDirectorySwitchProvisioningValidationRequestException forRequiredRetentionPeriodException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(REQUIRED_RETENTION_PERIOD));
    }

    /**
     * For example, a target type "X" gives an entry keyed
     * NOT_FOUND_VALIDATOR_FOR_PROVISIONING_TYPE with targetProvisioningType=X; a null target is
     * passed to addParameter unchanged.
     */
    public BrokerDirectorySwitchProvisioningValidationRequestException forNotDefinedValidatorForProvisioningType(
            final String targetProvisioningType) {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(NOT_FOUND_VALIDATOR_FOR_PROVISIONING_TYPE)
                .addParameter(TARGET_PROVISIONING_TYPE_PARAM, targetProvisioningType));
    }

    public BrokerDirectorySwitchProvisioningValidationRequestException forInvalidLdapConfigInGcModeException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(INVALID_LDAP_CONFIG_IN_GC_MODE));
    }

    public BrokerDirectorySwitchProvisioningValidationRequestException forRequiredTargetDomainException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(REQUIRED_TARGET_DOMAIN));
    }

    public BrokerDirectorySwitchProvisioningValidationRequestException forRequiredDirectoryException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(REQUIRED_DIRECTORY));
    }

    public BrokerDirectorySwitchProvisioningValidationRequestException forInvalidDomainException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(INVALID_DOMAIN));
    }

    public BrokerDirectorySwitchProvisioningValidationRequestException forNotSupportedEmbeddedIdp() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(NOT_SUPPORTED_EMBEDDED_IDP));
    }

    public BrokerDirectorySwitchProvisioningValidationRequestException forRequiredDirectoryInIdpException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(REQUIRED_DIRECTORY_IN_IDP));
    }

    /**
     * Attaches the directory id as a UUID object, not a string, under directoryId; a null id is
     * passed on to addParameter as it is.
     */
    public BrokerDirectorySwitchProvisioningValidationRequestException forNotFoundDirectoryInIdpException(
            final UUID directoryId) {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(NOT_FOUND_DIRECTORY_IN_IDP)
                .addParameter(DIRECTORY_ID_PARAM, directoryId));
    }

    /**
     * Uses NOT_ALLOWED_SYSTEM_DOMAIN_FOR_PROVISIONING_CHANGE with no parameters, like every
     * factory here except the two that take an argument.
     */
    public BrokerDirectorySwitchProvisioningValidationRequestException forNotAllowedSystemDomainException() {
        return (BrokerDirectorySwitchProvisioningValidationRequestException) withFormatable(
                new FormattableImpl(NOT_ALLOWED_SYSTEM_DOMAIN_FOR_PROVISIONING_CHANGE));
    }
}
