/*
 * Reads audited entities and selected field values through Hibernate, answering only for classes
 * mapped in the session factory's metamodel and returning empty or null for any other class. Every
 * read opens its own session and transaction, counts a hit on the supplied statistician, and goes
 * through closeSession, which rolls back and closes. getProperties builds one HQL select whose
 * WHERE clause may be scoped by organization or tenant, then runs it once per batch of ids and
 * concatenates the rows.
 */
package com.vmware.vidm.audit.persist;

import com.google.common.collect.Lists;
import com.vmware.vidm.audit.generation.AuditEntityAnalyzer;
import com.vmware.vidm.audit.generation.AuditEntityPersistenceHelper;
import com.vmware.vidm.audit.generation.IdentifierProperty;
import com.vmware.vidm.audit.generation.OrganizationIdProperty;
import com.vmware.vidm.audit.generation.Property;
import com.vmware.vidm.audit.statistics.AuditStatistician;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.CacheMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernateAuditEntityPersistenceAdapter implements AuditEntityPersistenceHelper.AuditEntityPersistenceAdapter {
    /**
     * Upper bound on ids bound into one IN list; larger id lists are split into batches of this
     * size.
     */
    public static final int MAX_WHERE_IN_EXPRESSION_SIZE = 1000;
    private static final Logger log = LoggerFactory.getLogger(HibernateAuditEntityPersistenceAdapter.class);

    private final AuditEntityAnalyzer analyzer;
    private final SessionFactory sessionFactory;

    public HibernateAuditEntityPersistenceAdapter(@Nonnull AuditEntityAnalyzer analyzer, @Nonnull SessionFactory sessionFactory) {
        this.analyzer = analyzer;
        this.sessionFactory = sessionFactory;
    }

    @Override
    public Set<Class<?>> getSupportedEntityTypes() {
        // The raw Set cast lets the metamodel's Java types be returned as Set<Class<?>>.
        return (Set) sessionFactory.getMetamodel().getEntities().stream()
                .map(entityType -> entityType.getJavaType()).collect(Collectors.toSet());
    }

    @Nullable
    @Override
    public Object getEntity(@Nonnull AuditStatistician statistician, Class<?> type, Object id) {
        // Unmapped classes return null without opening a session.
        if (isNotHibernateEntity(type)) {
            return null;
        }
        Session session = sessionFactory.openSession();
        Transaction transaction = null;
        try {
            transaction = session.beginTransaction();
            statistician.incrementPersistenceHits();
            // GET reads from the second-level cache but does not add loaded entities to it.
            session.setCacheMode(CacheMode.GET);
            return session.get(type, (Serializable) id);
        } catch (SQLGrammarException e) {
            statistician.incrementPersistenceErrors();
            log.info("Failed to get entity from database, database may not be ready - " + e.getSQLException());
            return null;
        } finally {
            closeSession(session, transaction, "getEntityFromDatabase");
        }
    }

    @Nonnull
    @Override
    public List<Object[]> getProperties(@Nonnull AuditStatistician statistician, @Nonnull Class<?> entityType,
                                        @Nonnull List<?> ids, @Nullable Integer orgId, @Nullable String tenantId,
                                        Property... properties) {
        // Nothing to select, no ids, or an unmapped type yields an empty list without touching the
        // database.
        if (properties.length == 0 || ids.isEmpty() || isNotHibernateEntity(entityType)) {
            return Collections.emptyList();
        }

        Map<String,Object> commonParams = new HashMap<>();
        StringBuilder sb = new StringBuilder("SELECT ")
                .append(StringUtils.join(toNames(properties), ','))
                .append(" FROM ").append(entityType.getName()).append(" WHERE ");

        OrganizationIdProperty organizationIdProperty = analyzer.getOrganizationIdProperty(entityType);
        // The scope filter is added only for a non-nullable organization field, and only when the
        // matching value is supplied: orgId for an Integer field, a non-blank tenantId for a
        // String field; otherwise all matching ids are returned regardless of organization.
        if ((organizationIdProperty != null) && (!organizationIdProperty.isNullable())) {
            Class<?> returnType = organizationIdProperty.getField().getType();
            if(Integer.class.equals(returnType) && (orgId != null)) {
                sb.append(organizationIdProperty.getField().getName()).append("=:orgId").append(" AND ");
                commonParams.put("orgId", orgId);
            }
            else if (String.class.equals(returnType) && StringUtils.isNotBlank(tenantId)) {
                sb.append(organizationIdProperty.getField().getName()).append("=:tenantId").append(" AND ");
                commonParams.put("tenantId", tenantId);
            }
        }

        // The identifier property is resolved from the class of the first id, so all ids are
        // expected to share that type.
        IdentifierProperty identifierProperty = analyzer.getIdentifierProperty(entityType, ids.iterator().next().getClass());
        sb.append(' ').append(identifierProperty.getField().getName()).append(" IN (:ids)");
        final String hql = sb.toString();

        final List<Object[]> result = new ArrayList<>(ids.size());

        // Partition size is capped at the list size, and ids is non-empty here, so it is at least
        // 1; for example 2500 ids run as batches of 1000, 1000 and 500, each in its own session.
        for (List<?> currentIds : Lists.partition(ids, Math.min(MAX_WHERE_IN_EXPRESSION_SIZE, ids.size()))) {
            Map<String,Object> parameters = new HashMap<>();
            parameters.putAll(commonParams);
            parameters.put("ids", currentIds);

            Session session = sessionFactory.openSession();
            Transaction transaction = null;
            try {
                transaction = session.beginTransaction();
                statistician.incrementPersistenceHits();
                Query query = session.createQuery(hql);
                for(Map.Entry<String, Object> param : parameters.entrySet()) {
                    // Only the id batch is a List; it is bound as a parameter list to expand the
                    // IN clause.
                    if(List.class.isInstance(param.getValue())) {
                        query.setParameterList(param.getKey(), (List)param.getValue());
                    }
                    else {
                        query.setParameter(param.getKey(), param.getValue());
                    }
                }
                //optimization for searching by a batch of one ID
                if(currentIds.size() == 1) {
                    query.setMaxResults(1);
                }
                // With several selected fields each row comes back as Object[]; a single field
                // yields bare values, which are wrapped so callers always receive Object[] rows.
                if (properties.length > 1) {
                    result.addAll(query.list());
                } else {
                    for (Object resultItem : query.list()) {
                        result.add(new Object[]{resultItem});
                    }
                }
            } catch (HibernateException e) {
                statistician.incrementPersistenceErrors();
                log.error("Failed to execute query [Query:" + hql + "][Params:" + parameters + "]");
            } finally {
                closeSession(session, transaction, "getObjectByHQL");
            }

            if (log.isDebugEnabled()) {
                // ResultCount is the running total across all batches processed so far, not this
                // batch alone.
                log.debug("DB-Fetch [Query:" + hql + "][Params:" + parameters + "][ResultCount:" + result.size() + "]");
            }
        }

        return result;
    }

    private boolean isNotHibernateEntity(Class<?> entityType) {
        return sessionFactory.getMetamodel().getEntities().stream()
                .noneMatch(mappedType -> entityType.equals(mappedType.getJavaType()));
    }

    private void closeSession(Session session, Transaction transaction, String method) {
        // The transaction is always rolled back, never committed; failures from rollback or close
        // are logged and swallowed so they do not replace the caller's result or exception.
        if (transaction != null)
            try {
                transaction.rollback();
            } catch (Exception e) {
                log.error(method + "() unable to commit transaction: " + e.getMessage(), e);
            }

        if (session != null && session.isOpen())
            try {
                session.close();
            } catch (HibernateException e) {
                log.error(method + "() unable to close session: " + e.getMessage(), e);
            }
    }

    private Collection<String> toNames(Property[] properties) {
        List<String> names = new ArrayList<>();
        for(Property property : properties) {
            names.add(property.getField().getName());
        }
        return names;
    }
}
