package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.LdapSyncScheduleDb;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface LdapSyncScheduleRepository extends JpaRepository<LdapSyncScheduleDb, Integer> {

    Optional<LdapSyncScheduleDb> findSyncScheduleByIdSyncProfile(Long idSyncProfile);

    Optional<LdapSyncScheduleDb> findSyncScheduleById(int id);

    /**
     * Positional parameters: ?1 is currentDate and ?2 is syncProfileType, so the argument order
     * must stay as declared. Because of <=, a schedule due exactly at currentDate is included.
     * Rows with a null nextSyncTime never match. pageable selects one page of the matches.
     */
    @Query("select s from LdapSyncScheduleDb s where s.nextSyncTime<=?1 and s.syncProfileType=?2 ")
    List<LdapSyncScheduleDb> getAllSchedulesWithPendingSync(final LocalDateTime currentDate,
                                                            final String syncProfileType,
                                                            final Pageable pageable);
}
