/*
 * Converts changes to users, groups, group memberships, directories, LDAP directory
 * configurations, sync executions, sync client configurations, attribute aliases and async tasks
 * into Audit records, sends them to an AuditEventPublisher, and counts attempts and errors in an
 * AuditStatistician. Each public method first checks the isAuditDisabled flag. It then fills an
 * AuditBuilder from the current AuditContext, captures the entity's audited properties through the
 * AuditEntityAnalyzer, and for updates records only the fields that changed. User, group and
 * async-task audits are built on the calling thread; the others are built in chained stages on the
 * shared executor. Every record ends in publish(List), which counts the batch, passes a two-second
 * timeout and turns a failed publisher future into an empty result.
 */
package com.vmware.vidm.usergroup.audit;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.generation.AuditEntityAnalyzer;
import com.vmware.vidm.audit.generation.AuditedProperty;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.audit.model.Audit.Type;
import com.vmware.vidm.audit.model.AuditBuilder;
import com.vmware.vidm.audit.publish.AuditEventPublisher;
import com.vmware.vidm.audit.statistics.AuditStatistician;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.dirsynclib.sync.SyncExecutionMethod;
import com.vmware.vidm.usergroup.audit.entity.LdapDirectoryConfigAudit;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.TenantResources;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskStatus;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.GroupAttribute;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.util.AsyncJobUtils;
import com.vmware.vidm.usergroup.util.EntityConversionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * User group audit service.
 */
@Component("auditServiceImplUsergroup")
public class AuditServiceImpl implements AuditService {

    /**
     * Sync client configuration entity record type.
     */
    public static final String AUDIT_ENITY_SYNC_CLIENT_CONFIG = "SYNC_CLIENT_CONFIGURATION";

    /**
     * Key for the SCIM attribute name in attribute alias audit values.
     */
    public static final String AUDIT_ATTRIBUTE_SCIM_ATTRIBUTE_NAME = "scimAttributeName";

    private static final Logger logger = LoggerFactory.getLogger(AuditServiceImpl.class);
    /**
     * Passed to the publisher, in seconds, as the timeout for each non-empty batch.
     */
    private static final long PUBLISH_TIMEOUT_IN_SECONDS = 2;

    /**
     * Object type of async task audits.
     */
    public static final String ASYNC_TASK_OBJECT_TYPE = "ASYNC_TASK";
    /**
     * key to store in valuesMap, to record the status of the task
     */
    public static final String ASYNC_TASK_STATUS_KEY = "taskStatus";
    /**
     * key to store in valuesMap, to record the message of the task
     */
    public static final String ASYNC_TASK_MESSAGE_KEY = "message";
    /**
     * key to store in valuesMap, to record the objectId of the task
     */
    public static final String ASYNC_TASK_OBJECT_ID_KEY = "taskObjectId";
    /**
     * key to store in valuesMap, to record the clientIds deleted or created.
     */
    public static final String ASYNC_TASK_CLIENTS_KEY = "clientIds";
    /**
     * key to store in valuesMap, to record the directoryIds deleted or created.
     */
    public static final String ASYNC_TASK_DIRECTORIES_KEY = "directoryIds";
    /**
     * key to store in valuesMap, to record the idp deleted.
     */
    public static final String ASYNC_TASK_IDPS_KEY = "idpIds";
    /**
     * key to store in valuesMap, to record the tokens deleted.
     */
    public static final String ASYNC_TASK_TOKENS_KEY = "tokenIds";

    /**
     * Prepended to the async-task resource keys only for completed tasks; the trailing space
     * yields keys such as "Deleted clientIds", while running tasks use the bare "clientIds".
     */
    public static final String ASYNC_TASK_DELETED_PREFIX_KEY = "Deleted ";

    /**
     * value to store in valuesMap, to record the task status as created.
     */
    public static final String ASYNC_TASK_STATUS_CREATED = "CREATED";

    /**
     * Runs the asynchronous build and publish stages for directory, LDAP, sync, membership and
     * attribute-alias audits; user, group and async-task audits do not use it.
     */
    private final ContextPassingExecutor executor;
    private final AuditStatistician auditStatistician;
    private final AuditEventPublisher auditEventPublisher;
    /**
     * Supplies each entity's audited properties and decides whether an entity class may be audited
     * at all; asProperties throws if it may not.
     */
    private final AuditEntityAnalyzer auditEntityAnalyzer;

    /**
     * Read from usergroup.audit.disabled and false when unset. Every public audit method checks it
     * first and returns an empty result without calling the publisher. It is non-final so
     * setAuditEnabled can flip it.
     */
    @Value("${usergroup.audit.disabled:false}")
    boolean isAuditDisabled;

    @Autowired
    public AuditServiceImpl(AuditStatistician auditStatistician,
                            AuditEventPublisher auditEventPublisher,
                            AuditEntityAnalyzer auditEntityAnalyzer,
                            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.auditStatistician = auditStatistician;
        this.auditEventPublisher = auditEventPublisher;
        this.auditEntityAnalyzer = auditEntityAnalyzer;
        this.executor = executor;
    }

    /**
     * Builds on the calling thread, so an unsupported or null auditType makes checkAction throw
     * IllegalArgumentException to the caller instead of failing the returned future. Without an
     * old user, values hold every user property.
     */
    @Override
    public CompletableFuture<Optional<Audit>> auditUserModification(User user, Optional<User> oldUserOptional, Audit.Type auditType) {
        if (isAuditDisabled) {
            logger.debug("Audit CRUD disabled, skipping audit for User");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // A null user gives an empty result, whereas the other entry points dereference their
        // entity directly.
        if (user == null) {
            logger.debug("User is null, skipping audit for User");
            return CompletableFuture.completedFuture(Optional.empty());
        }
        checkAction(auditType, Type.CREATE, Type.UPDATE, Type.DELETE);
        // Every builder starts from the current AuditContext and receives its own random UUID from
        // AuditBuilderImpl.
        AuditBuilder auditBuilder = AuditContext.getOrCreate().fill(new AuditBuilderImpl());
        auditBuilder.withTenantId(user.getTenantId())
                .withObjectType("USER")
                .withObjectId(user.getId() != null ? user.getId().toString() : null)
                .withObjectName(user.getUsername())
                .withObjectAction(auditType)
                .withRecordType("USER")
                .withRecordAction(auditType);

        Map<String, String> newValues = getUserProperties(user);

        if(oldUserOptional.isPresent()) {
            User oldUser = oldUserOptional.get();
            Map<String, String> oldValues = getUserProperties(oldUser);
            // The helper stores the second map's value, so values get the new value of each
            // changed key and old values get the prior one. Example: old {a=1,b=2}, new
            // {a=1,b=3,c=4} gives values {b=3,c=4} and old values {b=2,c=null}; a key only on the
            // old user appears in values as null.
            auditBuilder.withValues(compareAndGetChangedFields(oldValues, newValues))
                        .withOldValues(compareAndGetChangedFields(newValues, oldValues));
        } else {
            auditBuilder.withValues(newValues);
        }

        logger.debug("Publishing audit event for User : {}, {}", user.getTenantId(), user.getUsername());
        // A failed publisher future is already logged, counted and emptied inside publish(List);
        // this handler logs but does not count an error.
        return publish(auditBuilder)
                .exceptionally(e -> {
                    logger.error("Unable to publish audit event for User: {}, {}", user.getTenantId(), user.getUsername(),
                            ExceptionUtils.cleanse(e));
                    return Optional.empty();
                });
    }

    /**
     * Goes through the generic publishAuditEvent, so old values contain only changed fields.
     * Tenant, id and name are read on the calling thread, so a directory with a null id throws
     * NullPointerException before any future exists.
     */
    @Override
    public CompletableFuture<Optional<Audit>> auditDirectory(Directory directory, Optional<Directory> optionalOldDirectory,
                                                             Audit.Type auditType) {
        return publishAuditEvent(directory.getTenantId(), directory.getId().toString(), directory.getName(), auditType,
                                 directory, "DIRECTORY", optionalOldDirectory)
                .exceptionally(e -> {
                    logger.error("Unable to publish audit event for Directory: {}, {}", directory.getId(), directory.getName(),
                                 ExceptionUtils.cleanse(e));
                    // Reached when a stage inside publishAuditEvent throws, for example an
                    // unsupported auditType from checkAction or an entity class the analyzer
                    // rejects. The failure is counted as a generate error and resolves to empty.
                    auditStatistician.incrementGenerateErrors();
                    return Optional.empty();
                });
    }

    @Override
    public CompletableFuture<Optional<Audit>> auditSyncClientConfiguration(SyncClientConfiguration syncClientConfiguration,
                                                                           Optional<SyncClientConfiguration> optionalOldSyncClientConfiguration,
                                                                           Audit.Type auditType) {
        // The client id serves as both the object id and the object name.
        return publishAuditEvent(syncClientConfiguration.getTenantId(), syncClientConfiguration.getClientId(), syncClientConfiguration.getClientId(),
                auditType, syncClientConfiguration,  AUDIT_ENITY_SYNC_CLIENT_CONFIG, optionalOldSyncClientConfiguration)
                .exceptionally(e -> {
                    logger.error("Unable to publish audit event for Sync Client Configuration: {}, {}",
                            syncClientConfiguration.getTenantId(), syncClientConfiguration.getClientId(), ExceptionUtils.cleanse(e));
                    auditStatistician.incrementGenerateErrors();
                    return Optional.empty();
                });
    }

    /**
     * Produces one record per member, additions (LINK) before removals (UNLINK), published as one
     * batch; two empty lists give an empty list without a publisher call. There is no
     * exceptionally stage, so a build failure such as a member with a null id completes the
     * returned future exceptionally.
     */
    @Override
    @ParametersAreNonnullByDefault
    public CompletableFuture<List<Audit>> auditGroupMember(Group group, List<GroupMember> membersToAdd,
                                                           List<GroupMember> membersToDelete) {
        if(isAuditDisabled){
            logger.debug("Audit CRUD disabled, skipping audit for GroupMember");
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
        return CompletableFuture.supplyAsync(() ->
                generateAuditBuilderForGroupMember(group, membersToAdd, membersToDelete), executor)
                .thenComposeAsync(this::publishAuditEvent, executor);
    }

    /**
     * Always recorded as a CREATE of type SYNC_EXECUTION with no old values. The override sync
     * method and ignoreSafeGuards flag are set on the LdapDirectoryConfigAudit wrapper before
     * asProperties reads its audited properties.
     */
    @Override
    public CompletableFuture<Optional<Audit>> auditSyncExecution(final LdapDirectoryConfig ldapDirectoryConfig,
                                                                 final boolean ignoreSafeGuards,
                                                                 final SyncExecutionMethod overrideSyncMethod) {
        LdapDirectoryConfigAudit ldapDirectoryConfigAudit = new LdapDirectoryConfigAudit(ldapDirectoryConfig);
        ldapDirectoryConfigAudit.setOverrideSyncMethod(overrideSyncMethod);
        ldapDirectoryConfigAudit.setIgnoreSafeGuards(ignoreSafeGuards);
        return publishAuditEvent(ldapDirectoryConfig.getTenantId(), ldapDirectoryConfig.getUuid().toString(), ldapDirectoryConfig.getName(),
                Audit.Type.CREATE, ldapDirectoryConfigAudit, "SYNC_EXECUTION", Optional.empty())
                .exceptionally(e -> {
                    logger.error("Unable to publish audit event for Sync Execution: {}, {}",
                            ldapDirectoryConfig.getUuid(), ldapDirectoryConfig.getName(), ExceptionUtils.cleanse(e));
                    auditStatistician.incrementGenerateErrors();
                    return Optional.empty();
                });
    }

    /**
     * Same flow as auditDirectory, using record and object type LDAP_DIRECTORY_CONFIG; the uuid is
     * the object id, while the error log prints getId().
     */
    @Override
    public CompletableFuture<Optional<Audit>> auditLdapDirectoryConfigs(LdapDirectoryConfig directoryConfig,
                                                                        Optional<LdapDirectoryConfig> optionalOldDirectoryConfig,
                                                                        Audit.Type auditType) {
        return publishAuditEvent(directoryConfig.getTenantId(), directoryConfig.getUuid().toString(), directoryConfig.getName(),
                                 auditType, directoryConfig, "LDAP_DIRECTORY_CONFIG", optionalOldDirectoryConfig)
                .exceptionally(e -> {
                    logger.error("Unable to publish audit event for LdapDirectoryConfig: {}, {}",
                            directoryConfig.getId(), directoryConfig.getName(), ExceptionUtils.cleanse(e));
                    auditStatistician.incrementGenerateErrors();
                    return Optional.empty();
                });
    }

    /**
     * Each list is mapped independently, so a member listed twice yields two records.
     */
    private List<AuditBuilder> generateAuditBuilderForGroupMember(Group group, List<GroupMember> membersToAdd,
                                                                  List<GroupMember> membersToDelete) {
        List<AuditBuilder> auditBuilders = new ArrayList<>();
        auditBuilders.addAll(membersToAdd.stream()
                .map(gm -> createAuditForMembership(group, gm, Type.LINK))
                .collect(Collectors.toList()));
        auditBuilders.addAll(membersToDelete.stream()
                .map(gm -> createAuditForMembership(group, gm, Type.UNLINK))
                .collect(Collectors.toList()));
        return auditBuilders;
    }

    /**
     * The member is the audited object and the group is the linked object, with record type
     * MEMBERSHIP and object type USER for every member. No values are attached.
     */
    private AuditBuilder createAuditForMembership(Group group, GroupMember groupMember, Audit.Type auditType) {
        AuditBuilder auditBuilder = AuditContext.getOrCreate().fill(new AuditBuilderImpl());
        auditBuilder.withTenantId(group.getTenantId())
                .withObjectType("USER")
                .withRecordType("MEMBERSHIP")
                .withObjectAction(auditType)
                .withRecordAction(auditType)
                .withObjectId(groupMember.getMemberId().toString())
                .withObjectName(groupMember.getMemberName())
                .withLinkedObjectId(group.getId().toString())
                .withLinkedObjectName(group.getName())
                .withLinkedObjectType("GROUP");
        return auditBuilder;
    }

    /**
     * Builds one record per inserted, updated and deleted alias, in that order, on the executor
     * and publishes them as one batch. Unlike auditGroupMember, build failures are caught here,
     * logged, counted and turned into an empty list.
     */
    @Override
    public CompletableFuture<List<Audit>> auditAttributeAlias(String tenantId, List<AttributeAlias> inserts,
                                                              List<AttributeAlias> deletes, Map<AttributeAlias, AttributeAlias> updates) {
        if (isAuditDisabled) {
            logger.debug("Audit CRUD disabled, skipping audit");
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        return CompletableFuture.supplyAsync(() -> generateAuditBuilderForAlias(tenantId, inserts, deletes, updates), executor)
                .thenComposeAsync(auditBuilders -> publishAuditEvent(auditBuilders.stream().collect(Collectors.toList())), executor)
                .exceptionally(e -> {
                    logger.error("Unable to publish audit event for Attribute alias changes : {}", tenantId, ExceptionUtils.cleanse(e));
                    auditStatistician.incrementGenerateErrors();
                    return new ArrayList<>();
                });
    }

    /**
     * A task that is not in a completed state is recorded with object action CREATE and status
     * CREATED; a completed task is recorded as DELETE with its real status. No record type or
     * record action is set on this path.
     */
    @Override
    public CompletableFuture<Optional<Audit>> auditAsyncTask(AsyncTask asyncTask) {
        if (isAuditDisabled) {
            logger.debug("Audit CRUD disabled, skipping audit for AsyncTask");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // The user id is optional. A non-empty value that is not a valid UUID is logged, and the
        // audit continues without an actor UUID instead of failing.
        UUID userUuid = null;
        try {
            if (StringUtils.isNotEmpty(asyncTask.getUserId())) {
                userUuid = UUID.fromString(asyncTask.getUserId());
            }
        } catch (Exception e) {
            logger.error("Unable to audit userId {}", asyncTask.getUserId(), e);
        }

        AuditBuilder auditBuilder = AuditContext.getOrCreate().fill(new AuditBuilderImpl());
        auditBuilder.withTenantId(asyncTask.getTenantId())
                .withObjectType(ASYNC_TASK_OBJECT_TYPE)
                .withObjectName(asyncTask.getType().toString())
                .withObjectId(asyncTask.getTaskId().toString());

        if (!Objects.isNull(userUuid)) {
            auditBuilder.withActorUuid(userUuid);
        }

        // The status helper must run before populateTaskDetails, because its result picks both the
        // object action and which resource snapshot is recorded.
        Map<String, String> valuesMap = new HashMap<>();
        auditBuilder.withValues(valuesMap);
        boolean isComplete = populateTaskStatusAndReturnIsCompleted(asyncTask, valuesMap);
        if (isComplete) {
            auditBuilder.withObjectAction(Audit.Type.DELETE);
        } else {
            auditBuilder.withObjectAction(Audit.Type.CREATE);
        }

        populateTaskDetails(asyncTask, valuesMap, isComplete);

        return publish(auditBuilder)
                .exceptionally(e -> {
                    logger.error("Unable to publish audit event for AsyncTask {}", asyncTask.getTaskId(),
                            ExceptionUtils.cleanse(e));
                    return Optional.empty();
                });
    }

    /**
     * Put status and message value as appropriate.
     * Return if task is completed or still running.
     */
    private boolean populateTaskStatusAndReturnIsCompleted(
            AsyncTask task, Map<String, String> valuesMap) {

        // A message is stored only when it is non-empty.
        if (StringUtils.isNotEmpty(task.getMessage())) {
            valuesMap.put(ASYNC_TASK_MESSAGE_KEY, task.getMessage());
        }

        // Any status other than the two completed ones, null included, counts as still running and
        // is stored as CREATED instead of its own name.
        if (!AsyncTaskStatus.COMPLETED_SUCCESS.equals(task.getStatus()) &&
                !AsyncTaskStatus.COMPLETED_FAILURE.equals(task.getStatus())) {
            valuesMap.put(ASYNC_TASK_STATUS_KEY, ASYNC_TASK_STATUS_CREATED);
            return false;
        }

        valuesMap.put(ASYNC_TASK_STATUS_KEY, task.getStatus().toString());
        return true;
    }

    /**
     * Put task specific details in valuesMap based on task type.
     */
    private void populateTaskDetails(
            AsyncTask task, Map<String, String> valuesMap, boolean isComplete) {

        // Only the listed task types add details; other types leave just status and message.
        switch(task.getType()) {
            case DELETE_DIRECTORY:
                // Stores the task's object id under taskObjectId as given, even when it is null.
                valuesMap.put(ASYNC_TASK_OBJECT_ID_KEY, task.getObjectId());
                break;
            case DELETE_TENANT_RESOURCES:
            case DELETE_API_CLIENTS:
            case DELETE_EMERGENCY_CLIENTS:
            case DELETE_API_TOKENS:
                String prefix;
                TenantResources logThis;

                // A completed task records the pair's right side under keys with the "Deleted "
                // prefix; a running task records the left side under the bare keys. Example: a
                // completed DELETE_API_TOKENS task whose right side holds token t1 writes "Deleted
                // tokenIds" = "[t1]".
                Pair<TenantResources, TenantResources> pair =
                        AsyncJobUtils.getDtrJobProgress(task.getObjectDetails(), task.getIntermediateState());

                if (isComplete) {
                    prefix = ASYNC_TASK_DELETED_PREFIX_KEY;
                    logThis = pair.getRight();
                } else {
                    prefix = "";
                    logThis = pair.getLeft();
                }
                maybeAddToMap(valuesMap, prefix + ASYNC_TASK_CLIENTS_KEY, logThis.getClientIds());
                maybeAddToMap(valuesMap, prefix + ASYNC_TASK_DIRECTORIES_KEY, logThis.getDirectoryIds());
                maybeAddToMap(valuesMap, prefix + ASYNC_TASK_IDPS_KEY, logThis.getIdpIds());
                maybeAddToMap(valuesMap, prefix + ASYNC_TASK_TOKENS_KEY, logThis.getTokenIds());
                break;
            default:
                break;
        }
    }

    /**
     * Null or empty sets add no key; non-empty sets are stored through Set.toString, such as "[a,
     * b]", in the set's own iteration order.
     */
    private void maybeAddToMap(Map<String, String> valuesMap, String key, Set<String> values) {
        if (!CollectionUtils.isEmpty(values)) {
            valuesMap.put(key, values.toString());
        }
    }

    private List<AuditBuilder> generateAuditBuilderForAlias(String tenantId, List<AttributeAlias> inserts,
                                                            List<AttributeAlias> deletes, Map<AttributeAlias, AttributeAlias> updates) {
        List<AuditBuilder> auditBuilders = new ArrayList<>();
        auditBuilders.addAll(inserts.stream()
                .map(aliasToInsert -> buildAttributeAliasAudit(tenantId, aliasToInsert))
                .map(auditBuilder -> auditBuilder.withRecordAction(Type.CREATE).withObjectAction(Type.CREATE))
                .collect(Collectors.toList()));

        // Each update entry maps the new alias (key) to its prior version (value). The record
        // carries the new alias's full values, and old values hold the prior value of each key
        // that differs. Keys that exist only on the prior alias are not reported.
        auditBuilders.addAll(updates.entrySet().stream().map(entry -> {
            AuditBuilder updateAudit = buildAttributeAliasAudit(tenantId, entry.getKey());
            updateAudit.withOldValues(compareAndGetOldValuesOfChangedField(generateAttributeAliasValues(entry.getKey()),
                                                                          generateAttributeAliasValues(entry.getValue())));
            updateAudit.withObjectAction(Type.UPDATE)
                    .withRecordAction(Type.UPDATE);
            return updateAudit;
        }).collect(Collectors.toList()));

        auditBuilders.addAll(deletes.stream()
                .map(aliasToDelete -> buildAttributeAliasAudit(tenantId, aliasToDelete))
                .map(auditBuilder -> auditBuilder.withRecordAction(Type.DELETE).withObjectAction(Type.DELETE))
                .collect(Collectors.toList()));
        return auditBuilders;
    }

    private AuditBuilder buildAttributeAliasAudit(String tenantId, AttributeAlias attributeAlias) {
        AuditBuilder auditBuilder = AuditContext.getOrCreate().fill(new AuditBuilderImpl());
        Map<String, String> values = generateAttributeAliasValues(attributeAlias);
        auditBuilder.withTenantId(tenantId)
                .withRecordType("ATTRIBUTE_ALIAS")
                .withObjectType("ATTRIBUTE_ALIAS")
                .withObjectId(attributeAlias.getId() != null ? attributeAlias.getId().toString() : null)
                .withObjectName(attributeAlias.getName())
                .withValues(values);
        return auditBuilder;
    }

    /**
     * Combines the alias's audited properties, the SCIM attribute name from
     * getAttributeDefinition(), and the audited properties of getDefinition(). The definition's
     * entries are added last, so they replace alias entries with the same key. Both classes must
     * pass the audit check in asProperties or this throws.
     */
    private Map<String, String> generateAttributeAliasValues(AttributeAlias attributeAlias){
        Map<String, String> values = asProperties(attributeAlias);
        values.put(AUDIT_ATTRIBUTE_SCIM_ATTRIBUTE_NAME, attributeAlias.getAttributeDefinition().getScimAttributeName());
        values.putAll(asProperties(attributeAlias.getDefinition()));
        return values;
    }

    /**
     * Shared path for single entities. The builder is created in one executor stage; the action
     * check, property capture and publish run in a second executor stage. Any exception there
     * therefore surfaces as an exceptional future for the caller's exceptionally handler. Only
     * CREATE, UPDATE and DELETE are accepted.
     */
    private <T> CompletableFuture<Optional<Audit>> publishAuditEvent(String tenantId, String objectId, String objectName,
                                                                     Audit.Type auditType, T entity, String entityName,
                                                                     Optional<T> oldEntityOptional) {
        if (isAuditDisabled) {
            logger.debug("Audit CRUD disabled, skipping audit");
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return CompletableFuture.supplyAsync(() -> AuditContext.getOrCreate().fill(new AuditBuilderImpl()), executor)
                .thenComposeAsync(auditBuilder -> {
                    checkAction(auditType, Type.CREATE, Type.UPDATE, Type.DELETE);
                    Map<String, String> values = asProperties(entity);
                    auditBuilder.withTenantId(tenantId)
                            .withRecordType(entityName)
                            .withRecordAction(auditType)
                            .withObjectType(entityName)
                            .withObjectId(EntityConversionUtil.asString(objectId))
                            .withObjectName(objectName)
                            .withObjectAction(auditType)
                            .withValues(values);
                    if(oldEntityOptional.isPresent()){
                        Map<String, String> oldValues = asProperties(oldEntityOptional.get());
                        // Example: new {name=b, desc=x} against old {name=a, desc=x} gives old
                        // values {name=a}.
                        auditBuilder.withOldValues(compareAndGetOldValuesOfChangedField(values, oldValues));
                    }
                    return publishAuditEvent(auditBuilder);
                }, executor);
    }

    /**
     * Each builder is timestamped and built here, immediately before the batch is handed to
     * publish.
     */
    private CompletableFuture<List<Audit>> publishAuditEvent(List<AuditBuilder> auditBuilder) {
        List<Audit> audits = auditBuilder.stream()
                .map(audit -> audit.timestamped().build())
                .collect(Collectors.toList());
        return publish(audits);
    }

    /**
     * Yields the first published audit, or empty if the publisher failed or returned nothing.
     */
    private CompletableFuture<Optional<Audit>> publishAuditEvent(AuditBuilder auditBuilder) {
        return publishAuditEvent(Collections.singletonList(auditBuilder))
                .thenApply(list -> list.stream().findFirst());
    }

    /**
     * Timestamps and builds on the calling thread; the user, group and async-task paths use it.
     */
    private CompletableFuture<Optional<Audit>> publish(AuditBuilder builder) {
        return publish(builder.timestamped().build());
    }

    private CompletableFuture<Optional<Audit>> publish(Audit audit) {
        return publish(Collections.singletonList(audit)).thenApply(list -> list.stream().findFirst());
    }

    /**
     * An empty list completes at once, counts no attempt and never calls the publisher. Otherwise
     * attempts rise by the batch size, for example 3 for a three-member change. A failed publish
     * adds a single error for the whole batch and resolves to an empty list, so callers never see
     * the publisher's exception. The result is copied into a new ArrayList.
     */
    private CompletableFuture<List<Audit>> publish(List<Audit> audits) {
        if (audits.isEmpty()) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }
        auditStatistician.incrementGenerateAttempts(audits.size());
        return auditEventPublisher.publish(audits, PUBLISH_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .exceptionally(e -> {
                    logger.error("Unable to publish audit events", ExceptionUtils.cleanse(e));
                    auditStatistician.incrementGenerateErrors();
                    return new ArrayList<>();
                })
                .thenApply(ArrayList::new);
    }

    /**
     * Throws IllegalArgumentException for an entity the analyzer does not treat as auditable.
     * Otherwise it maps each audited property name to its string value, with encrypted properties
     * masked.
     */
    private <T> Map<String, String> asProperties(T entity) {
        if (!auditEntityAnalyzer.isAuditEnabled(entity)) {
            throw new IllegalArgumentException(
                    "Audit is not enabled for entity, Must place @Auditable annotation on class - " + entity.getClass());
        }
        Map<String, String> properties = new HashMap<>();
        auditEntityAnalyzer.getAuditedProperties(entity.getClass())
                .forEach((name, property) -> properties.put(name, getPropertyValue(entity, property)));
        return properties;
    }

    /**
     * Unlike asProperties, this skips the auditable check. The audited "attributes" property is
     * not stored as one value but expanded into separate entries from
     * EntityConversionUtil.getUserAttributes. Those entries share the map with the field names, so
     * a same-named entry is replaced by whichever put comes later.
     */
    private Map<String, String> getUserProperties(User user) {
        Map<String, String> userProperties = new HashMap<>();
        auditEntityAnalyzer.getAuditedProperties(user.getClass())
                .forEach((name, property) -> {
                    if (Objects.equals(name, "attributes")) {
                        userProperties.putAll(EntityConversionUtil.getUserAttributes(user.getAttributes()));
                    } else {
                        userProperties.put(name, getPropertyValue(user, property));
                    }
                });
        return userProperties;
    }

    private <T> String getPropertyValue(T entity, AuditedProperty property) {
        // Encrypted properties always read as the literal ENCRYPTED, so a change to such a field
        // never appears in the changed-field maps.
        return property.isEncrypted() ? "ENCRYPTED" : EntityConversionUtil.asString(property.getValueSilently(entity));
    }

    /**
     * Returns every key whose value differs between the maps, including keys missing from one
     * side, mapped to map2's value (null when map2 lacks the key). StringUtils.equals treats two
     * nulls as equal, so a key that is null in one map and absent from the other is not a change.
     */
    private Map<String, String> compareAndGetChangedFields(Map<String, String> map1, Map<String, String> map2) {
        Map<String, String> changedFields = new HashMap<>();

        for (Map.Entry<String, String> entry : map1.entrySet()) {
            String valueInMap1 = entry.getValue();
            String valueInMap2 = map2.get(entry.getKey());

            if (!StringUtils.equals(valueInMap1, valueInMap2)) {
                changedFields.put(entry.getKey(), valueInMap2);
            }
        }

        // also record changed keys not already covered by the first pass
        for (Map.Entry<String, String> entry : map2.entrySet()) {
            String valueInMap1 = map1.get(entry.getKey());
            String valueInMap2 = entry.getValue();

            // The containsKey test keeps entries already written by the first pass; this pass adds
            // only keys absent from map1.
            if (!StringUtils.equals(valueInMap1, valueInMap2) && !changedFields.containsKey(entry.getKey())) {
                changedFields.put(entry.getKey(), valueInMap2);
            }
        }

        return changedFields;
    }

    /**
     * Built on the calling thread like the user path, so an unsupported auditType throws directly.
     * Values hold the group's fields plus its attributes. When an old group is given, old values
     * hold the prior value of each changed key; unlike the user path, keys present only on the old
     * group are dropped.
     */
    @Override
    @ParametersAreNonnullByDefault
    public CompletableFuture<Optional<Audit>> auditGroupModification(Group group, Optional<Group> oldGroupOptional, Audit.Type auditType) {
        if (isAuditDisabled) {
            logger.debug("Audit CRUD disabled, skipping audit for Group");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        checkAction(auditType, Type.CREATE, Type.UPDATE, Type.DELETE);
        AuditBuilder auditBuilder = AuditContext.getOrCreate().fill(new AuditBuilderImpl());
        auditBuilder.withTenantId(group.getTenantId())
                .withObjectType("GROUP")
                .withObjectId(group.getId().toString())
                .withObjectName(group.getName())
                .withObjectAction(auditType)
                .withRecordType("GROUP")
                .withRecordAction(auditType)
                // Add all the fields
                .withValues(getGroupAndAttributeValues(group));

        // If old values are present, set the old values of updated fields
        oldGroupOptional.ifPresent(oldGroup -> auditBuilder.withOldValues(compareGroupAndAttributeValues(group, oldGroup)));

        logger.debug("Publishing audit event for Group : {}, {}", group.getTenantId(), group.getName());
        return publish(auditBuilder)
                .exceptionally(e -> {
                    logger.error("Unable to publish audit event for Group : {}, {}", group.getTenantId(), group.getName(),
                            ExceptionUtils.cleanse(e));
                    return Optional.empty();
                });
    }

    /**
     * members and attributes are kept out of the direct fields. Each attribute is then added as
     * its own entry, keyed by getAttributeName. Two attributes with the same suffix collapse to
     * the last one, and a suffix equal to a field name replaces that field.
     */
    private Map<String, String> getGroupAndAttributeValues(Group group) {
        Map<String, String> groupProperties = new HashMap<>();

        auditEntityAnalyzer.getAuditedProperties(group.getClass())
                .forEach((name, property) -> {
                    if (!name.equals("members") && !name.equals("attributes")) {
                        groupProperties.put(name, getPropertyValue(group, property));
                    }
                });

        List<GroupAttribute> attributes = group.getAttributes();

        if (attributes != null && !attributes.isEmpty()) {
            for (GroupAttribute attribute : attributes) {
                groupProperties.put(getAttributeName(attribute.getAttributeDefinition()),
                        EntityConversionUtil.asString(attribute.getValue()));
            }
        }
        return groupProperties;
    }

    private Map<String, String> compareGroupAndAttributeValues(Group updatedGroup, Group oldGroup) {
        return new HashMap<>(compareAndGetOldValuesOfChangedField(getGroupAndAttributeValues(updatedGroup),
                getGroupAndAttributeValues(oldGroup)));
    }

    /**
     * Walks only updatedValues, so removed keys are ignored. For each key whose value differs it
     * stores the old value, which is null for a key that is new. Example: updated {a=1,b=2}
     * against old {a=1,c=3} gives {b=null}.
     */
    private Map<String, String> compareAndGetOldValuesOfChangedField(Map<String, String> updatedValues, Map<String, String>
            oldValues) {
        Map<String, String> changedValues = new HashMap<>();

        for (Map.Entry<String, String> entry : updatedValues.entrySet()) {

            String oldValue = oldValues.get(entry.getKey());

            if (!StringUtils.equals(entry.getValue(), oldValue)) {
                changedValues.put(entry.getKey(), oldValue);
            }
        }

        return changedValues;
    }

    /**
     * A null auditType is never found in the list, so it also throws.
     */
    private void checkAction(Audit.Type auditType, Audit.Type... supportedAuditTypes) {
        if(!Arrays.asList(supportedAuditTypes).contains(auditType)) {
            throw new IllegalArgumentException("Action not supported : " + auditType);
        }
    }

    /**
     * Inverse of the property: passing true enables auditing by clearing isAuditDisabled.
     */
    @VisibleForTesting
    public void setAuditEnabled(boolean auditEnabled) {
        isAuditDisabled = !auditEnabled;
    }

    /**
     * Keeps the text after the last colon of the SCIM name, so "urn:x:department" becomes
     * "department". A name without a colon is returned whole, because lastIndexOf gives -1 and the
     * substring starts at 0. A null SCIM name throws NullPointerException.
     */
    @VisibleForTesting
    public String getAttributeName(AttributeDefinition attributeDefinition) {
        return attributeDefinition.getScimAttributeName()
                .substring(attributeDefinition.getScimAttributeName().lastIndexOf(':') + 1);
    }

    /**
     * Gives every builder a fresh random UUID at construction, so each record gets its own id,
     * including each record in a batch.
     */
    private static class AuditBuilderImpl extends AuditBuilder {
        public AuditBuilderImpl() {
            withUuid(UUID.randomUUID());
        }
    }
}
