/*
 * Declares the one asynchronous group lookup: an LdapGroupQuery goes in and the future completes
 * with an LdapGroupsResult.
 */
package com.vmware.vidm.usergroup.service.broker.connector.group;

import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupQuery;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupsResult;

import java.util.concurrent.CompletableFuture;

public interface LdapGroupService {
    CompletableFuture<LdapGroupsResult> getGroups(LdapGroupQuery ldapGroupQuery);
}
