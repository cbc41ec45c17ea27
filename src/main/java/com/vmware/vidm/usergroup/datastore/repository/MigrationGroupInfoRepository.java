/*
 * Repository for migration group info rows keyed by tenant and provisioning config, offering a
 * capped native delete and an uncapped JPQL delete. The interface-level @Transactional gives each
 * call its own transaction when no transaction is active.
 */
package com.vmware.vidm.usergroup.datastore.repository;

import com.vmware.vidm.usergroup.datastore.entity.migration.MigrationGroupInfoDb;

import jakarta.transaction.Transactional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
@ParametersAreNonnullByDefault
public interface MigrationGroupInfoRepository extends JpaRepository<MigrationGroupInfoDb, Long> {

   /**
    * Native MySQL DELETE with LIMIT that removes at most deletionLimitPerRound rows and returns
    * the count removed. A count equal to the limit means more rows may remain.
    */
   @Modifying
   @Query(
         value = "delete from UGS_MigrationGroupInfo where tenantId = ?1 "
                 + " and provisioningConfigId =?2 limit ?3",
         nativeQuery = true)
   Integer deleteAllMigrationGroupInfoObjectsWithLimit(String tenantId, Integer provisioningConfigId,
                                                       Integer deletionLimitPerRound);

   /**
    * Removes every matching row in one bulk statement and returns the number deleted.
    */
   @Modifying
   @Query(
         "delete from MigrationGroupInfoDb m "
         + "where m.tenantId=:tenantId and m.provisioningConfigId= :provisioningConfigId")
   Integer deleteAllMigrationGroupInfoObjects(@Param("tenantId")String tenantId, @Param(
           "provisioningConfigId")Integer provisioningConfigId);
}
