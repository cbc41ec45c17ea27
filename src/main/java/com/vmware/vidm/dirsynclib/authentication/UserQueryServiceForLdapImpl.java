/*
 * Spring component that runs the shared single-user lookup against LdapDynamicUserServiceImpl.
 * getLdapUser takes a generic directory configuration and a username, treats the configuration as
 * LDAP settings and returns exactly one match or throws.
 */
package com.vmware.vidm.dirsynclib.authentication;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapDynamicUserServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicUserService;

import org.springframework.stereotype.Component;

@Component
public class UserQueryServiceForLdapImpl extends AbstractUserQueryService {
    /**
     * Injected through the constructor and handed to the base class on every search via
     * getDynamicUserService.
     */
    private final LdapDynamicUserServiceImpl ldapDynamicUserService;

    public UserQueryServiceForLdapImpl(
            final LdapDynamicUserServiceImpl ldapDynamicUserService
    ) {
        this.ldapDynamicUserService = ldapDynamicUserService;
    }

    @Override
    LdapDynamicUserService getDynamicUserService() {
        return ldapDynamicUserService;
    }

    public LdapUser getLdapUser(
            final DirectoryConfiguration directoryConfiguration,
            final String username
    ) throws AuthenticationException, DirectoryConnectionException {
        // The cast throws ClassCastException if the given configuration does not implement
        // LdapConfigurable. The username is used as-is as the search string, so any "@" splitting
        // happens in the base class.
        return fetchUserByGivenAttribute(
                (LdapConfigurable) directoryConfiguration, username
        );
    }
}
