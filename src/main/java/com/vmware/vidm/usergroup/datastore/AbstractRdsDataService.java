/*
 * Base class for relational data services, offering two helpers. One translates a failure into an
 * exception and always throws it, so it can serve as an exceptionally handler on futures. The
 * other splits an updated entity list against the stored list into rows to upsert and rows to
 * delete. Subclasses call both helpers; the class holds no instance state.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.persistence.exceptions.PersistenceException;
import com.vmware.vidm.usergroup.datastore.entity.InternallyIdentifiable;

import jakarta.persistence.OptimisticLockException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.ObjectOptimisticLockingFailureException;

public abstract class AbstractRdsDataService {

    public static final int MAX_WHERE_IN_ITEMS = 1000;

    private static final Logger log = LoggerFactory.getLogger(AbstractRdsDataService.class);

    /**
     * Both the JPA and the Spring optimistic-lock types become this package's
     * OptimisticLockingException. The PersistenceException checked below is the imported common
     * one, so a plain JPA PersistenceException falls through and is wrapped.
     */
    protected <T> T convertAndThrow(Throwable failure) {
        var cleansedException = ExceptionUtils.cleanseTop(failure);
        if (cleansedException instanceof OptimisticLockException ||
                cleansedException instanceof ObjectOptimisticLockingFailureException) {
            log.warn("Optimistic lock exception:", cleansedException);
            throw new OptimisticLockingException(cleansedException);
        } else {
            log.error("Unexpected exception", cleansedException);
            if (cleansedException instanceof PersistenceException ||
                    cleansedException instanceof FormattableRuntimeException ||
                    cleansedException instanceof MultiFormattableRuntimeException) {
                throw (RuntimeException) cleansedException;
            }
            throw new PersistenceException(cleansedException);
        }
    }

    /**
     * Returns the pair (upsert, delete). Example: updated [A', B, C] against stored [A, B, D],
     * where A' matches A but differs from it and B is equal. A' stays in the upsert list and takes
     * A's internal id; B drops from both lists; C is upserted as new; D is deleted. The caller's
     * lists are copied, but the updated entities themselves are modified.
     */
    protected <T extends InternallyIdentifiable> Pair<List<T>, List<T>> getDiffOfEntityLists(
            final BiPredicate<T, T> entityMatchFunction,
            final List<T> entitiesUpdated,
            final List<T> entitiesInDb,
            final BiPredicate<T, T> entityEqualityFunction) {
        List<T> entitiesToUpsert = new ArrayList<>(entitiesUpdated);
        // The copies let matched items be removed without touching the caller's lists.
        List<T> entitiesToDelete = new ArrayList<>(entitiesInDb.stream().collect(Collectors.toList()));

        final var entitiesToUpsertIter = entitiesToUpsert.listIterator();
        while (entitiesToUpsertIter.hasNext()) {
            final var entityToUpsert = entitiesToUpsertIter.next();
            final var entitiesToDeleteIter = entitiesToDelete.listIterator();
            while (entitiesToDeleteIter.hasNext()) {
                final var entityInDb = entitiesToDeleteIter.next();
                if (entityMatchFunction.test(entityToUpsert, entityInDb)) {
                    if (entityEqualityFunction.test(entityToUpsert, entityInDb)) {
                        entitiesToUpsertIter.remove();
                    } else {
                        // Carrying over the stored row's internal id lets a later save address
                        // that row rather than add a new one.
                        entityToUpsert.setInternalId(entityInDb.getInternalId());
                    }
                    // Removing the matched stored entity keeps it out of the delete list and stops
                    // it matching a second updated entity. The break then takes only the first
                    // match.
                    entitiesToDeleteIter.remove();
                    break;
                }
            }
        }

        return Pair.of(entitiesToUpsert, entitiesToDelete);
    }
}
