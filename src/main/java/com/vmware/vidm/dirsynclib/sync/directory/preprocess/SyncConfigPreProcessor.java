package com.vmware.vidm.dirsynclib.sync.directory.preprocess;

import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.exception.OperationException;
import com.vmware.vidm.dirsynclib.model.LdapUserAttributeMappingList;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.directorysync.config.GroupQueryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.IdentityCollection;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This object pre-processes directory configuration data for use by the directory data sync engine
 */
public interface SyncConfigPreProcessor {

    /**
     * This method converts a Connector DirectoryConfiguration object into a DirectorySyncConfig object which can be
     * consumed by the directory data sync library
     */
    DirectorySyncQueryConfig preprocessDirectorySyncConfig(
            @Nonnull String tenantId,
            @Nonnull DirectoryConfiguration directoryConfiguration,
            @Nonnull List<String> selectedDomains,
            @Nullable List<String> selectedGroupDNs) throws OperationException,
            DirectoryConnectionException, QueryException,
            AuthenticationException;

    /**
     * This method extracts all sync config parameters relating to group sync
     */
    GroupQueryConfig fetchGroupQueryConfig(
            @Nonnull AbstractDirectoryConfiguration directoryConfiguration,
            @Nonnull IdentityCollection identityCollection,
            @Nonnull List<AttributeMapping> userAttributeMappings,
            @Nullable List<String> selectedGroupDNs)
            throws DirectoryConnectionException, QueryException,
            AuthenticationException;

    /**
     * Builds the user attribute mapping list for one directory. preprocessDirectorySyncConfig
     * passes the result both to the user query config and to fetchGroupQueryConfig.
     */
    List<AttributeMapping> createUserAttributeMappings(
            @Nonnull String tenantId,
            @Nonnull UUID directoryId,
            @Nonnull String userSearchAttribute,
            @Nonnull LdapUserAttributeMappingList ldapUserAttributeMappingList);
}
