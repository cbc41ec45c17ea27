/*
 * Spring Data JPA repository for CustomRoleDb rows, keyed by the composite CustomRoleId.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.CustomRoleDb;
import com.vmware.vidm.accesscontrol.db.entity.CustomRoleId;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomRoleRepository extends JpaRepository<CustomRoleDb, CustomRoleId> {
    /**
     * Derived query that matches rows whose nested key field subRoleId is in the given list.
     */
    List<CustomRoleDb> findByCustomRoleIdSubRoleIdIn(List<Long> subRoleIds);
}
