/*
 * Spring component that completes the batched fetch with a SID-based lookup. Each batch is passed
 * to LdapUserGroupServiceImplForSid and runs on the executor that the thread factory returns for
 * its domain.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.data.fetchers;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapUserGroupServiceImplForSid;
import com.vmware.vidm.dirsynclib.sync.utils.SyncExecutorThreadFactory;

import java.util.List;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BatchedUserGroupDataFetcherForObjectSids implements
        BatchedUserGroupDataFetcher {
    
    /**
     * Identifiers per directory query; falls back to 500 when the property is unset, and must be
     * at least 1 because batches are made with Guava's partition.
     */
    @Value("${dirsynclib.directory.pull.object.batch.size:500}")
    private int directoryObjectBatchSize;
    
    /**
     * Field-injected by Spring, like the service below, so the methods need the container-managed
     * instance.
     */
    @Autowired
    private SyncExecutorThreadFactory syncTaskExecutorFactory;
    
    @Autowired
    private LdapUserGroupServiceImplForSid ldapUserGroupServiceImplForSid;
    
    @Override
    public Executor getSyncTaskExecutor(final String domainName) {
        return syncTaskExecutorFactory.getSyncExecutorForDomain(domainName);
    }
    
    @Override
    public List<LdapObject> getUsersAndGroupsFromDirectory(String domainDn,
            List<String> userGroupSidsBatch,
            DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        // The service takes the configuration before the batch, unlike this method's parameter
        // order.
        return ldapUserGroupServiceImplForSid.getUserGroupsForIdentifiers(domainDn, directoryConfiguration,
                userGroupSidsBatch);
    }
    
    @Override
    public int getBatchSizeForDirectoryObject() {
        return directoryObjectBatchSize;
    }
}
