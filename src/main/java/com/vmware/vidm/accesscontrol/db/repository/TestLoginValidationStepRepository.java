/*
 * Spring Data JPA repository for test-login validation step entities with Integer ids; its one
 * derived query returns the steps recorded for a single token.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.TestLoginValidationStepDb;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStep;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Responsible for fetching Validation Steps
 */
@Repository
public interface TestLoginValidationStepRepository extends JpaRepository<TestLoginValidationStepDb, Integer> {

    /**
     * Results are sorted by creation date, oldest first.
     */
    List<TestLoginValidationStep> findByTestLoginTokenIdOrderByCreatedDateAsc(final Integer tokenId);

}
