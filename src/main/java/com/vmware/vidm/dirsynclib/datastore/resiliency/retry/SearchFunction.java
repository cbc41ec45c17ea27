/*
 * Callback shape for a single LDAP search. DcLookupRetry retries it once on
 * DirectoryConnectionException, reporting the domains of the configuration inside the request.
 */
package com.vmware.vidm.dirsynclib.datastore.resiliency.retry;

import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.SizeExceedsException;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryRequest;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryResponse;

@FunctionalInterface
public interface SearchFunction {
    LdapQueryResponse apply(LdapQueryRequest  ldapQueryRequest) throws DirectoryConnectionException,
        AuthenticationException, SizeExceedsException;
}
