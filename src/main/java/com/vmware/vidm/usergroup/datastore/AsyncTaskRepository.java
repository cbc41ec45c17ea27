/*
 * Spring Data JPA repository for AsyncTaskDb rows keyed by Integer. It offers derived finders, a
 * bulk JPQL delete, a derived delete, and two paged JPQL searches, each newest-modified first. The
 * interface-level @Transactional gives every method a transaction, which the @Modifying deletes
 * require.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.AsyncTaskDb;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskStatus;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskType;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface AsyncTaskRepository extends JpaRepository<AsyncTaskDb, Integer> {

    /**
     * Derived lookup by task UUID that returns an empty Optional when no row matches.
     */
    Optional<AsyncTaskDb> findByTaskId(UUID taskId);

    Optional<AsyncTaskDb> findByTypeAndTenantIdAndObjectId(AsyncTaskType type, String tenantId, String objectId);

    /**
     * Strict less-than, so a row modified exactly at "before" is kept. As a bulk JPQL delete it
     * does not load entities, and it returns the number of rows removed.
     */
    @Modifying
    @Query("delete from AsyncTaskDb t where t.lastModifiedDate < ?1")
    Integer deleteByLastModifiedBefore(LocalDateTime before);

    /**
     * Derived delete on type and tenant that returns the number of rows removed.
     */
    @Modifying
    Integer deleteAsyncTaskDbByTypeAndTenantId(AsyncTaskType type, String tenantId);

    /**
     * A null status or type list turns off that filter, while userId must match exactly. The
     * Pageable supplies page and size, and the returned Page includes the total count.
     */
    @Query("select e from AsyncTaskDb e where e.tenantId = :tenantId AND (:statusValues is NULL OR" +
            " e.status IN :statusValues) AND (:typeValues is NULL OR e.type IN :typeValues) AND e.userId = :userId order by e.lastModifiedDate desc")
    Page<AsyncTaskDb> findAsyncTaskDbsByTenantIdAndStatusAndTypeAndUserId(@Param("tenantId") String tenantId,
                                                                                               @Param("statusValues") List<AsyncTaskStatus> statusValues,
                                                                                               @Param("typeValues") List<AsyncTaskType> typeValues,
                                                                                               @Param("userId") String userId,
                                                                                               Pageable pageable);

    /**
     * The same filters as the user-scoped search but without the userId condition, so it covers
     * all of the tenant's users.
     */
    @Query("select e from AsyncTaskDb e where e.tenantId = :tenantId AND (:statusValues is NULL OR" +
            " e.status IN :statusValues) AND (:typeValues is NULL OR e.type IN :typeValues) order by e.lastModifiedDate desc")
    Page<AsyncTaskDb> findAsyncTaskDbsByTenantIdAndStatusAndType(@Param("tenantId") String tenantId,
                                                                 @Param("statusValues") List<AsyncTaskStatus> statusValues,
                                                                 @Param("typeValues") List<AsyncTaskType> typeValues,
                                                                 Pageable pageable);
}
