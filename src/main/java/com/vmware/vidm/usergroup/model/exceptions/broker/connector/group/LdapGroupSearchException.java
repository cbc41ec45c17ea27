package com.vmware.vidm.usergroup.model.exceptions.broker.connector.group;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * No key is defined here. Callers own the key strings they pass, and the factory only forwards
 * them.
 */
public class LdapGroupSearchException extends FormattableRuntimeException {

    public LdapGroupSearchException(String key) {
        super(key);
    }

    /**
     * Creates the ldap group search exception with the given message key
     *
     * @param keyMessage the message key
     * @return the exception
     */
    public static LdapGroupSearchException withKeyMessage(final String keyMessage) {
        return new LdapGroupSearchException(keyMessage);
    }
}
