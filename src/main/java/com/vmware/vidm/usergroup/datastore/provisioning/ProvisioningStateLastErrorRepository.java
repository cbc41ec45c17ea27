/*
 * Spring Data JPA repository for ProvisioningStateLastErrorDb entities with Long ids; it declares
 * nothing itself and inherits saveAll and the other CRUD methods, run under the jakarta
 * @Transactional annotation.
 */
package com.vmware.vidm.usergroup.datastore.provisioning;

import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningStateLastErrorDb;

import jakarta.transaction.Transactional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.jpa.repository.JpaRepository;

@Transactional
@ParametersAreNonnullByDefault
public interface ProvisioningStateLastErrorRepository extends JpaRepository<ProvisioningStateLastErrorDb, Long>
{    
}
