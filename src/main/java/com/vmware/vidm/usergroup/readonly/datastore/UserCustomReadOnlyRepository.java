/*
 * Runs caller-built JPQL for user search and counting. search pages a query whose first selected
 * item is the user entity and unwraps it, and count returns a single numeric result. Both bind the
 * list entries to named parameters param1 to paramN in list order, so the query text must use
 * exactly those names.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.datastore.entity.UserDb;
import com.vmware.vidm.usergroup.model.Pagination;

import jakarta.annotation.Nullable;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Repository;

@Repository
@TraceSubsegment
@ParametersAreNonnullByDefault
public class UserCustomReadOnlyRepository extends AbstractReadOnlyEntityRepository {

    public List<UserDb> search(final String query,
                               @Nullable final List<Object> parameters,
                               Pagination pagination) {

        TypedQuery<Object[]> typedQuery = entityManager.createQuery(query, Object[].class);

        // Paging
        typedQuery.setFirstResult(pagination.getIndex() - 1);
        // Same 1-based row offset as the provisioning repository: index 1 starts at the first row.
        typedQuery.setMaxResults(pagination.getSize());

        if (null != parameters) {
            for (int i = 0; i < parameters.size(); i++) {
                typedQuery.setParameter("param"+(i+1), parameters.get(i));
            }
        }

        return typedQuery
                .getResultList()
                .stream()
                .map(items -> (UserDb)items[0])
                .collect(Collectors.toList());
    }

    public Integer count(String countQuery, @Nullable List<Object> parameters) {
        try {
            TypedQuery<Long> typedQuery = entityManager.createQuery(countQuery, Long.class);
            if (null != parameters) {
                for (int i = 0; i < parameters.size(); i++) {
                    typedQuery.setParameter("param"+(i+1), parameters.get(i));
                }
            }

            // Math.toIntExact throws ArithmeticException if the count exceeds the int range rather
            // than wrapping.
            return Math.toIntExact(typedQuery.getSingleResult());
        } finally {
            entityManager.close();
        }
    }
}
