/*
 * Runtime exceptions for provisioning configs that fail validation. Each public static factory
 * returns a new instance carrying one message key and no parameters. The keys group into required
 * adapter match attributes, internal and adapter config, resource selection, and connection or
 * credential details. The protected constructors let subclasses such as
 * ProvisioningConfigAlreadyExistsException reuse this type with their own keys.
 */
package com.vmware.vidm.usergroup.model.exceptions.provisioning;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class ProvisioningConfigInvalidException extends FormattableRuntimeException {
    /**
     * Message keys are public, so other code can compare them with the key of a caught exception.
     * The connection-related keys do not all share one prefix: the connection-details key uses
     * connection, while the others use conn.
     */
    public static final String MSG_KEY_INTERNAL_CONFIG_REQUIRED = "provisioning.config.internal.required";
    public static final String MSG_KEY_CONN_DETAILS_REQUIRED = "provisioning.config.connection.details.required";
    public static final String MSG_KEY_CONN_AUTH_DETAILS_REQUIRED =
            "provisioning.config.conn.auth.details.required";
    public static final String MSG_KEY_AUTHORIZATION_TOKEN_REQUIRED =
            "provisioning.config.conn.authorization.token.required";
    public static final String MSG_KEY_CLIENT_SECRET_REQUIRED = "provisioning.config.conn.client.secret.required";
    public static final String MSG_KEY_ADAPTER_CONFIG_REQUIRED = "provisioning.config.adapter.config.required";
    /**
     * The generic selection key covers any resource selection, and the next key covers the user
     * resources selection in particular.
     */
    public static final String MSG_KEY_RESOURCES_SELECTION_REQUIRED =
            "provisioning.config.resources.selection.required";
    public static final String MSG_KEY_MISSING_USER_SELECTION_REQUIRED =
            "provisioning.config.users.resources.selection.required";
    public static final String MSG_KEY_UNSUPPORTED_RESOURCES_SELECTION =
            "provisioning.config.resources.selection.unsupported";
    /**
     * The user and group match-attribute keys each come in required and invalid forms, but only
     * the required forms have factories here.
     */
    public static final String MSG_KEY_ADAPTER_CONFIG_USER_MATCH_ATTRIBUTES_REQUIRED =
            "provisioning.config.adapter.config.user.match.attributes.required";
    public static final String MSG_KEY_ADAPTER_CONFIG_USER_MATCH_ATTRIBUTES_INVALID =
            "provisioning.config.adapter.config.user.match.attributes.invalid";
    public static final String MSG_KEY_ADAPTER_CONFIG_GROUP_MATCH_ATTRIBUTES_INVALID =
            "provisioning.config.adapter.config.group.match.attributes.invalid";
    public static final String MSG_KEY_ADAPTER_CONFIG_GROUP_MATCH_ATTRIBUTES_REQUIRED =
            "provisioning.config.adapter.config.group.match.attributes.required";

    /**
     * Protected rather than private, so subclasses can build instances with their own keys.
     */
    protected ProvisioningConfigInvalidException(String key) {
        super(key);
    }

    /**
     * Variant that passes an underlying cause to the base class along with the key.
     */
    protected ProvisioningConfigInvalidException(String key, Throwable cause) {
        super(key, cause);
    }

    /**
     * Builds an exception for an adapter config that lacks user match attributes.
     */
    public static ProvisioningConfigInvalidException missingAdapterConfigUserMatchAttributes() {
        return new ProvisioningConfigInvalidException(MSG_KEY_ADAPTER_CONFIG_USER_MATCH_ATTRIBUTES_REQUIRED);
    }

    /**
     * The group counterpart of the factory above.
     */
    public static ProvisioningConfigInvalidException missingAdapterConfigGroupMatchAttributes() {
        return new ProvisioningConfigInvalidException(MSG_KEY_ADAPTER_CONFIG_GROUP_MATCH_ATTRIBUTES_REQUIRED);
    }

    /**
     * Each of these factories builds a fresh instance on every call, so a caller may throw the
     * result without sharing state between calls.
     */
    public static ProvisioningConfigInvalidException internalConfigRequired() {
        return new ProvisioningConfigInvalidException(MSG_KEY_INTERNAL_CONFIG_REQUIRED);
    }

    public static ProvisioningConfigInvalidException missingAdapterConfig() {
        return new ProvisioningConfigInvalidException(MSG_KEY_ADAPTER_CONFIG_REQUIRED);
    }

    public static ProvisioningConfigInvalidException missingResourcesSelection() {
        return new ProvisioningConfigInvalidException(MSG_KEY_RESOURCES_SELECTION_REQUIRED);
    }

    /**
     * Narrower than missingResourcesSelection: it is for a selection that omits the users
     * resource.
     */
    public static ProvisioningConfigInvalidException missingUserResourceSelection() {
        return new ProvisioningConfigInvalidException(MSG_KEY_MISSING_USER_SELECTION_REQUIRED);
    }

    public static ProvisioningConfigInvalidException unsupportedResourcesSelection() {
        return new ProvisioningConfigInvalidException(MSG_KEY_UNSUPPORTED_RESOURCES_SELECTION);
    }

    /**
     * The next four factories cover missing connection data, from the details themselves down to
     * the token or client secret.
     */
    public static ProvisioningConfigInvalidException missingConnectionDetails() {
        return new ProvisioningConfigInvalidException(MSG_KEY_CONN_DETAILS_REQUIRED);
    }

    public static ProvisioningConfigInvalidException missingAuthenticationDetails() {
        return new ProvisioningConfigInvalidException(MSG_KEY_CONN_AUTH_DETAILS_REQUIRED);
    }

    public static ProvisioningConfigInvalidException missingAuthorizationToken() {
        return new ProvisioningConfigInvalidException(MSG_KEY_AUTHORIZATION_TOKEN_REQUIRED);
    }

    public static ProvisioningConfigInvalidException missingClientSecret() {
        return new ProvisioningConfigInvalidException(MSG_KEY_CLIENT_SECRET_REQUIRED);
    }
}
