/*
 * Plugs the complete-sync components into the inherited sync flow: each overridden hook hands back
 * one injected bean, so the group-sync config preprocessor, the complete LDAP fetcher and the
 * full-sync service-side fetcher are what the base class receives. The only decision made here is
 * which LDAP data processor to return, chosen by the requested execution method.
 */
package com.vmware.vidm.dirsynclib.sync;

import com.vmware.vidm.dirsynclib.sync.directory.LdapCanonicalDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.LdapDirectoryCompleteSyncDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.LdapDirectoryDataProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.GroupSyncConfigPreProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.SyncConfigPreProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.processors.LdapDirectoryCompleteBatchDiffSyncDataProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.processors.LdapDirectoryCompleteBatchSyncDataProcessor;
import com.vmware.vidm.dirsynclib.sync.service.FullSyncIdmServiceDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.service.IdmServiceCanonicalDirectoryDataFetcher;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FullDirectorySyncService extends AbstractDirectorySyncService {
    @Autowired
    private FullSyncIdmServiceDirectoryDataFetcher fullSyncIdmServiceDirectoryDataFetcher;

    /**
     * Same LDAP fetcher bean type that SelectedGroupsSyncService uses; the two services differ in
     * their preprocessor and service-side fetcher.
     */
    @Autowired
    private LdapDirectoryCompleteSyncDataFetcher ldapDirectoryCompleteSyncDataFetcher;

    @Autowired
    private GroupSyncConfigPreProcessor groupSyncConfigPreProcessor;

    @Autowired
    private LdapDirectoryCompleteBatchSyncDataProcessor ldapDirectoryCompleteBatchSyncDataProcessor;

    @Autowired
    private LdapDirectoryCompleteBatchDiffSyncDataProcessor ldapDirectoryCompleteBatchDiffSyncDataProcessor;

    @Override
    protected SyncConfigPreProcessor getSyncConfigPreProcessor() {
        return groupSyncConfigPreProcessor;
    }

    @Override
    protected LdapCanonicalDirectoryDataFetcher getLdapDirectoryDataFetcher() {
        return ldapDirectoryCompleteSyncDataFetcher;
    }

    @Override
    protected IdmServiceCanonicalDirectoryDataFetcher getIdmServiceDataFetcher() {
        return fullSyncIdmServiceDirectoryDataFetcher;
    }

    /**
     * Only BATCH_DIFF selects the diff processor. BATCH, FULL and null all fall through to the
     * plain complete batch processor, because equals is called on the constant and a null argument
     * simply yields false.
     */
    @Override
    protected LdapDirectoryDataProcessor processLdapDirectoryData(SyncExecutionMethod overrideSyncMethod) {
        if (SyncExecutionMethod.BATCH_DIFF.equals(overrideSyncMethod)) {
            return ldapDirectoryCompleteBatchDiffSyncDataProcessor;
        } else {
            return ldapDirectoryCompleteBatchSyncDataProcessor;
        }
    }


}
