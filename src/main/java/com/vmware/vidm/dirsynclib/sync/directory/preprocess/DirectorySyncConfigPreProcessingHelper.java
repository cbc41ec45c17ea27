/*
 * Builds group attribute mappings and DN-to-group-name maps for the sync preprocessors.
 * Directory-specific work goes to the handler that the data factory selects for the given
 * directory configuration. Spring injects the factory lazily, so it is resolved on first use
 * rather than when this component is created.
 */
package com.vmware.vidm.dirsynclib.sync.directory.preprocess;

import com.vmware.horizon.connector.mvc.Const;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.data.AbstractDirectorySyncConfigurationDataHandler;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.data.DirectorySyncConfigurationDataFactory;
import com.vmware.vidm.usergroup.model.broker.connector.IdentityCollection;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class DirectorySyncConfigPreProcessingHelper {

    @Autowired
    @Lazy
    private DirectorySyncConfigurationDataFactory directorySyncConfigurationDataFactory;

    private static final Logger logger = LoggerFactory.getLogger(DirectorySyncConfigPreProcessingHelper.class);

    /**
     * The groupName mapping is always first. The directory-specific handler then appends its own
     * mappings to the same list and receives the domain source attribute, which may be null.
     */
    public List<AttributeMapping> getGroupAttributeMappings(@Nonnull final AbstractDirectoryConfiguration directory, String domainSrcAttributeMapping) {

        List<AttributeMapping> result = new ArrayList<>();
        result.add(new AttributeMapping(Group.DefaultFields.groupName.name(), Const.GroupAttributeNames.groupName.name()));
        directorySyncConfigurationDataFactory.getDirectoryConfigMapper(directory).addDirectorySpecificAttributeMappings(directory, result, domainSrcAttributeMapping);
        return result;
    }

    /**
     * Collects DN-to-name pairs from the mapped group data of all given identity groups. When a DN
     * repeats, the first name is kept and a warning is logged; for example, DN X with names "A"
     * then "B" yields X -> A.
     */
    private Map<String, String> getExistingDnToGroupNameMap(
            @Nonnull final Collection<LdapIdentityGroup> ldapIdentityGroups) {
        return ldapIdentityGroups.stream()
                .map(LdapIdentityGroup::getMappedGroupData)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(
                        group -> group.getMappedGroup().getDn(),
                        group -> group.getMappedGroup().getGroupName(),
                        (existing, duplicate) -> {
                            logger.warn("Duplicate key encountered: Existing: {}, Duplicate: {}", existing, duplicate);
                            return existing;
                        }));
    }

    /**
     * Starts from the names already mapped in the identity collection, then adds every group read
     * from AD. A group whose exact DN is already present keeps its existing name; otherwise its
     * SAM account name from the handler is stored. Lookups here are case-sensitive.
     */
    public Map<String, String> getDnToGroupNameForMappedGroups(
            final AbstractDirectoryConfiguration directoryConfiguration,
            final List<LdapGroup> ldapGroupsFromAD, IdentityCollection identityCollection) {
        Map<String, String> mappedGroupsDnToGroupName = getExistingDnToGroupNameMap(identityCollection.getIdentityGroupInfo().values());

        for (LdapGroup dnGroup : ldapGroupsFromAD) {
            String groupName = mappedGroupsDnToGroupName.get(dnGroup.getGroupDn());
            // No entry for the group's DN, so fall back to the SAM account
            // name from the directory-specific handler.
            if (groupName == null) {
                groupName = getSamAccountName(dnGroup, directoryConfiguration);
            }
            mappedGroupsDnToGroupName.put(dnGroup.getGroupDn(), groupName);
        }
        return mappedGroupsDnToGroupName;
    }

    /**
     * Asks the handler chosen for this directory configuration for the group's SAM account name.
     */
    private String getSamAccountName(LdapGroup ldapGroup, final AbstractDirectoryConfiguration directoryConfiguration) {
        AbstractDirectorySyncConfigurationDataHandler directoryConfigurationDataHandler = directorySyncConfigurationDataFactory
                .getDirectoryConfigMapper(directoryConfiguration);
        return directoryConfigurationDataHandler.getSamAccountName(directoryConfiguration, ldapGroup);
    }
}
