package com.vmware.vidm.usergroup.service.broker.connector;

import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncSchedule;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Contains methods that operate on {@link LdapDirectorySyncProfile}
 * and {@link LdapDirectorySyncProfileResult}.
 */
public interface LdapDirectorySyncProfileService {

    /**
     * Gets a {@link LdapDirectorySyncProfile}.
     *
     * @param tenantId              the tenant id
     * @param directoryConfigId     the ldap directory config id
     * @return                      a future containing an {@link Optional} {@link LdapDirectorySyncProfile}
     */
    CompletableFuture<Optional<LdapDirectorySyncProfile>> getByDirectoryUuid(String tenantId, UUID directoryConfigId);

    /**
     * Updates a {@link LdapDirectorySyncProfile}.
     *
     * @param ldapDirectorySyncProfile          the {@link LdapDirectorySyncProfile} to update
     * @return                                  a future containing the updated {@link LdapDirectorySyncProfile}
     */
    CompletableFuture<LdapDirectorySyncProfile> update(LdapDirectorySyncProfile ldapDirectorySyncProfile);

    /**
     * Gets a {@link Pair} containing a {@link LdapDirectorySyncProfile} and a {@link LdapSyncSchedule}
     *
     * @param tenantId          the tenant id
     * @param directoryConfigId the ldap directory config id
     * @return                  a future containing a {@link LdapDirectorySyncProfile} and a {@link LdapSyncSchedule}
     */
    CompletableFuture<Pair<LdapDirectorySyncProfile, LdapSyncSchedule>> getLdapDirectorySyncProfileToLdapSyncSchedule(String tenantId, UUID directoryConfigId);

    /**
     * Retrieves the directory sync profile result for the given tenant id and directory config id
     * @param tenantId              tenant id
     * @param directoryConfigId     directory configuration id
     * @return                      future containing directory sync profile result
     */
    CompletableFuture<LdapDirectorySyncProfileResult> getDirectorySyncProfileByDirectoryConfigId(String tenantId, UUID directoryConfigId);

    /**
     * Update {@link LdapDirectorySyncProfile} based on the information of {@link LdapDirectorySyncProfileResult}.
     *
     * @param ldapDirectorySyncProfileResult    the {@link LdapDirectorySyncProfileResult} to obtain the update information from
     * @param tenantId                          the tenant id
     * @param directoryConfigId                 the ldap directory config id
     * @return                                  a future containing the updated {@link LdapDirectorySyncProfileResult}
     */
    CompletableFuture<LdapDirectorySyncProfileResult> updateSyncProfile(LdapDirectorySyncProfileResult ldapDirectorySyncProfileResult,
                                                                        String tenantId,
                                                                        UUID directoryConfigId);
}
