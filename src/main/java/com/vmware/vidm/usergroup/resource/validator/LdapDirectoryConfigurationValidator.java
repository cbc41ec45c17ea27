/*
 * Checks LDAP directory configuration bodies for create, full update and patch, throwing a
 * specific exception at the first broken rule. Each public method runs the same ordered chain:
 * host and port unless the type is DNS lookup, an id rule, base DN unless the type is global
 * catalog, and then OpenLDAP-specific settings. Create also forbids a broker directory id and
 * restricts the search attribute for non-OpenLDAP types. Types arrive as strings and are compared
 * with enum names, so a null or unknown type is treated as needing host, port and base DN and as
 * not OpenLDAP.
 */
package com.vmware.vidm.usergroup.resource.validator;

import com.vmware.vidm.dirsynclib.model.DirectorySearchAttribute;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigPatchMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigType;
import com.vmware.vidm.usergroup.broker.connector.OpenLdapConfigurations;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryBrokerDirectoryIdNotAllowed;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigIdMismatchException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigMissingRequiredBaseDnException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryMissingConfigurationsException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryMissingOpenLdapConfigurationsException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryOpenLdapConfigurationsNotAllowedForStandardLdapException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectorySearchAttributeException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.OpenLdapConfigurationMissingRequiredDirectorySearchGroupAttributeException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.OpenLdapConfigurationMissingRequiredDirectorySearchUserAttributeException;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.Objects;
import java.util.UUID;

import org.apache.directory.api.util.Strings;
import org.springframework.stereotype.Component;

@Component
public class LdapDirectoryConfigurationValidator {

    /**
     * Bean Validation validator built once per instance; it is used only to check the OpenLDAP
     * settings' own constraints.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * Rules run in the order written, so with several problems the first failing check decides
     * which exception is thrown.
     */
    public void validateCreateLdapDirectoryConfigurationMedia(
            LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        if (!LdapDirectoryConfigType.ACTIVE_DIRECTORY_DNS_LOOKUP.name().equals(ldapDirectoryConfigMedia.getType())) {
            validateLdapDirectoryHostAndPort(ldapDirectoryConfigMedia.getDomainControllerHost(),
                    ldapDirectoryConfigMedia.getDomainControllerPort());
        }
        validateLdapDirectoryHasNoBrokerIdPresent(ldapDirectoryConfigMedia);
        validateBaseDnRequired(ldapDirectoryConfigMedia.getBaseDn(), ldapDirectoryConfigMedia.getType());
        if (LdapDirectoryConfigType.OPEN_LDAP.name().equals(ldapDirectoryConfigMedia.getType())) {
            validateOpenLdapDirectoryConfig(ldapDirectoryConfigMedia.getDirectorySearchAttribute(),
                    ldapDirectoryConfigMedia.getOpenLdapConfigurations());
        } else {
            // Non-OpenLDAP bodies may not carry OpenLDAP settings at all, even empty ones; only
            // null passes.
            if (ldapDirectoryConfigMedia.getOpenLdapConfigurations() != null) {
                throw LdapDirectoryOpenLdapConfigurationsNotAllowedForStandardLdapException.withGenericMessage();
            }
            // Only sAMAccountName or userPrincipalName are accepted here, so a null or CUSTOM
            // search attribute fails on create for any non-OpenLDAP type.
            if (!DirectorySearchAttribute.sAMAccountName.name().equals(ldapDirectoryConfigMedia.getDirectorySearchAttribute())
                    && !DirectorySearchAttribute.userPrincipalName.name().equals(ldapDirectoryConfigMedia.getDirectorySearchAttribute())) {
                throw LdapDirectorySearchAttributeException.withGenericMessage();
            }
        }
    }

    /**
     * Differs from create in two ways: it requires the body id to match the path id instead of
     * forbidding a broker id, and it does not restrict the search attribute for non-OpenLDAP
     * types.
     */
    public void validateUpdateLdapDirectoryConfigurationMedia(
            LdapDirectoryConfigMedia ldapDirectoryConfigMedia, UUID directoryConfigId) {
        if (!LdapDirectoryConfigType.ACTIVE_DIRECTORY_DNS_LOOKUP.name().equals(ldapDirectoryConfigMedia.getType())) {
            validateLdapDirectoryHostAndPort(ldapDirectoryConfigMedia.getDomainControllerHost(),
                    ldapDirectoryConfigMedia.getDomainControllerPort());
        }
        validateLdapDirectoryMismatchId(ldapDirectoryConfigMedia.getId(), directoryConfigId);
        validateBaseDnRequired(ldapDirectoryConfigMedia.getBaseDn(), ldapDirectoryConfigMedia.getType());
        if (LdapDirectoryConfigType.OPEN_LDAP.name().equals(ldapDirectoryConfigMedia.getType())) {
            validateOpenLdapDirectoryConfig(ldapDirectoryConfigMedia.getDirectorySearchAttribute(),
                    ldapDirectoryConfigMedia.getOpenLdapConfigurations());
        } else {
            if (ldapDirectoryConfigMedia.getOpenLdapConfigurations() != null) {
                throw LdapDirectoryOpenLdapConfigurationsNotAllowedForStandardLdapException.withGenericMessage();
            }
        }
    }

    /**
     * Applies the same rules as a full update to a patch body, so fields a patch omits, such as
     * host, port or base DN, still fail the required checks.
     */
    public void validatePatchLdapDirectoryConfigurationMedia(LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia,
            UUID directoryConfigId) {
        if (!LdapDirectoryConfigType.ACTIVE_DIRECTORY_DNS_LOOKUP.name().equals(ldapDirectoryConfigPatchMedia.getType())) {
            validateLdapDirectoryHostAndPort(ldapDirectoryConfigPatchMedia.getDomainControllerHost(),
                    ldapDirectoryConfigPatchMedia.getDomainControllerPort());
        }
        validateLdapDirectoryMismatchId(ldapDirectoryConfigPatchMedia.getId(), directoryConfigId);
        validateBaseDnRequired(ldapDirectoryConfigPatchMedia.getBaseDn(), ldapDirectoryConfigPatchMedia.getType());
        if (LdapDirectoryConfigType.OPEN_LDAP.name().equals(ldapDirectoryConfigPatchMedia.getType())) {
            validateOpenLdapDirectoryConfig(ldapDirectoryConfigPatchMedia.getDirectorySearchAttribute(),
                    ldapDirectoryConfigPatchMedia.getOpenLdapConfigurations());
        } else {
            if (ldapDirectoryConfigPatchMedia.getOpenLdapConfigurations() != null) {
                throw LdapDirectoryOpenLdapConfigurationsNotAllowedForStandardLdapException.withGenericMessage();
            }
        }
    }

    private void validateLdapDirectoryMismatchId(UUID ldapDirectoryConfigId, UUID directoryConfigId) {
        // Objects.equals lets a body with no id pass only when the path id is also null; a missing
        // body id against a real path id fails.
        if (!Objects.equals(directoryConfigId, ldapDirectoryConfigId)) {
            throw LdapDirectoryConfigIdMismatchException.withLdapDirectoryConfigUuId(ldapDirectoryConfigId);
        }
    }

    /**
     * Used only on create, so the broker directory id must be absent from any new configuration.
     */
    private void validateLdapDirectoryHasNoBrokerIdPresent(LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        if (ldapDirectoryConfigMedia.getBrokerDirectoryId() != null) {
            throw LdapDirectoryBrokerDirectoryIdNotAllowed.withDirectoryId(ldapDirectoryConfigMedia.getBrokerDirectoryId());
        }
    }

    private void validateLdapDirectoryHostAndPort(final String domainControllerHost,
            final Integer domainControllerPort) {
        // Strings.isEmpty treats null and "" as missing, but a host of only spaces passes.
        if (Strings.isEmpty(domainControllerHost)) {
            throw LdapDirectoryMissingConfigurationsException.withDomainControllerHost();
        }
        if (domainControllerPort == null) {
            throw LdapDirectoryMissingConfigurationsException.withDomainControllerPort();
        }
    }

    private void validateOpenLdapDirectoryConfig(final String directorySearchAttribute,
            final OpenLdapConfigurations openLdapConfigurations) {
        // Missing settings and settings that break any of their own constraints raise the same
        // generic exception, so the caller cannot tell which constraint failed.
        if (openLdapConfigurations == null
                || !validator.validate(openLdapConfigurations).isEmpty()) {
            throw LdapDirectoryMissingOpenLdapConfigurationsException.withGenericMessage();
        }
        validateDirectorySearchAttribute(directorySearchAttribute, openLdapConfigurations);
    }

    private void validateDirectorySearchAttribute(final String directorySearchAttribute,
            final OpenLdapConfigurations openLdapConfigurations) {
        // Only the CUSTOM search attribute needs both user and group attributes; any other value,
        // including null, passes this check.
        if (DirectorySearchAttribute.CUSTOM.name().equals(directorySearchAttribute)) {
            if (openLdapConfigurations.getDirectorySearchUserAttribute() == null) {
                throw OpenLdapConfigurationMissingRequiredDirectorySearchUserAttributeException.withGenericMessage();
            }
            if (openLdapConfigurations.getDirectorySearchGroupAttribute() == null) {
                throw OpenLdapConfigurationMissingRequiredDirectorySearchGroupAttributeException.withGenericMessage();
            }
        }
    }

    private void validateBaseDnRequired(String baseDn, String ldapDirectoryConfigType) {
        // Example: type ACTIVE_DIRECTORY_GLOBAL_CATALOG with no base DN passes, while OPEN_LDAP or
        // a null type with an empty base DN throws.
        if (!LdapDirectoryConfigType.ACTIVE_DIRECTORY_GLOBAL_CATALOG.name().equals(ldapDirectoryConfigType)
                && Strings.isEmpty(baseDn)) {
            throw LdapDirectoryConfigMissingRequiredBaseDnException.withGenericMessage();
        }
    }

}
