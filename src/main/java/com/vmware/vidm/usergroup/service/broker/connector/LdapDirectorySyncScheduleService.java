package com.vmware.vidm.usergroup.service.broker.connector;

import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncScheduleResult;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Contains methods that operate on {@link LdapSyncSchedule} and {@link LdapDirectorySyncScheduleResult}.
 */
public interface LdapDirectorySyncScheduleService {

    /**
     * Gets the {@link LdapDirectorySyncScheduleResult}.
     *
     * @param tenantId          the tenant id
     * @param directoryConfigId the ldap directory config id
     * @return                  a future containing the {@link LdapDirectorySyncScheduleResult}
     */
    CompletableFuture<LdapDirectorySyncScheduleResult> getSyncSchedule(String tenantId, UUID directoryConfigId);

    /**
     * Updates the {@link LdapDirectorySyncScheduleResult}.
     *
     * @param tenantId                              the tenant id
     * @param directoryConfigId                     the ldap directory config id
     * @param ldapDirectorySyncScheduleResult       the {@link LdapDirectorySyncScheduleResult} to update
     * @return                                      a future containing the updated {@link LdapDirectorySyncScheduleResult}
     */
    CompletableFuture<LdapDirectorySyncScheduleResult> updateSyncSchedule(String tenantId,
                                                                          UUID directoryConfigId,
                                                                          LdapDirectorySyncScheduleResult ldapDirectorySyncScheduleResult);
}
