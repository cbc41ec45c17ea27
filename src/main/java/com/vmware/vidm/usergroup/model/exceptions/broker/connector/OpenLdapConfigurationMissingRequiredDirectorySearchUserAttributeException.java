/*
 * Signals an OpenLDAP directory configuration that lacks its directory search user attribute; the
 * exception carries only a message key, which the constructor hands to the
 * FormattableRuntimeException base.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class OpenLdapConfigurationMissingRequiredDirectorySearchUserAttributeException
        extends FormattableRuntimeException {

    private static final String KEY_BROKER_OPEN_LDAP_DIRECTORY_SEARCH_USER_ATTRIBUTE_REQUIRED
            = "ldapdirectoryconfig.configurations.directory.search.user.attribute.required";

    public OpenLdapConfigurationMissingRequiredDirectorySearchUserAttributeException(String key) {
        super(key);
    }

    /**
     * Always uses KEY_BROKER_OPEN_LDAP_DIRECTORY_SEARCH_USER_ATTRIBUTE_REQUIRED and attaches no
     * parameters, while the public constructor accepts any key.
     */
    public static OpenLdapConfigurationMissingRequiredDirectorySearchUserAttributeException withGenericMessage() {
        return new OpenLdapConfigurationMissingRequiredDirectorySearchUserAttributeException(
                KEY_BROKER_OPEN_LDAP_DIRECTORY_SEARCH_USER_ATTRIBUTE_REQUIRED);
    }
}
