/*
 * Supplies the OpenLDAP-specific inputs for a batched user and group fetch: an executor for a
 * domain, the batch size, and the directory objects for a list of identifiers. Each method hands
 * straight off to one injected collaborator or to the configured property. The class keeps no
 * state beyond those three injected fields, so calls can come in any order.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.data.fetchers.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.service.impl.openldap.OpenLdapUserGroupServiceImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.data.fetchers.BatchedUserGroupDataFetcher;
import com.vmware.vidm.dirsynclib.sync.utils.SyncExecutorThreadFactory;

import java.util.List;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Call this to get OpenLDAP users and groups for a given batch
 */
@Component
public class BatchedUserGroupDataFetcherForOpenLdap implements BatchedUserGroupDataFetcher {

    /**
     * Filled from the property at injection time, falling back to 500 when the property is absent;
     * getBatchSizeForDirectoryObject returns exactly this number.
     */
    @Value("${dirsynclib.directory.pull.object.batch.size:500}")
    private int directoryObjectBatchSize;

    @Autowired
    private SyncExecutorThreadFactory syncTaskExecutorFactory;

    @Autowired
    private OpenLdapUserGroupServiceImpl openLdapUserGroupService;

    @Override
    public Executor getSyncTaskExecutor(final String domainName) {
        // Which executor comes back is decided entirely by the factory, keyed only by the domain
        // name passed in.
        return syncTaskExecutorFactory.getSyncExecutorForDomain(domainName);
    }

    @Override
    public List<LdapObject> getUsersAndGroupsFromDirectory(final String domainDn, final List<String>
            userGroupIdentifiers, final DirectoryConfiguration directoryConfiguration) throws DirectoryConnectionException, QueryException, AuthenticationException {
        // The service takes the configuration before the identifier list, so the parameters are
        // reordered here; any connection, query or authentication exception from the service
        // reaches the caller unchanged.
        return openLdapUserGroupService.getUserGroupsForIdentifiers(domainDn, directoryConfiguration,
                userGroupIdentifiers);
    }

    @Override
    public int getBatchSizeForDirectoryObject() {
        return directoryObjectBatchSize;
    }
}
