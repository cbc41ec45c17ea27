/*
 * Builds an Audit record describing a change to an entity, or nothing when no record is due.
 * generate is the entry point: it checks the configuration switch and the per-entity enablement,
 * counts the attempt, and calls generateImpl. Any exception is turned into an empty result plus an
 * error count. generateImpl fills actor fields from the current AuditContext, looks up
 * organization, tenant and names through entityHelper, and uses analyzer metadata to fill object
 * IDs and value maps. Updates are diffed against the previous or stored entity, and encrypted
 * fields are masked only after that comparison.
 */
package com.vmware.vidm.audit.generation;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.vmware.vidm.audit.config.AuditConfiguration;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.audit.persist.cache.ObjectValue;
import com.vmware.vidm.audit.statistics.AuditStatistician;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Main generator class
 *
 */
public class AuditGenerator {

    private static final Logger logger = LoggerFactory.getLogger(AuditGenerator.class);

    // DO NOT CHANGE THIS PLACEHOLDER VALUE
    public static final String ENCRYPTED_PLACEHOLDER = "ENCRYPTED";
    /**
     * Key of the audited value checked by isSoftUndelete; NULL_USER_STORE_UUID is the text "null"
     * because audited values pass through String.valueOf, which turns a null field into "null".
     */
    public static final String USER_STORE_UUID = "userStoreUuid";
    public static final String NULL_USER_STORE_UUID = "null";

    private final AuditConfiguration configuration;
    private final AuditEntityAnalyzer analyzer;
    private final AuditEntityPersistenceHelper entityHelper;
    private final AuditStatistician statistician;

    public AuditGenerator(@Nonnull final AuditConfiguration configuration,
                          @Nonnull final AuditEntityAnalyzer analyzer,
                          @Nonnull final AuditEntityPersistenceHelper entityHelper,
                          @Nonnull final AuditStatistician statistician) {

        this.configuration = configuration;
        this.analyzer = analyzer;
        this.entityHelper = entityHelper;
        this.statistician = statistician;
    }

    /**
     * Returns empty when auditing is disabled, the entity is not enabled, an update changed no
     * audited value, or anything throws; only calls that pass the gate count as attempts.
     */
    public <T> Optional<Audit> generate(T current, T previous, Audit.Type action) {

        try {
            // The configuration check short-circuits, so the analyzer is not consulted while
            // auditing is disabled.
            if (configuration.isAuditingDisabled() || !analyzer.isAuditEnabled(current))
                return Optional.empty();

            statistician.incrementGenerateAttempts();

            // ofNullable is needed because generateImpl returns null for an UPDATE whose audited
            // values all match the old ones.
            return Optional.ofNullable(generateImpl(current, previous, action));
        } catch (Exception e) {
            logger.error("Failed to generate audit for entity [Current:" + current + "][Previous:" + previous + "][Action:" + action + "]", e);
            e.printStackTrace();
            statistician.incrementGenerateErrors();
            return Optional.empty();
        }
    }

    /**
     * Requires a non-null current entity and a non-null id; a failure here reaches generate's
     * catch and yields an empty result.
     */
    private <T> Audit generateImpl(T current, T previous, Audit.Type action) {

        AuditContext context = AuditContext.getOrCreate();
        Class<?> clazz = current.getClass();
        String className = clazz.getSimpleName();
        Object objectId = getId(current);

        if (objectId == null)
            throw new FatalRuntimeException("Entity being audited has null id : " + current);

        Audit audit = new Audit();
        audit.setActorId(context.getUserId());
        audit.setActorUserName(context.getUserName());
        audit.setActorDomain(context.getUserDomain());
        audit.setActorUuid(context.getUserUUID());
        // The organization starts as the actor's own and can be replaced by the audited entity's
        // organization further down.
        audit.setOrganizationId(context.getUsersOrganizationId());

        if (context.getTenantId() != null) {
            audit.setTenantId(context.getTenantId());
        } else {
            // With no tenant in the context, the tenant is resolved from the actor's organization;
            // if the lookup gives no name, the tenant stays unset.
            ObjectValue tenant = entityHelper.getTenant(audit.getOrganizationId(), true);
            if (tenant != null && tenant.getName() != null) {
                audit.setTenantId(tenant.getName());
            }
        }

        audit.setSourceIp(context.getSourceIp());
        audit.setObjectAction(action);
        audit.setRecordAction(action);
        audit.setObjectType(analyzer.getObjectType(clazz));
        audit.setRecordType(className);
        audit.setObjectId(objectId == null ? null : objectId.toString());

        // Boolean.TRUE.equals treats a null flag as false, so only an explicit true counts as an
        // operator.
        boolean isActorOperator = Boolean.TRUE.equals(context.isActorOperator());

        // For an operator, null organization and tenant are passed instead of the values taken
        // from the actor.
        ObjectValue objectValue = entityHelper.getObjectValue(current,
                                                              isActorOperator ? null : audit.getOrganizationId(),
                                                              isActorOperator ? null : audit.getTenantId(),
                                                              true);
        // Falls back to the id as text, so an entity with id 42 and no resolvable name gets the
        // name "42".
        audit.setObjectName((objectValue != null && objectValue.getName() != null)
                            ? objectValue.getName()
                            : String.valueOf(objectId));

        // The entity's own organization overrides the actor's, and the tenant is looked up again
        // for it; if that lookup finds no name, the earlier tenant is kept.
        if (objectValue != null && objectValue.getOrgId() != null) {
            audit.setOrganizationId(objectValue.getOrgId());

            ObjectValue tenant = entityHelper.getTenant(objectValue.getOrgId(), true);
            if (tenant != null && tenant.getName() != null) {
                audit.setTenantId(tenant.getName());
            }
        }

        // Here the audited object differs from the record's class: the action becomes UPDATE and
        // the id comes from the object id property. A null value there fails in toString and is
        // rethrown as FatalRuntimeException.
        if (analyzer.isAuditingOtherEntity(clazz)) {
            audit.setObjectAction(Audit.Type.UPDATE);

            try {
                Property property = analyzer.getObjectIdProperty(clazz);
                audit.setObjectId(property.getValue(current).toString());
            }
            catch (Exception e) {
                throw new FatalRuntimeException("This should never happen. In class " + className, e);
            }
        }

        // Checked after the previous branch, so LINK or UNLINK replaces an UPDATE set there;
        // DELETE maps to UNLINK and every other action to LINK.
        if (analyzer.isAuditingLinkedEntities(clazz)) {
            audit.setObjectAction(action == Audit.Type.DELETE
                                  ? Audit.Type.UNLINK : Audit.Type.LINK);

            Object linkedFromObjectId = analyzer.getObjectIdProperty(clazz).getValue(current);
            Object linkedToObjectId = analyzer.getLinkedObjectIdProperty(clazz).getValue(current);
            Class<?> linkedToClass = analyzer.getLinkedClass(clazz);

            audit.setLinkedObjectType(analyzer.getObjectType(linkedToClass));
            audit.setObjectId(linkedFromObjectId == null ? null : linkedFromObjectId.toString());

            // When the linked-to id is null, the linked id and name stay unset, while the linked
            // type is still recorded.
            if (linkedToObjectId != null) {
                audit.setLinkedObjectId(linkedToObjectId.toString());

                // Uses the organization and tenant as already replaced from the entity, not the
                // operator's null scope.
                ObjectValue linkedObjectValue = entityHelper.getObjectValue(
                        linkedToClass,
                        linkedToObjectId,
                        audit.getOrganizationId(),
                        audit.getTenantId(),
                        true);
                if (linkedObjectValue != null && linkedObjectValue.getName() != null) {
                    audit.setLinkedObjectName(linkedObjectValue.getName());
                } else {
                    audit.setLinkedObjectName(String.valueOf(linkedToObjectId));
                }
            }
        }

        // Switches on the action passed in, not on the object action changed above, so a linked
        // UPDATE still gets a value diff.
        switch (action) {
            case CREATE:
                setTimestampToAuditRecord(current, audit);
                audit.setValues(getAuditedFieldsAndValues(current, clazz));
                changeValueToEncryptedForSomeFields(audit.getValues(), clazz);
                break;

            case UPDATE:
                setTimestampToAuditRecord(current, audit);

                // Starting with empty maps makes isSoftUndelete return false for stateless
                // classes, which skip the diff.
                Map<String, String> oldValues = new HashMap<>();
                Map<String, String> newValues = new HashMap<>();

                if (!analyzer.isStateless(clazz)) {
                    newValues = getAuditedFieldsAndValues(current, clazz);
                    // When no previous entity is given, the stored copy is loaded by id. If that
                    // gives null, the old map is empty, so every property is reported with a null
                    // old value.
                    oldValues = getAuditedFieldsAndValues(previous == null
                                                    ? entityHelper.getEntityFromDatabase(clazz, getId(current))
                                                    : previous,
                                                    clazz);

                    for (Map.Entry<String, AuditedProperty> entry: analyzer.getAuditedProperties(clazz).entrySet()) {

                        String name = entry.getKey();
                        String newValue = newValues.get(name);
                        String oldValue = oldValues.get(name);

                        // Every audited property goes into values, but only differing ones into
                        // oldValues. Example: name "a"→"b" and description unchanged gives values
                        // {name:b, description:…} and oldValues {name:a}.
                        audit.getValues().put(name, newValue);
                        if (!Objects.equal(oldValue, newValue)) {
                            audit.getOldValues().put(name, oldValue);
                        }
                    }

                    // No difference means no audit; this return happens before the soft-delete
                    // checks, so those never apply to an unchanged entity.
                    if (audit.getOldValues().isEmpty())
                        return null;

                    // Masking runs after the diff so the comparison sees real values; both maps
                    // are masked, so a changed encrypted field shows only its key.
                    changeValueToEncryptedForSomeFields(audit.getValues(), clazz);

                    changeValueToEncryptedForSomeFields(audit.getOldValues(), clazz);

                }

                if (isSoftDelete(current, clazz)) {
                    audit.setObjectAction(Audit.Type.DELETE);
                }

                // Checked after soft delete, so CREATE wins if both tests match.
                if (isSoftUndelete(current, clazz, oldValues, newValues)) {
                    audit.setObjectAction(Audit.Type.CREATE);
                }
                break;

            case DELETE:
                // A DELETE records only old values; values stays untouched.
                if (!analyzer.isStateless(clazz)) {
                    audit.setOldValues(getAuditedFieldsAndValues(previous == null
                                                                 ? entityHelper.getEntityFromDatabase(clazz, getId(current))
                                                                 : previous,
                                                                 clazz));

                    changeValueToEncryptedForSomeFields(audit.getOldValues(), clazz);
                }
                break;

            default:
                break;
        }


        if (!current.getClass().getSimpleName().equals(audit.getObjectType())) {
            audit.setRecordType(current.getClass().getSimpleName());
        }

        audit.setClientId(context.getClientId());
        audit.setDeviceId(context.getDeviceId());
        audit.setWorkspaceId(context.getWorkspaceId());

        return audit;
    }

    /**
     * Reads the primary identifier through the analyzer; any failure, including a null record, is
     * wrapped in FatalRuntimeException.
     */
    private Object getId(Object record) {

        try {
            return analyzer.getPrimaryIdentifierProperty(record.getClass()).getValue(record);
        }
        catch (Exception e) {
            throw new FatalRuntimeException("Failed to get id from : " + record, e);
        }
    }

    /**
     * Returns an empty map for a null record; each value goes through String.valueOf, so a null
     * field is stored as "null".
     */
    @Nonnull
    private Map<String, String> getAuditedFieldsAndValues(Object record, Class<?> clazz) {

        Map<String, String> results = new HashMap<>();

        if (record != null) {
            for (Map.Entry<String, AuditedProperty> entry: analyzer.getAuditedProperties(clazz).entrySet()) {
                try {
                    Object value = entry.getValue().getValue(record);
                    results.put(entry.getKey(), String.valueOf(value));
                }
                catch (Exception e) {
                    throw new FatalRuntimeException(
                        "This "
                            + e.getClass().getSimpleName()
                            + " should never happen. In class "
                            + clazz.getSimpleName()
                            + ", calling "
                            + entry.getValue()
                            + " on record of type "
                            +
                            record.getClass().getSimpleName(),
                        e);
                }
            }
        }

        return results;
    }

    @VisibleForTesting
    public void changeValueToEncryptedForSomeFields(Map<String, String> values, Class<?> clazz) {
        for (Map.Entry<String, String> keyValue: values.entrySet()) {
            AuditedProperty auditedProperty = analyzer.getAuditedProperty(clazz, keyValue.getKey());

            if (auditedProperty.isEncrypted())
                keyValue.setValue(ENCRYPTED_PLACEHOLDER);
        }
    }

    /**
     * Compares the configured deleted value with the field value as text; a configured "true"
     * matches a Boolean true because String.valueOf(true) is "true".
     */
    private boolean isSoftDelete(final Object record, final Class<?> clazz) {

        SoftDeleteProperty softDelete = analyzer.getSoftDeletedValueAndAccessor(clazz);

        if (softDelete != null) {

            if (softDelete.getDeletedValue() == null) {
                throw new FatalRuntimeException("This should never happen. In class " + clazz.getSimpleName()
                                                    + ", no SoftDelete value specified");
            }

            Object value = softDelete.getValue(record);

            return softDelete.getDeletedValue().equals(String.valueOf(value));
        }

        return false;
    }

    /**
     * True only when both maps are non-empty, the field equals the undeleted value as text, and
     * userStoreUuid is "null" in both maps; a missing key gives null and fails the check.
     */
    private boolean isSoftUndelete(final Object record, final Class<?> clazz, Map<String, String> oldValues,
                                   Map<String, String> newValues) {
        SoftDeleteProperty softUndelete = analyzer.getSoftDeletedValueAndAccessor(clazz);

        if (oldValues.isEmpty() || newValues.isEmpty()) {
            return false;
        }

        if (softUndelete != null) {
            if (softUndelete.getUndeletedValue() == null) {
                throw new FatalRuntimeException("This should never happen. In class " + clazz.getSimpleName() +
                        ", no soft undelete value specified");
            }

            Object undeletedValue = softUndelete.getValue(record);

            boolean compareUndeletedValue = softUndelete.getUndeletedValue().equals(String.valueOf(undeletedValue));
            boolean compareUserStoreUuid = NULL_USER_STORE_UUID.equals(oldValues.get(USER_STORE_UUID)) &&
                    NULL_USER_STORE_UUID.equals(newValues.get(USER_STORE_UUID));

            return compareUndeletedValue && compareUserStoreUuid;
        }

        return false;
    }

    /**
     * Only entities implementing TimestampedAuditableObject set the audit timestamp; for others it
     * is left as the Audit has it.
     */
    private <T> void setTimestampToAuditRecord(T current, Audit audit) {
      if (current instanceof TimestampedAuditableObject) {
        TimestampedAuditableObject record = (TimestampedAuditableObject)current;

        audit.setTimestamp(record.getTimestamp());
      }
    }
}
