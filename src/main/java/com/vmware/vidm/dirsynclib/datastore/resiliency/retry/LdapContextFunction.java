/*
 * Callback shape for opening a wrapped JNDI LDAP context from a configuration. DcLookupRetry
 * retries it once after a DirectoryConnectionException, reporting that same configuration's
 * domains as failed.
 */
package com.vmware.vidm.dirsynclib.datastore.resiliency.retry;

import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.UnexpectedDataException;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi.JndiQueryManager;

@FunctionalInterface
public interface LdapContextFunction {
    JndiQueryManager.WrappedLdapContext apply(AbstractLdapConfiguration  abstractLdapConfiguration) throws DirectoryConnectionException,
        AuthenticationException, UnexpectedDataException;
}
