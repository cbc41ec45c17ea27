/*
 * Spring Data JPA repository for definition entities keyed by Integer; beyond inherited CRUD it
 * adds only a tenant-wide delete.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.AttributeDefinitionDb;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AttributeDefinitionRepository extends JpaRepository<AttributeDefinitionDb, Integer> {

    void deleteByTenantId(String tenantId);
}
