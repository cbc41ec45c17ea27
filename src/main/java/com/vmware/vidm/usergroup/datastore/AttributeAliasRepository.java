/*
 * Spring Data JPA repository for alias entities keyed by Integer, adding a tenant lookup and a
 * tenant delete derived from the method names.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.AttributeAliasDb;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AttributeAliasRepository extends JpaRepository<AttributeAliasDb, Integer> {

    List<AttributeAliasDb> findByTenantId(String tenantId);

    void deleteByTenantId(String tenantId);
}
