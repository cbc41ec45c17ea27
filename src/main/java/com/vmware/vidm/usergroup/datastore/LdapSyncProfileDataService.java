/*
 * Declares a single asynchronous save for an LDAP sync profile, returning the saved profile
 * through the future.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncProfile;

import java.util.concurrent.CompletableFuture;

public interface LdapSyncProfileDataService {
    CompletableFuture<LdapSyncProfile> save(LdapSyncProfile syncProfiles);
}
