/*
 * OpenLDAP handler. Its methods that read OpenLDAP-specific settings cast the configuration to
 * OpenLdapDirectoryConfiguration, so they rely on the factory handing this handler only such
 * configurations. Group names and the uid come from configured attributes, and the domain mapping
 * is optional.
 */
package com.vmware.vidm.dirsynclib.sync.directory.preprocess.data;

import com.vmware.horizon.connector.mvc.Const;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapGroupService;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapDirectorySyncConfigurationDataHandler extends AbstractDirectorySyncConfigurationDataHandler {

    @Autowired
    private LdapGroupService openLdapGroupService;

    /**
     * Reads the attribute whose name is the configured groups filter query value; if that yields
     * no values, it retries with the attribute named by getUidAttribute. The first value found is
     * returned, or null when both are empty. For example, no values under the first name but one
     * under the second returns that value.
     */
    public String getSamAccountName(AbstractDirectoryConfiguration directoryConfiguration, LdapGroup ldapGroup) {
        String samAccountName = null;

        Set<String> names = ldapGroup.getAttribute(((OpenLdapDirectoryConfiguration) directoryConfiguration)
                .getGroupsFilterQuery());
        if (names.isEmpty()) {
            names =  ldapGroup.getAttribute(getUidAttribute(directoryConfiguration));
        }

        if (!names.isEmpty()) {
            samAccountName = names.iterator().next();
        }

        return samAccountName;
    }

    /**
     * Uses the directory's search group attribute, rather than the user search attribute that the
     * Active Directory handler returns.
     */
    public String getUidAttribute(AbstractDirectoryConfiguration directoryConfiguration) {
        return ((OpenLdapDirectoryConfiguration) directoryConfiguration).getDirectorySearchGroupAttribute();
    }

    /**
     * Always adds the distinguishedName mapping first. The multi-valued domain mapping is added
     * only when domainSrcAttributeMapping is not blank, so null, empty or whitespace-only input
     * leaves users without a domain mapping.
     */
    public void addDirectorySpecificAttributeMappings(
            AbstractDirectoryConfiguration directoryConfiguration,
            List<AttributeMapping> userAttributeMappings,
            String domainSrcAttributeMapping) {
        AttributeMapping dnMapping =
                new AttributeMapping(LdapObject.DefaultFields.distinguishedName.name(),
                        Const.GroupAttributeNames.distinguishedName.name());
        userAttributeMappings.add(dnMapping);
        if (StringUtils.isNotBlank(domainSrcAttributeMapping)) {
            AttributeMapping domainMapping =
                    new AttributeMapping(domainSrcAttributeMapping,
                            Const.GroupAttributeNames.domain.name());
            domainMapping.setMultiValued(true);
            userAttributeMappings.add(domainMapping);
        }

    }

    /**
     * Uses the same per-DN loop as the Active Directory handler, but through the OpenLDAP group
     * service. Results are concatenated in DN order without removing duplicates.
     */
    public List<LdapGroup> fetchLdapGroupsFromAD(
            List<String> groupDns,
            DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException,
            QueryException,
            AuthenticationException {
        List<LdapGroup> ldapGroups = new ArrayList<>();
        for (String groupDn : groupDns) {
            ldapGroups.addAll(openLdapGroupService
                    .getGroups(groupDn, Integer.MAX_VALUE, directoryConfiguration));
        }
        return ldapGroups;
    }

}
