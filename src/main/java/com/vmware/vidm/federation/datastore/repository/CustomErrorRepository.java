/*
 * Spring Data JPA repository giving the standard CRUD operations for CustomErrorDb entities keyed
 * by UUID.
 */
package com.vmware.vidm.federation.datastore.repository;

import com.vmware.vidm.federation.datastore.entity.CustomErrorDb;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomErrorRepository extends JpaRepository<CustomErrorDb, UUID> {

}
