/*
 * Reports a missing LDAP directory configuration, looked up in one of three ways: by configuration
 * id, by tenant binding, or by broker directory internal id. Each factory pairs a distinct key
 * with a distinct parameter. The private constructor keeps these three as the only combinations.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class LdapDirectoryConfigNotFoundException extends FormattableRuntimeException {

    public static final String MSG_KEY_NOT_FOUND_ID = "ldapdirectoryconfig.not.found";

    public static final String MSG_KEY_NOT_BOUND_TO_TENANT = "ldapdirectoryconfig.not.bound.to.tenant";

    public static final String MSG_KEY_NOT_FOUND_WITH_DIRECTORY_ID = "ldapdirectoryconfig.not.found.with.directoryId";

    /**
     * Parameter names are public so callers and templates can share them; withId takes the id as a
     * String, while the broker lookup takes a UUID.
     */
    public static final String PARAM_ID = "dirConfigId";

    public static final String PARAM_TENANT = "tenantId";

    public static final String PARAM_BROKER_DIRECTORY_INTERNAL_ID = "brokerDirectoryInternalId";


    private LdapDirectoryConfigNotFoundException(String messageKey) {
        super(messageKey);
    }

    public static LdapDirectoryConfigNotFoundException withId(String dirConfigId) {
        return (LdapDirectoryConfigNotFoundException) new LdapDirectoryConfigNotFoundException(MSG_KEY_NOT_FOUND_ID)
                .addParameter(PARAM_ID, dirConfigId);
    }

    /**
     * A tenant with no bound configuration gets its own key rather than the plain not-found key.
     */
    public static LdapDirectoryConfigNotFoundException withTenantId(String tenantId) {
        return (LdapDirectoryConfigNotFoundException) new LdapDirectoryConfigNotFoundException(MSG_KEY_NOT_BOUND_TO_TENANT)
                .addParameter(PARAM_TENANT, tenantId);
    }

    public static LdapDirectoryConfigNotFoundException withBrokerDirectoryInternalId(UUID brokerDirectoryInternalId){
        return (LdapDirectoryConfigNotFoundException) new LdapDirectoryConfigNotFoundException(MSG_KEY_NOT_FOUND_WITH_DIRECTORY_ID)
                .addParameter(PARAM_BROKER_DIRECTORY_INTERNAL_ID, brokerDirectoryInternalId);
    }
}
