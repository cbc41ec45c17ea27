/*
 * Callback shape for a paged search step: it takes a request with its current controls and returns
 * the response paired with controls. DcLookupRetry retries it once on
 * DirectoryConnectionException, using the configuration inside the left-hand request.
 */
package com.vmware.vidm.dirsynclib.datastore.resiliency.retry;

import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.SizeExceedsException;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryRequest;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryResponse;

import org.apache.commons.lang3.tuple.Pair;

@FunctionalInterface
public interface PagedSearchFunction {
    Pair<LdapQueryResponse, LdapContextControls> apply(Pair<LdapQueryRequest, LdapContextControls> ldapQueryRequestWithControls) throws DirectoryConnectionException,
        AuthenticationException, SizeExceedsException;
}
