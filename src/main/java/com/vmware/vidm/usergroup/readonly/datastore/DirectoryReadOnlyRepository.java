package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.DirectoryDb;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The window query pages by (lastModifiedDate, internalId). A row stamped exactly at start counts
 * only when its internalId is above beginRowId, because such rows may already have been read on
 * the previous page. Rows after start and up to end are always included. Callers resume with the
 * last returned row's date and id, which works only because of the two-key ascending sort.
 */
@Repository
@ParametersAreNonnullByDefault
public interface DirectoryReadOnlyRepository extends ReadOnlyRepository<DirectoryDb, Integer>, WindowProcessableRepository<DirectoryDb> {
    /**
     * All directories of the tenant, with no paging.
     */
    List<DirectoryDb> findByTenantId(String tenantId);

    /**
     * Tenant filter applies as well, so foreign ids are dropped silently.
     */
    List<DirectoryDb> findAllByTenantIdAndInternalIdIn(String tenantId, Set<Integer> internalIds);

    /**
     * Find all records (including tombstones) for current scope (tenant id) matching {@code lastModifiedDate} criteria
     * while taking into account that {@link DirectoryDb#getLastModifiedDate() last modified date} does not provide
     * enough precision to avoid reading records already seen, sorting primarily by {@link DirectoryDb#getLastModifiedDate() last modified date} and secondarily by
     * {@link DirectoryDb#getInternalId() internal id}.
     * <ul>
     * <li>rows with value in last_modified column between {@code start} and {@code end} and already read:
     * order them by {@link DirectoryDb#getInternalId() internal id} and only take the ones with {@link DirectoryDb#getInternalId() internal id} after
     * {@code beginRowId};</li>
     *
     * <li>rows with value in last_modified column after {@code start}: just add them, they are not duplicated</li>
     * </ul>
     *
     * @param tenantId the tenant identifier
     * @param start operation start time start window marker (first marker returned by this query)
     * @param end operation start time end window marker (last marker can be a session marker)
     * @param beginRowId only {@link DirectoryDb directories} following this {@code row_id} and between {@code start/end}
     * should be part of the result set.
     * @param pageable pagination data
     * @return list of {@link DirectoryDb directories}
     */
    @Query("select t from #{#entityName} t where t.tenantId = :tenantId " +
        "and (t.lastModifiedDate between :start and :end) " +
        "and (t.lastModifiedDate > :start or t.internalId > :beginRowId) " +
        "order by t.lastModifiedDate ASC, t.internalId ASC")
    List<DirectoryDb> findLastModifiedBetweenBeginningWithRowId(@Param("tenantId") String tenantId,
                                                                @Param("start") LocalDateTime start,
                                                                @Param("end") LocalDateTime end,
                                                                @Param("beginRowId") Integer beginRowId,
                                                                Pageable pageable);
}
