/*
 * Spring Data JPA repository for OAuth2AppTemplateDb rows with Integer keys, whose derived queries
 * return results through the OAuth2AppTemplate type.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.OAuth2AppTemplateDb;
import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;

import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OAuth2AppTemplateRepository extends JpaRepository<OAuth2AppTemplateDb, Integer> {

    
    /**
     * Returns one page of templates owned by any tenant in the given set.
     */
    Page<OAuth2AppTemplate> findByTenantIdIn(Set<String> tenantId, Pageable pageable);

  

   
    OAuth2AppTemplate findByTenantIdAndUuid(String tenantId, UUID uuid);

   

  

    /**
     * Single-result lookup across the given tenants by product ID; returns null when nothing
     * matches.
     */
    OAuth2AppTemplate findByTenantIdInAndAppProductId(Set<String> tenantIds, String vidmAppProductId);

   
}
