/*
 * Sets up the inherited sync flow to sync only groups a caller names. The group-sync-now
 * preprocessor and the selected-groups service-side fetcher are paired with the same complete LDAP
 * fetcher that full sync uses. Callers enter through sync, which passes the given group DNs on to
 * runSync.
 */
package com.vmware.vidm.dirsynclib.sync;

import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.directory.LdapCanonicalDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.LdapDirectoryCompleteSyncDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.LdapDirectoryDataProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.GroupSyncNowConfigPreProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.SyncConfigPreProcessor;
import com.vmware.vidm.dirsynclib.sync.service.IdmServiceCanonicalDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.service.SelectedGroupsSyncIdmServiceDirectoryDataFetcher;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SelectedGroupsSyncService extends AbstractDirectorySyncService {

    @Autowired
    private SelectedGroupsSyncIdmServiceDirectoryDataFetcher selectedGroupsSyncIdmServiceDirectoryDataFetcher;

    @Autowired
    private LdapDirectoryCompleteSyncDataFetcher ldapDirectoryCompleteSyncDataFetcher;

    @Autowired
    private GroupSyncNowConfigPreProcessor groupSyncNowConfigPreProcessor;

    @Override
    protected SyncConfigPreProcessor getSyncConfigPreProcessor() {
        return groupSyncNowConfigPreProcessor;
    }

    @Override
    protected LdapCanonicalDirectoryDataFetcher getLdapDirectoryDataFetcher() {
        return ldapDirectoryCompleteSyncDataFetcher;
    }

    @Override
    protected IdmServiceCanonicalDirectoryDataFetcher getIdmServiceDataFetcher() {
        return selectedGroupsSyncIdmServiceDirectoryDataFetcher;
    }

    /**
     * As in the photo service, no LDAP data processor is provided, and every call throws
     * UnsupportedOperationException.
     */
    @Override
    protected LdapDirectoryDataProcessor processLdapDirectoryData(SyncExecutionMethod syncExecutionMethod) {
        throw new UnsupportedOperationException();
    }

    /**
     * Safe-guards are always ignored here because true is hard-coded as runSync's ignoreSafeGuards
     * argument, whereas PhotoSyncService lets its caller decide. selectedGroupDns is forwarded
     * exactly as given, so handling of null or empty lists is left to runSync.
     */
    public void sync(String tenantId, DirectoryConfiguration directoryConfiguration, List<String> selectedGroupDns,
                     SyncExecution syncExecution) {
        runSync(tenantId, directoryConfiguration, true, selectedGroupDns, syncExecution);
    }
}
