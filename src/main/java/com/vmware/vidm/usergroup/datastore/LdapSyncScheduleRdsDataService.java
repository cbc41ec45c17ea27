/*
 * Wraps LdapSyncScheduleRepository lookups, saves and the due-schedule page query in
 * CompletableFutures run on the dbOperationsExecutor. Each call submits repository work to that
 * executor, routes failures through the inherited convertAndThrow, then casts the
 * LdapSyncScheduleDb results up to the LdapSyncSchedule model type.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.horizon.common.api.PagingInfo;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncScheduleDb;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncSchedule;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class LdapSyncScheduleRdsDataService extends AbstractRdsDataService implements LdapSyncScheduleDataService {

    private final LdapSyncScheduleRepository repository;

    private final ContextPassingExecutor executor;

    @Autowired
    public LdapSyncScheduleRdsDataService(
                    final LdapSyncScheduleRepository repository,
                    @Qualifier("dbOperationsExecutor")
                    final ContextPassingExecutor executor) {
        this.repository = repository;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<Optional<LdapSyncSchedule>> findSyncScheduleBySyncProfileId(Long idSyncProfile) {
        // A null profile id fails the future immediately, with no database call.
        if (idSyncProfile == null) {
            return CompletableFutures.failed(new IllegalArgumentException("Cannot save an LDAP sync profile without an LDAP sync profile id."));
        }
        // Empty Optional when no schedule has this profile id; the map only casts the entity to
        // the interface type.
        return CompletableFuture.supplyAsync(() -> repository.findSyncScheduleByIdSyncProfile(idSyncProfile), executor)
                        .exceptionally(this::convertAndThrow)
                        .<Optional<LdapSyncSchedule>>thenApply(optional -> optional.map(LdapSyncSchedule.class::cast));
    }

    @Override
    public CompletableFuture<Optional<LdapSyncSchedule>> findSyncScheduleById(int id) {
        // The primitive int cannot be null, so no check precedes the lookup.
        return CompletableFuture.supplyAsync(() -> repository.findSyncScheduleById(id), executor)
                        .exceptionally(this::convertAndThrow)
                        .<Optional<LdapSyncSchedule>>thenApply(optional -> optional.map(LdapSyncSchedule.class::cast));
    }

    @Override
    public CompletableFuture<LdapSyncSchedule> save(LdapSyncSchedule ldapSyncSchedule) {
        // The cast sits inside the lambda, so a non-entity LdapSyncSchedule makes the future fail
        // through convertAndThrow rather than throwing on the caller's thread.
        return CompletableFuture.supplyAsync(() -> repository.save((LdapSyncScheduleDb) ldapSyncSchedule), executor)
                        .exceptionally(this::convertAndThrow)
                        .<LdapSyncSchedule>thenApply(Function.identity());
    }

    /**
     * The page index is start divided by size in integer arithmetic: start 40 and size 20 give
     * page 2, rows 40 to 59, and start 45 also gives page 2, so offsets round down to a page
     * boundary. A size of 0 throws ArithmeticException inside the lambda, failing the future.
     */
    @Override
    public CompletableFuture<List<LdapSyncSchedule>> getAllSchedulePendingSync(LocalDateTime date, PagingInfo pagingInfo) {
        // Only schedules of profile type "DIRECTORY" that are due at or before date are returned,
        // the page that starts at pagingInfo's offset, in id order.
        // Null entries are dropped, and toList returns an unmodifiable list.
        return CompletableFuture.supplyAsync(() -> repository.getAllSchedulesWithPendingSync(date, "DIRECTORY",
                        PageRequest.of(pagingInfo.getStart() / pagingInfo.getSize(), pagingInfo.getSize(), Sort.by("id"))), executor)
                        .exceptionally(this::convertAndThrow)
                        .<List<LdapSyncSchedule>>thenApply(c -> c.stream()
                                        .filter(Objects::nonNull)
                                        .map(LdapSyncSchedule.class::cast)
                                        .toList());
    }
}
