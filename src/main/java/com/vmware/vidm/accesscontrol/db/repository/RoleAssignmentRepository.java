/*
 * Generic base repository shared by the concrete role assignment repositories. @NoRepositoryBean
 * stops Spring Data from creating a bean for this generic interface itself, while subinterfaces
 * inherit the role-in-use check and the expired-assignment lookup.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.BaseRoleAssignment;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface RoleAssignmentRepository<T extends BaseRoleAssignment> extends JpaRepository<T, Integer> {

    boolean existsByRoleIdAndTenantId(final Long id, final String tenantId);

    List<RoleAssignment> findAllByExpiresAtBefore(final LocalDateTime currentTimeStamp);

}
