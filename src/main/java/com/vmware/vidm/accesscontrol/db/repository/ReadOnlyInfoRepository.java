/*
 * Repository for read-only info rows, with findAll redeclared to return a List of every row.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.ReadOnlyInfoDb;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReadOnlyInfoRepository extends JpaRepository<ReadOnlyInfoDb, Long> {

    @Override
    List<ReadOnlyInfoDb> findAll();

}
