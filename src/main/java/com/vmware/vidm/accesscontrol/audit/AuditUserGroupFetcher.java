/*
 * Looks up the users and groups named by id and adds them to the AuditContext, so an audit record
 * can show them. Both lookups start at once through the gateway; once both finish, users are added
 * first, then groups. A failed lookup is logged and treated as empty, so this enrichment never
 * fails the caller. The whole step is skipped when the audit-disabled property is true.
 */
package com.vmware.vidm.accesscontrol.audit;

import com.vmware.vidm.accesscontrol.gateway.UserGroupServiceGateway;
import com.vmware.vidm.accesscontrol.model.Subject;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.common.async.CompletableFutures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AuditUserGroupFetcher {

    private static final Logger log = LoggerFactory.getLogger(AuditUserGroupFetcher.class);

    private UserGroupServiceGateway userGroupServiceGateway;

    @Value("${accesscontrol.audit.disabled:false}") // Defaults to false when the property is not set
    boolean isAuditDisabled;

    @Autowired
    public AuditUserGroupFetcher(UserGroupServiceGateway userGroupServiceGateway) {
        this.userGroupServiceGateway = userGroupServiceGateway;
    }

    /**
     * The returned future completes only after both lookups have finished and the context has been
     * filled.
     */
    public CompletableFuture<Void> setAuditContext(String tenantId, List<UUID> userIds, List<UUID> groupIds) {

        if (isAuditDisabled) {
            log.debug("Audit is disabled, skipping fetch of User Group details");
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }

        return loadSubjectsFailSafe(tenantId, SubjectType.user, userIds)
                .thenCombine(loadSubjectsFailSafe(tenantId, SubjectType.group, groupIds),
                    (users, groups) -> {
                        // getOrCreate must run first so that the plain get on the next line finds
                        // a context; each list is copied before it is handed over.
                        AuditContext.getOrCreate().withObjects(new ArrayList<>(users));
                        AuditContext.get().withObjects(new ArrayList<>(groups));
                        return null;
                    }
                );
    }

    /**
     * Try to load the users or groups for the given ids so they can be included in the Audit Context. Failure to load them does NOT fail the audit process
     */
    private CompletableFuture<List<Subject>> loadSubjectsFailSafe(String tenantId, SubjectType subjectType, List<UUID> subjectIds) {

        CompletableFuture<List<Subject>> future;
        // Any type other than user, not just group, falls through to the group lookup.
        if (subjectType == SubjectType.user)
            future = userGroupServiceGateway.getUsers(tenantId, subjectIds);
        else
            future = userGroupServiceGateway.getGroups(tenantId, subjectIds);

        return future
                .exceptionally(ex -> {
                    log.warn("Failure when loading Subject names for audit ");
                    return Collections.emptyList();
                })
                .thenApply( l -> (List<Subject>)l);
    }


}
