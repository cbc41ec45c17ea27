/*
 * Formattable error raised when an LDAP directory configuration cannot be resolved for a tenant.
 * The constructor is private, so the only way to create one is the factory, which always attaches
 * the tenant id.
 */
package com.vmware.vidm.federation.exception.broker;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDirectoryConfigNotFoundException extends FormattableRuntimeException {

    public static final String MSG_KEY_NOT_FOUND_ID = "ldapdirectoryconfig.not.resolved";
    public static final String PARAM_TENANT_ID = "tenantId";

    private LdapDirectoryConfigNotFoundException(final String messageFormat) {
        super(messageFormat);
    }

    /**
     * Pairs the fixed message key with the tenant id, which is stored under the tenantId
     * parameter.
     */
    public static LdapDirectoryConfigNotFoundException withTenantId(final String tenantId) {
        return (LdapDirectoryConfigNotFoundException) new LdapDirectoryConfigNotFoundException(MSG_KEY_NOT_FOUND_ID)
            .addParameter(PARAM_TENANT_ID, tenantId);
    }

}
