/*
 * Callback shape for a password-change operation that DcLookupRetry can run up to twice. Its
 * declared exceptions let the retry catch domain-controller, initialization and change-password
 * failures while passing the others through.
 */
package com.vmware.vidm.dirsynclib.datastore.resiliency.retry;

import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.exception.DomainControllerNotFoundException;
import com.vmware.vidm.dirsynclib.exception.NotInitializedException;

import javax.naming.NamingException;

import org.apache.directory.server.kerberos.changepwd.exceptions.ChangePasswordException;

@FunctionalInterface
public interface ChangePasswordFunction<T,R> {
    R apply(T  userPasswordInfo) throws DomainControllerNotFoundException, NotInitializedException, ChangePasswordException, AuthenticationException,
            NamingException, DirectoryConnectionException;
}
