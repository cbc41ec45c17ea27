/*
 * Repository for service metadata keyed by UUID, with a lookup by service name that returns null
 * when no row matches.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.ServiceMetadataDb;

import jakarta.annotation.Nonnull;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Nonnull
public interface ServiceMetadataRepository extends JpaRepository<ServiceMetadataDb, UUID> {
    ServiceMetadataDb findByServiceName(String serviceName);
}
