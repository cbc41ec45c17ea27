/*
 * Starts a live directory sync for one stored LDAP configuration. It looks the configuration up by
 * tenant and id, records an audit entry for the run, and converts the configuration into the form
 * the sync library accepts. It then hands that to the library's DirectorySyncService. Both steps
 * after the lookup run on the business-operations executor, and the library's own future is
 * flattened so callers receive the SyncStatus directly.
 */
package com.vmware.vidm.usergroup.service.broker.connector;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.dirsynclib.model.sync.SyncStatus;
import com.vmware.vidm.dirsynclib.sync.DirectorySyncService;
import com.vmware.vidm.dirsynclib.sync.SyncExecutionMethod;
import com.vmware.vidm.usergroup.audit.AuditService;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.util.LdapDirectoryConfigurationConverterUtils;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Contains methods that interact with the directory sync library.
 */
@Service
public class LdapDirectorySyncService {

    private final LdapDirectoryConfigService ldapDirectoryConfigService;
    private final DirectorySyncService directorySyncService;
    private final AuditService auditService;
    private final ContextPassingExecutor executor;

    @Autowired
    public LdapDirectorySyncService(LdapDirectoryConfigService ldapDirectoryConfigService,
                                    DirectorySyncService directorySyncService,
                                    AuditService auditService,
                                    @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.directorySyncService = directorySyncService;
        this.auditService = auditService;
        this.executor = executor;
    }

    /**
     * Synchronizes the given directory config for the given tenant.
     *
     * @param tenantId                      the tenant id
     * @param directoryConfigId             the ldap directory config id
     * @param ignoreSafeGuards              true if safeguards should be ignored, false otherwise
     * @param overrideSyncMethod            override for the sync mode
     * @return                              a future containing the {@link SyncStatus}
     */
    public CompletableFuture<SyncStatus> syncLiveRun(String tenantId, UUID directoryConfigId, boolean ignoreSafeGuards,
                                                     final SyncExecutionMethod overrideSyncMethod) {
        // A missing configuration fails the future with LdapDirectoryConfigNotFoundException, and
        // no audit entry is written and no sync is started. The audit entry is recorded before the
        // sync call, so it exists even when the sync then fails. If auditing throws, the sync is
        // not started.
        return ldapDirectoryConfigService.get(tenantId, directoryConfigId)
                .thenApplyAsync(directoryConfigOptional -> directoryConfigOptional.orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(directoryConfigId))), executor)
                .thenApplyAsync(directoryConfig -> {
                    auditService.auditSyncExecution(directoryConfig, ignoreSafeGuards, overrideSyncMethod);
                    // LdapDirectoryConfigurationConverterUtils picks the configuration form for
                    // the sync library based on the directory's type.
                    return directorySyncService.syncLiveRun(tenantId,
                            ignoreSafeGuards,
                            LdapDirectoryConfigurationConverterUtils.mapToConfigurationBasedOnType(directoryConfig),
                            overrideSyncMethod);
                }, executor)
                .thenCompose(syncStatus -> syncStatus);
    }
}
