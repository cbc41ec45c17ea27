/*
 * Spring component that runs the shared single-user lookup against OpenLdapDynamicUserServiceImpl.
 * Its getLdapUser casts the configuration to LdapConfigurable and delegates to the base class,
 * which requires exactly one matching user.
 */
package com.vmware.vidm.dirsynclib.authentication;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.service.impl.openldap.OpenLdapDynamicUserServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicUserService;

import org.springframework.stereotype.Component;

@Component
public class UserQueryServiceForOpenLdapImpl extends AbstractUserQueryService {
    /**
     * Backend for every search the base class runs, including the second search made when a
     * non-global-catalog lookup is ambiguous.
     */
    private final OpenLdapDynamicUserServiceImpl openLdapDynamicUserService;

    public UserQueryServiceForOpenLdapImpl(
            final OpenLdapDynamicUserServiceImpl openLdapDynamicUserService
    ) {
        this.openLdapDynamicUserService = openLdapDynamicUserService;
    }

    @Override
    LdapDynamicUserService getDynamicUserService() {
        return openLdapDynamicUserService;
    }

    public LdapUser getLdapUser(
            final DirectoryConfiguration directoryConfiguration,
            final String username
    ) throws AuthenticationException, DirectoryConnectionException {
        // A configuration that does not implement LdapConfigurable fails here with
        // ClassCastException before any directory call is made.
        return fetchUserByGivenAttribute(
                (LdapConfigurable) directoryConfiguration, username
        );
    }
}
