/*
 * Signals an OpenLDAP directory configuration that lacks its directory search group attribute; the
 * exception carries only a message key, which the constructor hands to the
 * FormattableRuntimeException base.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class OpenLdapConfigurationMissingRequiredDirectorySearchGroupAttributeException extends FormattableRuntimeException {

    private static final String KEY_BROKER_OPEN_LDAP_DIRECTORY_SEARCH_GROUP_ATTRIBUTE_REQUIRED
            = "ldapdirectoryconfig.configurations.directory.search.group.attribute.required";

    public OpenLdapConfigurationMissingRequiredDirectorySearchGroupAttributeException(String key) {
        super(key);
    }

    /**
     * Always uses KEY_BROKER_OPEN_LDAP_DIRECTORY_SEARCH_GROUP_ATTRIBUTE_REQUIRED and attaches no
     * parameters, while the public constructor accepts any key.
     */
    public static OpenLdapConfigurationMissingRequiredDirectorySearchGroupAttributeException withGenericMessage() {
        return new OpenLdapConfigurationMissingRequiredDirectorySearchGroupAttributeException(
                KEY_BROKER_OPEN_LDAP_DIRECTORY_SEARCH_GROUP_ATTRIBUTE_REQUIRED);
    }
}
