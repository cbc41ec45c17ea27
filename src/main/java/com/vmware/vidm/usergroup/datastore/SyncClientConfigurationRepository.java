/*
 * Spring Data JPA repository for SyncClientConfigurationDb rows keyed by Integer, offering only
 * the inherited CRUD methods.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.SyncClientConfigurationDb;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SyncClientConfigurationRepository extends JpaRepository<SyncClientConfigurationDb, Integer> {

}
