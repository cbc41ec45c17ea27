/*
 * Spring Data JPA repository for OAuth2ClientRoleAssignmentAssignmentListDb rows with Integer
 * keys, with JpaSpecificationExecutor added so callers can filter using criteria Specifications.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientRoleAssignmentAssignmentListDb;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface OAuth2ClientRoleAssignmentListRepository extends JpaRepository<OAuth2ClientRoleAssignmentAssignmentListDb, Integer>,
        JpaSpecificationExecutor<OAuth2ClientRoleAssignmentAssignmentListDb> {
}
