package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.AttributeAliasDb;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * findLastModifiedBetweenBeginningWithRowId is a keyset over (lastModifiedDate, internalId). Rows
 * stamped exactly at start are resumed after beginRowId, and later rows up to end are all taken.
 * For example, with start 10:00:00 and beginRowId 42, a row at 10:00:00 with id 40 is skipped, id
 * 43 is kept, and a row at 10:00:01 with id 5 is kept. The sort order must match the keyset so the
 * next call can pass the last row's date and id.
 */
@Repository
@ParametersAreNonnullByDefault
@Transactional
public interface AttributeAliasReadOnlyRepository extends ReadOnlyRepository<AttributeAliasDb, Integer>, WindowProcessableRepository<AttributeAliasDb> {

    /**
     * Filtered by tenant too, so ids that belong to another tenant are left out of the result.
     */
    List<AttributeAliasDb> findAllByTenantIdAndInternalIdIn(String tenantId, Set<Integer> internalIds);

    /**
     * Find all records (including tombstones) for current alias scope (tenant id) matching {@code lastModifiedDate} criteria
     * while taking into account that {@link AttributeAliasDb#getLastModifiedDate() last modified date} does not provide
     * enough precision to avoid reading records already seen, sorting primarily by {@link AttributeAliasDb#getLastModifiedDate() last modified date} and secondarily by
     * {@link AttributeAliasDb#getInternalId() internal id}.
     * <ul>
     * <li>rows with value in last_modified column between {@code start} and {@code end} and already read:
     * order them by {@link AttributeAliasDb#getInternalId() internal id} and only take the ones with {@link AttributeAliasDb#getInternalId() internal id} after
     * {@code beginRowId};</li>
     *
     * <li>rows with value in last_modified column after {@code start}: just add them, they are not duplicated</li>
     * </ul>
     *
     * @param tenantId the tenant identifier
     * @param start operation start time start window marker (first marker returned by this query)
     * @param end operation start time end window marker (last marker can be a session marker)
     * @param beginRowId only {@link AttributeAliasDb attribute aliases} following this {@code row_id} and between {@code start/end}
     * should be part of the result set.
     * @param pageable pagination data
     * @return list of {@link AttributeAliasDb attribute aliases}
     */
    @Query("select t from #{#entityName} t where t.tenantId = :tenantId " +
            "and (t.lastModifiedDate between :start and :end) " +
            "and (t.lastModifiedDate > :start or t.internalId > :beginRowId) " +
            "order by t.lastModifiedDate ASC, t.internalId ASC")
    List<AttributeAliasDb> findLastModifiedBetweenBeginningWithRowId(@Param("tenantId") String tenantId,
                                                                     @Param("start") LocalDateTime start,
                                                                     @Param("end") LocalDateTime end,
                                                                     @Param("beginRowId") Integer beginRowId,
                                                                     Pageable pageable);

}
