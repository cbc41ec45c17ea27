/*
 * Spring Data JPA repository for ReportingStateDb rows keyed by UUID, adding nothing beyond the
 * inherited CRUD methods, each run transactionally.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.ReportingStateDb;

import jakarta.transaction.Transactional;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface ReportingStateRepository extends JpaRepository<ReportingStateDb, UUID> {

}
