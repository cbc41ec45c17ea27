/*
 * Base for hand-written read-only repositories: JPA injects the EntityManager into the shared
 * field, and subclasses build their queries on it directly.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.google.common.annotations.VisibleForTesting;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

public abstract class AbstractReadOnlyEntityRepository {

    @PersistenceContext
    protected EntityManager entityManager;

    /**
     * Visible for testing.
     *
     * @return the entity manager
     */
    protected @VisibleForTesting EntityManager getEntityManager() {
        // Returns the injected field so tests can reach or stub it.
        return entityManager;
    }
}
