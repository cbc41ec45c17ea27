/*
 * Repository for event log rows whose deletes remove expired entries by eventDate, either in
 * capped rounds or all at once.
 */
package com.vmware.vidm.usergroup.datastore.repository;

import com.vmware.vidm.usergroup.datastore.entity.ResourceChangeEventLogDb;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface ResourceChangeEventLogRepository extends JpaRepository<ResourceChangeEventLogDb, Long> {

   /**
    * Native MySQL delete that removes the oldest entries first, at most ?2 per call. The cutoff is
    * inclusive (<=).
    */
   @Modifying
   @Query(
         value = "delete from UGS_ResourceChangeEventLog where eventDate <= ?1 ORDER BY eventDate limit ?2",
         nativeQuery = true)
   Integer deleteExpiredEventsWithLimit(LocalDateTime beforeEventDate, Integer limit);

   /**
    * Removes every entry at or before the cutoff in one bulk statement, with no cap.
    */
   @Modifying
   @Query("delete from ResourceChangeEventLogDb r "
         + "where r.eventDate <= :beforeEventDate")
   Integer deleteExpiredEvents(@Param("beforeEventDate") LocalDateTime beforeEventDate);

}
