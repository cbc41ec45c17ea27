/*
 * Reads the OpenLDAP groups picked by the sync query config and adds them to the sync accumulator
 * in canonical form. doAction files every selected group identifier under one domain DN taken from
 * the configured base DN, passes that map to the inherited async fetch, and then runs the fetched
 * LdapGroup list through the OpenLDAP group transformer. The two getter overrides give the
 * abstract base its group service and transformer. The directory configuration is cast to both
 * LdapConfigurable and OpenLdapConfigurable, so it must implement both.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.service.impl.openldap.OpenLdapDynamicGroupServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.AbstractGroupAccumulatorAction;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalOpenLdapGroupTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapGroupAccumulatorActionImpl extends AbstractGroupAccumulatorAction {
    @Autowired
    private CanonicalOpenLdapGroupTransformer canonicalGroupTransformer;

    @Autowired
    private OpenLdapDynamicGroupServiceImpl ldapGroupService;

    @Override
    protected LdapDynamicGroupService getGroupService() {
        return ldapGroupService;
    }

    @Override
    protected CanonicalObjectTransformer<LdapGroup, Group> getCanonicalGroupTransformer() {
        return canonicalGroupTransformer;
    }

    @Override
    public void doAction(
            DirectorySyncQueryConfig directorySyncQueryConfig,
            DirectoryConfiguration directoryConfiguration,
            SyncDataAccumulator resultAccumulator) {

        // Only one domain is searched: the domain part of the base DN becomes the single key of
        // the map, so every identifier goes through one search base.
        String domainDn = LdapUtils.getDomainAsDnFromDn(((LdapConfigurable)directoryConfiguration).getBaseDN());
        Map<String, List<String>> domainDnToGroupIdentifiers = new HashMap<>();
        domainDnToGroupIdentifiers.put(domainDn, getGroupIdentifiers(directorySyncQueryConfig, directoryConfiguration));
        // The map holds exactly one entry, so the async fetch gets one list of identifiers to
        // resolve under this domain DN.
        List<LdapGroup> allGroupsFromDirectory = fetchGroupsFromDirectoryAsync(domainDnToGroupIdentifiers, directoryConfiguration);
        List<Group> allGroupsToSync = getCanonicalGroupTransformer().transform(allGroupsFromDirectory, directoryConfiguration);
        resultAccumulator.accumulateGroups(allGroupsToSync);
    }

    /**
     * Builds the list of identifiers for the fetch, one per requested group and in the same order.
     * When the group search attribute is a DN attribute, the configured identifiers are already
     * DNs and are copied as they are. Otherwise each one is swapped for its value in the query
     * config's DN-to-mapped-group-name map, so the fetch searches by the configured search
     * attribute.
     */
    private List<String> getGroupIdentifiers(DirectorySyncQueryConfig directorySyncQueryConfig, DirectoryConfiguration directoryConfiguration) {
        List<String> uniqueIdentifiers = new ArrayList<>();
        OpenLdapConfigurable openLdapConfigurable = (OpenLdapConfigurable) directoryConfiguration;
        String groupIdentifierKey = openLdapConfigurable.getGroupSearchAttribute();
        boolean isGroupIdentifierADnAttribute = isGroupIdentifierADnAttribute(
                groupIdentifierKey,
                openLdapConfigurable.getDistinguishedNameAttribute(),
                LdapObject.DefaultFields.distinguishedName.name()
        );
        for (String groupIdentifier : directorySyncQueryConfig.getGroupQueryConfig().getGroupIdentifiersToFetchGroupsOnly()) {
            if(isGroupIdentifierADnAttribute) {
                uniqueIdentifiers.add(groupIdentifier);
            } else {
                uniqueIdentifiers.add(directorySyncQueryConfig.getGroupQueryConfig().getDistinguishedNameToMappedGroupName().get(groupIdentifier));
            }
        }
        return uniqueIdentifiers;
    }

    /**
     * A null search attribute counts as a DN attribute. The comparison ignores case, so "DN"
     * matches a custom key of "dn", and the name of the default distinguishedName field also
     * matches.
     */
    private boolean isGroupIdentifierADnAttribute(String groupIdentifierKey, String customDnKey, String defaultDnKey){
        return groupIdentifierKey == null
                || groupIdentifierKey.equalsIgnoreCase(customDnKey)
                || groupIdentifierKey.equalsIgnoreCase(defaultDnKey);
    }
}
