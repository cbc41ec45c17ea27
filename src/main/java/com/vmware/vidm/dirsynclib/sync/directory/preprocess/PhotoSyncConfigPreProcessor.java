/*
 * Builds the query configuration for a photo-only directory sync. preprocessDirectorySyncConfig
 * loads the tenant's sync profile and attribute mappings through directorySyncConfigFetcher and
 * builds the full user mapping list with the inherited helpers. It then replaces the user query's
 * mappings with a three-entry list made by createPhotoSyncUserAttributeMappings. Group
 * configuration, the deferred group sync settings and the final DirectorySyncQueryConfig come from
 * the base class methods, so this path differs from a regular sync only in which user attributes
 * are queried.
 */
package com.vmware.vidm.dirsynclib.sync.directory.preprocess;

import com.vmware.horizon.connector.management.model.syncprofile.PhotoSyncSchedule;
import com.vmware.horizon.connector.mvc.Const;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.exception.OperationException;
import com.vmware.vidm.dirsynclib.model.LdapUserAttributeMappingList;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.directorysync.config.GroupQueryConfig;
import com.vmware.vidm.dirsynclib.model.directorysync.config.UserQueryConfig;
import com.vmware.vidm.dirsynclib.model.syncprofile.DirectorySyncProfileDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PhotoSyncConfigPreProcessor extends AbstractSyncConfigPreProcessor {
    private static final Logger logger = LoggerFactory
            .getLogger(PhotoSyncConfigPreProcessor.class);

    @Override
    public DirectorySyncQueryConfig preprocessDirectorySyncConfig(
            @Nonnull String tenantId,
            @Nonnull DirectoryConfiguration directoryConfiguration,
            @Nonnull List<String> selectedDomains,
            @Nullable List<String> selectedGroupDNs) throws OperationException,
            DirectoryConnectionException, QueryException,
            AuthenticationException {
        UUID directoryId = directoryConfiguration.getDirectoryConfiguration()
                .getDirectoryConfigId();
        // The profile and the mappings are both keyed by tenant and by the directory id read
        // above. The profile later supplies the identity info for group configuration and the
        // safeguards for the result.
        DirectorySyncProfileDto directorySyncProfile = directorySyncConfigFetcher
                .getDirectorySyncProfile(tenantId, directoryId);
        LdapUserAttributeMappingList ldapUserAttributeMappingList = directorySyncConfigFetcher
                .getUserAttributeMappings(tenantId, directoryId);
        List<AttributeMapping> userAttributeMappings = createUserAttributeMappings(
                tenantId, directoryId, directoryConfiguration
                        .getDirectoryConfiguration()
                        .getUserSearchAttribute(), ldapUserAttributeMappingList);
        UserQueryConfig userQueryConfig = getUserQueryConfig(directorySyncProfile, userAttributeMappings);

        // Photo sync only needs the user name, the photo and its checksum
        userQueryConfig.setUserAttributeMappings(createPhotoSyncUserAttributeMappings(tenantId, directoryId, userAttributeMappings));
        // Group configuration receives the full userAttributeMappings list, not the three-entry
        // photo list. setUserAttributeMappings above was given a newly built list, so this one is
        // still complete.
        GroupQueryConfig groupQueryConfig = fetchGroupQueryConfig(directoryConfiguration
                .getDirectoryConfiguration(), directorySyncProfile
                .getIdentityInfo(), userAttributeMappings, selectedGroupDNs);

        // This takes the group config built just above, so it must run after fetchGroupQueryConfig
        // and before the config is packed into the result.
        updateDeferredGroupSyncParam(tenantId, groupQueryConfig);
        logger.debug("Finished pre-processing photo sync config");
        return getDirectorySyncQueryConfig(selectedDomains,
                userQueryConfig,
                groupQueryConfig,
                directorySyncProfile.getSafeguards());
    }

    /**
     * Returns three mappings in this order: the existing mapping whose target is userName, a
     * mapping from the photo attribute set in the tenant's photo sync schedule to thumbnailPhoto,
     * and a checksum mapping whose source and target are both userPhotoChecksum. The userName
     * entry is the same object as in the input list, not a copy.
     */
    private List<AttributeMapping> createPhotoSyncUserAttributeMappings(String tenantId, UUID directoryId, List<AttributeMapping> existingUserAttributeMappings) {
        List<AttributeMapping> photoSyncAttributeMappings = new ArrayList<>();
        PhotoSyncSchedule photoSyncSchedule = directorySyncConfigFetcher
                .getPhotoSyncSchedule(tenantId, directoryId);
        AttributeMapping userNameMapping = getUsernameMapping(existingUserAttributeMappings);
        AttributeMapping thumbnailPhotoAttributeMapping = new AttributeMapping(photoSyncSchedule.getPhotoAttribute(),
                Const.DefaultAttributeNamesInAd.thumbnailPhoto.name());
        AttributeMapping photoCheckSumAttributeMapping = new AttributeMapping(Const.DefaultExtendedAttributeNamesInService.userPhotoChecksum.name(),
                Const.DefaultExtendedAttributeNamesInService.userPhotoChecksum.name());
        photoSyncAttributeMappings.add(userNameMapping);
        photoSyncAttributeMappings.add(thumbnailPhotoAttributeMapping);
        photoSyncAttributeMappings.add(photoCheckSumAttributeMapping);
        return photoSyncAttributeMappings;
    }

    /**
     * Scans the list in order and returns the first mapping whose target equals the userName
     * constant, or null when no mapping has that target.
     */
    private AttributeMapping getUsernameMapping(List<AttributeMapping> attributeMappings) {
        for (AttributeMapping attributeMapping : attributeMappings) {
            if (attributeMapping.getTargetAttribute().equals(Const.DefaultAttributeNamesInService.userName.name())) {
                return attributeMapping;
            }
        }
        return null;
    }
}
