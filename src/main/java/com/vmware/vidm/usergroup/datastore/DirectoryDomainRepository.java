/*
 * Write repository for directory domain rows: one bulk delete and one lookup by name within a
 * tenant.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.DirectoryDomainDb;

import jakarta.transaction.Transactional;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DirectoryDomainRepository extends JpaRepository<DirectoryDomainDb, Integer> {
    @Transactional
    @Modifying
    @Query("DELETE FROM DirectoryDomainDb dd WHERE dd.directoryId = :directoryId AND dd.name = :domainName")
    void deleteByDirectoryIdAndName(@Param("directoryId") Integer directoryId, @Param("domainName") String domainName);

    /**
     * Derived query that matches name and tenant exactly. It returns an empty Optional when no row
     * matches.
     */
    Optional<DirectoryDomainDb> findByNameAndTenantId(String name, String tenantId);
}
