/*
 * Group "sync now" preprocessing that aims the query at only the groups the caller selected. It
 * still runs the base group config build, including its directory lookups and its updates to the
 * identity collection. It then replaces both group identifier sets with the selected DNs. Its user
 * config omits user container DNs and identity user info.
 */
package com.vmware.vidm.dirsynclib.sync.directory.preprocess;

import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.exception.OperationException;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;
import com.vmware.vidm.dirsynclib.model.directorysync.config.GroupQueryConfig;
import com.vmware.vidm.dirsynclib.model.directorysync.config.UserQueryConfig;
import com.vmware.vidm.dirsynclib.model.syncprofile.DirectorySyncProfileDto;
import com.vmware.vidm.usergroup.model.broker.connector.IdentityCollection;

import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class GroupSyncNowConfigPreProcessor extends AbstractSyncConfigPreProcessor {

    @Override
    public GroupQueryConfig fetchGroupQueryConfig(@Nonnull final AbstractDirectoryConfiguration directoryConfiguration,
                                                  @Nonnull final IdentityCollection identityCollection,
                                                  @Nonnull final List<AttributeMapping> attributeMappings,
                                                  @Nullable List<String> selectedGroupDNs)
            throws DirectoryConnectionException, QueryException, AuthenticationException {

        GroupQueryConfig groupQueryConfig = super.fetchGroupQueryConfig(directoryConfiguration, identityCollection,
                attributeMappings, selectedGroupDNs);
        // Both sets become exact-case HashSets of the selected DNs, so DNs differing only in case
        // stay separate here, unlike the base's case-insensitive sets. A later
        // updateDeferredGroupSyncParam call copying groups-only into members-only leaves the
        // result unchanged, since both sets already hold the same DNs.
        groupQueryConfig.setGroupIdentifiersToFetchGroupsOnly(new HashSet<>(selectedGroupDNs));
        groupQueryConfig.setGroupIdentifiersToFetchMembersOnly(new HashSet<>(selectedGroupDNs));
        return groupQueryConfig;
    }

    /**
     * Only the exclude filters and attribute mappings are kept. Without container DNs or identity
     * user info, this user query carries no list of users to fetch.
     */
    @Override
    protected UserQueryConfig getUserQueryConfig(DirectorySyncProfileDto directorySyncProfile, List<AttributeMapping> attributeMappings) throws OperationException {

        UserQueryConfig userQueryConfig = new UserQueryConfig();
        userQueryConfig.getExcludeUserFilters().addAll(createUserObjectFilters(directorySyncProfile.getUserFilters()));
        userQueryConfig.getUserAttributeMappings().addAll(attributeMappings);
        return userQueryConfig;
    }

}
