/*
 * Resolves an audit value, meaning an object name plus an organization id, for entity records and
 * identifiers, and keeps these values in ObjectValueCache under keys built from class and
 * identifier. The analyzer supplies per-class metadata: name, organization, identifier and pointer
 * properties. The first persistence adapter that supports a class loads missing values from the
 * database. A value comes from the record's own properties, from the cache, or by following
 * pointer properties to another class. Every database row that is read is cached under each
 * identifier it returns, so later lookups by any of those identifiers hit the cache.
 */
package com.vmware.vidm.audit.generation;

import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.persist.cache.ObjectKey;
import com.vmware.vidm.audit.persist.cache.ObjectValue;
import com.vmware.vidm.audit.persist.cache.ObjectValueCache;
import com.vmware.vidm.audit.statistics.AuditStatistician;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class AuditEntityPersistenceHelper {
    private static final Logger log = LoggerFactory.getLogger(AuditEntityPersistenceHelper.class);

    // Readable names for the isDBFetchEnabled arguments. DB_FETCH_DISABLED limits a lookup to the
    // record and the cache.
    public final static boolean DB_FETCH_ENABLED = true;

    public final static boolean DB_FETCH_DISABLED = false;

    private final AuditEntityAnalyzer analyzer;

    private final ObjectValueCache objectValueCache;

    private final AuditStatistician statistician;

    // The order matters: getAdapter picks the first adapter whose supported types contain the
    // class.
    private final List<AuditEntityPersistenceAdapter> adapters;

    public AuditEntityPersistenceHelper(final @Nonnull AuditEntityAnalyzer analyzer,
                                        final @Nonnull ObjectValueCache objectValueCache,
                                        final @Nonnull AuditStatistician statistician,
                                        final @Nonnull List<AuditEntityPersistenceAdapter> adapters) {
        this.analyzer = analyzer;
        this.objectValueCache = objectValueCache;
        this.statistician = statistician;
        this.adapters = adapters;
    }

    public void init() {
        // getAllEntityTypes collects into a Set, so a type listed by several adapters is analyzed
        // once.
        getAllEntityTypes().stream().forEach(analyzer::analyze);
    }

    // Batch prefetch. Ids whose cached entry already has a name are skipped, and all remaining ids
    // are loaded with one adapter query.
    public void cacheObjectValues(@Nonnull Class<?> clazz,
                                  @Nonnull Integer orgId,
                                  @Nonnull String tenantId,
                                  Set<?> ids) {
        try {
            // A null ids set throws here, and the catch block below logs it.
            if (ids.isEmpty() || !analyzer.isAuditEnabled(clazz)) {
                return;
            }
            if (!isCacheable(clazz)) {
                return;
            }
            // Without an object name property there is nothing to prefetch, so the method does
            // nothing.
            ObjectNameProperty objectNameProperty = analyzer.getObjectNameProperty(clazz);
            if (objectNameProperty != null) {
                List<Object> idsToFetch = new ArrayList<>();
                for (final Object id : ids) {
                    // This is a cache-only lookup (fetch disabled), so checking each id never
                    // queries the database on its own.
                    ObjectValue cachedValue = getObjectValue(clazz, id, orgId, tenantId, false);
                    if (cachedValue == null || cachedValue.getName() == null) {
                        idsToFetch.add(id);
                    } else if (cachedValue.getOrgId() != null) {
                        // Merges the cached name again under a key built with the caller's orgId,
                        // which matters for tenant-scoped identifiers.
                        updateCache(clazz, id, orgId, cachedValue.getName());
                    }
                }
                List<Property> properties = new ArrayList<>();
                properties.add(objectNameProperty);
                // Column order for the query is the name first, then every identifier property.
                // Each result row follows the same order.
                properties.addAll(analyzer.getIdentifierProperties(clazz).values());
                for (Object[] result :
                        getAdapter(clazz).getProperties(statistician,
                                clazz,
                                idsToFetch,
                                orgId,
                                tenantId,
                                properties.toArray(new Property[properties.size()]))) {
                    // Example: properties [name, id, externalId] and row ["Sales", 7, "x1"] cache
                    // "Sales" under both 7 and "x1". Rows with a null name are ignored.
                    int index = 0;
                    Object name = result[index++];
                    if (name != null) {
                        while (index < properties.size()) {
                            updateCache(clazz, result[index++], orgId, name);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Prefetching is best-effort. Any failure is logged and the caller goes on without the
            // cache entries.
            log.error("Failed to prefetch object names.", e);
        }
    }

    /**
     * Save ObjectValue in local cache for an Entity/DTO POJO
     *
     * @param record DTO or Entity POJO that will be processed
     */
    public void cacheObjectValue(Object record) {
        try {
            if (!analyzer.isAuditEnabled(record)) {
                return;
            }
            // Only classes that are indirectly referenced or are the organization entity are
            // cached. Other records are skipped.
            if (isCacheable(record.getClass())) {
                // Fetching is disabled, so this post-load hook caches only what the record itself
                // carries.
                ObjectValue value = getObjectValue(record, DB_FETCH_DISABLED);
                if (log.isTraceEnabled()) {
                    log.trace("CacheObjectNme() - [Class:" + record.getClass() + "][Id:" + getIdOrNull(record) + "] - " + value);
                }
            }
        } catch (Exception e) {
            log.error("Failed object post-load processing [Class:" + record.getClass() + "][Id:" + getIdOrNull(record) + "]", e);
        }
    }

    // Tries the record's own values first. If they are incomplete, it follows the name pointer and
    // the organization pointer and combines what they yield.
    @Nullable
    public ObjectValue getObjectValue(final @Nonnull Object record,
                                      @Nullable Integer orgId,
                                      @Nullable String tenantId,
                                      final boolean isDBFetchEnabled) {
        final Class<?> clazz = record.getClass();
        ObjectValue directValue = getObjectValue(record, isDBFetchEnabled);
        if (directValue != null && directValue.getOrgId() != null) {
            // An org id found on the record replaces the caller's orgId. The tenant's name
            // replaces tenantId for the pointer lookups below.
            orgId = directValue.getOrgId();
            ObjectValue tenant = getTenant(orgId, isDBFetchEnabled);
            if (tenant != null && tenant.getName() != null) {
                tenantId = tenant.getName();
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("# Direct    [Class:" + clazz.getSimpleName() + "][Id:" + getIdOrNull(record) + "][OrgId:" + orgId + "][TenantId:" + tenantId + "] - " + directValue);
        }
        // Both name and org id are known, so no pointer is followed.
        if (directValue != null && directValue.getName() != null && directValue.getOrgId() != null) {
            // No need to go deeper
            return directValue;
        }
        PropertyPointer<ObjectNameProperty> objectNamePointer = analyzer.getObjectNamePropertyPointer(clazz);
        ObjectValue indirectObjectNameValue;
        if (null != objectNamePointer) {
            try {
                // The pointer property holds the identifier of an instance of the pointed-to
                // class, and that class is then resolved through the cache or database.
                Serializable indirectId = objectNamePointer.getProperty().getValue(record);
                Class<?> indirectClazz = objectNamePointer.getPointer();
                indirectObjectNameValue = getObjectValue(indirectClazz, indirectId, orgId, tenantId, isDBFetchEnabled);
                if (log.isTraceEnabled()) {
                    log.trace("# In-Direct-N [Class:" + clazz.getSimpleName() + "][Id:" + getIdOrNull(record) + "][OrgId:" + orgId + "][TenantId:" + tenantId + "] - " + indirectObjectNameValue);
                }
            } catch (Exception e) {
                throw new FatalRuntimeException("This should never happen. In class \" + className", e);
            }
        } else {
            // With no name pointer, the record's direct value supplies the name.
            indirectObjectNameValue = directValue;
        }
        PropertyPointer<OrganizationIdProperty> orgIdPointer = analyzer.getOrganizationIdPropertyPointer(clazz);
        ObjectValue indirectOrganizationIdValue;
        if (null != orgIdPointer) {
            if (objectNamePointer != null && orgIdPointer.getPointer().equals(objectNamePointer.getClass())) {
                indirectOrganizationIdValue = indirectObjectNameValue;
            } else {
                try {
                    Serializable indirectId = orgIdPointer.getProperty().getValue(record);
                    Class<?> indirectClazz = orgIdPointer.getPointer();
                    indirectOrganizationIdValue = getObjectValue(indirectClazz, indirectId, orgId, tenantId, isDBFetchEnabled);
                    if (log.isTraceEnabled()) {
                        log.trace("# In-Direct-O [Class:" + clazz.getSimpleName() + "][Id:" + getIdOrNull(record) + "][OrgId:" + orgId + "][TenantId:" + tenantId + "] - " + indirectOrganizationIdValue);
                    }
                } catch (Exception e) {
                    throw new FatalRuntimeException("This should never happen. In class \" + className", e);
                }
            }
        } else {
            // With no organization pointer, the record's direct value supplies the org id.
            indirectOrganizationIdValue = directValue;
        }
        if (indirectObjectNameValue != null || indirectOrganizationIdValue != null) {
            // The name comes from the name side, falling back to the org side. The org id comes
            // from the org side, falling back to the name side. Example: name side ("Sales", null)
            // and org side (null, 5) give ("Sales", 5).
            ObjectValue indirectValue = new ObjectValue(indirectObjectNameValue != null
                    ? indirectObjectNameValue.getName()
                    : indirectOrganizationIdValue != null
                    ? indirectOrganizationIdValue.getName()
                    : null,
                    indirectOrganizationIdValue != null
                            ? indirectOrganizationIdValue.getOrgId()
                            : indirectObjectNameValue != null
                            ? indirectObjectNameValue.getOrgId()
                            : null);
            // A combined value with neither field set is reported as null.
            if (indirectValue.getName() != null || indirectValue.getOrgId() != null) {
                return indirectValue;
            }
        }
        return null;
    }

    /**
     * Get ObjectValue for a record without following indirection
     *
     * @param isDBFetchEnabled enabled or disabled database query
     * @param record           DTO or Entity POJO
     * @return ObjectValue with name and/or organization id
     */
    @Nullable
    public ObjectValue getObjectValue(final @Nonnull Object record, boolean isDBFetchEnabled) {
        try {
            final Class<?> clazz = record.getClass();
            Property objectNameProperty = analyzer.getObjectNameProperty(clazz);
            OrganizationIdProperty organizationIdProperty = analyzer.getOrganizationIdProperty(clazz);
            IdentifierProperty primaryIdentifierProperty = analyzer.getPrimaryIdentifierProperty(clazz);
            // The name property and the organization property are optional. The primary identifier
            // property is dereferenced without a check, and a failure there ends in the catch
            // below.
            final Object objectName = objectNameProperty != null ? objectNameProperty.getValue(record) : null; // could be empty
            final Object organizationIdOrTenantId = organizationIdProperty != null ? organizationIdProperty.getValue(record) : null;
            final Object primaryKey = primaryIdentifierProperty.getValue(record);
            // For the organization entity the primary key is itself the org id, so it serves as
            // both the cache id and the org.
            if (analyzer.isClassOrganizationEntity(clazz)) {
                final Integer organizationId = (Integer) primaryKey;
                cacheBySecondaryIdentifiers(record, clazz, objectName, organizationId); //toStore
                return updateCache(clazz, organizationId, organizationId, objectName); //toReturn
            }

            // The organization property may hold an Integer org id or a String tenant id.
            // getTenant resolves either form through the organization entity.
            final ObjectValue tenant = getTenant(organizationIdOrTenantId, isDBFetchEnabled);
            // Example: tenant "acme" resolving to org 5 gives 5. An unresolved Integer 5 is used
            // as is. An unresolved String gives null.
            final Integer organizationId = (tenant != null)
                    ? tenant.getOrgId()
                    : Integer.class.isInstance(organizationIdOrTenantId) ?
                    (Integer) organizationIdOrTenantId : null;
            cacheBySecondaryIdentifiers(record, clazz, objectName, organizationId); //toStore
            return updateCache(clazz, primaryKey, organizationId, objectName);//toReturn
        } catch (Exception e) {
            // Any failure while reading properties or caching is logged, and null is returned
            // instead of being thrown.
            log.warn("Failed to update Audit value cache - [Type:" + record + "][Id:" + getIdOrNull(record) + "] - " + record, e);
            return null;
        }
    }

    private void cacheBySecondaryIdentifiers(final Object record,
                                             final Class<?> clazz,
                                             final Object objectName,
                                             final Integer orgaiznationId) throws IllegalAccessException, InvocationTargetException {
        // Each non-null secondary identifier gets the same name and org, so a lookup by that
        // identifier also hits the cache.
        for (IdentifierProperty secondaryIdentifierProperty : analyzer.getSecondaryIdentifierProperty(clazz).values()) {
            Object secondaryKey = secondaryIdentifierProperty.getValue(record);
            if (secondaryKey != null) {
                updateCache(clazz, secondaryKey, orgaiznationId, objectName); //toStore
            }
        }
    }

    @Nullable
    public Object getEntityFromDatabase(Class<?> type, Object id) {
        // Loads the whole entity through the adapter, without touching the value cache.
        return getAdapter(type).getEntity(statistician, type, id);
    }

    @Nullable
    public ObjectValue getTenant(final @Nullable Object orgIdOrTenantId, boolean isDBFetchEnabled) {
        if (orgIdOrTenantId == null) {
            return null;
        }
        // The raw value is the lookup id. The orgId or tenantId argument is filled only for the
        // matching type, and the other is null.
        Integer orgId = Integer.class.isInstance(orgIdOrTenantId) ? (Integer) orgIdOrTenantId : null;
        String tenantId = String.class.isInstance(orgIdOrTenantId) ? (String) orgIdOrTenantId : null;
        return getObjectValue(analyzer.getOrganizationEntityClass(), orgIdOrTenantId, orgId, tenantId, isDBFetchEnabled);
    }

    @Nullable
    public ObjectValue getObjectValue(final @Nonnull Class<?> clazz,
                                      final @Nullable Object id,
                                      final @Nullable Integer orgId,
                                      final @Nullable String tenantId,
                                      final boolean isDBFetchEnabled) {
        // A null id cannot form a cache key, so the result is null.
        if (id == null) {
            return null;
        }
        List<Property> properties = new ArrayList<>(2);
        Property objectNameProperty = analyzer.getObjectNameProperty(clazz);
        if (objectNameProperty != null) {
            properties.add(objectNameProperty);
        }
        OrganizationIdProperty orgIdProperty = analyzer.getOrganizationIdProperty(clazz);
        if (orgIdProperty != null) {
            properties.add(orgIdProperty);
        }
        // A class with neither a name property nor an organization property has no audit value.
        if (properties.isEmpty()) {
            return null;
        }
        if (isCacheable(clazz)) {
            ObjectKey key = anObjectKey(clazz, id, orgId);
            ObjectValue cachedValue = objectValueCache.get(key);
            // A hit counts only if it is present, has a name when the class has a name property,
            // and has an org id when that org id is mandatory. Anything else falls through to the
            // database.
            if (cachedValue == null || (objectNameProperty != null && cachedValue.getName() == null)) {
                // Empty
            } else if (orgIdProperty != null && !orgIdProperty.isNullable() && cachedValue.getOrgId() == null) {
                // Partial, when the orgId is mandatory and cachedValue.getOrgId() == null then we treat this is partial data.
            }else{
                return cachedValue;
            }
        }
        // With fetching disabled, a cache miss ends here with null.
        if (!isDBFetchEnabled) {
            return null;
        }
        // Lookup the database
        properties.addAll(analyzer.getIdentifierProperties(clazz).values());
        // Columns come back as the name (if any), then the org id (if any), then every identifier
        // property. Example: [name, org, id, alias] gives ["Sales", 5, 7, "s"].
        Object[] values =
                getPropertiesFromDatabase(clazz, id, orgId, tenantId, properties.toArray(new Property[properties.size()]));
        if (values == null) {
            return null;
        }
        int index = 0;
        Object fetchedObjectName = objectNameProperty != null ? values[index++] : null;
        // If the class has no organization property, the caller's orgId is used for the cache
        // keys.
        Integer fetchedOrgId = orgIdProperty != null ? (Integer) values[index++] : orgId;
        while (index < values.length) {
            // Caches the fetched values under each identifier value the row returned.
            updateCache(clazz, values[index++], fetchedOrgId, fetchedObjectName);
        }
        // Finally caches under the requested id and returns that value.
        return updateCache(clazz, id, fetchedOrgId, fetchedObjectName);
    }

    @Nonnull
    public ObjectKey anObjectKey(final @Nonnull Class<?> clazz,
                                 final @Nonnull Object id,
                                 final @Nullable Object orgId) {
        // The identifier property is chosen by the runtime class of id, so a String id and an
        // Integer id can map to different identifiers.
        IdentifierProperty identifierProperty = analyzer.getIdentifierProperty(clazz, id.getClass());
        if (identifierProperty.getScope() == Identifier.Scope.TENANT) {
            if (orgId == null) {
                throw new IllegalArgumentException(
                        "Can not create object key for tenant scoped identifier when orgId is null : Class["
                                + clazz + "] - " + identifierProperty);
            }
            // Tenant-scoped identifiers are unique only within an org, so the key prefixes the
            // org. Example: org 5 and id "admin" give "5#admin".
            return new ObjectKey(clazz, orgId + "#" + id);
        } else if (String.class.isInstance(id) && identifierProperty.isCaseInsensitive()) {
            // Case-insensitive identifiers are upper-cased, so "Admin" and "ADMIN" share one
            // entry.
            return new ObjectKey(clazz, ((String) id).toUpperCase());
        }
        // An id that is not Serializable causes a ClassCastException here.
        return new ObjectKey(clazz, (Serializable) id);
    }

    @SuppressWarnings({"ConstantConditions"})
    private ObjectValue updateCache(final @Nonnull Class<?> clazz,
                                    final @Nonnull Object id,
                                    final @Nullable Integer orgId,
                                    final @Nullable Object name) {
        if (id == null) {
            return null;
        }
        String objectName = null;
        if (name != null) {
            // The name is stored as text, whatever type the property returned.
            objectName = String.valueOf(name); // Convert to string (could be CharSequence)
        }
        // Classes that are not cached still get a value object built, unless both fields are null.
        if (!isCacheable(clazz)) {
            if (orgId == null && objectName == null) {
                return null;
            }
            return new ObjectValue(objectName, orgId);
        }
        ObjectKey key = anObjectKey(clazz, id, orgId);
        ObjectValue updatedValue = new ObjectValue(objectName, orgId);
        // Merges with any existing entry under the same key.
        ObjectValue mergedValue = objectValueCache.merge(key, updatedValue);
        // Returns null only when the merged entry has neither field. Otherwise it returns the
        // value just supplied.
        if (mergedValue.getName() == null && mergedValue.getOrgId() == null) {
            return null;
        }
        return updatedValue;
    }

    public boolean isCacheable(final Class<?> clazz) {
        // Classes reached through pointers and the organization entity are the only ones whose
        // values are cached.
        return analyzer.isIndirectlyReferenced(clazz) || analyzer.isClassOrganizationEntity(clazz);
    }

    public Set<Class<?>> getAllEntityTypes() {
        return adapters.stream().map(AuditEntityPersistenceAdapter::getSupportedEntityTypes)
                .flatMap(Collection::stream).collect(Collectors.toSet());
    }

    @Nullable
    protected Object[] getPropertiesFromDatabase(final @Nonnull Class<?> entityType,
                                                 final @Nonnull Object id,
                                                 final @Nullable Integer orgId,
                                                 final @Nullable String tenantId,
                                                 final Property... properties) {
        List<Object[]> result =
                getAdapter(entityType).getProperties(statistician, entityType, Arrays.asList(id), orgId, tenantId,
                        properties);
        // Only the first row is used, because a single id was requested. No rows gives null.
        if (!result.isEmpty()) {
            return result.iterator().next();
        } else {
            return null;
        }
    }

    private AuditEntityPersistenceAdapter getAdapter(Class<?> type) {
        // A class that no adapter supports causes a FatalRuntimeException.
        return adapters.stream()
                .filter(adapter -> adapter.getSupportedEntityTypes().contains(type))
                .findFirst()
                .orElseGet(
                        () -> {
                            throw new FatalRuntimeException("No persistence adapter associated with " + type);
                        });
    }

    private Object getIdOrNull(Object record) {
        // Used in log messages, so reading the id is done silently.
        return analyzer.getPrimaryIdentifierProperty(record.getClass()).getValueSilently(record);
    }

    // Database access for audit values. Callers read each row of getProperties in the same column
    // order as the properties they pass.
    public interface AuditEntityPersistenceAdapter {

        Set<Class<?>> getSupportedEntityTypes();

        List<Object[]> getProperties(final @Nonnull AuditStatistician statistician,
                                     final @Nonnull Class<?> clazz,
                                     final @Nonnull List<?> ids,
                                     final @Nullable Integer orgId,
                                     final @Nullable String tenantId,
                                     final Property... properties);

        /**
         * Returns the full entity for the given type and id, or null.
         */
        @Nullable
        Object getEntity(@Nonnull AuditStatistician statistician, Class<?> type, Object id);
    }
}
