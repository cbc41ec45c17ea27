/*
 * Spring Data derives both queries from the method names: one matches on tenant and UUID, the
 * other on tenant alone. The entity key is the integer internal id.
 */
package com.vmware.vidm.usergroup.datastore.provisioning;

import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningConfigDb;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface ProvisioningConfigRepository extends JpaRepository<ProvisioningConfigDb, Integer> {

    Optional<ProvisioningConfigDb> findByTenantIdAndId(String tenantId, UUID id);

    List<ProvisioningConfigDb> findAllByTenantId(String tenantId);
}
