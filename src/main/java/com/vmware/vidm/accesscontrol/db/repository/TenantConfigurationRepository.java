/*
 * Repository for per-tenant configuration rows; findByTenantId returns the tenant's single
 * configuration as TenantConfiguration, or null when there is none.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.TenantConfigurationDb;
import com.vmware.vidm.accesscontrol.model.TenantConfiguration;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TenantConfigurationRepository extends JpaRepository<TenantConfigurationDb, Integer> {

    TenantConfiguration findByTenantId(final String tenantId);
}
