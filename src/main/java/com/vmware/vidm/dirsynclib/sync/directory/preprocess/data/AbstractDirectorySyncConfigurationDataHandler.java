/*
 * Shared base for the per-directory-type handlers that read group data and add user attribute
 * mappings during sync config preprocessing. Subclasses supply the four abstract hooks: group
 * naming, the uid attribute, extra attribute mappings and the group lookup itself. Both concrete
 * methods first convert the model configuration into the datastore DirectoryConfiguration with the
 * injected transformer. They then call the subclass fetchLdapGroupsFromAD, and either hand the
 * groups to the preprocessing helper or wrap them as mapped group data.
 */
package com.vmware.vidm.dirsynclib.sync.directory.preprocess.data;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.DirectorySyncConfigPreProcessingHelper;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.DirectoryConfigurationTransformerUtil;
import com.vmware.vidm.usergroup.model.broker.connector.IdentityCollection;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroup;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDirectorySyncConfigurationDataHandler {

    @Autowired
    private DirectorySyncConfigPreProcessingHelper directorySyncConfigPreProcessingHelper;

    @Autowired
    private DirectoryConfigurationTransformerUtil directoryConfigurationTransformerUtil;

    /**
     * In the shown implementations this returns the first value of a group attribute, or null when
     * that attribute has no values.
     */
    abstract public String getSamAccountName(AbstractDirectoryConfiguration directoryConfiguration, LdapGroup ldapGroup);

    abstract public String getUidAttribute(AbstractDirectoryConfiguration directoryConfiguration);

    /**
     * Implementations append to the caller's list in place and differ in whether
     * domainSrcAttributeMapping is used.
     */
    abstract public void addDirectorySpecificAttributeMappings(
            AbstractDirectoryConfiguration directoryConfiguration,
            List<AttributeMapping> userAttributeMappings,
            String domainSrcAttributeMapping);

    abstract public List<LdapGroup> fetchLdapGroupsFromAD(
            List<String> groupDns,
            DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException,
            QueryException,
            AuthenticationException;

    /**
     * Fetches groups for every DN from identityCollection.getAllGroupsSelectedGroupDns and returns
     * whatever map the helper builds from those groups, the configuration and the identity
     * collection.
     */
    public Map<String, String> getMappedGroupsFromAD(
            AbstractDirectoryConfiguration directoryConfiguration,
            IdentityCollection identityCollection) throws DirectoryConnectionException,
            QueryException,
            AuthenticationException {
        DirectoryConfiguration directoryConfigurationDataStore =
                directoryConfigurationTransformerUtil.getDirectoryConfig(
                        directoryConfiguration);
        // fetch all details of the group from AD
        List<LdapGroup> ldapGroups =
                fetchLdapGroupsFromAD(identityCollection.getAllGroupsSelectedGroupDns(),
                        directoryConfigurationDataStore);
        return directorySyncConfigPreProcessingHelper
                .getDnToGroupNameForMappedGroups(directoryConfiguration, ldapGroups,
                        identityCollection);

    }

    /**
     * Builds one LdapMappedGroupData for each group found under the given DNs. Every entry records
     * the group's unique id, DN and external id together with the first DN of selectedAllGroupDns,
     * whichever DN the group was found under: with DNs [A, B], groups from both get A. With an
     * empty DN list the shown subclasses fetch nothing, so the loop never runs and get(0) is not
     * reached.
     */
    public List<LdapMappedGroupData> getMappedGroupsDataListFromLdap(
            AbstractDirectoryConfiguration directoryConfiguration,
            List<String> selectedAllGroupDns)
            throws DirectoryConnectionException,
            QueryException,
            AuthenticationException {
        DirectoryConfiguration directoryConfigurationDataStore =
                directoryConfigurationTransformerUtil.getDirectoryConfig(
                        directoryConfiguration);
        // fetch all details of the group from AD
        List<LdapGroup> ldapGroups = fetchLdapGroupsFromAD(selectedAllGroupDns, directoryConfigurationDataStore);
        List<LdapMappedGroupData> mappedGroupDataList = new ArrayList<>();
        for (LdapGroup ldapGroup : ldapGroups) {
            LdapMappedGroup ldapMappedGroup = new LdapMappedGroup(ldapGroup.getUniqueId(),
                    ldapGroup.getDistinguishedName(),
                    ldapGroup.getExternalId(), selectedAllGroupDns.get(0));
            LdapMappedGroupData mappedGroupData = new LdapMappedGroupData();
            mappedGroupData.setMappedGroup(ldapMappedGroup);
            mappedGroupDataList.add(mappedGroupData);
        }
        return mappedGroupDataList;
    }
}
