/*
 * Active Directory handler. It names groups by sAMAccountName, uses the configured user search
 * attribute as the uid, derives the user domain from canonicalName and looks groups up through the
 * injected LdapGroupService.
 */
package com.vmware.vidm.dirsynclib.sync.directory.preprocess.data;

import com.vmware.horizon.connector.mvc.Const;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapGroupService;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActiveDirectorySyncConfigurationDataHandler extends AbstractDirectorySyncConfigurationDataHandler {

    @Autowired
    private LdapGroupService adGroupService;

    @Override
    public String getSamAccountName(AbstractDirectoryConfiguration directoryConfiguration, LdapGroup ldapGroup) {
        Set<String> samAccountNames =
                ldapGroup.getAttribute(Const.DefaultAttributeNamesInAd.sAMAccountName.name());
        String samAccountName = null;
        if (!samAccountNames.isEmpty()) {
            samAccountName = samAccountNames.iterator().next();
        }
        return samAccountName;
    }

    /**
     * Unlike the OpenLDAP handler, this needs no cast, because the user search attribute is
     * available on the base configuration type.
     */
    public String getUidAttribute(AbstractDirectoryConfiguration directoryConfiguration) {
        return directoryConfiguration.getUserSearchAttribute();
    }

    /**
     * Adds two mappings in order: canonicalName to domain, flagged multi-valued, then
     * distinguishedName to itself. The domain source is fixed here, so domainSrcAttributeMapping
     * is not read.
     */
    public void addDirectorySpecificAttributeMappings(
            AbstractDirectoryConfiguration directoryConfiguration,
            List<AttributeMapping> userAttributeMappings,
            String domainSrcAttributeMapping) {
        AttributeMapping domainMapping =
                new AttributeMapping(Const.DefaultAttributeNamesInAd.canonicalName.name(),
                        Const.GroupAttributeNames.domain.name());
        domainMapping.setMultiValued(true);
        userAttributeMappings.add(domainMapping);

        AttributeMapping dnMapping =
                new AttributeMapping(Const.GroupAttributeNames.distinguishedName.name(),
                        Const.GroupAttributeNames.distinguishedName.name());
        userAttributeMappings.add(dnMapping);
    }

    /**
     * Queries each DN separately and concatenates the results in DN order, without removing
     * duplicates. An empty DN list gives an empty result.
     */
    public List<LdapGroup> fetchLdapGroupsFromAD(
            List<String> groupDns,
            DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException,
            QueryException,
            AuthenticationException {
        List<LdapGroup> ldapGroups = new ArrayList<>();
        for (String groupDn : groupDns) {
            ldapGroups.addAll(adGroupService
                    .getGroups(groupDn, Integer.MAX_VALUE, directoryConfiguration));
        }
        return ldapGroups;
    }
}
