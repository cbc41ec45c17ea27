/*
 * Routes a base DN existence check to a validator chosen by the kind of directory configuration.
 * Global catalog directories skip the check and report true. OpenLDAP configurations go to the
 * OpenLDAP validator, and every other kind goes to the generic LDAP validator. Both validators
 * arrive through the constructor and are held in final fields, so the class keeps no state between
 * calls.
 */
package com.vmware.vidm.dirsynclib.sync;

import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapBaseDnValidatorService;
import com.vmware.vidm.dirsynclib.datastore.service.impl.openldap.OpenLdapBaseDnValidatorService;
import com.vmware.vidm.dirsynclib.model.directoryconfig.GlobalCatalogDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BaseDnValidatorService {


    private final LdapBaseDnValidatorService ldapBaseDnValidatorService;

    private final OpenLdapBaseDnValidatorService openLdapBaseDnValidatorService;

    @Autowired
    public BaseDnValidatorService(LdapBaseDnValidatorService ldapBaseDnValidatorService,
                                  OpenLdapBaseDnValidatorService openLdapBaseDnValidatorService) {
        this.ldapBaseDnValidatorService = ldapBaseDnValidatorService;
        this.openLdapBaseDnValidatorService = openLdapBaseDnValidatorService;
    }

    /**
     * Validates if the Base DN is exists or not in the provided Directory Configuration
     *
     * @param directoryConfiguration Directory configuration with the base DN.
     * @return True if DN exists; always true for global catalog directories.
     */
    public Boolean baseDnExists(@Valid DirectoryConfiguration directoryConfiguration) {
        if (directoryConfiguration.getDirectoryConfiguration() instanceof GlobalCatalogDirectoryConfiguration) {
            return true;
        }

        if (directoryConfiguration.getDirectoryConfiguration() instanceof OpenLdapDirectoryConfiguration) {
            return openLdapBaseDnValidatorService.baseDnExists(directoryConfiguration);
        }
        // Any configuration that is neither global catalog nor OpenLDAP reaches the generic LDAP
        // validator, including a null inner configuration, because instanceof is false for null.
        return ldapBaseDnValidatorService.baseDnExists(directoryConfiguration);
    }

}
