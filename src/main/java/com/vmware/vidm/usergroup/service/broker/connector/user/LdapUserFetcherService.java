/*
 * Contract for looking up LDAP users that match a query, with the result delivered asynchronously.
 */
package com.vmware.vidm.usergroup.service.broker.connector.user;

import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserQuery;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUsersResult;

import java.util.concurrent.CompletableFuture;

public interface LdapUserFetcherService {

    CompletableFuture<LdapUsersResult> getUsers(LdapUserQuery ldapUserQuery);

}
