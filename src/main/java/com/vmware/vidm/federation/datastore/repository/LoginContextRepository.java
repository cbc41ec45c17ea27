/*
 * Spring Data JPA repository giving the standard CRUD operations for LoginContextDb entities keyed
 * by UUID.
 */
package com.vmware.vidm.federation.datastore.repository;

import com.vmware.vidm.federation.datastore.entity.LoginContextDb;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LoginContextRepository extends JpaRepository<LoginContextDb, UUID> {

}
