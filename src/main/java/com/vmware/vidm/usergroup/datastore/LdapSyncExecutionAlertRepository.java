package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionAlertDb;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * JPA repository for LDAP sync execution alert
 */
@Repository
public interface LdapSyncExecutionAlertRepository extends JpaRepository<LdapSyncExecutionAlertDb, Integer> {
   /**
    * Get alerts by syncExecution
    * @return the alerts found
    */
   @Query("select g from LdapSyncExecutionAlertDb g "
         + "where g.syncExecutionId = :syncExecutionId")
   List<LdapSyncExecutionAlertDb> getBySyncExecutionId(
         @Param("syncExecutionId") Integer internalId);
}
