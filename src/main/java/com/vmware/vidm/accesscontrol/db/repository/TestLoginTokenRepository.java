/*
 * Repository for test login tokens. It looks tokens up by value with or without tenant scoping,
 * lists them per tenant or by expiration date, and deletes them by value.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.TestLoginTokenDb;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface TestLoginTokenRepository extends JpaRepository<TestLoginTokenDb, Integer> {

    TestLoginTokenDb findByTenantIdAndToken(final String tenantId, final String token);
    
    TestLoginTokenDb findByToken(final String token);

    List<TestLoginTokenDb> findAllByTenantId(final String tenantId);
    
    List<TestLoginTokenDb> findAllByExpirationDateBefore(final LocalDateTime expirationDate);

    @Transactional
    void deleteByToken(final String token);
}
