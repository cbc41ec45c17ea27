/*
 * Applies a batch of role-assignment deletes and saves as one transaction, through an
 * InternalRoleAssignmentOperations object that RoleAssignmentDataServiceImpl passes in.
 */
package com.vmware.vidm.accesscontrol.db;

import com.vmware.vidm.accesscontrol.db.entity.BaseRoleAssignment;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Nonnull
@TraceSubsegment
public class RoleAssignmentInternalService {

    @Transactional
    public void performAtomicDbOperations(
            final RoleAssignmentDataServiceImpl.InternalRoleAssignmentOperations repositoryOperations,
            final List<BaseRoleAssignment> assignmentsToPersist, final List<BaseRoleAssignment> assignmentsToDelete) {
        // Deletes run before saves in the same transaction, and a runtime exception from either
        // rolls both back; null or empty lists are skipped.
        if (CollectionUtils.isNotEmpty(assignmentsToDelete)) {
            repositoryOperations.deleteAll(assignmentsToDelete);
        }
        if (CollectionUtils.isNotEmpty(assignmentsToPersist)) {
            repositoryOperations.saveAll(assignmentsToPersist);
        }
    }

}
