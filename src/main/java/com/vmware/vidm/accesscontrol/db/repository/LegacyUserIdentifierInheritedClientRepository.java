/*
 * Spring Data JPA repository for LegacyUserIdentifierInheritedClientDb rows with Long keys.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.LegacyUserIdentifierInheritedClientDb;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LegacyUserIdentifierInheritedClientRepository
        extends JpaRepository<LegacyUserIdentifierInheritedClientDb, Long> {

    /**
     * Derived single-result lookup by tenant and client ID that returns null when no row matches
     * and fails when more than one does.
     */
    LegacyUserIdentifierInheritedClientDb findByTenantIdAndClientId(String tenantId,
                                                 String clientId);
}
