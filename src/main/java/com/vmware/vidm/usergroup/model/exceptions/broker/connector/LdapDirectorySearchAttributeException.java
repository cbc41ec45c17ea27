/*
 * Carries one private generic key about allowed values for the directory search attribute type,
 * produced by withGenericMessage. The public constructor accepts any other key, and neither path
 * adds parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDirectorySearchAttributeException extends FormattableRuntimeException {

    private static final String KEY_DIRECTORY_SEARCH_ATTR_TYPE_ALLOWED_VALUES_GENERIC_MESSAGE = "ldapdirectoryconfig.directory.search.attr.type.allowed.values.generic.message";

    public LdapDirectorySearchAttributeException(String messageKey) {
        super(messageKey);
    }

    public static LdapDirectorySearchAttributeException withGenericMessage() {
        return new LdapDirectorySearchAttributeException(KEY_DIRECTORY_SEARCH_ATTR_TYPE_ALLOWED_VALUES_GENERIC_MESSAGE);
    }
}
