/*
 * Spring Data JPA repository for IdentityProviderDb entities with an Integer key, with derived
 * lookups by tenant id and by idp UUID and a paged query.
 */
package com.vmware.vidm.federation.datastore.repository;

import com.vmware.vidm.federation.datastore.entity.IdentityProviderDb;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface IdentityProviderRepository extends JpaRepository<IdentityProviderDb, Integer> {

    List<IdentityProviderDb> findByTenantId(String tenantId);

    Optional<IdentityProviderDb> findByIdpId(UUID idpId);

    /**
     * LEFT JOIN FETCH loads each provider's status in the same query and keeps providers that have
     * no status; the Pageable argument limits the rows returned.
     */
    @Query("SELECT ip FROM IdentityProviderDb ip" +
            " LEFT JOIN FETCH ip.identityProviderStatus")
    List<IdentityProviderDb> findAllWithIdentityProviderStatus(Pageable pagable);
}
