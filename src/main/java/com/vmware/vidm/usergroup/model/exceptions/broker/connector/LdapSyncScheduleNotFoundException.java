/*
 * Reports a missing sync schedule, found either by sync profile id or by tenant. Both factories
 * share one message key and differ only in which parameter they attach, so the message receives
 * idSyncProfile or tenantId but never both.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapSyncScheduleNotFoundException extends FormattableRuntimeException {

    private static final String MSG_KEY_SYNC_SCHEDULE_NOT_FOUND = "ldap.sync.schedule.not.found";

    private static final String PARAM_ID_SYNC_PROFILE = "idSyncProfile";

    private static final String PARAM_TENANT_ID= "tenantId";

    public LdapSyncScheduleNotFoundException(String messageKey) {
        super(messageKey);
    }

    /**
     * The id is a boxed Long, so callers can pass null without a compile error.
     */
    public static LdapSyncScheduleNotFoundException withIdSyncProfile(Long idSyncProfile) {
        return (LdapSyncScheduleNotFoundException) new LdapSyncScheduleNotFoundException(MSG_KEY_SYNC_SCHEDULE_NOT_FOUND)
                .addParameter(PARAM_ID_SYNC_PROFILE, idSyncProfile);
    }

    public static LdapSyncScheduleNotFoundException withTenantId(String tenantId) {
        return (LdapSyncScheduleNotFoundException) new LdapSyncScheduleNotFoundException(MSG_KEY_SYNC_SCHEDULE_NOT_FOUND)
                .addParameter(PARAM_TENANT_ID, tenantId);
    }
}
