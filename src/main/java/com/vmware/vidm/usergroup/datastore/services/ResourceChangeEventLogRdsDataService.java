/*
 * Async data service for resource change event log entries, where each repository call runs
 * through supplyAsync on the dbOperationsExecutor. Writes and deletes go to the main repository
 * and reads go to the read-only repository. Failures are routed through convertAndThrow from the
 * base class. deleteAll reads the configured Hibernate dialect and, for a MySQL dialect, deletes
 * in capped rounds; otherwise it uses a single bulk delete.
 */
package com.vmware.vidm.usergroup.datastore.services;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.AbstractRdsDataService;
import com.vmware.vidm.usergroup.datastore.ResourceChangeEventLogDataService;
import com.vmware.vidm.usergroup.datastore.entity.ResourceChangeEventLogDb;
import com.vmware.vidm.usergroup.datastore.repository.ResourceChangeEventLogRepository;
import com.vmware.vidm.usergroup.model.ResourceChangeEventLog;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.readonly.datastore.ResourceChangeEventLogReadOnlyRepository;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.stereotype.Service;

@Service
public class ResourceChangeEventLogRdsDataService extends AbstractRdsDataService implements
      ResourceChangeEventLogDataService {
   private static final Logger log = LoggerFactory.getLogger(ResourceChangeEventLogRdsDataService.class);
   private final ContextPassingExecutor executor;
   private ResourceChangeEventLogRepository resourceChangeEventLogRepository;
   private ResourceChangeEventLogReadOnlyRepository resourceChangeEventLogReadOnlyRepository;
   private static final String MYSQL_DIALECT = "MySQL";

   /**
    * Maximum rows removed per round by the capped delete, 100 unless the property is set.
    */
   @Value("${usergroup.datastore.rds.services.resourcechangeeventlog.deletion.limit:100}")
   private Integer deletionLimitPerRound;
   private LocalContainerEntityManagerFactoryBean localContainerEntityManagerFactoryBean;
   public static final boolean PARENT_IS_DELETED = true;
   public static final boolean RESOURCE_IS_DELETED = true;

   public ResourceChangeEventLogRdsDataService(ResourceChangeEventLogRepository resourceChangeEventLogRepository,
                                               ResourceChangeEventLogReadOnlyRepository resourceChangeEventLogReadOnlyRepository,
                                               LocalContainerEntityManagerFactoryBean localContainerEntityManagerFactoryBean,
                                               @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
      this.resourceChangeEventLogRepository = resourceChangeEventLogRepository;
      this.resourceChangeEventLogReadOnlyRepository = resourceChangeEventLogReadOnlyRepository;
      this.executor = executor;
      this.localContainerEntityManagerFactoryBean = localContainerEntityManagerFactoryBean;
   }

   @VisibleForTesting
   protected Integer getDeletionLimitPerRound() {
      return deletionLimitPerRound;
   }

   @VisibleForTesting
   protected void setDeletionLimitPerRound(Integer deletionLimitPerRound) {
      this.deletionLimitPerRound = deletionLimitPerRound;
   }

   /**
    * Validation runs on the caller's thread, so a preset internalId throws
    * IllegalArgumentException directly instead of inside the future. The cast requires the
    * argument to actually be a ResourceChangeEventLogDb; otherwise the ClassCastException surfaces
    * through convertAndThrow.
    */
   @Override
   @ParametersAreNonnullByDefault
   public CompletableFuture<ResourceChangeEventLog> create(ResourceChangeEventLog resourceChangeEventLog) {
      validateCreatedResourceChangeEventLog(resourceChangeEventLog);
      return CompletableFuture
            .supplyAsync(() -> resourceChangeEventLogRepository.save(
                  (ResourceChangeEventLogDb) resourceChangeEventLog), executor)
            .thenApply(ResourceChangeEventLog.class::cast)
            .exceptionally(throwable -> convertAndThrow(throwable));
   }

   /**
    * Every entry is validated before anything is submitted, so one entry with an internalId stops
    * the whole batch and nothing is saved.
    */
   @Override
   @ParametersAreNonnullByDefault
   public CompletableFuture<List<ResourceChangeEventLog>> createAll(List<ResourceChangeEventLog> resourceChangeEventLogList) {
      resourceChangeEventLogList.forEach(this::validateCreatedResourceChangeEventLog);
      return CompletableFuture
            .supplyAsync(() -> resourceChangeEventLogRepository.saveAll(
                  resourceChangeEventLogList.stream()
                        .map(ResourceChangeEventLogDb.class::cast)
                        .collect(Collectors.toList())).stream()
                  .map(ResourceChangeEventLog.class::cast)
                  .collect(Collectors.toList()), executor)
            .exceptionally(throwable -> convertAndThrow(throwable));
   }

   /**
    * A null fromEventDate selects the Before query, which is strictly before toEventDate;
    * otherwise the Between query bounds both ends inclusively. Sorting by eventDate and then
    * internalId gives ties a fixed order, so pages don't overlap. Returning a Slice avoids a count
    * query.
    */
   @Override
   public CompletableFuture<Slice<ResourceChangeEventLog>> getAll(@Nonnull final String tenantId,
                                                                  final LocalDateTime fromEventDate,
                                                                  @Nonnull final LocalDateTime toEventDate,
                                                                  @Nonnull final ProvisioningResourceType resourceType,
                                                                  @Nonnull final Pageable pageable) {

      if (fromEventDate != null) {
         if (log.isDebugEnabled()) {
            log.debug("Fetching resourceChangeEventLog entities between timeWindows. tenantId={}, fromEventDate={}, toEventDate={}, resourceType={}",
                  tenantId, fromEventDate, toEventDate, resourceType);
         }
         return CompletableFuture.supplyAsync(() -> resourceChangeEventLogReadOnlyRepository
                     .getAllByTenantIdAndEventDateBetweenAndResourceTypeOrderByEventDateAscInternalIdAsc(tenantId, fromEventDate,
                           toEventDate, resourceType, pageable)
                     .map(ResourceChangeEventLog.class::cast),
               executor).exceptionally((throwable) -> convertAndThrow(throwable));
      } else {
         if (log.isDebugEnabled()) {
            log.debug("Fetching resourceChangeEventLog entities without from date. tenantId={}, toEventDate={}, resourceType={}",
                  tenantId,  toEventDate, resourceType);
         }
         return CompletableFuture.supplyAsync(() -> resourceChangeEventLogReadOnlyRepository
                     .getAllByTenantIdAndEventDateBeforeAndResourceTypeOrderByEventDateAscInternalIdAsc(tenantId,
                           toEventDate, resourceType, pageable)
                     .map(ResourceChangeEventLog.class::cast),
               executor).exceptionally((throwable) -> convertAndThrow(throwable));
      }
   }

   @Override
   @ParametersAreNonnullByDefault
   public CompletableFuture<Integer> deleteAll(LocalDateTime beforeEventDate) {
      if (isLimitQuerySupported()) {
         return deleteAllExpiredEventsWithLimit(beforeEventDate);
      } else {
         return deleteAllExpiredEvents(beforeEventDate);
      }
   }

   /**
    * New entries must have no internalId so that save inserts rather than targets an existing row.
    */
   private void validateCreatedResourceChangeEventLog(ResourceChangeEventLog resourceChangeEventLog) {
      if (resourceChangeEventLog.getInternalId() != null) {
         throw new IllegalArgumentException(String.format(
               "ResourceChangeEventLog being created must not have internalId. internalId=%d, resourceInternalId=%d resourceType=%s",
               resourceChangeEventLog.getInternalId(),
               resourceChangeEventLog.getResourceInternalId(),
               resourceChangeEventLog.getResourceType()));
      }
   }

   /**
    * Repeats capped deletes until a round removes fewer rows than the limit. With limit 100 and
    * 250 expired rows, the rounds return 100, 100 and 50, giving a total of 250. With exactly 200
    * rows, a third round returns 0. Each repository call commits on its own, so rounds already
    * done stay deleted if a later one fails. The loop needs a positive limit to end.
    */
   private CompletableFuture<Integer> deleteAllExpiredEventsWithLimit(LocalDateTime beforeEventDate) {
      return CompletableFuture
            .supplyAsync(() -> {
               int totalCount = 0;
               int deletedCount;
               do {
                  deletedCount = resourceChangeEventLogRepository
                        .deleteExpiredEventsWithLimit(beforeEventDate, deletionLimitPerRound);
                  totalCount += deletedCount;
               } while (deletedCount == deletionLimitPerRound.intValue());

               log.info("deleted {} ResourceChangeEventLog entries", totalCount);
               return totalCount;
            }, executor)
            .exceptionally(throwable -> convertAndThrow(throwable));
   }

   private CompletableFuture<Integer> deleteAllExpiredEvents(LocalDateTime beforeEventDate) {
      return CompletableFuture
            .supplyAsync(() -> resourceChangeEventLogRepository.deleteExpiredEvents(beforeEventDate), executor)
            .exceptionally(throwable -> convertAndThrow(throwable));
   }

   /**
    * Reads hibernate.dialect from the JPA property map. A null or empty value returns false, which
    * means a single bulk delete. A value such as "MySQLDialect" matches case-insensitively and
    * returns true.
    */
   private boolean isLimitQuerySupported() {
      String dialect = (String) localContainerEntityManagerFactoryBean.getJpaPropertyMap()
            .get("hibernate.dialect");
      return StringUtils.isNotEmpty(dialect) && StringUtils.containsIgnoreCase(dialect, MYSQL_DIALECT);
   }
}
