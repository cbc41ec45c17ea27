/*
 * Sets up the inherited sync flow for photo sync. The hooks return the photo-specific
 * preprocessor, LDAP fetcher and service-side fetcher, the photo result creator doubles as the
 * dry-run info creator, and isPhotoSync reports true. Callers enter through sync, which delegates
 * to runSync with an empty list of selected groups.
 */
package com.vmware.vidm.dirsynclib.sync;

import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.directory.LdapCanonicalDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.LdapDirectoryDataProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.PhotoSyncDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.PhotoSyncConfigPreProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.SyncConfigPreProcessor;
import com.vmware.vidm.dirsynclib.sync.results.DryRunInfoCreator;
import com.vmware.vidm.dirsynclib.sync.results.PhotoSyncResultCreator;
import com.vmware.vidm.dirsynclib.sync.service.IdmServiceCanonicalDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.service.PhotoSyncIdmServiceDirectoryDataFetcher;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PhotoSyncService extends AbstractDirectorySyncService {
    @Autowired
    private PhotoSyncIdmServiceDirectoryDataFetcher photoSyncIdmServiceDirectoryDataFetcher;

    @Autowired
    private PhotoSyncDirectoryDataFetcher photoSyncDirectoryDataFetcher;

    @Autowired
    private PhotoSyncConfigPreProcessor photoSyncConfigPreProcessor;

    @Autowired
    private PhotoSyncResultCreator photoSyncResultCreator;

    @Override
    protected SyncConfigPreProcessor getSyncConfigPreProcessor() {
        return photoSyncConfigPreProcessor;
    }

    @Override
    protected LdapCanonicalDirectoryDataFetcher getLdapDirectoryDataFetcher() {
        return photoSyncDirectoryDataFetcher;
    }

    @Override
    protected IdmServiceCanonicalDirectoryDataFetcher getIdmServiceDataFetcher() {
        return photoSyncIdmServiceDirectoryDataFetcher;
    }

    /**
     * No data processor is offered for photo sync: every call throws
     * UnsupportedOperationException, whatever method is passed, including BATCH_DIFF.
     */
    @Override
    protected LdapDirectoryDataProcessor processLdapDirectoryData(SyncExecutionMethod overrideSyncMethod) {
        throw new UnsupportedOperationException();
    }

    /**
     * Argument order differs from runSync, since ignoreSafeGuards is second here but third there.
     * A fresh, empty ArrayList is passed as the selected-group list, so each call gets its own
     * mutable list.
     */
    public void sync(String tenantId, boolean ignoreSafeGuards, DirectoryConfiguration directoryConfiguration,
                     SyncExecution syncExecution) {
        runSync(tenantId, directoryConfiguration, ignoreSafeGuards, new ArrayList<>(), syncExecution);
    }

    @Override
    protected DryRunInfoCreator getDryRunInfoCreator() {
        return photoSyncResultCreator;
    }

    /**
     * Fixed to true for this subclass; neither of the other services shown overrides it.
     */
    @Override
    protected boolean isPhotoSync() {
        return true;
    }
}
