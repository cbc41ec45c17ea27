/*
 * Signals that OpenLDAP configuration fields do not match, always with the one generic message
 * key. The constructor is private, so withGenericMessage is the sole factory, and it attaches no
 * parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDirectoryBrokerOpenLdapConfigurationsException extends FormattableRuntimeException {

    public static final String KEY_OPEN_LDAP_CONFIGURATION_FIELDS_MISMATCH_EXCEPTION_MESSAGE = "ldapdirectoryconfig.open.ldap.configuration.fields.mismatch.generic.message";

    private LdapDirectoryBrokerOpenLdapConfigurationsException(final String messageKey){
        super(messageKey);
    }

    public static LdapDirectoryBrokerOpenLdapConfigurationsException withGenericMessage(){
        return new LdapDirectoryBrokerOpenLdapConfigurationsException(KEY_OPEN_LDAP_CONFIGURATION_FIELDS_MISMATCH_EXCEPTION_MESSAGE);
    }
}
