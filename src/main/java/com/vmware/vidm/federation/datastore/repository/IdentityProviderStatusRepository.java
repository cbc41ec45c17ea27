/*
 * Spring Data JPA repository for identity provider status rows, with a lookup by owning provider
 * and a tenant query. The tenant query returns IdentityProviderDetailsDb objects rather than
 * entities.
 */
package com.vmware.vidm.federation.datastore.repository;

import com.vmware.vidm.federation.datastore.entity.IdentityProviderDb;
import com.vmware.vidm.federation.datastore.entity.IdentityProviderDetailsDb;
import com.vmware.vidm.federation.datastore.entity.IdentityProviderStatusDb;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface IdentityProviderStatusRepository extends JpaRepository<IdentityProviderStatusDb, Integer> {

    /**
     * The constructor expression builds one IdentityProviderDetailsDb per status row from its id,
     * status, last successful login and provider. The inner join keeps only statuses whose
     * provider has this tenant id, so providers without a status row are left out.
     */
    @Query("SELECT new com.vmware.vidm.federation.datastore.entity.IdentityProviderDetailsDb(ips.id, ips.idpStatus, ips.lastSuccessfulLogin, ip)" +
            " FROM IdentityProviderStatusDb ips" +
            " JOIN ips.identityProvider ip" +
            " WHERE ip.tenantId = :tenantId")
    List<IdentityProviderDetailsDb> findByTenantId(@Param("tenantId") String tenantId);

    Optional<IdentityProviderStatusDb> findByIdentityProvider(IdentityProviderDb identityProvider);

}
