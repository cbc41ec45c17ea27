/*
 * Callback shape for obtaining a Kerberos Subject from a UPN and password. DcLookupRetry retries
 * it when it throws DirectoryConnectionException.
 */
package com.vmware.vidm.dirsynclib.datastore.resiliency.retry;

import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;

import javax.security.auth.Subject;

@FunctionalInterface
public interface KerberosAuthSubjectFunction {
    Subject apply(String upnName, String password) throws DirectoryConnectionException,
        AuthenticationException;
}
