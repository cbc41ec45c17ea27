/*
 * Builds audit records for access-control entities and OAuth2 protocol events, then hands them to
 * an AuditEventPublisher with a two-second timeout. Entity audits start from a builder filled from
 * the AuditContext. They record new values from the entity's audited properties and compute old
 * values by finding the prior version of the entity among the context's objects. Client and
 * authorize events become Action documents through the two createAction overloads. Each path first
 * checks the accesscontrol.audit.disabled flag. The OAuth2 paths also wait on an asynchronous
 * check for a present AuditContext and a global CRUD or protocol config switch. The
 * AuditStatistician counts generation attempts and failed context lookups.
 */
package com.vmware.vidm.accesscontrol.audit;

import static com.vmware.vidm.audit.model.Audit.Type.ASSIGN;
import static com.vmware.vidm.audit.model.Audit.Type.CREATE;
import static com.vmware.vidm.audit.model.Audit.Type.DELETE;
import static com.vmware.vidm.audit.model.Audit.Type.LINK;
import static com.vmware.vidm.audit.model.Audit.Type.RESET;
import static com.vmware.vidm.audit.model.Audit.Type.UNASSIGN;
import static com.vmware.vidm.audit.model.Audit.Type.UNLINK;
import static com.vmware.vidm.audit.model.Audit.Type.UPDATE;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.collect.Maps;
import com.vmware.vidm.accesscontrol.config.GlobalConfigProvider;
import com.vmware.vidm.accesscontrol.gateway.model.ScimUserTO;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequest;
import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.Subject;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.model.TenantInfo;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginToken;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.generation.AuditEntityAnalyzer;
import com.vmware.vidm.audit.generation.AuditedProperty;
import com.vmware.vidm.audit.model.Action;
import com.vmware.vidm.audit.model.ActionBuilder;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.audit.model.AuditBuilder;
import com.vmware.vidm.audit.model.DocumentBase;
import com.vmware.vidm.audit.publish.AuditEventPublisher;
import com.vmware.vidm.audit.statistics.AuditStatistician;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AuditServiceImpl implements AuditService {

    private static final Logger logger = LoggerFactory.getLogger(AuditServiceImpl.class);
    /**
     * Shared Jackson mapper used by asString; the JavaTime and Jdk8 modules let java.time values
     * and Optional fields serialize instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module());
    /**
     * Passed with TimeUnit.SECONDS to every publisher call in this class.
     */
    private static final long PUBLISH_TIMEOUT_IN_SECONDS = 2L;

    /**
     * Read from configuration, defaulting to false; when true, each audit entry point returns an
     * empty or null result without publishing or counting an attempt.
     */
    @Value("${accesscontrol.audit.disabled:false}")
    boolean isAuditDisabled;

    /**
     * Readable names for the success flag that createAction writes into the "success" value as
     * "true" or "false".
     */
    private static final boolean SUCCEEDED = true;
    private static final boolean FAILED    = false;

    /**
     * Value-map keys added to Actions only when the AuditContext carries a non-blank device type.
     */
    private static final String DEVICE_TYPE = "deviceType";
    private static final String ACTOR_EXTERNAL_ID = "actorExternalId";

    /**
     * Also reused by getNameFromContext when a display name cannot be found, so the same warning
     * covers both old-value and name lookups.
     */
    private static final String FAILED_TO_FETCH_OLD_VALUES_LOG_MESSAGE =
            "Failed to get old values from context [Class: {} ][Id: {} ]";

    private final AuditStatistician auditStatistician;
    private final AuditEventPublisher auditEventPublisher;
    private final AuditEntityAnalyzer auditEntityAnalyzer;
    private final GlobalConfigProvider globalConfigProvider;
    /**
     * Executor on which canAuditCRUD and canAuditProtocol evaluate canAudit, so the AuditContext
     * check runs on that executor's thread.
     */
    private final ContextPassingExecutor executor;

    /**
     * Each constant's toString becomes the objectType of the Action built by createAction, e.g.
     * TOKEN_REVOKE yields objectType "TOKEN_REVOKE".
     */
    public enum ActionType {
        OAUTH2_CLIENT_ACTIVATE,
        OAUTH2_AUTHORIZE,
        OAUTH2_PRIMARY_SECRET_RETIRED,
        TOKEN_REVOKE;
    }

    @Autowired
    public AuditServiceImpl(AuditStatistician auditStatistician,
                            AuditEventPublisher auditEventPublisher,
                            AuditEntityAnalyzer auditEntityAnalyzer,
                            GlobalConfigProvider globalConfigProvider,
                            @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor) {
        this.auditStatistician = auditStatistician;
        this.auditEventPublisher = auditEventPublisher;
        this.auditEntityAnalyzer = auditEntityAnalyzer;
        this.globalConfigProvider = globalConfigProvider;
        this.executor = executor;
    }

    /**
     * Publishes one record per association in a single batch; only CREATE and DELETE are accepted,
     * and they map to LINK and UNLINK object actions.
     */
    @Override
    public CompletableFuture<Collection<Audit>> audit(final List<RuleSetAssociation> associations, final Audit.Type auditType) {
        // An empty list short-circuits before the disabled check, so no attempts are counted and
        // the publisher is never called.
        if (associations.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
        if (isAuditDisabled) {
            logger.debug("Audit disabled, skipping audit for RuleSetAssociations");
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        // Throws IllegalArgumentException synchronously for any other type, before statistics are
        // touched.
        checkAction(auditType, CREATE, DELETE);

        // Counts one attempt per association, e.g. three associations add 3, matching the three
        // records built below.
        auditStatistician.incrementGenerateAttempts(associations.size());

        // The stream is lazy; each builder is created inside publish(Stream), which stamps all of
        // them with one shared timestamp.
        return publish(associations.stream().map(association -> getAssociationAuditBuilder(association, auditType)));
    }

    @Override
    public CompletableFuture<Optional<Audit>> audit(final RuleSet ruleset, final Audit.Type auditType) {
        if (isAuditDisabled) {
            logger.debug("Audit disabled, skipping audit for RuleSet");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        checkAction(auditType, CREATE, UPDATE, DELETE);

        auditStatistician.incrementGenerateAttempts();

        // The prior RuleSet is looked up by id among the AuditContext objects; it must have been
        // placed there before this call for UPDATE to record old values.
        final Optional<RuleSet> oldRulesetOptional = getObjectFromContext(RuleSet.class, old -> Objects.equals(old.getId(), ruleset.getId()));

        // Values hold the new properties for CREATE and UPDATE, and none for DELETE. Old values
        // hold all properties for DELETE and only the changed prior properties for UPDATE.
        return publish(
                AuditContext.getOrCreate().fill(new AuditBuilderImpl())
                        .withTenantId(ruleset.getTenantId())
                        .withObjectType(RuleSet.class.getSimpleName())
                        .withObjectId(asString(ruleset.getId()))
                        .withObjectName(ruleset.getName())
                        .withObjectAction(auditType)
                        .withRecordType(RuleSet.class.getSimpleName())
                        .withRecordAction(auditType)
                        .withValues(getValues(auditType, ruleset))
                        .withOldValues(getOldValues(RuleSet.class, auditType, ruleset, oldRulesetOptional, ruleset.getId())));
    }

    /**
     * Unlike the RuleSet overload, this waits for canAuditCRUD, so it also needs a current
     * AuditContext and the acs.audit.crud setting to be true.
     */
    @Override
    public CompletableFuture<Optional<Audit>> audit(final OAuth2AppTemplate oAuth2AppTemplate, final Audit.Type auditType) {
        // A false check completes with an empty Optional without counting an attempt.
        return canAuditCRUD().thenCompose(canAudit -> {
            if (Boolean.FALSE.equals(canAudit)) {
                return CompletableFuture.completedFuture(Optional.empty());
            }

            // Because this runs inside thenCompose, an unsupported type fails the returned future
            // with IllegalArgumentException instead of throwing to the caller.
            checkAction(auditType, CREATE, UPDATE, DELETE);

            auditStatistician.incrementGenerateAttempts();

            // The prior template is matched on its numeric id, while the record's object id is its
            // UUID; getUuid must be non-null or toString throws.
            final Optional<OAuth2AppTemplate> oldTemplateOptional =
                    getObjectFromContext(
                            OAuth2AppTemplate.class, old -> Objects.equals(old.getId(), oAuth2AppTemplate.getId()));

            return publish(
                    AuditContext.getOrCreate().fill(new AuditBuilderImpl())
                            .withTenantId(oAuth2AppTemplate.getTenantId())
                            .withObjectType(OAuth2AppTemplate.class.getSimpleName())
                            .withObjectId(oAuth2AppTemplate.getUuid().toString())
                            .withObjectName(oAuth2AppTemplate.getAppProductId())
                            .withObjectAction(auditType)
                            .withRecordType(OAuth2AppTemplate.class.getSimpleName())
                            .withRecordAction(auditType)
                            .withValues(getValues(auditType, oAuth2AppTemplate))
                            .withOldValues(
                                    getOldValues(
                                            OAuth2AppTemplate.class,
                                            auditType,
                                            oAuth2AppTemplate,
                                            oldTemplateOptional,
                                            oAuth2AppTemplate.getId())));
        });
    }

    /**
     * Same flow as the template overload; the client's UUID becomes the object id through
     * asString, so a null UUID gives a null object id rather than an exception.
     */
    @Override
    public CompletableFuture<Optional<Audit>> audit(final OAuth2Client oAuth2Client, final Audit.Type auditType) {
        return canAuditCRUD().thenCompose(canAudit -> {
            if (Boolean.FALSE.equals(canAudit)) {
                return CompletableFuture.completedFuture(Optional.empty());
            }
            checkAction(auditType, CREATE, UPDATE, DELETE);

            auditStatistician.incrementGenerateAttempts();

            final Optional<OAuth2Client> oldClientOptional =
                    getObjectFromContext(OAuth2Client.class, old -> Objects.equals(old.getId(), oAuth2Client.getId()));
            return publish(
                    AuditContext.getOrCreate().fill(new AuditBuilderImpl())
                            .withTenantId(oAuth2Client.getTenantId())
                            .withObjectType(OAuth2Client.class.getSimpleName())
                            .withObjectId(asString(oAuth2Client.getUuid()))
                            .withObjectName(oAuth2Client.getClientId())
                            .withObjectAction(auditType)
                            .withRecordType(OAuth2Client.class.getSimpleName())
                            .withRecordAction(auditType)
                            .withValues(getValues(auditType, oAuth2Client))
                            .withOldValues(
                                    getOldValues(
                                            OAuth2Client.class,
                                            auditType,
                                            oAuth2Client,
                                            oldClientOptional,
                                            oAuth2Client.getId())));
        });
    }

    /**
     * TenantInfo records carry no object id; the client id serves both as the object name and as
     * the key for finding the prior version in the context.
     */
    @Override
    public CompletableFuture<Optional<Audit>> audit(final TenantInfo tenantInfo, final Audit.Type auditType) {
        return canAuditCRUD().thenCompose(canAudit -> {
            if (Boolean.FALSE.equals(canAudit)) {
                return CompletableFuture.completedFuture(Optional.empty());
            }
            checkAction(auditType, CREATE, UPDATE, DELETE);

            auditStatistician.incrementGenerateAttempts();

            // Matches on client id, so two TenantInfo objects in the context with the same client
            // id resolve to whichever getObjects returns first.
            final Optional<TenantInfo> oldClientOptional =
                    getObjectFromContext(TenantInfo.class, old -> Objects.equals(old.getClientId(), tenantInfo.getClientId()));
            return publish(
                    AuditContext.getOrCreate().fill(new AuditBuilderImpl())
                            .withTenantId(tenantInfo.getTenantId())
                            .withObjectType(TenantInfo.class.getSimpleName())
                            .withObjectName(tenantInfo.getClientId())
                            .withObjectAction(auditType)
                            .withRecordType(TenantInfo.class.getSimpleName())
                            .withRecordAction(auditType)
                            .withValues(getValues(auditType, tenantInfo))
                            .withOldValues(
                                    getOldValues(
                                            TenantInfo.class,
                                            auditType,
                                            tenantInfo,
                                            oldClientOptional,
                                            tenantInfo.getClientId())));
        });

    }

    /**
     * Gated only by the disabled flag, not by the CRUD config switch or the presence of an
     * AuditContext.
     */
    @Override
    public CompletableFuture<Optional<Audit>> audit(final Role role, final Audit.Type auditType) {
        if (isAuditDisabled) {
            logger.debug("Audit disabled, skipping audit for Role");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        checkAction(auditType, CREATE, UPDATE, DELETE);

        auditStatistician.incrementGenerateAttempts();

        // The prior Role is matched by role name, not id, so a rename on UPDATE finds no old
        // version; that logs a warning and counts a generation error.
        final Optional<Role> oldRoleOptional = getObjectFromContext(Role.class, old -> Objects.equals(old.getRoleName(), role.getRoleName()));

        return publish(
                AuditContext.getOrCreate().fill(new AuditBuilderImpl())
                        .withTenantId(role.getTenantId())
                        .withObjectType(Role.class.getSimpleName())
                        .withObjectName(role.getRoleName())
                        .withObjectId(role.getId().toString())
                        .withObjectAction(auditType)
                        .withRecordType(Role.class.getSimpleName())
                        .withRecordAction(auditType)
                        .withValues(getValues(auditType, role))
                        .withOldValues(getOldValues(Role.class, auditType, role, oldRoleOptional, role.getRoleName())));
    }

    /**
     * Records a successful OAUTH2_CLIENT_ACTIVATE Action for the client, gated on canAuditCRUD.
     */
    @Override
    public CompletableFuture<Optional<Action>> auditActivation(OAuth2Client oAuth2Client, String message) {
            return canAuditCRUD().thenCompose(canAudit -> {
                if (Boolean.FALSE.equals(canAudit)) {
                    return CompletableFuture.completedFuture(Optional.empty());
                }

                auditStatistician.incrementGenerateAttempts();

                Action action =
                        createAction(ActionType.OAUTH2_CLIENT_ACTIVATE, oAuth2Client, message, SUCCEEDED, Maps.newHashMap());

                // Goes through the generic publish, which checks the disabled flag a second time
                // before calling the publisher.
                return publish(action);
            });
    }

    /**
     * Same shape as auditActivation but with OAUTH2_PRIMARY_SECRET_RETIRED as the action type.
     */
    @Override
    public CompletableFuture<Optional<Action>> auditSecretRetire(OAuth2Client oAuth2Client, String message) {
        return canAuditCRUD().thenCompose(canAudit -> {
            if (Boolean.FALSE.equals(canAudit)) {
                return CompletableFuture.completedFuture(Optional.empty());
            }

            auditStatistician.incrementGenerateAttempts();

            final Action action =
                    createAction(ActionType.OAUTH2_PRIMARY_SECRET_RETIRED, oAuth2Client, message, SUCCEEDED, Maps.newHashMap());

            return publish(action);
        });
    }

    /**
     * Gated on canAuditProtocol; the Action is built from the client alone, always marked
     * successful.
     */
    @Override
    public CompletableFuture<Optional<Action>> auditAuthorize(AuthorizeRequest authorizeRequest, OAuth2Client oAuth2Client, String message) {
            return canAuditProtocol().thenCompose(canAudit -> {
                if (Boolean.FALSE.equals(canAudit)) {
                    return CompletableFuture.completedFuture(Optional.empty());
                }

                auditStatistician.incrementGenerateAttempts();

                final Action action =
                        createAction(ActionType.OAUTH2_AUTHORIZE, oAuth2Client, message, SUCCEEDED, Maps.newHashMap());

                return publish(action);
            });
    }

    /**
     * Adds the token id to the value map, then overrides actor and tenant on the built Action.
     */
    @Override
    public CompletableFuture<Optional<Action>> auditTokenRevoke(String tokenId, OAuth2Client oAuth2Client, @Nullable String username, String message, String tenantId) {
        return canAuditProtocol().thenCompose(canAudit -> {
            if (Boolean.FALSE.equals(canAudit)) {
                return CompletableFuture.completedFuture(Optional.empty());
            }

            auditStatistician.incrementGenerateAttempts();

            // Pre-seeded with tokenId; createAction then adds success, message and, when present,
            // the device entries to this same map.
            final HashMap<String, String> valueMap = Maps.newHashMap();
            valueMap.put("tokenId", tokenId);
            final Action action =
                    createAction(ActionType.TOKEN_REVOKE, oAuth2Client, message, SUCCEEDED, valueMap);
            // Set after build; the tenantId argument replaces the client's tenant id that
            // createAction put on the builder, and username may be null.
            action.setActorUserName(username);
            action.setTenantId(tenantId);
            return publish(action);
        });
    }

    /**
     * Only CREATE and DELETE are accepted; the token string itself is recorded as the object name.
     */
    @Override
    public CompletableFuture<Optional<Audit>>
            auditTestLoginToken(final TestLoginToken testLoginToken, final Audit.Type auditType) {
        // A null token and the disabled case both complete with null rather than an empty
        // Optional, so callers must handle a null result.
        if (testLoginToken == null) {
            return CompletableFuture.completedFuture(null);
        }
        if (isAuditDisabled) {
            logger.debug("Audit disabled, skipping audit for TestLoginTokens");
            return CompletableFuture.completedFuture(null);
        }

        checkAction(auditType, CREATE, DELETE);

        auditStatistician.incrementGenerateAttempts();

        return publish(getTestLogimTokenAuditBuilder(testLoginToken, auditType));
    }

    /**
     * Builds an Action for an OAuth2 client: the action type becomes the object type and the
     * client's UUID and display name identify the object.
     */
    private Action createAction(ActionType actionType, OAuth2Client oAuth2Client, String message,
                                    boolean success, Map<String, String> valueMap) {

        // getUuid must be non-null here, since toString is called on it directly.
        final ActionBuilder builder = AuditContext.getOrCreate().fill(new ActionBuilder())
                .withTenantId(oAuth2Client.getTenantId())
                .withClientId(oAuth2Client.getClientId())
                .withObjectType(actionType.toString())
                .withObjectId(oAuth2Client.getUuid().toString())
                .withObjectName(oAuth2Client.getDisplayName())
                .withValues(valueMap);
        // These entries are put into the same map instance handed to withValues above, after that
        // call.
        valueMap.put("success", String.valueOf(success));
        valueMap.put("message", message);
        // Device type and actor external id are added together only when the context's device type
        // is non-blank; an empty or whitespace value adds neither.
        if (StringUtils.isNotBlank(AuditContext.get().getDeviceType())) {
            valueMap.put(DEVICE_TYPE, AuditContext.get().getDeviceType());
            valueMap.put(ACTOR_EXTERNAL_ID, AuditContext.get().getUserExternalId());
        }
        return builder.build();
    }

    /**
     * Failure variant of authorize auditing, used when no OAuth2Client is available, so the Action
     * is built from the request.
     */
    @Override
    public CompletableFuture<Optional<Action>> auditAuthorizeFailure(final AuthorizeRequest authorizeRequest, final String message) {
        return canAuditProtocol().thenCompose(canAudit -> {
            if (Boolean.FALSE.equals(canAudit)) {
                return CompletableFuture.completedFuture(Optional.empty());
            }

            auditStatistician.incrementGenerateAttempts();

            // The AuthorizeRequest overload of createAction is chosen here, with FAILED so the
            // "success" value is "false".
            final Action action = createAction(ActionType.OAUTH2_AUTHORIZE, authorizeRequest, message, FAILED, Maps.newHashMap());
            return publish(action);
        });
    }

    /**
     * Mirrors the Role overload, but the prior ResourceGroup is found by resource id, which also
     * serves as the object name.
     */
    @Override
    public CompletableFuture<Optional<Audit>> auditResourceGroup(final ResourceGroup resourceGroup, final Audit.Type auditType) {
        if (isAuditDisabled) {
            logger.debug("Audit disabled, skipping audit for ResourceGroup");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        checkAction(auditType, CREATE, UPDATE, DELETE);

        auditStatistician.incrementGenerateAttempts();

        // When no match exists on UPDATE, getOldValues logs a warning and counts an error; the
        // audit is still published with empty old values.
        final Optional<ResourceGroup> oldResourceGroupOptional = getObjectFromContext(ResourceGroup.class, old -> Objects.equals(old.getResourceId(), resourceGroup.getResourceId()));

        return publish(
                AuditContext.getOrCreate().fill(new AuditBuilderImpl())
                        .withTenantId(resourceGroup.getTenantId())
                        .withObjectType(ResourceGroup.class.getSimpleName())
                        .withObjectName(resourceGroup.getResourceId())
                        .withObjectId(resourceGroup.getId().toString())
                        .withObjectAction(auditType)
                        .withRecordType(ResourceGroup.class.getSimpleName())
                        .withRecordAction(auditType)
                        .withValues(getValues(auditType, resourceGroup))
                        .withOldValues(getOldValues(ResourceGroup.class, auditType, resourceGroup, oldResourceGroupOptional, resourceGroup.getResourceId())));
    }

    /**
     * Uses the caller-supplied AuditContext rather than the current one, so the record reflects
     * that context even if it is not the current one.
     */
    @Override
    public CompletableFuture<Optional<Audit>> auditRoleAssignment(final RoleAssignment roleAssignment,
                                                                  final Subject subject,
                                                                  final Audit.Type auditType,
                                                                  final AuditContext context) {
        if (isAuditDisabled) {
            logger.debug("Audit disabled, skipping audit for RoleAssignment");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        checkAction(auditType, ASSIGN, UNASSIGN);

        auditStatistician.incrementGenerateAttempts();

        // The object is the subject, not the assignment; the role is recorded by name and id, and
        // old values are never computed.
        return publish(
                context.fill(new AuditBuilderImpl())
                        .withTenantId(roleAssignment.getTenantId())
                        .withObjectType(RoleAssignment.class.getSimpleName())
                        .withObjectName(getSubjectName(subject))
                        .withObjectId(subject.getId().toString())
                        .withObjectAction(auditType)
                        .withRoleName(roleAssignment.getRole().getRoleName())
                        .withRoleId(roleAssignment.getRoleId())
                        .withRecordType(RoleAssignment.class.getSimpleName())
                        .withRecordAction(auditType)
                        .withValues(getValues(auditType, roleAssignment)));
    }

    /**
     * Records a RESET of all roles for a subject; RESET is fixed here, so no checkAction is
     * needed.
     */
    @Override
    public CompletableFuture<Optional<Audit>>
            auditResetRoles(final String tenantId, final Subject subject, final AuditContext context) {
        if (isAuditDisabled) {
            logger.debug("Audit disabled, skipping audit for role reset");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // No values or old values are set, since a reset names no specific roles.
        auditStatistician.incrementGenerateAttempts();

        return publish(
                context.fill(new AuditBuilderImpl())
                        .withTenantId(tenantId)
                        .withObjectType(RoleAssignment.class.getSimpleName())
                        .withObjectName(getSubjectName(subject))
                        .withObjectId(subject.getId().toString())
                        .withObjectAction(RESET)
                        .withRecordType(RoleAssignment.class.getSimpleName())
                        .withRecordAction(RESET));
    }

    /**
     * Request-based Action: no object id is set, and the client id serves as both client and
     * object name.
     */
    private Action createAction(ActionType actionType, AuthorizeRequest authorizeRequest,
                                String message, boolean success, Map<String, String> valueMap) {
        final ActionBuilder builder = AuditContext.getOrCreate().fill(new ActionBuilder())
                .withTenantId(authorizeRequest.getTenantId())
                .withClientId(authorizeRequest.getClientId())
                .withObjectType(actionType.toString())
                .withObjectName(authorizeRequest.getClientId())
                .withValues(valueMap);

        valueMap.put("success", String.valueOf(success));
        valueMap.put("message", message);
        if (StringUtils.isNotBlank(AuditContext.get().getDeviceType())) {
            valueMap.put(DEVICE_TYPE, AuditContext.get().getDeviceType());
            valueMap.put(ACTOR_EXTERNAL_ID, AuditContext.get().getUserExternalId());
        }
        return builder.build();
    }

    /**
     * Describes a rule-set link change from the subject's side: the subject is the object and the
     * rule set is the linked object.
     */
    private AuditBuilder getAssociationAuditBuilder(final RuleSetAssociation association, final Audit.Type auditType) {
        // Both names come from AuditContext objects; when either is missing, its id string is used
        // and a generation error is counted.
        return AuditContext.getOrCreate().fill(new AuditBuilderImpl())
                .withTenantId(association.getTenantId())
                .withRecordType(RuleSetAssociation.class.getSimpleName())
                .withRecordAction(auditType)
                .withObjectType(asObjectType(association.getSubjectType()))
                .withObjectId(asString(association.getSubjectUUID()))
                .withObjectName(getSubjectName(association.getSubjectType(), association.getSubjectUUID()))
                .withLinkedObjectType(RuleSet.class.getSimpleName())
                .withLinkedObjectId(asString(association.getRuleSetId()))
                .withLinkedObjectName(getRuleSetName(association.getRuleSetId()))
                .withObjectAction(auditType == CREATE ? LINK : UNLINK);
    }

    /**
     * Requires a non-null token id, as toString is called on it directly.
     */
    private AuditBuilder getTestLogimTokenAuditBuilder(TestLoginToken testLoginToken, final Audit.Type auditType) {
        return AuditContext.getOrCreate().fill(new AuditBuilderImpl())
                .withTenantId(testLoginToken.getTenantId())
                .withObjectType(TestLoginToken.class.getSimpleName())
                .withObjectId(testLoginToken.getId().toString())
                .withObjectName(testLoginToken.getToken())
                .withObjectAction(auditType)
                .withRecordType(TestLoginToken.class.getSimpleName())
                .withRecordAction(auditType);
    }

    /**
     * Single-builder path: the builder stamps its own time through timestamped() before build.
     */
    private CompletableFuture<Optional<Audit>> publish(final AuditBuilder builder) {
        return auditEventPublisher.publish(builder.timestamped().build(), PUBLISH_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Batch path: all builders in the stream get the same timestamp, so records from one call
     * share one time.
     */
    private CompletableFuture<Collection<Audit>> publish(final Stream<AuditBuilder> builders) {
        // Read once before the stream runs; the builders are only created when toList consumes the
        // stream.
        long timestamp = System.currentTimeMillis();
        return auditEventPublisher.publish(
                builders.map(builder -> builder.withTimestamp(timestamp).build()).toList(),
                PUBLISH_TIMEOUT_IN_SECONDS,
                TimeUnit.SECONDS);
    }

    /**
     * Common publish path for Actions; it logs the current context and rechecks the disabled flag
     * before publishing.
     */
    private <T extends DocumentBase> CompletableFuture<Optional<T>> publish(@Nonnull final T document) {
        logger.debug("Audit context: {}", AuditContext.get());
        if (isAuditDisabled) {
            logger.debug("Audit Disabled, not auditing");
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return auditEventPublisher.publish(document, PUBLISH_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Looks up the rule set's display name among context objects, falling back to the id as text.
     */
    private String getRuleSetName(final UUID rulesetId) {
        return getNameFromContext(
                RuleSet.class, ruleSet -> Objects.equals(ruleSet.getId(), rulesetId), RuleSet::getName, rulesetId);
    }

    /**
     * Matches both id and subject type, so a user and a group sharing an id are not confused.
     */
    private String getSubjectName(final SubjectType type, final UUID subjectId) {
        return getNameFromContext(
                Subject.class,
                subject -> Objects.equals(subject.getId(), subjectId) && (subject.getType() == type),
                Subject::getName,
                subjectId);
    }

    /**
     * Returns the name of the first context object matching the predicate; when none matches it
     * warns, counts a generation error and returns asString(id).
     */
    private <T> String getNameFromContext(
            final Class<T> type,
            final Predicate<T> matcher,
            final Function<T, String> nameFunction,
            final Object id) {

        // A matching object whose name is null maps to an empty Optional, so it also falls back to
        // the id.
        return getObjectFromContext(type, matcher).map(nameFunction).orElseGet(() -> {
            logger.warn(FAILED_TO_FETCH_OLD_VALUES_LOG_MESSAGE, type, id);
            auditStatistician.incrementGenerateErrors();
            return asString(id);
        });
    }

    /**
     * Filters the context's objects to instances of type, casts them and returns the first one the
     * matcher accepts.
     */
    private <T> Optional<T> getObjectFromContext(final Class<T> type, final Predicate<T> matcher) {
        // With no current AuditContext every lookup is empty, which leads to empty old values or
        // id-based names.
        if (AuditContext.get() == null) {
            return Optional.empty();
        }
        return AuditContext.get()
                .getObjects()
                .stream()
                .filter(type::isInstance)
                .map(type::cast)
                .filter(matcher)
                .findFirst();
    }

    /**
     * Maps user and group to capitalized labels; any other subject type uses its enum name
     * unchanged.
     */
    private String asObjectType(final SubjectType subjectType) {
        return switch (subjectType) {
            case user -> "User";
            case group -> "Group";
            default -> subjectType.toString();
        };
    }

    /**
     * Returns a Map of all the properties from the entity for which audit is enabled
     * and if property which is encrypted instead of actual value a default value
     * "ENCRYPTED" is passed in.
     * NOTE: Encrypted properties are not audited
     * @param entity entity to be audited
     * @param <T> entity type
     * @return Map of key-properties
     */
    private <T> Map<String, String> asProperties(final T entity) {
        // Entities whose class the analyzer does not report as audit-enabled are rejected, which
        // fails the whole audit call.
        if (!auditEntityAnalyzer.isAuditEnabled(entity)) {
            throw new IllegalArgumentException(
                    "Audit is not enabled for entity, Must place @Auditable annotation on class - " + entity.getClass());
        }
        // A fresh HashMap, so callers such as requiredProperties may remove entries from it.
        final Map<String, String> properties = new HashMap<>();
        auditEntityAnalyzer
                .getAuditedProperties(entity.getClass())
                .forEach((name, property) -> properties.put(name, getPropertyValue(entity, property)));
        return properties;
    }

    /**
     * Encrypted properties are recorded as the literal "ENCRYPTED"; others are serialized with
     * asString, so a null value stays null.
     */
    private <T> String getPropertyValue(final T entity, final AuditedProperty property) {
        // NOTE: Encrypted properties are not audited
        return property.isEncrypted() ? "ENCRYPTED" : asString(property.getValueSilently(entity));
    }

    /**
     * Both conditions must hold: the flag is off and an AuditContext is bound on the current
     * thread.
     */
    private boolean canAudit() {
        return !isAuditDisabled && AuditContext.get() != null;
    }

    /**
     * Runs canAudit on the executor, then reads the acs.audit.crud setting only if that check
     * passed.
     */
    private CompletableFuture<Boolean> canAuditCRUD() {
            return CompletableFuture.supplyAsync(this::canAudit, executor)
                    .thenCompose(canAudit -> {
                        if (Boolean.TRUE.equals(canAudit)) {
                            // Defaults to "false", so CRUD auditing stays off unless the setting
                            // exists and says so.
                            return globalConfigProvider.getValue("acs.audit.crud", "false")
                                    .thenApply(configValue -> {
                                        logger.debug("Audit enabled for Crud: {}", configValue);
                                        // Boolean.valueOf is true only for "true" in any case;
                                        // values such as "yes" or "1" disable auditing.
                                        return Boolean.valueOf(configValue);
                                    });
                        }
                        return CompletableFuture.completedFuture(false);
                    });
    }

    /**
     * Same two-stage check as canAuditCRUD, but keyed on acs.audit.protocol for OAuth2 authorize
     * and token events.
     */
    private CompletableFuture<Boolean> canAuditProtocol() {
            return CompletableFuture.supplyAsync(this::canAudit, executor)
                    .thenCompose(canAudit -> {
                        if (Boolean.TRUE.equals(canAudit)) {
                            return globalConfigProvider.getValue("acs.audit.protocol", "false")
                                    .thenApply(configValue -> {
                                        logger.debug("Audit enabled for Protocol: {}", configValue);
                                        return Boolean.valueOf(configValue);
                                    });
                        }
                        return CompletableFuture.completedFuture(false);
                    });
    }

    /**
     * Turns values into audit strings: null stays null, LocalDateTime uses its ISO toString, and
     * everything else goes through JSON.
     */
    private String asString(final Object value) {
        if (value == null) {
            return null;
        }

        // Handled before the mapper so date-times keep the ISO form instead of the mapper's
        // default format.
        if (value instanceof LocalDateTime) {
            return String.valueOf(value);
        }

        // Surrounding double quotes are stripped, so a String abc becomes abc rather than "abc";
        // objects and lists become pretty-printed JSON.
        try {
            return StringUtils.strip(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value), "\"");
        } catch (final JsonProcessingException e) {
            logger.warn("Failed to serialize as json - {}", value, e);
            return String.valueOf(value);
        }
    }

    /**
     * New values are recorded for CREATE, UPDATE, ASSIGN and UNASSIGN; DELETE and any other type
     * yield an empty map.
     */
    private <T> Map<String, String> getValues(final Audit.Type auditType, final T entity) {
        if (auditType.equals(CREATE) || auditType.equals(UPDATE) || auditType.equals(ASSIGN) || auditType.equals(UNASSIGN)) {
            return asProperties(entity);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * The last argument is only used in the warning to identify the entity whose prior version was
     * not found.
     */
    private <T> Map<String, String> getOldValues(final Class<T> type,
                                                 final Audit.Type auditType,
                                                 final T entity,
                                                 final Optional<T> oldEntityOptional,
                                                 final Object object) {
        // On DELETE the passed entity is the one being removed, so all of its properties become
        // the old values.
        if (auditType.equals(DELETE)) {
            return asProperties(entity);
        }

        // For these types, old values need the prior version from the context; CREATE skips
        // straight to an empty map.
        if (auditType.equals(UPDATE) || auditType.equals(ASSIGN) || auditType.equals(UNASSIGN)) {
            if (oldEntityOptional.isPresent()) {
                return requiredProperties(entity, oldEntityOptional.get());
            }

            // A missing prior version is counted as a generation error but does not stop
            // publishing.
            logger.warn(FAILED_TO_FETCH_OLD_VALUES_LOG_MESSAGE, type, object);
            auditStatistician.incrementGenerateErrors();
        }
        return Collections.emptyMap();
    }

    /**
     * Returns the prior properties that changed. Example: old {name=a, desc=x} and new {name=b,
     * desc=x} give {name=a}.
     */
    private <T> Map<String, String> requiredProperties(final T entity, final T oldEntity) {
        final Map<String, String> newProperties = asProperties(entity);
        final Map<String, String> oldProperties = asProperties(oldEntity);
        // As a BiConsumer this binds to remove(key, value), so an old entry is dropped only when
        // the new map has the same key with an equal value.
        newProperties.forEach(oldProperties::remove);
        return oldProperties;
    }

    /**
     * Throws IllegalArgumentException naming the type when it is not among the supported ones; a
     * null type is also rejected.
     */
    private void checkAction(final Audit.Type auditType, final Audit.Type... supportedAuditTypes) {
        if (!Arrays.asList(supportedAuditTypes).contains(auditType)) {
            throw new IllegalArgumentException("Action not supported : " + auditType);
        }
    }

    /**
     * Every builder made here gets a fresh random UUID, so each published record has its own id.
     */
    private static class AuditBuilderImpl extends AuditBuilder {
        public AuditBuilderImpl() {
            withUuid(UUID.randomUUID());
        }
    }

    /**
     * SCIM user transfer objects are named by user name; all other subjects use getName.
     */
    private String getSubjectName(final Subject subject) {
        if (subject instanceof ScimUserTO) {
            return ((ScimUserTO)subject).getUserName();
        }
        return subject.getName();
    }
}
