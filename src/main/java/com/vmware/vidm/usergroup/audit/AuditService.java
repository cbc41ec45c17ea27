/*
 * Declares the auditing operations for user group entities, and each one returns its result
 * asynchronously. The single-entity methods take the current state, an Optional prior state and an
 * Audit.Type, and they resolve to an Optional, so a call may yield no record. The collection
 * methods take before and after lists and resolve to a list, so one call can yield several records
 * or none.
 */
package com.vmware.vidm.usergroup.audit;

import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.dirsynclib.sync.SyncExecutionMethod;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.business.User;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface AuditService {
    /**
     * Callers pass Optional.empty() when there is no earlier user state to supply.
     */
    CompletableFuture<Optional<Audit>> auditUserModification(final User currentUserState, final Optional<User> oldUserState,
                                                             final Audit.Type auditType);

    CompletableFuture<Optional<Audit>> auditDirectory(final Directory currentDirectoryState,
                                                      final Optional<Directory> oldDirectoryState, final Audit.Type auditType);

    CompletableFuture<Optional<Audit>> auditSyncClientConfiguration(final SyncClientConfiguration currentSyncClientConfigurationState,
                                                                    final Optional<SyncClientConfiguration> oldSyncClientConfigurationState,
                                                                    final Audit.Type auditType);

    CompletableFuture<Optional<Audit>> auditGroupModification(final Group currentGroupState, final Optional<Group> oldGroupState,
                                                              final Audit.Type auditType);

    /**
     * Takes the directory id, the old and current alias lists and a map of alias pairs, and
     * resolves to a list, so one call can produce several audit records.
     */
    CompletableFuture<List<Audit>> auditAttributeAlias(final String directoryId, final List<AttributeAlias> oldAttributeAliases,
                                                       final List<AttributeAlias> currentAttributeAliases,
                                                       final Map<AttributeAlias, AttributeAlias> modifiedMap);

    /**
     * Resolves to a list, so one change to the membership of the given group can produce zero or
     * more records.
     */
    CompletableFuture<List<Audit>> auditGroupMember(final Group group, final List<GroupMember> oldMembers,
                                                    final List<GroupMember> currentMembers);

    /**
     * Unlike the other single-entity methods, it takes no prior state and no Audit.Type; the
     * safeguard flag and the execution method are passed in with the directory config.
     */
    CompletableFuture<Optional<Audit>> auditSyncExecution(final LdapDirectoryConfig ldapDirectoryConfig,
                                                          final boolean connectorLevelSafeGuard, final SyncExecutionMethod syncExecutionMethod);

    CompletableFuture<Optional<Audit>> auditLdapDirectoryConfigs(final LdapDirectoryConfig ldapDirectoryConfig,
                                                                 final Optional<LdapDirectoryConfig> oldLdapDirectoryConfig, final Audit.Type auditType);

    /**
     * Takes only the task itself, with no prior state and no Audit.Type.
     */
    CompletableFuture<Optional<Audit>> auditAsyncTask(AsyncTask asyncTask);
}
