/*
 * Spring Data JPA repository for mapping entities keyed by Integer. Both queries reach mappings by
 * joining directoryConfigId to the LDAP directory configuration's id. Each call runs in a
 * transaction, joining one already open.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.AttributeMappingDb;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface AttributeMappingRepository extends JpaRepository<AttributeMappingDb, Integer> {

    /**
     * The four-argument constructor fills only id, directoryConfigId, directoryName and attrName.
     */
    @Query(value = "select new com.vmware.vidm.usergroup.datastore.entity.AttributeMappingDb(am.id, am.directoryConfigId, am.directoryName, am.attrName) " +
                   "from AttributeMappingDb am join LdapDirectoryConfigDb dc on am.directoryConfigId = dc.id " +
                   "where dc.tenantId = ?1 AND dc.uuid = ?2")
    List<AttributeMappingDb> findByDirectoryConfigId(String tenantId, UUID directoryConfigId);

    /**
     * Bulk JPQL delete that bypasses the persistence context; the join sits in a subquery because
     * a JPQL delete cannot join.
     */
    @Modifying
    @Query(value = "delete from AttributeMappingDb am where am.id in (select am.id from AttributeMappingDb am join LdapDirectoryConfigDb dc on am.directoryConfigId = dc.id where dc.uuid = ?1)")
    void deleteAllByDirectoryConfigId(UUID directoryConfigId);
}
