/*
 * Spring service that creates, reads, updates, validates and deletes per-tenant OAuth2 clients.
 * Most operations are CompletableFuture chains whose stages run on the shared business executor.
 * Primary, secondary and activation secrets are stored as salted hashes. When encryption is on,
 * the plaintext primary secret is also kept encrypted through CryptoOperations so it can be
 * decrypted for tenants flagged to receive it. Create and update run the same ordered steps:
 * validation, scope and grant parsing, TTL policy, shadow-user handling for client_credentials
 * clients, hashing, persistence, encrypted-secret upkeep and an audit record, and plaintext
 * secrets come back only in the returned object. Deletion revokes tokens and removes dependent
 * rows before the client row, hierarchy lookups fall back to the root tenant, and a role search
 * validates filter and sort keys against reflected entity field names.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.horizon.tenant.TenantSettingsOperations;
import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.config.GlobalConfigProvider;
import com.vmware.vidm.accesscontrol.db.entity.ClientRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientRoleAssignmentAssignmentListDb;
import com.vmware.vidm.accesscontrol.db.entity.RoleDb;
import com.vmware.vidm.accesscontrol.exceptions.DependentServiceNotAvailableException;
import com.vmware.vidm.accesscontrol.exceptions.HashingException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidSearchFilterException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidSearchSortByException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAccessTokenTTLExceedPolicyLimitException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientCreationFailedException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientDeleteFailedException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientUpdateFailedException;
import com.vmware.vidm.accesscontrol.exceptions.ScimUnauthorizedException;
import com.vmware.vidm.accesscontrol.exceptions.ScimUserNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.SecretRotationException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.ActivationTokenException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidClientException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.UnauthorizedClientException;
import com.vmware.vidm.accesscontrol.model.AdditionalClaim;
import com.vmware.vidm.accesscontrol.model.ClientAuthorization;
import com.vmware.vidm.accesscontrol.model.ClientType;
import com.vmware.vidm.accesscontrol.model.FilterCondition;
import com.vmware.vidm.accesscontrol.model.FilterGroup;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientPrimarySecretAutoRetire;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientRoleAssignmentList;
import com.vmware.vidm.accesscontrol.model.OAuth2EncryptedClientSecret;
import com.vmware.vidm.accesscontrol.model.OAuth2TemplateBasedClientRequest;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociations;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.model.TenantConfiguration;
import com.vmware.vidm.accesscontrol.telemetry.TelemetryCollector;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.accesscontrol.validation.OAuth2ClientValidator;
import com.vmware.vidm.accesscontrol.validation.OAuth2TemplateBasedClientRequestValidator;
import com.vmware.vidm.accesscontrol.validation.OAuth2ValidatorUtils;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.crypto.utils.SaltedHashUtil;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.crypto.DecryptionRequestMedia;
import com.vmware.vidm.crypto.EncryptionRequestTextMedia;
import com.vmware.vidm.crypto.operations.CryptoOperations;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.operations.TokenOperations;

import jakarta.annotation.Nonnull;
import jakarta.validation.Valid;
import jakarta.validation.ValidationException;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.CaseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;

@Nonnull
@Service
@Validated
public class OAuth2ClientService extends BaseOAuth2ClientService {
    /**
     * Substring looked for in a DataIntegrityViolationException message on create and update.
     * Together with the named display-name constraint, it turns a database conflict into
     * OAuth2ClientAlreadyExistsException for the display name.
     */
    private static final String DUPLICATE_ENTRY_VIOLATES_UNIQUE_CONSTRAINT_ERROR_MSG = "Duplicate entry";
    private static final Logger log = LoggerFactory.getLogger(OAuth2ClientService.class);
    /**
     * Length handed to SecureRandomUtils.generateSecurityToken when a confidential client needs a
     * generated primary or secondary secret.
     */
    private static final int SECRET_LENGTH = 32;
    /**
     * Length handed to SecureRandomUtils.generateSecurityToken for activation secrets, used by
     * generateSecurityToken below.
     */
    private static final int ACTIVATION_TOKEN_LENGTH = 32;

    /**
     * Passed wherever an activation secret must be produced unconditionally: template-based
     * clients and activation of a client that has no secret yet.
     */
    private static final boolean GENERATE_ACTIVATION_TOKEN = true;

    /**
     * Fallback access token TTL: 7 days converted to seconds is 604800. It is applied when a
     * client's TTL is invalid or above the upper bound checked in
     * setDefaultAccessTokenTtlInSecond.
     */
    public static final int DEFAULT_ACCESS_TOKEN_TTL_IN_SECOND = (int) TimeUnit.DAYS.toSeconds(7);

    /**
     * FieldUtils.getAllFieldsList also returns inherited fields, so superclass field names of
     * these entity classes become valid search keys as well.
     */
    private static final List<Field> CLIENT_FIELDS = FieldUtils.getAllFieldsList(OAuth2ClientRoleAssignmentAssignmentListDb.class);
    private static final List<Field> ROLE_ASSIGNMENT_FIELDS = FieldUtils.getAllFieldsList(ClientRoleAssignmentDb.class);
    private static final List<Field> ROLE_FIELDS = FieldUtils.getAllFieldsList(RoleDb.class);

    /**
     * Extra filter key accepted although it is not a field of the reflected entity classes.
     */
    private static final String ROLE_DISPLAY_NAME_FILED_NAME = "roleDisplayName";
    /**
     * The API sort key client_uuid is matched case-insensitively and mapped to the entity field
     * name below, instead of going through camel-case conversion.
     */
    private static final String CLIENT_UUID_FILED_NAME = "client_uuid";
    private static final String CLIENT_UUID_FILED_NAME_FOR_DB = "uuid";
    /**
     * Sort key used when searchClientsByRoles gets a blank sortBy.
     */
    private static final String FIELD_CLIENT_ID = "clientId";

    private static final Set<String> CLIENT_FIELDS_SET = CLIENT_FIELDS.stream()
            .map(Field::getName).collect(Collectors.toSet());
    private static final Set<String> ROLE_ASSIGNMENT_FIELDS_SET = ROLE_ASSIGNMENT_FIELDS.stream()
            .map(Field::getName).collect(Collectors.toSet());
    private static final Set<String> ROLE_FIELDS_SET = ROLE_FIELDS.stream()
            .map(Field::getName).collect(Collectors.toSet());
    /**
     * Static and filled by the constructor with client, role-assignment and role field names plus
     * roleDisplayName. Being HashSets, repeated construction adds nothing new.
     */
    private static final Set<String> SEARCH_CLIENTS_BY_ROLES_FILTER_CONDITION_KEYS_SUPPORTED_SET = new HashSet<>();
    /**
     * Also filled in the constructor, but only with client entity field names, so sorting is
     * limited to client columns.
     */
    private static final Set<String> SEARCH_CLIENTS_BY_ROLES_SORT_BY_KEYS_SUPPORTED_SET = new HashSet<>();
    /**
     * Only these operator strings pass validateFilterConditions. A blank operator is not checked
     * against this set.
     */
    private static final Set<String> SEARCH_CLIENTS_BY_ROLES_FILTER_CONDITION_OPERATORS_SUPPORTED_SET
            = new HashSet<>(Set.of("equals", "empty", "not_empty", "like"));

    /**
     * \P{C} matches any character outside the Unicode "Other" category. The whole id must consist
     * of such characters, so "app-1" passes while "a\tb" fails on the tab.
     */
    private static final Pattern VALIDATE_CLIENT_ID_PATTERN = Pattern.compile("^\\P{C}*$");

    @VisibleForTesting
    protected static final String OAUTHCLIENT_IDENTIFIER_PREFIX = "oauthclient:";
    /**
     * Prefix for the activation-secret hash identifier. It differs from the client-secret prefix,
     * so the two kinds of hash are made and checked under distinct identifiers.
     */
    protected static final String ACTIVATION_TOKEN_IDENTIFIER_PREFIX = "activationtoken:";

    /**
     * Joins app product id and a random UUID into a template client id, for example "product"
     * becomes "product@" followed by the UUID.
     */
    private static final String CLIENT_ID_SEPARATOR = "@";

    /**
     * When a rotation gives no auto-retire duration, the old primary secret is scheduled to retire
     * this many days after the update.
     */
    private static final int DEFAULT_EXPIRE_DURATION_IN_DAYS = 1;

    // dependencies
    private OAuth2ClientDataService oAuth2ClientDataService;
    private RuleSetAssociationService ruleSetAssociationService;
    private OAuth2AppTemplateService oAuth2AppTemplateService;
    private GlobalConfigProvider globalConfigProvider;
    private OAuth2EncryptedClientSecretDataService encryptedClientSecretDataService;
    private CryptoOperations cryptoOperations;
    private SaltedHashUtil saltedHashUtil;
    private AuditService auditService;
    private ContextPassingExecutor executor;
    private TokenOperations tokenOperations;
    private ClientCredentialsUserService clientCredentialsUserService;
    private TenantSettingsOperations tenantSettingsOperations;
    private OAuth2ClientPrimarySecretAutoRetireDataService oAuth2ClientPrimarySecretAutoRetireDataService;
    private TenantConfigurationService tenantConfigurationService;
    private final TelemetryCollector telemetryCollector;
    /**
     * Defaults to true. When false, canSkipClientSecretEncryption short-circuits, so no encrypted
     * copy of a secret is created or updated.
     */
    @Value("${accesscontrol.oauth.client.encryption.enabled:true}")
    private boolean isOauthEncryptionEnabled;
    /**
     * Supplies the root tenant id. Hierarchy lookups upper-case it, while root-only checks compare
     * it to the tenant id ignoring case.
     */
    private Supplier<String> rootTenantIdSupplier;

    /**
     * Defaults to false. When true, create and update skip shadow-user creation and
     * deleteOAuth2Client skips user deletion, but deleteOAuth2ClientByUuid does not check it.
     */
    @Value("${accesscontrol.shadow.user.disabled:false}")
    private boolean isShadowUserDisabled;

    /**
     * Upper bound passed to every OAuth2ClientValidator built by create and update.
     */
    @Value("${accesscontrol.oauth2.client.combined.redirect.uris.max.length:2048}")
    private int combinedRedirectUrisMaxLength;

    /**
     * Only read and written through isPkceEnforced and setPkceEnforced here. The token-revocation
     * check uses the per-client isPkceEnforced instead.
     */
    @Value("${accesscontrol.oauth2.client.pkce.enforced:false}")
    private boolean isPkceEnforced;

    private final RuleSetService ruleSetService;
    /**
     * Tag used to find the app-access rule sets removed during tenant-wide client deletion.
     */
    private static final String APP_ACCESS_RULESET_TAG = "APP_ACCESS";

    @Autowired
    public OAuth2ClientService(
            OAuth2ClientDataService oAuth2ClientDataService,
            OAuth2AppTemplateService oAuth2AppTemplateService,
            TokenOperations tokenOperations,
            AuditService auditService,
            @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
            ClientCredentialsUserService clientCredentialsUserService,
            GlobalConfigProvider globalConfigProvider,
            OAuth2EncryptedClientSecretDataService encryptedClientSecretDataService,
            CryptoOperations cryptoOperations,
            TenantSettingsOperations tenantSettingsOperations,
            RuleSetAssociationService ruleSetAssociationService,
            OAuth2ClientPrimarySecretAutoRetireDataService oAuth2ClientPrimarySecretAutoRetireDataService,
            TenantConfigurationService tenantConfigurationService,
            TelemetryCollector telemetryCollector,
            @Qualifier("gateway-mesh-root-tenant-provider") Supplier<String> rootTenantIdSupplier,
            RuleSetService ruleSetService) {
        this.oAuth2ClientDataService = oAuth2ClientDataService;
        this.oAuth2AppTemplateService = oAuth2AppTemplateService;
        this.tokenOperations = tokenOperations;
        this.auditService = auditService;
        this.executor = executor;
        this.clientCredentialsUserService = clientCredentialsUserService;
        this.tenantSettingsOperations = tenantSettingsOperations;
        this.telemetryCollector = telemetryCollector;
        this.rootTenantIdSupplier = rootTenantIdSupplier;
        this.ruleSetService = ruleSetService;
        this.globalConfigProvider = globalConfigProvider;
        this.encryptedClientSecretDataService = encryptedClientSecretDataService;
        this.cryptoOperations = cryptoOperations;
        this.oAuth2ClientPrimarySecretAutoRetireDataService = oAuth2ClientPrimarySecretAutoRetireDataService;
        this.tenantConfigurationService = tenantConfigurationService;
        // Creates a default SaltedHashUtil. Tests replace it through setSaltedHashUtil, and all
        // hashing and verification in this class goes through this field.
        this.setSaltedHashUtil(new SaltedHashUtil());
        this.ruleSetAssociationService = ruleSetAssociationService;
        // The static search sets are filled here rather than in a static block, so they stay empty
        // until the first instance is built.
        SEARCH_CLIENTS_BY_ROLES_FILTER_CONDITION_KEYS_SUPPORTED_SET.addAll(CLIENT_FIELDS_SET);
        SEARCH_CLIENTS_BY_ROLES_FILTER_CONDITION_KEYS_SUPPORTED_SET.addAll(ROLE_ASSIGNMENT_FIELDS_SET);
        SEARCH_CLIENTS_BY_ROLES_FILTER_CONDITION_KEYS_SUPPORTED_SET.addAll(ROLE_FIELDS_SET);
        SEARCH_CLIENTS_BY_ROLES_FILTER_CONDITION_KEYS_SUPPORTED_SET.add(ROLE_DISPLAY_NAME_FILED_NAME);
        SEARCH_CLIENTS_BY_ROLES_SORT_BY_KEYS_SUPPORTED_SET.addAll(CLIENT_FIELDS_SET);
    }

    /**
     * Delegates to the data service for a blank client instance, which callers fill through the
     * with-methods.
     */
    public OAuth2Client aOAuth2Client() {
        return oAuth2ClientDataService.anOAuth2Client();
    }

    public AdditionalClaim anAdditionalClaim() {
        return oAuth2ClientDataService.anAdditionalClaim();
    }

    /**
     * The request object is mutated in place by every stage, and the same object is what gets
     * persisted. Stage order matters: validation runs before parsing and defaults, and hashing
     * runs after the shadow-user step. Failures before the activation-secret stage come out
     * unchanged, for example the exists check or validator errors. Later failures are mapped by
     * the exceptionally block.
     */
    public CompletableFuture<OAuth2Client> createOAuth2Client(
            @Valid OAuth2Client client,
            boolean generateActivationToken) {
        // A blank id gets a random UUID and skips validateClientId, since a generated UUID holds
        // no control characters and is well under 255 characters.
        if (StringUtils.isBlank(client.getClientId())) {
            // e.g., dcr case where no client id is passed.
            client.setClientId(UUID.randomUUID().toString());
        } else {
            validateClientId(client.getClientId());
        }

        // Verify that there isn't already an OAuth2Client record for this id
        return oAuth2ClientDataService.getOAuth2ClientByClientId(client.getTenantId(), client.getClientId())
            .thenAcceptAsync(existingClient -> {
                if (existingClient.isPresent()) {
                    log.warn("Client already exists. Failing the request. clientId:{}",
                        client.getClientId());
                    throw OAuth2ClientAlreadyExistsException.forClientId(client.getClientId());
                }
            }, executor)
            .thenComposeAsync(ignored -> new OAuth2ClientValidator(
                    executor, client, tenantSettingsOperations, combinedRedirectUrisMaxLength)
                    .validateAndThrow(), executor)
            .thenAcceptAsync(ignored -> parseClientScopesAndGrantTypes(client), executor)
            .thenComposeAsync(
                ignored -> resetToDefaultTTL(client), executor)
            .thenAcceptAsync(ignored -> ignoreSecondarySecretDuringCreate(client), executor)
            .thenAcceptAsync(ignored -> nullifySecretForPublicClient(client), executor)
            .thenAcceptAsync(ignored -> setDefaultSecretTTL(client), executor)
            .thenAcceptAsync(ignored -> setDefaultTokenOverflowThreshold(client), executor)
            .thenAcceptAsync(ignored -> setClientDisplayNameIfEmpty(client), executor)
            .thenComposeAsync(ignored -> {
                // With shadow users enabled, a client_credentials client with no legacy identifier
                // gets a user. The resulting client feeds copyLegacyIdentifer on the next stage.
                if (!isShadowUserDisabled) {
                    return createUserIfClientCredentialFlow(client);
                }

                return CompletableFuture.completedFuture(client);
            }, executor)
            .thenApplyAsync(existingClient -> copyLegacyIdentifer(existingClient, client), executor)
            .thenApplyAsync(ignored -> generateAndSetHashedSecret(client, generateActivationToken), executor)
            .thenComposeAsync(plainTextClientSecret -> generateAndSetActivationSecret(client, !client.isPublicClient() && generateActivationToken)
                    .thenComposeAsync(plainTextActivationSecret -> oAuth2ClientDataService.createOAuth2Client(client)
                            .thenComposeAsync(createdClient -> createEncryptedClientSecret(createdClient, plainTextClientSecret.orElse(null)), executor)
                            .thenApplyAsync(createdClient -> createdClient.withSecret(plainTextClientSecret.orElse(null))
                                    .withActivationSecret(plainTextActivationSecret.orElse(null)), executor), executor)
                .thenComposeAsync(this::setPublicClientFlagInfo, executor)
                .thenApplyAsync(createdClient -> {
                    this.telemetryCollector.incrementTotalCreatedClients();
                    return createdClient;
                }, executor)
                .exceptionally(e -> {
                    log.error("Failed to create client", e);

                    // e is usually a CompletionException, so getCause gives the database error.
                    // Only a display-name constraint or a "Duplicate entry" message maps to a
                    // duplicate; anything else becomes a generic creation failure.
                    if (e.getCause() instanceof DataIntegrityViolationException
                            && (e.getCause().getMessage().contains("unique_displayName_for_tenant_constraint")
                            || e.getCause().getMessage().contains(DUPLICATE_ENTRY_VIOLATES_UNIQUE_CONSTRAINT_ERROR_MSG))) {
                        throw OAuth2ClientAlreadyExistsException.forClientDisplayName(client.getDisplayName());
                    } else {
                        throw OAuth2ClientCreationFailedException.clientCreationFailed();
                    }
                })
                .thenCompose(clientAdded -> auditOAuth2Client(clientAdded, Audit.Type.CREATE)), executor);
    }


    /**
     * Normalises the raw scope and grant strings through OAuth2Util.parseInputString before TTL,
     * shadow-user and revocation checks read them.
     */
    private void parseClientScopesAndGrantTypes(OAuth2Client client) {
        client.setScopes(OAuth2Util.parseInputString(client.getScopes()));
        client.setGrantTypes(OAuth2Util.parseInputString(client.getGrantTypes()));
    }

    // Rejects client ids longer than 255 characters or containing control characters.
    // regex - "^\P{C}*$"
    private void validateClientId(String clientId) {
        Matcher match = VALIDATE_CLIENT_ID_PATTERN.matcher(clientId);
        // Length above 255 or any character rejected by the pattern fails with the message key. A
        // 255-character printable id passes, and 256 characters fail.
        if (!(clientId.length() <= 255) || !match.matches()) {
            throw new ValidationException("oauth2.client.invalid.id");
        }
    }

    /**
     * Template flow: fetch the template (the true argument is passed to the template service),
     * validate the request against it, build a client, attach an activation secret, persist,
     * audit, then count it in telemetry. No primary secret is generated, so the activation secret
     * is the only credential returned.
     */
    public CompletableFuture<OAuth2Client> createOAuth2ClientFromTemplate(
            @Valid OAuth2TemplateBasedClientRequest clientRequest) {

        return oAuth2AppTemplateService.getOAuth2AppTemplate(clientRequest.getTenantId(), clientRequest.getAppProductId(), true)
                .thenComposeAsync(appTemplate -> validateOAuth2Client(clientRequest, appTemplate), executor)
                .thenComposeAsync(appTemplate -> buildOAuth2ClientFromTemplate(appTemplate, clientRequest), executor)
                .thenComposeAsync(client -> generateAndSetActivationSecret(client, GENERATE_ACTIVATION_TOKEN)
                        .thenComposeAsync(plainTextActivationSecret -> oAuth2ClientDataService.createOAuth2Client(client)
                                .thenApplyAsync(createdClient -> createdClient.withActivationSecret(plainTextActivationSecret.get()), executor), executor)
                        .thenCompose(clientAdded -> auditOAuth2Client(clientAdded, Audit.Type.CREATE)), executor)
                .thenApplyAsync(clientAdded -> {
                    this.telemetryCollector.incrementTotalCreatedClients();
                    return clientAdded;
                }, executor);
    }

    /**
     * Returns the template unchanged once the validator's future completes, so the next stage can
     * build the client from it.
     */
    private CompletableFuture<OAuth2AppTemplate> validateOAuth2Client(
            @Valid OAuth2TemplateBasedClientRequest clientRequest,
            OAuth2AppTemplate appTemplate) {
        return new OAuth2TemplateBasedClientRequestValidator(
                executor, clientRequest, appTemplate).validateAndThrow()
                .thenCompose(ignore -> CompletableFuture.completedFuture(appTemplate));

    }

    private CompletableFuture<OAuth2Client> buildOAuth2ClientFromTemplate(OAuth2AppTemplate appTemplate,
                                                                          @Valid OAuth2TemplateBasedClientRequest clientRequest) {
        // The random UUID suffix keeps several devices of the same product from sharing a client
        // id.
        String uniqueClientId = appTemplate.getAppProductId() + CLIENT_ID_SEPARATOR + UUID.randomUUID().toString();

        // Most token settings come from the template. Scope, device id, display name and consent
        // flag come from the request, so each device client can narrow scope while inheriting
        // lifetimes.
        OAuth2Client client = oAuth2ClientDataService.anOAuth2Client()
                .withUserDeviceId(clientRequest.getUserDeviceId())
                .withGrantType(appTemplate.getGrantTypes())
                .withAccessTokenTTL(appTemplate.getAccessTokenTTL())
                .withOAuth2AppTemplateId(appTemplate.getId())
                .withRedirectUri(appTemplate.getRedirectUri())
                .withRefreshTokenTTL(appTemplate.getRefreshTokenTTL())
                .withScope(clientRequest.getScope())
                .withRefreshTokenIdleTTL(appTemplate.getRefreshTokenIdleTTL())
                .withTenantId(clientRequest.getTenantId())
                .withDisplayName(clientRequest.getDeviceName()) // this will be the displayName of the client
                .withDisplayUserConsent(clientRequest.isDisplayUserGrant())
                .withEnableAccessTokenFingerprint(appTemplate.isEnableAccessTokenFingerprint())
                .withFingerprintNetworkRange(appTemplate.getFingerprintNetworkRange())
                .withClientId(uniqueClientId)
                .withTokenOverflowThreshold(appTemplate.getTokenOverflowThreshold());

        return CompletableFuture.completedFuture(client);
    }

    /**
     * Loads the stored client, then rebuilds the request as the full new state, keeping identity
     * fields from the stored row. validateSpecialClient lets callers block special-scoped and
     * internal clients. rotateSecret drives lastSecretRotatedAt, while the client's own
     * isRotateSecret drives secondary-secret handling. Failures while persisting become a generic
     * update failure unless they are a display-name conflict.
     */
    public CompletableFuture<OAuth2Client> updateOAuth2Client(
            @Valid OAuth2Client client,
            boolean validateSpecialClient,
            boolean rotateSecret) {
        log.info("updateOAuth2Client for tenantId : {}, clientId : {}",
                client.getTenantId(), client.getClientId());
        return oAuth2ClientDataService.getOAuth2ClientByClientId(client.getTenantId(), client.getClientId())
            .thenApplyAsync(oAuth2Client -> oAuth2Client.orElseThrow(() -> OAuth2ClientNotFoundException.forClientId(client.getClientId())), executor)
            .thenApplyAsync(existingClient -> {
                if (validateSpecialClient) {
                    OAuth2Util.disallowSpecialScopedAndInternalOAuth2Client(existingClient);
                }
                return existingClient;
            }, executor)
            .thenApplyAsync(existingClient -> {
                // The audit context gets a clone of the stored client before any mutation, so the
                // audit can show the state before the update.
                AuditContext auditContext = AuditContext.get();
                if (auditContext != null) {
                    auditContext.withObject(existingClient.cloneOAuth2Client());
                }
                return existingClient;
            }, executor)
            .thenComposeAsync(existingClient -> CompletableFuture.completedFuture(
                    disallowOAuth2ClientTypeSwitching(existingClient, client)), executor)
            .thenComposeAsync(existingClient -> CompletableFuture.completedFuture(copyDefaultFields(existingClient, client))
                .thenComposeAsync(none -> new OAuth2ClientValidator(
                        executor, client, tenantSettingsOperations, combinedRedirectUrisMaxLength)
                        .validateAndThrow(), executor)
                .thenAcceptAsync(none -> parseClientScopesAndGrantTypes(client), executor)
                .thenComposeAsync(none -> resetToDefaultTTL(client), executor)
                .thenAcceptAsync(none -> setSecretTTLIfNotNull(existingClient, client), executor)
                .thenAcceptAsync(none -> setTokenOverflowThresholdIfNotNull(existingClient, client), executor)
                .thenAcceptAsync(none -> setLastSecretRotatedAt(existingClient, client, rotateSecret), executor)
                .thenApplyAsync(none -> verifyTokenDeletionRequired(existingClient, client), executor)
                .thenComposeAsync(tokenDeletionRequired -> {
                    if (Boolean.TRUE.equals(tokenDeletionRequired)) {
                        // Delete tokens because secret, scope or PKCE enforcement has changed
                        return revokeTokenForClient(client);
                    }
                    return CompletableFuture.completedFuture(null);
                }, executor)
                // Potentially remove user if client grant type is being updated
                .thenComposeAsync(ignored -> cleanUpLegacyUserIdentifier(existingClient, client), executor)
                // Create a user if this was not already generated and is needed, and not an update request for a preexisting
                // client that does not use client credentials.
                .thenComposeAsync(ignored -> {
                    if (!isShadowUserDisabled) {
                        return createUserIfClientCredentialFlow(client);
                    }
                    return CompletableFuture.completedFuture(client);
                }, executor)
                .thenComposeAsync(ignored -> handleSecretsDuringUpdate(client, existingClient), executor)
                .thenComposeAsync(secretPair -> oAuth2ClientDataService.updateOAuth2Client(client)
                        .thenCompose(this::setPublicClientFlagInfo)
                        .thenCompose(updatedClient -> updateEncryptedClientSecret(updatedClient, secretPair.getKey()))
                        .thenCompose(updatedClient -> updateEncryptedSecondaryClientSecret(updatedClient, secretPair.getValue()))
                        .thenApply(updatedClient -> {
                            updatedClient.setSecret(secretPair.getKey());
                            updatedClient.setSecondarySecret(secretPair.getValue());
                            return updatedClient;
                        })
                        .exceptionally(e -> {
                            checkAndRethrowOAuth2ClientAlreadyExistsException(client, e);
                            // do not expose internal exception
                            throw OAuth2ClientUpdateFailedException.clientUpdateFailed();
                        }), executor)
                .thenCompose(updatedClient -> auditOAuth2Client(updatedClient, Audit.Type.UPDATE)), executor);
    }

    /**
     * Returns the stored client unchanged when the public/confidential type matches, so it can
     * flow on as the next stage's input.
     */
    private OAuth2Client disallowOAuth2ClientTypeSwitching(
            OAuth2Client existingClient, OAuth2Client client) {
        if (isSwitchToPublicClientFromConfidentialClient(existingClient, client)
                || isSwitchToConfidentialClientFromPublicClient(existingClient, client)) {
            log.warn("cannot support client type switching for client {}", existingClient.getClientId());
            throw new OAuth2ClientInvalidException()
                    .forConfidentialClientTransformationToPublicClientAndViceVersa();
        }

        return existingClient;
    }

    private static boolean isSwitchToConfidentialClientFromPublicClient(OAuth2Client existingClient, OAuth2Client client) {
        return OAuth2Util.isPublicOAuth2Client(existingClient) && !client.isPublicClient();
    }

    private static boolean isSwitchToPublicClientFromConfidentialClient(OAuth2Client existingClient, OAuth2Client client) {
        return !OAuth2Util.isPublicOAuth2Client(existingClient) && client.isPublicClient();
    }

    /**
     * Key of the returned pair is the request's primary secret as sent, possibly blank. The value
     * is the secondary plaintext, which is generated when rotating with none supplied, or the
     * request's own, possibly blank, value otherwise. Sending a secondary secret or auto-retire
     * duration without the rotate flag fails with SecretRotationException.
     */
    private CompletableFuture<Pair<String, String>> handleSecretsDuringUpdate(@Valid OAuth2Client client,
                                                                              OAuth2Client existingClient) {
        String secretFromRequest = client.getSecret();

        if (StringUtils.isNotBlank(secretFromRequest)) {
            setHashedSecretInClient(client, client.getSecret());
        } else {
            // OOTB behaviour of taking previous secret if update request is passed with null secret
            client.setSecret(existingClient.getSecret());
        }

        String secondarySecret = client.getSecondarySecret();
        if (client.isRotateSecret()) {
            // Before a new secondary secret is set, the stored client is checked by the inherited
            // throwErrorIfSecondarySecretAlreadyExist.
            throwErrorIfSecondarySecretAlreadyExist(existingClient, "update");
            secondarySecret = setHashedSecondarySecret(client, secondarySecret);
        } else if (StringUtils.isNotBlank(secondarySecret) || client.getPrimarySecretAutoRetireDuration() != null) {
            // if rotate secret flag is false and secondary secret or primary secret auto retire duration is passed then exception is thrown
            log.error("Exception during update due to missing rotate secret flag");
            throw SecretRotationException.forRotateSecretFlagRequired();
        }

        // Without rotation and without a new secondary secret, the stored secondary hash is
        // carried over, so an ongoing rotation window survives unrelated updates.
        if (!client.isRotateSecret() && StringUtils.isBlank(client.getSecondarySecret()) && StringUtils.isNotBlank(existingClient.getSecondarySecret())) {
            // keep the existing secondary secret when none is passed
            client.setSecondarySecret(existingClient.getSecondarySecret());
        }

        String secondarySecretStr = secondarySecret;
        log.info("Updating primary secret auto retire tenantId : {}, clientId : {}",
                client.getTenantId(), client.getClientId());
        return updateOAuth2ClientPrimarySecretAutoRetire(client)
                .thenApply(obj -> Pair.of(secretFromRequest, secondarySecretStr));
    }

    /**
     * Loads the tenant and client's auto-retire record, or a new unsaved one, and saves it only
     * when rotating. The time is UTC now plus one day when no duration is given, otherwise plus
     * the duration in minutes, so 90 gives now plus 90 minutes. SecretRotationException is
     * rethrown with its message; any other error is logged and yields null.
     */
    private CompletableFuture<OAuth2ClientPrimarySecretAutoRetire> updateOAuth2ClientPrimarySecretAutoRetire(OAuth2Client client) {
        log.info("Updating primary secret auto retire tenantId : {}, clientId : {}",
                client.getTenantId(), client.getClientId());
        // nosemgrep : java.lang.security.audit.tainted-sql-string.tainted-sql-string
        return getOAuth2ClientPrimarySecretAutoRetire(client)
                .thenComposeAsync(oAuth2ClientPrimarySecretAutoRetire -> {
                    if (client.isRotateSecret()) {
                        Integer primarySecretAutoRetireDuration = client.getPrimarySecretAutoRetireDuration();
                        log.info("tenantId : {}, clientId : {}, primarySecretAutoRetireDuration : {}",
                                client.getTenantId(), client.getClientId(), primarySecretAutoRetireDuration);
                        if (primarySecretAutoRetireDuration == null)  {
                            // default behaviour: if primarySecretAutoRetireDuration is not passed then primary secret auto retire at will be
                            // updated with default expiry after 24 hours
                            oAuth2ClientPrimarySecretAutoRetire.setPrimarySecretAutoRetiresAt(
                                    LocalDateTime.now(Clock.systemUTC()).plusDays(DEFAULT_EXPIRE_DURATION_IN_DAYS));
                        } else {
                            // Validation runs inside the async stage, so an invalid duration
                            // reaches the exceptionally block below and is rethrown there as a
                            // SecretRotationException.
                            validatePrimarySecretAutoRetireDuration(primarySecretAutoRetireDuration);
                            oAuth2ClientPrimarySecretAutoRetire.setPrimarySecretAutoRetiresAt(
                                    LocalDateTime.now(Clock.systemUTC()).plusMinutes(primarySecretAutoRetireDuration));
                        }
                        return oAuth2ClientPrimarySecretAutoRetireDataService.saveOAuth2ClientPrimarySecretAutoRetire(oAuth2ClientPrimarySecretAutoRetire);
                    } else {
                        log.info("update not required tenantId : {}, clientId : {}",
                                client.getTenantId(), client.getClientId());
                        return CompletableFuture.completedFuture(null);
                    }
                }, executor)
                .exceptionally(e -> {
                    Throwable throwable = ExceptionUtils.cleanseTop(e);
                    log.warn("Exception occurred for clientId : {} message : {}", client.getClientId(), e.getMessage());
                    if (throwable instanceof SecretRotationException) {
                        throw new SecretRotationException(throwable.getMessage());
                    }
                    return null;
                });
    }

    private CompletableFuture<OAuth2ClientPrimarySecretAutoRetire> getOAuth2ClientPrimarySecretAutoRetire(
            OAuth2Client client) {
        // nosemgrep: java.lang.security.audit.tainted-sql-string.tainted-sql-string
        return oAuth2ClientPrimarySecretAutoRetireDataService.findByTenantIdAndClientId(client.getTenantId(),
                        client.getClientId())
                .thenApplyAsync(oAuth2ClientPrimarySecretAutoRetire ->
                        oAuth2ClientPrimarySecretAutoRetire.orElseGet(() -> oAuth2ClientPrimarySecretAutoRetireDataService
                                .anOAuth2ClientPrimarySecretAutoRetire()
                                .withClientId(client.getClientId())
                                .withTenantId(client.getTenantId())), executor);
    }

    /**
     * Accepts 0 up to MAX_EXPIRE_DURATION_IN_DAYS converted to minutes, both ends inclusive. A
     * value of 0 sets retirement to the current time, and a negative value fails.
     */
    private void validatePrimarySecretAutoRetireDuration(Integer primarySecretAutoRetireDuration) {
        if (!(primarySecretAutoRetireDuration >= 0
                && primarySecretAutoRetireDuration <= TimeUnit.DAYS.toMinutes(MAX_EXPIRE_DURATION_IN_DAYS))) {
            {
                log.warn("Invalid primarySecretAutoRetireDuration passed");
                throw SecretRotationException.forInvalidPrimarySecretAutoRetireDuration();
            }
        }
    }

    /**
     * Generates a secondary secret when blank, then hashes it with the same identifier prefix as
     * the primary, so verifySecretInClient can check either hash the same way. Returns the
     * plaintext; only the hash stays on the client.
     */
    private String setHashedSecondarySecret(@Valid OAuth2Client client, String secondarySecret) {
       if (StringUtils.isBlank(secondarySecret)) {
           secondarySecret = generateSecret();
       }
       String hashedSecret = saltedHashUtil.createSaltedHash(secondarySecret,
            OAUTHCLIENT_IDENTIFIER_PREFIX + client.getClientId(),
            client.getTenantId(),
            saltedHashUtil.getIc(ACSServiceConstants.BASE_ITERATION_COUNT, ACSServiceConstants.RANGED_ITERATION_COUNT));
       if (hashedSecret != null) {
           client.setSecondarySecret(hashedSecret);
           return secondarySecret;
       } else {
           log.error("Error while hashing secondary secret for client {}", client.getClientId());
           throw new HashingException("Error while hashing secondary client secret.");
       }
    }

    /**
     * Tenant-scoped lookup by UUID. setDerivedFields then blanks activation and secondary secrets
     * in the returned object.
     */
    public CompletableFuture<OAuth2Client> getOAuth2ClientByUuid(String tenantId, UUID clientUuid) {
        return oAuth2ClientDataService.getOAuth2ClientByUUID(tenantId, clientUuid).thenApplyAsync(client -> client.orElseThrow(() ->
            OAuth2ClientNotFoundException.forUuid(clientUuid)), executor).thenComposeAsync(this::setDerivedFields, executor);
    }
    /**
     * Same as the tenant-scoped variant, but the data service looks the UUID up without a tenant.
     */
    public CompletableFuture<OAuth2Client> getOAuth2ClientByUuid(final UUID clientUuid) {
        return oAuth2ClientDataService.getOAuth2ClientByUUID(clientUuid)
                .thenApplyAsync(client -> client.orElseThrow(
                        () -> OAuth2ClientNotFoundException.forUuid(clientUuid)),
                        executor)
                .thenComposeAsync(this::setDerivedFields, executor);
    }
    public CompletableFuture<List<String>> getOAuth2ClientIdsByUuids(String tenantId, List<UUID> clientUuids) {
        return oAuth2ClientDataService.getOAuth2ClientIdsByUUIDs(tenantId, clientUuids);
    }

    /**
     * With generateActivationToken true, an unactivated confidential client gets a new activation
     * secret persisted as a side effect of this read.
     */
    public CompletableFuture<OAuth2Client> getOAuth2Client(
            String tenantId, String clientId, boolean generateActivationToken) {

        if (generateActivationToken) {
             return getOAuth2ClientWithActivationSecret(tenantId, clientId);
        }

        return getOAuth2ClientByClientId(tenantId, clientId);
    }

    /**
     * Order matters here. The public flag is computed while the stored hashes are still present,
     * before fetchEncryptedClientSecret replaces the secret and setDerivedFields blanks activation
     * and secondary secrets. Done later, every client would look public.
     */
    public CompletableFuture<OAuth2Client> getOAuth2ClientByClientId(String tenantId, String clientId) {
        log.info("Get OAuth2Client using client id {}", clientId);
        return oAuth2ClientDataService.getOAuth2ClientByClientId(tenantId, clientId)
                .thenApplyAsync(client -> {
                    log.info("Fetch completed for OAuth2Client using client id {}", clientId);
                    return client.orElseThrow(() -> OAuth2ClientNotFoundException.forClientId(clientId));
                }, executor)
                .thenComposeAsync(this::setPublicClientFlagInfo, executor)
                .thenComposeAsync(this::fetchEncryptedClientSecret, executor)
                .thenComposeAsync(this::setDerivedFields, executor)
                .thenComposeAsync(this::fetchRuleSetIdsAndSetToClient, executor);
    }

    public CompletableFuture<List<OAuth2Client>> getOAuth2ClientsByUuids(String tenantId, List<UUID> clientUuids) {
        log.info("Get OAuth2Client using client uuids {}", clientUuids);

        return oAuth2ClientDataService.getOAuth2ClientsByUUIDs(tenantId, clientUuids);
    }


    /**
     * Sets the public flag to the result of the helper below, which is true only when no secret of
     * any kind is stored.
     */
    public CompletionStage<OAuth2Client> setPublicClientFlagInfo(OAuth2Client client) {
        return CompletableFuture.completedFuture(client.withPublicClient(anySecretExistsForTheOAuth2Client(client)));
    }

    private static boolean anySecretExistsForTheOAuth2Client(OAuth2Client client) {
        // Despite the name, returns true only when primary, secondary and activation secrets are
        // all blank. setPublicClientFlagInfo stores the result as the public flag.
        return StringUtils.isBlank(client.getSecret()) && StringUtils.isBlank(client.getSecondarySecret()) && StringUtils.isBlank(client.getActivationSecret());
    }

    private CompletableFuture<OAuth2Client> fetchRuleSetIdsAndSetToClient(OAuth2Client oAuth2Client) {
        // Rule-set associations are looked up only for clients whose scopes contain ADMIN. Other
        // clients keep whatever rule-set ids they already carry.
        if(oAuth2Client.scopes().contains(Scope.ADMIN.toString())) {
            return ruleSetAssociationService.getRuleSetsAssociations(oAuth2Client.getTenantId(), SubjectType.client, oAuth2Client.getUuid())
                    .thenApply(associations -> {
                        setRuleSets(oAuth2Client, associations);
                        return oAuth2Client;
                    });
        }
        return CompletableFuture.completedFuture(oAuth2Client);
    }

    private static void setRuleSets(OAuth2Client oAuth2Client, SubjectRuleSetAssociations associations) {
        // An empty association list leaves ruleSetIds untouched instead of setting an empty list.
        if (CollectionUtils.isNotEmpty(associations.getAssociations())) {
            oAuth2Client.setRuleSetIds(associations.getAssociations()
                    .stream().map(SubjectRuleSetAssociation::getRuleSetId)
                    .toList());
        }
    }

    /**
     * Public clients are returned flagged with no activation secret. A client with a stored secret
     * counts as activated, so its decrypted secret is fetched instead. Otherwise a new activation
     * secret is hashed onto the client, saved and returned in plaintext, and each call on an
     * unactivated client replaces the stored activation hash.
     */
    private CompletableFuture<OAuth2Client> getOAuth2ClientWithActivationSecret(String tenantId, String clientId) {
        return oAuth2ClientDataService.getOAuth2ClientByClientId(tenantId, clientId)
            .thenApplyAsync(client -> client.orElseThrow(() -> OAuth2ClientNotFoundException.forClientId(clientId)), executor)
            .thenComposeAsync(this::fetchRuleSetIdsAndSetToClient, executor)
            .thenComposeAsync(client -> {
                if (OAuth2Util.isPublicOAuth2Client(client)) {
                    log.warn("Activation Secret will not be generated for a public OAuth2Client");
                    return CompletableFuture.completedFuture(client.withPublicClient(true));
                }

                if (StringUtils.isNotEmpty(client.getSecret())) {
                    log.info("Client {} has already been activated.", client.getClientId());
                    return fetchEncryptedClientSecret(client).thenComposeAsync(this::setDerivedFields, executor);
                }

                return generateAndSetActivationSecret(client, GENERATE_ACTIVATION_TOKEN)
                        .thenComposeAsync(plainTextActivationSecret -> updateOAuth2Client(client, plainTextActivationSecret), executor)
                        .thenCompose(updatedClient -> auditOAuth2Client(updatedClient, Audit.Type.UPDATE));
            }, executor);
    }

    /**
     * Persists the client with its new activation hash. The response blanks the secret and carries
     * the plaintext activation secret, and get() expects the caller to pass a present value.
     */
    public CompletableFuture<OAuth2Client> updateOAuth2Client(OAuth2Client client, Optional<String> plainTextActivationSecret) {
        return oAuth2ClientDataService.updateOAuth2Client(client)
                .thenApplyAsync(updatedClient -> {
                    log.info("Updated the activation secret on client {}", client.getClientId());
                    return updatedClient.withSecret("")
                            .withActivationSecret(plainTextActivationSecret.get());
                }, executor);
    }

    public CompletableFuture<OAuth2Client> setDerivedFields(OAuth2Client oAuth2Client) {
        // will not be saved to db, thus doesn't affect actual activation secret and secondary secret
        return CompletableFuture.completedFuture(oAuth2Client.withActivationSecret("").withSecondarySecret(""));
    }

    /**
     * Lookup falls back to the root tenant id in upper case. Only an explicit false in
     * isInheritanceAllowed hides a root client; a null value lets the tenant use it.
     */
    public CompletableFuture<OAuth2Client> getOAuth2ClientInTenantHierarchy(String tenantId, String clientId) {
        return oAuth2ClientDataService.getOAuth2ClientByClientId(tenantId, clientId)
                .thenComposeAsync(client -> {
                    if (client.isPresent()) {
                        return CompletableFuture.completedFuture(client.get());
                    }
                    // if not found then search client in root tenant

                    return oAuth2ClientDataService.getOAuth2ClientByClientId(rootTenantIdSupplier.get().toUpperCase(), clientId)
                            .thenApply(rootLevelClient -> rootLevelClient.orElseThrow(() ->
                                    OAuth2ClientNotFoundException.forClientId(clientId)))
                            .thenApply(rootLevelClient -> {
                                if (Boolean.FALSE.equals(rootLevelClient.getIsInheritanceAllowed())) {
                                    log.warn("[getOAuth2ClientInTenantHierarchy] Client not found in root tenant {}", clientId);
                                    throw OAuth2ClientNotFoundException.forClientId(clientId);
                                } else {
                                    log.info("[getOAuth2ClientInTenantHierarchy] Client found in root tenant {}", clientId);
                                    return rootLevelClient;
                                }
                            });
                }, executor);
    }

    public OAuth2Client validateRootTenant(@Valid OAuth2Client client, final String tenantId) {
        // Tenant ids are compared ignoring case, so "root" matches a supplier value of "ROOT".
        if (!StringUtils.equalsIgnoreCase(tenantId, rootTenantIdSupplier.get())) {
            log.error("{} grant type is not supported for client {} with tenant {}",
                    GrantType.TOKEN_EXCHANGE, client.getClientId(), tenantId);
            throw new OAuth2ClientInvalidException().forOAuth2ClientWhereTokenExchangeNotSupported();
        }
        return client;
    }

    /**
     * Same fallback as the client-id variant, keyed by UUID: explicit false blocks inheritance,
     * while null or true returns the root client.
     */
    public CompletableFuture<OAuth2Client> getOAuth2ClientInTenantHierarchy(String tenantId, UUID uuid) {
        return oAuth2ClientDataService.getOAuth2ClientByUUID(tenantId, uuid)
                .thenComposeAsync(client -> {
                    if (client.isPresent()) {
                        return CompletableFuture.completedFuture(client.get());
                    }
                    // if not found then search client in root tenant

                    return oAuth2ClientDataService.getOAuth2ClientByUUID(rootTenantIdSupplier.get().toUpperCase(), uuid)
                            .thenApply(rootLevelClient -> rootLevelClient.orElseThrow(() ->
                                    OAuth2ClientNotFoundException.forUuid(uuid)))
                            .thenApply(rootLevelClient -> {
                                if (Boolean.FALSE.equals(rootLevelClient.getIsInheritanceAllowed())) {
                                    log.warn("[getOAuth2ClientInTenantHierarchy] Client not found in root tenant {}", UUID.fromString(uuid.toString()));
                                    throw OAuth2ClientNotFoundException.forUuid(uuid);
                                } else {
                                    log.info("[getOAuth2ClientInTenantHierarchy] Client found in root tenant {}", UUID.fromString(uuid.toString()));
                                    return rootLevelClient;
                                }
                            });
                }, executor);
    }

    /**
     * searchTerm and filterInternal only affect the static-client query. When returnStaticClients
     * is false, every client of the tenant is paged.
     */
    public CompletableFuture<Page<OAuth2Client>> getOAuth2ClientsForOrg(String tenantId, boolean returnStaticClients, boolean filterInternal, String searchTerm, Optional<PageInfo> pageInfo) {

        return returnStaticClients
                ? oAuth2ClientDataService.getStaticClientsForOrg(tenantId, filterInternal, searchTerm, pageInfo)
                : oAuth2ClientDataService.getAllClientsByTenantId(tenantId, pageInfo);
    }

    public CompletableFuture<Page<OAuth2Client>> getAllOAuth2Clients(Optional<PageInfo> pageInfo) {
        return oAuth2ClientDataService.getAllClients(pageInfo);
    }

    public CompletableFuture<Page<OAuth2Client>> getOAuth2ClientsByClientType(String clientType, String tenantId, Optional<PageInfo> pageInfo) {
        return oAuth2ClientDataService.getClientsByClientTypeAndTenantId(clientType,tenantId, pageInfo);
    }

    /**
     * The stored row is loaded only to confirm existence; later steps act on the argument passed
     * in. Order: shadow-user removal when enabled, token revocation, encrypted-secret removal,
     * then associations, auto-retire row, client row and audit. A revocation failure stops the
     * chain before anything is deleted, while an encrypted-secret delete failure does not.
     */
    public CompletableFuture<Void> deleteOAuth2Client(OAuth2Client oAuth2Client) {
        // hint : pattern of get -> find Or -> perform verifications -> continue
        return oAuth2ClientDataService.getOAuth2ClientByClientId(oAuth2Client.getTenantId(), oAuth2Client.getClientId())
                .thenApplyAsync(client -> client.orElseThrow(() ->
                        OAuth2ClientNotFoundException.forClientId(oAuth2Client.getClientId())), executor)
                // Potentially remove user if client is being removed was configured as client credentials
                .thenComposeAsync(ignored -> {
                    if (!isShadowUserDisabled) {
                        return deleteUserIfClientCredentialsFlow(oAuth2Client);
                    }
                    return CompletableFuture.completedFuture(oAuth2Client);
                }, executor)
                // Revoke tokens for OAuth client
                .thenComposeAsync(this::revokeTokenForClient, executor)
                // Delete the encrypted client secret
                .thenComposeAsync(none -> deleteEncryptedClientSecret(oAuth2Client), executor)
                .thenComposeAsync(this::deleteAndAuditOAuth2Client, executor);
    }

    /**
     * The returned future is already complete. The lookup and the per-client deletions it starts
     * run on their own chain, which the caller does not wait on.
     */
    public CompletableFuture<Void> deleteOAuth2ClientsByUserDeviceIds(String tenantId, List<String> userDeviceIds) {

        log.info("deleting oauth2clients for tenant {}, and userDeviceIds {}", tenantId, userDeviceIds);
        oAuth2ClientDataService.getOAuth2ClientsByUserDeviceIds(tenantId, userDeviceIds)
            .thenCompose(oAuth2Clients -> {
                if (!oAuth2Clients.isEmpty()) {
                    log.info("deleting {} oauth2clients by userdeviceIds", oAuth2Clients.size());
                    oAuth2Clients.forEach(this::deleteOAuth2Client);
                } else {
                    log.info("found zero clients for userDeviceIds {} ", userDeviceIds);
                }
                return CompletableFutures.COMPLETED_VOID_FUTURE;
            });
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    /**
     * Dependent rows go before the client row. The audit runs last with the client as loaded, and
     * its result is dropped to give a Void future.
     */
    private CompletableFuture<Void> deleteAndAuditOAuth2Client(OAuth2Client oAuth2Client) {
        return deleteRuleSetAssociations(oAuth2Client)
                .thenCompose(ignored -> deleteOAuth2ClientPrimarySecretAutoRetire(oAuth2Client))
                .thenCompose(ignored -> oAuth2ClientDataService.deleteOAuth2Client(oAuth2Client))
                .thenCompose(ignored -> {
                    // OAuth2Client is returned and will not be used
                    return auditOAuth2Client(oAuth2Client, Audit.Type.DELETE).thenAccept(oAuth2Client2 -> {
                    });
                });
    }

    /**
     * The auto-retire row is deleted only when the client has a secondary secret, the state that a
     * rotation leaves behind.
     */
    private CompletionStage<Void> deleteOAuth2ClientPrimarySecretAutoRetire(OAuth2Client oAuth2Client) {
        if (StringUtils.isNotBlank(oAuth2Client.getSecondarySecret())) {
            return oAuth2ClientPrimarySecretAutoRetireDataService.deleteOAuth2ClientPrimarySecretAutoRetire(
                    oAuth2Client.getTenantId(), oAuth2Client.getClientId());
        }
        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<Void> deleteRuleSetAssociations(OAuth2Client oAuth2Client) {
        log.info("Deleting associations for clientId : {}", oAuth2Client.getClientId());
        return ruleSetAssociationService.deleteRuleSetAssociationsForSubject(oAuth2Client.getTenantId(), SubjectType.client,
                oAuth2Client.getUuid());
    }

    /**
     * This call can well encapsulate the method {@link #deleteOAuth2Client(OAuth2Client)}
     */
    public CompletableFuture<Void> deleteOAuth2ClientByUuid(String tenantId, UUID clientUuid) {
        // hint : pattern of get -> find Or -> perform verifications -> continue
        return oAuth2ClientDataService.getOAuth2ClientByUUID(tenantId, clientUuid)
                .thenApplyAsync(oAuth2Client -> oAuth2Client.orElseThrow(
                        () -> OAuth2ClientNotFoundException.forUuid(clientUuid)), executor)
                // Potentially remove user if client is being removed was configured as client credentials
                .thenComposeAsync(this::deleteUserIfClientCredentialsFlow, executor)
                // Revoke tokens for OAuth client
                .thenComposeAsync(this::revokeTokenForClient, executor)
                // Delete the encrypted client secret
                .thenComposeAsync(this::deleteEncryptedClientSecret, executor)
                .thenComposeAsync(oAuth2Client -> deleteAndAuditOAuth2Client(tenantId, clientUuid, oAuth2Client), executor);
    }

    /**
     * Removes the rule-set associations, the auto-retire row and the client row by tenant and
     * uuid, then audits the client loaded before the deletion.
     */
    private CompletableFuture<Void> deleteAndAuditOAuth2Client(String tenantId, UUID clientUuid, OAuth2Client oAuth2Client) {
        return deleteRuleSetAssociations(oAuth2Client)
                .thenCompose(ignored -> deleteOAuth2ClientPrimarySecretAutoRetire(oAuth2Client))
                .thenCompose(ignored -> oAuth2ClientDataService.deleteOAuth2Client(tenantId, clientUuid))
                .thenCompose(ignored -> {
                    // OAuth2Client is returned and will not be used
                    return auditOAuth2Client(oAuth2Client, Audit.Type.DELETE).thenAccept(oAuth2Client2 -> {
                    });
                });
    }

    public CompletableFuture<Page<OAuth2Client>> getOAuth2ClientsByUserDeviceId(String tenantId, String userdeviceId, Optional<PageInfo> pageInfo) {
        return oAuth2ClientDataService.getOAuth2ClientByDeviceId(tenantId, userdeviceId, pageInfo);
    }

    public CompletableFuture<Page<OAuth2Client>> getOAuth2ClientsByFingerprintNetworkRange(
            String tenantId, UUID fingerprintNetworkRange, PageInfo pageInfo) {
        return oAuth2ClientDataService.getOAuth2ClientsByFingerprintNetworkRange(tenantId, fingerprintNetworkRange, pageInfo);
    }

    /**
     * Resolves the client through the tenant hierarchy. A not-found client becomes unknownClient,
     * and other errors are rethrown. Public clients pass without a secret check. Otherwise both
     * the stored hash and the supplied secret must be non-blank and match the primary or secondary
     * hash, else invalidCredentials.
     */
    public CompletableFuture<OAuth2Client> getValidatedClient(String tenantId,
            ClientAuthorization clientAuthorization) {

        return getOAuth2ClientInTenantHierarchy(tenantId, clientAuthorization.getClientId())
                .exceptionally(e -> {
                    // cleanse is used here so a wrapped OAuth2ClientNotFoundException is still
                    // recognised by instanceof.
                    Throwable throwable = ExceptionUtils.cleanse(e);
                    if (throwable instanceof OAuth2ClientNotFoundException) {
                        log.warn("[getValidatedClient] Client not found {}", clientAuthorization.getClientId());
                        throw InvalidClientException.unknownClient();
                    } else {
                        log.warn("[getValidatedClient] client validation failed : {}", clientAuthorization.getClientId());
                        throw new CompletionException(throwable);
                    }
                })
                .thenApply(client -> {
                    if (canSkipClientSecretVerification(client)) {
                        log.info("[getValidatedClient] Client Secret verification skipped.Should be a public oauth2 client");
                        return client;
                    } else if (!StringUtils.isBlank(client.getSecret()) && !StringUtils.isBlank(clientAuthorization.getClientSecret())) {
                        if (verifySecretInClient(client,
                                clientAuthorization.getClientSecret(),
                                clientAuthorization.getClientId())) {
                            return client;
                        } else {
                            log.warn("[getValidatedClient] Unable to verify client secret.");
                            throw UnauthorizedClientException.invalidCredentials();
                        }
                    } else {
                        // Do not log any unique identifiers like CLIENT ID
                        log.warn("[getValidatedClient] Client secret from DB is blank : {}, Client secret from the authorization header is blank : {}",
                                StringUtils.isBlank(client.getSecret()),
                                StringUtils.isBlank(clientAuthorization.getClientSecret()));
                        throw UnauthorizedClientException.invalidCredentials();
                    }
                });
    }

    /**
     * The SYSTEM scope is only allowed for clients in the root tenant, compared ignoring case.
     * Clients with blank scopes skip the check.
     */
    public OAuth2Client validateSystemScopedClient(@Valid OAuth2Client client) {
        if(StringUtils.isNotBlank(client.getScopes())
                && client.scopes().contains(Scope.SYSTEM.toString())
                && !StringUtils.equalsIgnoreCase(client.getTenantId(), rootTenantIdSupplier.get())) {

            throw new OAuth2ClientInvalidException().forInvalidScope();
        }
        return client;
    }

    /**
     * Requesting token exchange restricts all requested grant types to
     * OAuth2Util.GRANT_TYPES_FOR_TOKEN_EXCHANGE_DELEGATION and requires the root tenant. For
     * example, adding authorization_code alongside token exchange fails.
     */
    public OAuth2Client validateGrantTypes(final OAuth2Client oAuth2Client, final String tenantId) {
        Set<String> requestGrantTypes = OAuth2Util.getRequestedGrantTypes(oAuth2Client.getGrantTypes());
        if (!CollectionUtils.isEmpty(requestGrantTypes)
                && requestGrantTypes.contains(GrantType.TOKEN_EXCHANGE.toString())) {
            if (!requestGrantTypes.stream().allMatch(OAuth2Util.GRANT_TYPES_FOR_TOKEN_EXCHANGE_DELEGATION::contains)) {
                log.error("client_credentials, refresh_token and urn:ietf:params:oauth:grant-type:token-exchange " +
                        "grant types are only allowed for Token exchange");
                throw new OAuth2ClientInvalidException().forOAuth2ClientWithInvalidGrantTypeForTokenExchange();
            } else {
                validateRootTenant(oAuth2Client, tenantId);
            }
        }
        return oAuth2Client;
    }

    /**
     * Generates a random secret value.
     * @return The generated secret value
     */
    public String generateSecret() {
        log.info("Generating secret while creating client.");
        return SecureRandomUtils.generateSecurityToken(SECRET_LENGTH);
    }

    /**
     * Tokens are revoked when a new primary secret fails to verify against the stored hash, when
     * the scope string changes, or when PKCE is newly enforced for an authorization-code client.
     */
    private boolean verifyTokenDeletionRequired(OAuth2Client existing, OAuth2Client client) {
        log.info("[verifyTokenDeletionRequired] Access and Refresh Token will be deleted if secret/scope is updated or pkce is freshly enforced on an existing client.");
        return checkIfNewClientSecretDiffersFromExistingClientSecret(existing, client)
                || !StringUtils.equals(existing.getScopes(), client.getScopes())
                || isPkceEnforcedNow(existing, client);
    }

    private boolean isPkceEnforcedNow(OAuth2Client existing, OAuth2Client client) {
        // True only for a false-to-true change of the client's PKCE flag, with authorization_code
        // present in both the stored and the new grant type strings.
        return !existing.isPkceEnforced() && client.isPkceEnforced()
                && existing.getGrantTypes().contains(GrantType.AUTHORIZATION_CODE.toString())
                && client.getGrantTypes().contains(GrantType.AUTHORIZATION_CODE.toString());
    }

    private boolean checkIfNewClientSecretDiffersFromExistingClientSecret(OAuth2Client existing, OAuth2Client client) {
        String existingClientSecretLength = existing.obtainSecretLength();
        // Do not log any identifiers like secret or ID.
        String updatedClientSecretLength = client.obtainSecretLength();
        log.debug(
                "[checkIfNewClientSecretDiffersFromExistingClientSecret] " +
                        "Existing client ID : {}, Existing Client secret length : {}, " +
                        "Updated Client ID : {}, Updated Client Secret length: {}",
                existing.getClientId(), existingClientSecretLength,
                client.getClientId(), updatedClientSecretLength);
        // A resubmitted secret that matches the stored hash does not count as changed, so it does
        // not trigger revocation. A blank request secret never counts either.
        return StringUtils.isNotEmpty(client.getSecret()) && !isPrimaryClientSecretVerified(existing, client.getSecret(), existing.getClientId());
    }

    /**
     * The request cannot change id, uuid, version, creation date, activation hash or migrated
     * token id. A legacy user identifier on the stored row wins over one in the request. Public
     * requests end with all secrets nulled, including the activation hash copied above.
     */
    private OAuth2Client copyDefaultFields(OAuth2Client exitingClient, OAuth2Client client) {
        client.setId(exitingClient.getId());
        client.setUuid(exitingClient.getUuid());
        client.setVersion(exitingClient.getVersion());
        client.setCreatedDate(exitingClient.getCreatedDate());
        client.setActivationSecret(exitingClient.getActivationSecret());
        // maintain the legacy user identifier if required.
        client.setLegacyUserIdentifier(
                StringUtils.isNotEmpty(exitingClient.getLegacyUserIdentifier()) ?
                        exitingClient.getLegacyUserIdentifier() :
                        client.getLegacyUserIdentifier());
        client.setMigratedActivationTokenId(exitingClient.getMigratedActivationTokenId());
        log.debug("existing isInheritanceAllowed : {}, new isInheritanceAllowed : {}",
                exitingClient.getIsInheritanceAllowed(), client.getIsInheritanceAllowed());
        // On UpdateOAuth2Client retain the isInheritanceAllowed value in db if the flag is not passed again.
        // Client update should not change this value.
        if (client.getIsInheritanceAllowed() == null) {
            client.setIsInheritanceAllowed(exitingClient.getIsInheritanceAllowed());
        }
        nullifySecretForPublicClient(client);
        return client;
    }

    private OAuth2Client copyLegacyIdentifer(OAuth2Client existingClient, OAuth2Client client) {
        // Copy the legacy identifier
        client.setLegacyUserIdentifier(existingClient.getLegacyUserIdentifier());
        return client;
    }


    /**
     * Public clients get nothing. A blank secret with an activation token requested also gets
     * nothing, since activation replaces it. A blank secret on a confidential client gets a
     * generated one, and a supplied secret is kept. Any resulting secret is hashed onto the client
     * and returned as plaintext.
     */
    private Optional<String> generateAndSetHashedSecret(OAuth2Client client, boolean generateActivationToken) {
        if (client.isPublicClient()) {
            return Optional.empty();
        }

        String secret = client.getSecret();
        if (isSecretBlankButActivationTokenNeedsToBeGenerated(generateActivationToken, secret)) {
            return Optional.empty();
        }

        if (isSecretBlankForConfidentialClient(client, secret)) {
            secret = generateSecret();
        }

        if (StringUtils.isNotBlank(secret)) {
            setHashedSecretInClient(client, secret);

            return Optional.of(secret);
        }

        return Optional.empty();
    }

    private static boolean isSecretBlankButActivationTokenNeedsToBeGenerated(boolean generateActivationToken, String secret) {
        return StringUtils.isBlank(secret) && generateActivationToken;
    }

    private static boolean isSecretBlankForConfidentialClient(OAuth2Client client, String secret) {
        return StringUtils.isBlank(secret) && !client.isPublicClient();
    }

    /**
     * Hashes under the prefixed client id and tenant, using the iteration count from getIc with
     * the ACSServiceConstants base and ranged values. A null hash fails with HashingException
     * rather than storing no secret.
     */
    public OAuth2Client setHashedSecretInClient(OAuth2Client client,
                                                @Nonnull String clientSecret) {
        String hashedSecret = saltedHashUtil.createSaltedHash(clientSecret,
                OAUTHCLIENT_IDENTIFIER_PREFIX + client.getClientId(),
                client.getTenantId(),
                saltedHashUtil.getIc(ACSServiceConstants.BASE_ITERATION_COUNT, ACSServiceConstants.RANGED_ITERATION_COUNT));
        if (hashedSecret != null) {
            client.setSecret(hashedSecret);
            return client;
        } else {
            log.error("Error while hashing secret for client {}", client.getClientId());
            throw new HashingException("Error while hashing client secret.");
        }
    }

    /**
     * The hash goes onto the client before persistence, and the plaintext is returned for the
     * caller. A blank hash from hashActivationSecret fails with ActivationTokenException.
     */
    protected CompletableFuture<Optional<String>> generateAndSetActivationSecret(OAuth2Client client, boolean generateActivationToken) {

        if (generateActivationToken) {
            log.info("Generating activation token for client {}", client.getClientId());
            String secret = generateSecurityToken();
            return hashActivationSecret(secret, client)
                    .thenApply(hashedActivationSecret -> {
                        if (StringUtils.isBlank(hashedActivationSecret)) {
                            log.error("Failed to Hash Activation Secret");
                            throw ActivationTokenException.forActivationGenerationError();
                        }
                        client.setActivationSecret(hashedActivationSecret);
                        return Optional.of(secret);
                    });
        }

        return CompletableFuture.completedFuture(Optional.empty());
    }

    /**
     * A public client has no stored secret to compare, so getValidatedClient returns it directly.
     */
    private boolean canSkipClientSecretVerification(OAuth2Client client) {
        // Public clients have no secret to verify.
        return OAuth2Util.isPublicOAuth2Client(client);
    }

    private CompletableFuture<OAuth2Client> auditOAuth2Client(OAuth2Client client, Audit.Type auditType) {
        log.debug("Trying to audit OAuth2Client: {}, tenant:{}", client.getClientId(), client.getTenantId());

        // The audit is submitted as a separate executor task, and the future completes with the
        // client right away. Audit failures therefore do not fail the operation, and completion
        // does not mean the audit has run.
        return CompletableFuture.supplyAsync(() -> {
            executor.execute(() -> auditService.audit(client, auditType));
            return client;
        }, executor);
    }

    /**
     * The primary hash is tried first, then the secondary hash if present, so both old and new
     * secrets are accepted during a rotation window.
     */
    private boolean verifySecretInClient(OAuth2Client client, String secretToVerify, String clientId) {
        boolean isClientSecretVerified = isPrimaryClientSecretVerified(client, secretToVerify, clientId);
        // check primary secret if its not matched with DB then check if secondary secret present then check with secondary secret
        if (!isClientSecretVerified && StringUtils.isNotBlank(client.getSecondarySecret())) {
            isClientSecretVerified = saltedHashUtil.verifyDataWithHash(
                    secretToVerify,
                    client.getSecondarySecret(),
                    OAUTHCLIENT_IDENTIFIER_PREFIX + clientId,
                    client.getTenantId());
        }
        return isClientSecretVerified;
    }

    private boolean isPrimaryClientSecretVerified(OAuth2Client client, String secretToVerify, String clientId) {
        final String clientID = OAUTHCLIENT_IDENTIFIER_PREFIX + clientId;
        // Do not log any unique identifiers like secret or ID.
        String existingClientSecretLength = client.obtainSecretLength();
        log.debug(
                "[isPrimaryClientSecretVerified] secretToVerify length -> updated secret length (inputData) : {}," +
                        " old secret length (hashed data) : {}, old clientID : {}, old client tenantID: {}",
                StringUtils.isNotEmpty(secretToVerify) ? secretToVerify.length() : 0, existingClientSecretLength,
                clientID, client.getTenantId());

        // A blank stored hash returns false without hashing anything.
        return StringUtils.isNotEmpty(client.getSecret()) && saltedHashUtil.verifyDataWithHash(
                secretToVerify,
                client.getSecret(),
                OAUTHCLIENT_IDENTIFIER_PREFIX + clientId,
                client.getTenantId());
    }

    @VisibleForTesting
    void setSaltedHashUtil(SaltedHashUtil saltedHashUtil) {
        this.saltedHashUtil = saltedHashUtil;
    }

    @VisibleForTesting
    void setRootTenantIdSupplier(Supplier<String> rootTenantIdSupplier) {
        this.rootTenantIdSupplier = rootTenantIdSupplier;
    }

    @VisibleForTesting
    void setIsShadowUserDisabled(boolean required) {
        this.isShadowUserDisabled = required;
    }

    @VisibleForTesting
    void setIsOauthEncryptionEnabled(boolean isOauthEncryptionEnabled) {
        this.isOauthEncryptionEnabled = isOauthEncryptionEnabled;
    }

    @VisibleForTesting
    void setCombinedRedirectUrisMaxLength(int combinedRedirectUrisMaxLength) {
        this.combinedRedirectUrisMaxLength = combinedRedirectUrisMaxLength;
    }

    @VisibleForTesting
    protected CompletableFuture<String> hashActivationSecret(String activationSecret, OAuth2Client client) {
        // Uses the activation prefix and the same iteration-count source as client secrets. A null
        // result is only logged here and returned, leaving generateAndSetActivationSecret to
        // reject it.
        String saltedHash = saltedHashUtil.createSaltedHash(activationSecret, ACTIVATION_TOKEN_IDENTIFIER_PREFIX + client.getClientId(),
                client.getTenantId(),
                saltedHashUtil.getIc(ACSServiceConstants.BASE_ITERATION_COUNT, ACSServiceConstants.RANGED_ITERATION_COUNT));

        if (saltedHash == null ) {
            log.error("Error while hashing activation secret for client {}", client.getClientId());
        }

        return CompletableFuture.completedFuture(saltedHash);
    }

    /**
     * Checks a presented activation secret against the stored activation hash under the activation
     * prefix.
     */
    protected CompletableFuture<Boolean> verifyActivationSecret(String activationSecret, OAuth2Client client) {
        boolean doesMatch = saltedHashUtil.verifyDataWithHash(activationSecret, client.getActivationSecret(),
                ACTIVATION_TOKEN_IDENTIFIER_PREFIX + client.getClientId(),
                client.getTenantId());

        return CompletableFuture.completedFuture(doesMatch);
    }

    @VisibleForTesting
    protected String generateSecurityToken() {
        return SecureRandomUtils.generateSecurityToken(ACTIVATION_TOKEN_LENGTH);
    }

    @VisibleForTesting
    void setPkceEnforced(boolean isPkceEnforced) {
        this.isPkceEnforced = isPkceEnforced;
    }

    public boolean isPkceEnforced() {
        return isPkceEnforced;
    }


    /**
     * Any revocation failure becomes ServiceCommunicationException with the original as cause,
     * stopping update or delete chains before later steps run.
     */
    private CompletableFuture<OAuth2Client> revokeTokenForClient(OAuth2Client oAuth2Client) {
        return tokenOperations.revokeTokenForOAuthClient(oAuth2Client.getTenantId(), oAuth2Client.getUuid())
                .exceptionally(e -> {
                    // do not mask cause so as to not lose stack trace for debugging, cause message will be available in
                    // logs
                    log.error("Failed to revoke tokens for oauth2 client uuid: {}",
                            oAuth2Client.getUuid(), e);
                    throw new ServiceCommunicationException(e);
                })
                .thenApplyAsync(none -> {
                    log.info("Successfully revoked tokens for oauth2 client uuid {} ", oAuth2Client.getUuid());
                    return oAuth2Client;
                }, executor);
    }

    /**
     * Runs only when client_credentials appears in the stored grant types but not the new ones.
     * After the user is deleted, the request's legacy identifier is cleared so the persisted row
     * forgets the user.
     */
    private CompletableFuture<OAuth2Client> cleanUpLegacyUserIdentifier(
            OAuth2Client existingClient, OAuth2Client client) {
        // Client user is only required for client credentials.  So, if we previously had a client_credentials client
        // user, but are no longer using client_credentials, delete this user,
        if (existingClient.getGrantTypes().contains(GrantType.CLIENT_CREDENTIALS.toString())
                && !client.getGrantTypes().contains(GrantType.CLIENT_CREDENTIALS.toString())) {
            log.debug("deleting legacy user for client : {}", client.getClientId());
            return deleteUserIfClientCredentialsFlow(existingClient).thenComposeAsync(oldClient -> {
                // If we delete the user, clear the previous/legacy identifier in the client database.
                log.debug("setting legacy user for client : {} as null", client.getClientId());
                client.setLegacyUserIdentifier(null);

                return CompletableFuture.completedFuture(client);
            }, executor);
        }

        return CompletableFuture.completedFuture(client);
    }

    /**
     * A user is deleted only for a client_credentials client whose legacy identifier splits on ":"
     * into exactly two parts. "a:b" qualifies, while "a" or "a:b:c" do not. handleException maps
     * any failure.
     */
    private CompletableFuture<OAuth2Client> deleteUserIfClientCredentialsFlow(OAuth2Client oAuth2Client) {
        return CompletableFuture.supplyAsync(() -> oAuth2Client, executor)
                .thenCompose(ignored -> {
                    if (oAuth2Client.getGrantTypes().contains(GrantType.CLIENT_CREDENTIALS.toString())
                            && StringUtils.isNotBlank(oAuth2Client.getLegacyUserIdentifier())
                            && oAuth2Client.getLegacyUserIdentifier().split(":").length == 2) {
                        return clientCredentialsUserService.deleteUserCreatedForClientCredentialsClient(oAuth2Client);
                    }

                    return CompletableFuture.completedFuture(oAuth2Client);
                })
                .exceptionally((e) -> handleException(oAuth2Client, e));
    }

    private OAuth2Client handleException(OAuth2Client oAuth2Client, Throwable e) {
        Throwable throwable = ExceptionUtils.cleanse(e);
        // A missing user or a SCIM authorisation failure is treated as already done, so deletion
        // carries on. An unavailable dependent service is rethrown as such, and any other error
        // aborts as a delete failure.
        if (throwable instanceof ScimUserNotFoundException ||
                throwable instanceof ScimUnauthorizedException) {
            return oAuth2Client;
        } else if (throwable instanceof  DependentServiceNotAvailableException) {
            throw new DependentServiceNotAvailableException(throwable.getCause());
        } else {
            log.debug("Failed to delete a user for client credentials client");
            throw OAuth2ClientDeleteFailedException.clientDeletionFailed();
        }
    }

    /**
     * A user is created only for client_credentials clients with no legacy identifier yet, which
     * keeps updates from creating a second user. Any failure becomes a generic creation failure.
     */
    private CompletableFuture<OAuth2Client> createUserIfClientCredentialFlow(OAuth2Client oAuth2Client) {
        return CompletableFuture.supplyAsync(() -> oAuth2Client, executor).thenCompose(client -> {
            if (client.getGrantTypes().contains(GrantType.CLIENT_CREDENTIALS.toString())
                    && StringUtils.isBlank(client.getLegacyUserIdentifier())) {
                return clientCredentialsUserService.createUserForClientCredentialsFlow(oAuth2Client);
            }

            return CompletableFuture.completedFuture(client);
        }).exceptionally(e -> {
            log.debug("Failed to create a user for client credentials client");
            throw OAuth2ClientCreationFailedException.clientCreationFailed();
        });
    }

    /**
     * The tenant TTL policy applies only when its configuration exists, maxTokenTtl is present and
     * enabled, and the limit is above zero. Even then it covers only API_CLIENT types and OIDC
     * clients. Everything else goes through default TTL sanitising.
     */
    private CompletableFuture<Void> resetToDefaultTTL(@Valid OAuth2Client client) {
        return  this.tenantConfigurationService.get(client.getTenantId())
                .thenAcceptAsync(configurationOption -> {
                    if (!configurationOption.isEmpty()
                            && configurationOption.get().getMaxTokenTtl() != null
                            && Boolean.TRUE.equals(configurationOption.get().getMaxTokenTtl().isEnabled())
                            && configurationOption.get().getMaxTokenTtl().getMaxAccessTokenTtl() > 0) {

                        if (ClientType.API_CLIENT.toString().equals(client.getClientType())
                                || client.getIsOIDCClient()) {
                            applyTTLPolicyConfigs(configurationOption.get(), client);
                        } else {
                            setDefaultAccessTokenTtlInSecond(client);
                        }
                    } else {
                        setDefaultAccessTokenTtlInSecond(client);
                    }
                }, executor);
    }

    /**
     * A TTL rejected by OAuth2ValidatorUtils, or one above 35791394, is replaced by 604800
     * seconds. Valid values at or below that bound are kept.
     */
    private void setDefaultAccessTokenTtlInSecond(OAuth2Client client) {
        // if invalid token value is passed reset to default value.
        if (!OAuth2ValidatorUtils.isValidAccessTokenTTL(client.getAccessTokenTTL())
                || client.getAccessTokenTTL() > 35791394) {
            log.info("Invalid access token value: {} , resetting to default", client.getAccessTokenTTL());
            client.setAccessTokenTTL(DEFAULT_ACCESS_TOKEN_TTL_IN_SECOND);
        }
    }

    /**
     * The policy is in minutes, so 30 becomes 1800 seconds. An invalid client TTL becomes
     * min(1800, 3600), which is 1800, and with a 120-minute policy it would be 3600. A valid TTL
     * of 5000 against a 60-minute (3600 s) policy fails, and the exception reports 60.
     */
    private void applyTTLPolicyConfigs(final TenantConfiguration tenantConfiguration,
                                       OAuth2Client client) {
        int accessTokenTTLInPolicyInMinute = tenantConfiguration.getMaxTokenTtl().getMaxAccessTokenTtl();
        // take access token ttl value from tenant configuration and convert it to second
        int accessTokenTTLInPolicyInSecond = accessTokenTTLInPolicyInMinute * 60;

        // check if access token ttl is valid in client
        if (!OAuth2ValidatorUtils.isValidAccessTokenTTL(client.getAccessTokenTTL())) {
            // if access token ttl is invalid for client then min(access_token_ttl_policy, 1 hour) will be set
            // Explanation:
            // Condition 1 : If access token ttl policy is greater than 1 hour,
            // assign ttl as 1 hour.
            // Condition 2 : If access token ttl policy is less than 1 hour,
            // assign ttl as access token ttl policy value.
            client.setAccessTokenTTL(Math.min(accessTokenTTLInPolicyInSecond, 3600));
        } else {
            // if access token ttl is valid for client then check whether its within ttl policy configuration
            // or not
            if (client.getAccessTokenTTL() > accessTokenTTLInPolicyInSecond) {
                // if its exceeding access token policy then throw exception
                throw OAuth2ClientAccessTokenTTLExceedPolicyLimitException
                        .forAccessTokenTTL(accessTokenTTLInPolicyInMinute);
            }
        }
    }

    /**
     * Drops any secondary secret and auto-retire time sent in a create request, so a new client
     * starts with only a primary secret.
     */
    private void ignoreSecondarySecretDuringCreate(@Valid OAuth2Client client) {
        client.withSecondarySecret(null)
                .withPrimarySecretAutoRetiresAt(null);
    }

    /**
     * Clears every secret and the rotate flag on public requests. Create and update both call it
     * before hashing, so a public client never stores a credential.
     */
    private void nullifySecretForPublicClient(@Valid OAuth2Client client) {
        if (client.isPublicClient()) {
            log.info("setting secrets in request to null as it is public client {}", client.getClientId());
            client.setSecret(null);
            client.setActivationSecret(null);
            client.setSecondarySecret(null);
            client.setRotateSecret(Boolean.FALSE);
        }
    }

    /**
     * Skipped when encryption is off, for internal or template clients, or when there is no
     * plaintext. Otherwise a new encrypted row is created, and failures are logged without failing
     * the create.
     */
    private CompletableFuture<OAuth2Client> createEncryptedClientSecret(
            OAuth2Client oAuth2Client, String secretToEncrypt) {
        if (canSkipClientSecretEncryption(oAuth2Client, secretToEncrypt)) {
            return CompletableFuture.completedFuture(oAuth2Client);
        }

        return upsertEncryptedClientSecret(oAuth2Client,
                anOAuth2EncryptedClientSecret().withTenantId(oAuth2Client.getTenantId()).withClientId(
                        oAuth2Client.getClientId()).withSecret(secretToEncrypt), false);
    }

    /**
     * Same skip rules as on create. An existing encrypted row gets the new ciphertext, and
     * otherwise a row is created, so clients from before encryption gain one on their next secret
     * change.
     */
    public CompletableFuture<OAuth2Client> updateEncryptedClientSecret(OAuth2Client oAuth2Client, String secretToEncrypt) {
        if (canSkipClientSecretEncryption(oAuth2Client, secretToEncrypt)) {
            return CompletableFuture.completedFuture(oAuth2Client);
        }
        return encryptedClientSecretDataService.getOAuth2ClientSecretByClientId(oAuth2Client.getTenantId(),
                        oAuth2Client.getClientId())
                .thenComposeAsync(encryptedClientSecretOptional -> {
                    if (encryptedClientSecretOptional.isPresent()) {
                        return upsertEncryptedClientSecret(oAuth2Client, encryptedClientSecretOptional.get().withSecret(secretToEncrypt), true);
                    } else {
                        return upsertEncryptedClientSecret(oAuth2Client,
                                anOAuth2EncryptedClientSecret().withTenantId(oAuth2Client.getTenantId())
                                        .withClientId(oAuth2Client.getClientId()).withSecret(secretToEncrypt), false);
                    }
                }, executor);
    }

    /**
     * Only an existing encrypted row is updated with the secondary ciphertext; with no row nothing
     * is written. When rotating, a blank secondary still reaches encryption. Every failure is
     * logged and swallowed.
     */
    public CompletableFuture<OAuth2Client> updateEncryptedSecondaryClientSecret(OAuth2Client oAuth2Client, String secondarySecretToEncrypt) {
        // when the rotate secret is false and secondary secret in request is empty
        // then return; in this case secondary secret is not passed so if rotate secret is false
        // and secondary secret is not present in encrypted client secret table then continue
        if (StringUtils.isBlank(secondarySecretToEncrypt) && !oAuth2Client.isRotateSecret()) {
            return CompletableFuture.completedFuture(oAuth2Client);
        }
        return encryptedClientSecretDataService.getOAuth2ClientSecretByClientId(oAuth2Client.getTenantId(),
                        oAuth2Client.getClientId())
                .thenComposeAsync(encryptedClientSecretOptional -> {
                    if (encryptedClientSecretOptional.isPresent()) {
                        return cryptoOperations.encryptString(oAuth2Client.getTenantId(),
                                new EncryptionRequestTextMedia()
                                        .withPlainText(secondarySecretToEncrypt))
                                .thenComposeAsync(encryptionResponseMedia -> {
                                    log.debug("updating encrypted secondary secret for client {}", oAuth2Client.getClientId());
                                    OAuth2EncryptedClientSecret oAuth2EncryptedClientSecret = encryptedClientSecretOptional.get();
                                    return encryptedClientSecretDataService
                                            .updateOAuth2ClientSecretIfPresent(oAuth2EncryptedClientSecret
                                                    .withSecondarysecret(encryptionResponseMedia.getCipherText()))
                                            .thenApply(oAuth2EncryptedClientSecretOptional -> oAuth2EncryptedClientSecret);
                                }, executor)
                                .thenApply(none -> oAuth2Client);
                    }
                    return CompletableFuture.completedFuture(oAuth2Client);
                }, executor)
                .exceptionally(e -> {
                    log.error("Failed to update Encrypted Secondary Secret", ExceptionUtils.cleanse(e));
                    return oAuth2Client;
                });
    }

    /**
     * Promotes the encrypted secondary ciphertext to primary and clears the secondary, matching a
     * primary-secret retirement. Without an encrypted row nothing changes.
     */
    public CompletableFuture<OAuth2Client> retireEncryptedPrimarySecret(OAuth2Client oAuth2Client) {
        return encryptedClientSecretDataService.getOAuth2ClientSecretByClientId(oAuth2Client.getTenantId(),
                        oAuth2Client.getClientId())
                .thenComposeAsync(encryptedClientSecretOptional -> {
                    if (encryptedClientSecretOptional.isPresent()) {
                        OAuth2EncryptedClientSecret oAuth2EncryptedClientSecret = encryptedClientSecretOptional.get();
                        oAuth2EncryptedClientSecret.setSecret(oAuth2EncryptedClientSecret.getSecondarysecret());
                        oAuth2EncryptedClientSecret.setSecondarysecret(null);
                        return encryptedClientSecretDataService
                                .updateOAuth2ClientSecretIfPresent(oAuth2EncryptedClientSecret)
                                .thenApply(updateEncryptedClientSecret -> oAuth2Client);
                    }
                    return CompletableFuture.completedFuture(oAuth2Client);
                }, executor);
    }

    /**
     * Encrypts the plaintext held in the entity's secret field under the tenant, then writes the
     * ciphertext back into that field before the update or create. Errors are swallowed and the
     * client returned.
     */
    private CompletableFuture<OAuth2Client> upsertEncryptedClientSecret(
            OAuth2Client oAuth2Client, OAuth2EncryptedClientSecret oAuth2EncryptedClientSecret, boolean isUpdate) {
        return cryptoOperations.encryptString(oAuth2Client.getTenantId(),
                new EncryptionRequestTextMedia().withPlainText(oAuth2EncryptedClientSecret.getSecret()))
            .thenComposeAsync(encryptedClientSecret -> {
                if (isUpdate) {
                    log.info("updating encrypted secret for tenant {} client {}", oAuth2Client.getTenantId(), oAuth2Client.getClientId());
                    return encryptedClientSecretDataService.updateOAuth2ClientSecretIfPresent(
                        oAuth2EncryptedClientSecret.withSecret(encryptedClientSecret.getCipherText()))
                            .thenApply(oAuth2EncryptedClientSecretOptional -> oAuth2EncryptedClientSecret);
                } else {
                    log.info("creating encrypted secret for client {}", oAuth2Client.getClientId());
                    return encryptedClientSecretDataService.createOAuth2ClientSecret(
                        oAuth2EncryptedClientSecret.withSecret(encryptedClientSecret.getCipherText()));
                }
            }, executor).thenApplyAsync(none -> oAuth2Client, executor)
            .exceptionally(e -> {
                // log Failure, But app should continue working
                log.error("Failed to create or update OAuth2Client Secret", ExceptionUtils.cleanse(e));
            return oAuth2Client;
        });
    }

    /**
     * The stored secret is blanked first in every case, so the hash never leaves this method. When
     * the fetch is not skipped, the encrypted copy is decrypted into the secret. A missing row or
     * decrypt failure leaves it blank.
     */
    private CompletableFuture<OAuth2Client> fetchEncryptedClientSecret (OAuth2Client oAuth2Client) {
        // When the fetch can be skipped the secret is cleared; otherwise the encrypted secret is fetched and decrypted
         return canSkipClientSecretFetch(oAuth2Client)
                 .thenComposeAsync(canSkip -> {
                     log.debug("can client secret decryption be skipped for oAuth2Client {}: {}",
                             oAuth2Client.getClientId(), canSkip);
                     oAuth2Client.withSecret("");
                     if (Boolean.TRUE.equals(canSkip)) {
                         return CompletableFuture.completedFuture(oAuth2Client);
                     }
                     log.info("Fetching encrypted client secret for tenant {} and client {}",
                             oAuth2Client.getTenantId(), oAuth2Client.getClientId());
                     return encryptedClientSecretDataService
                             .getOAuth2ClientSecretByClientId(oAuth2Client.getTenantId(), oAuth2Client.getClientId())
                             .thenComposeAsync(encryptedClientSecretOptional -> encryptedClientSecretOptional
                                     .map(encryptedClientSecret -> cryptoOperations.decryptString(oAuth2Client.getTenantId(),
                                                     new DecryptionRequestMedia(encryptedClientSecret.getSecret()))
                                                 .thenAcceptAsync(plainClientSecret ->
                                                         oAuth2Client.withSecret(plainClientSecret.getPlainText()), executor))
                                     .orElse(CompletableFutures.COMPLETED_VOID_FUTURE), executor)
                             .thenApply(none -> oAuth2Client).exceptionally(e -> {
                                 // log Failure, But app should continue working
                                 log.error("Failed to fetch OAuth2Client Secret", ExceptionUtils.cleanse(e));
                                 return oAuth2Client;
                             });
                 }, executor);
     }

    /**
     * Internal and template clients never get an encrypted row, so nothing is deleted for them.
     * Other failures are logged at debug and the client is returned.
     */
    private CompletableFuture<OAuth2Client> deleteEncryptedClientSecret(OAuth2Client oAuth2Client) {
        if (isInternalOrDynamicOAuth2Client(oAuth2Client)) {
            return CompletableFuture.completedFuture(oAuth2Client);
        }

        return  encryptedClientSecretDataService.deleteOAuth2ClientSecretIfPresent(anOAuth2EncryptedClientSecret()
                .withTenantId(oAuth2Client.getTenantId())
                .withClientId(oAuth2Client.getClientId())
                ).thenApply(ignored -> oAuth2Client)
                .exceptionally(e -> {
                    // A failed delete is logged and does not fail the client deletion
                    log.debug("OAuth2 Client Encrypted secret delete failed", ExceptionUtils.cleanse(e));
                    return oAuth2Client;
                });


    }

    private CompletableFuture<Boolean> canSkipClientSecretFetch(OAuth2Client oAuth2Client) {
        // Decryption happens only for non-internal, non-template clients with a stored secret
        // whose tenant has the tenantExpectsPlainSecret flag enabled. The flag result is inverted
        // into a skip decision.
        if(!isInternalOrDynamicOAuth2Client(oAuth2Client) && !StringUtils.isBlank(oAuth2Client.getSecret())) {
            return globalConfigProvider.isFlagEnabledForTenant(oAuth2Client.getTenantId(), "tenantExpectsPlainSecret")
                    .thenApply(isEnabledForTenant -> !isEnabledForTenant);

        }
        return CompletableFuture.completedFuture(Boolean.TRUE);
    }

    private boolean canSkipClientSecretEncryption(OAuth2Client oAuth2Client, String secretToEncrypt) {
        return !isOauthEncryptionEnabled ||
                isInternalOrDynamicOAuth2Client(oAuth2Client) ||
                StringUtils.isBlank(secretToEncrypt);
    }

    private boolean isInternalOrDynamicOAuth2Client(OAuth2Client oAuth2Client) {
        // A client counts as internal-or-dynamic when it is flagged internal or carries a template
        // id, as template-built clients do.
        return oAuth2Client.getIsInternal() ||
                oAuth2Client.getOauth2AppTemplateId() != null;

    }

    private OAuth2EncryptedClientSecret anOAuth2EncryptedClientSecret() {
        return this.encryptedClientSecretDataService.anOAuth2EncryptedClientSecret();
    }

    public void setDefaultSecretTTL(OAuth2Client oAuth2Client) {
        if(oAuth2Client.getSecretTTL() == null) {
            // A missing secret TTL on create becomes 0.
            oAuth2Client.setSecretTTL(0);
        }
    }

    public void setDefaultTokenOverflowThreshold(OAuth2Client oAuth2Client) {
        if(oAuth2Client.getTokenOverflowThreshold() == null) {
            // A missing threshold on create becomes OAuth2Util.DEFAULT_TOKEN_OVERFLOW_THRESHOLD.
            oAuth2Client.setTokenOverflowThreshold(OAuth2Util.DEFAULT_TOKEN_OVERFLOW_THRESHOLD);
        }
    }

    /**
     * Despite the name, it fills the TTL from the stored client only when the request left it
     * null.
     */
    public void setSecretTTLIfNotNull(OAuth2Client existingClient, OAuth2Client client) {
        if (client.getSecretTTL() == null) {
            // OOTB behaviour of taking previous secret TTL
            client.setSecretTTL(existingClient.getSecretTTL());
        }
    }

    /**
     * Keeps the stored threshold when the update request does not send one.
     */
    public void setTokenOverflowThresholdIfNotNull(OAuth2Client existingClient, OAuth2Client client) {
        if (client.getTokenOverflowThreshold() == null) {
            client.setTokenOverflowThreshold(existingClient.getTokenOverflowThreshold());
        }
    }

    public void setLastSecretRotatedAt(OAuth2Client existingClient, OAuth2Client client, boolean rotateSecret) {
        // A rotation stamps the current local time; otherwise the stored timestamp is carried over
        // so updates keep it.
        if (rotateSecret) {
            client.setLastSecretRotatedAt(LocalDateTime.now());
        } else {
            client.setLastSecretRotatedAt(existingClient.getLastSecretRotatedAt());
        }
    }

    /**
     * A blank display name takes the client id, for example a generated UUID, which keeps the
     * tenant's display-name constraint satisfied with a unique value.
     */
    private void setClientDisplayNameIfEmpty(OAuth2Client oAuth2Client) {
        if (StringUtils.isBlank(oAuth2Client.getDisplayName())) {
            oAuth2Client.setDisplayName(oAuth2Client.getClientId());
        }
    }

    /**
     * Throws the display-name duplicate only for a matching constraint violation. Otherwise it
     * returns, and the caller throws the generic update failure.
     */
    private void checkAndRethrowOAuth2ClientAlreadyExistsException(OAuth2Client client, Throwable throwable) {
        if (throwable.getCause() instanceof DataIntegrityViolationException
                && (throwable.getCause().getMessage().contains("unique_displayName_for_tenant_constraint")
                || throwable.getCause().getMessage().contains(DUPLICATE_ENTRY_VIOLATES_UNIQUE_CONSTRAINT_ERROR_MSG))) {
            throw OAuth2ClientAlreadyExistsException.forClientDisplayName(client.getDisplayName());
        }
    }

    /**
     * Deletes each app-access rule set one by one, blocking on each; a failure there is logged and
     * the step treated as done. Then every client of the tenant is loaded without paging info and
     * deleted one by one through deleteOAuth2Client.
     */
    @Transactional
    public CompletableFuture<Void> tryDeleteOAuth2ClientForTenant(String tenantId) {
        log.info("Trying to delete OAuth2Client for tenant {}.", tenantId);

        return ruleSetService.getAllRuleSets(tenantId, Boolean.TRUE, APP_ACCESS_RULESET_TAG, Optional.empty())
                .thenAcceptAsync(ruleSetPage -> ruleSetPage.getElements().forEach(
                        ruleSet -> ruleSetService.deleteRuleSet(tenantId, ruleSet.getId(), Boolean.TRUE).join()), executor)
                .exceptionally(e -> {
                    log.warn("Exception while deleting ruleset for tenant{}", tenantId);
                    return null;
                })
                .thenComposeAsync(ignored -> oAuth2ClientDataService.getAllClientsByTenantId(tenantId, Optional.empty()), executor)
                .thenAcceptAsync(oAuth2ClientPage -> oAuth2ClientPage.getElements().forEach(
                        oAuth2Client -> deleteOAuth2Client(oAuth2Client).join()), executor);
    }

    /**
     * Passes straight to TokenOperations for the tenant's emergency client tokens.
     */
    public CompletableFuture<List<Token>> fetchEmergencyClientAccessTokens(String tenantId) {
        log.info("Fetching emergency client access tokens for tenant {}", tenantId);
        return tokenOperations.getEmergencyClientTokens(tenantId);
    }

    public CompletableFuture<List<UUID>> findUuidsByTenantIdAndClientIds(String tenantId, List<String> clientIds) {
        return oAuth2ClientDataService.findUuidsByTenantIdAndClientIds(tenantId, clientIds);
    }

    public CompletableFuture<List<UUID>> findUuidsByTenantIdAndClientIdPatterns(String tenantId, List<String> clientIdPatterns) {
        return oAuth2ClientDataService.findUuidsByTenantIdAndClientIdPatterns(tenantId, clientIdPatterns);
    }

    /**
     * The sort key is validated and mapped, defaulting to clientId, and both the AND and OR filter
     * lists are checked before the query. Role assignments with a null expiry or one after the
     * current UTC time are kept. One expiring exactly now is dropped, because isAfter is strict.
     */
    public CompletableFuture<Page<OAuth2ClientRoleAssignmentList>> searchClientsByRoles(
            final String tenantId,
            final FilterGroup filterGroup,
            final String sortBy,
            final String sortOrder,
            final PageInfo pageInfo) {
        String transformedSortBy;

        if (StringUtils.isNotBlank(sortBy)) {
            transformedSortBy = validateAndTransformSortBy(sortBy);
        } else {
            transformedSortBy = FIELD_CLIENT_ID;
        }

        if (filterGroup != null) {
            validateFilterConditions(filterGroup.getAnd());
            validateFilterConditions(filterGroup.getOr());
        }

        return oAuth2ClientDataService.getAllOAuth2ClientsAndItsRoles(filterGroup,
                tenantId,
                transformedSortBy,
                sortOrder,
                pageInfo).thenApply(roleAssignmentListPage -> {
            if (CollectionUtils.isEmpty(roleAssignmentListPage.getElements())) {
                return roleAssignmentListPage;
            }

            LocalDateTime now  = LocalDateTime.now(ZoneOffset.UTC);
            roleAssignmentListPage.getElements().forEach(element -> {
                if(CollectionUtils.isNotEmpty(element.getRoleAssignments())) {
                    // filter roles not expired yet
                    List<RoleAssignment> notExpiredRoles = element.getRoleAssignments().stream()
                            .filter(r -> r.getExpiresAt() == null || r.getExpiresAt().isAfter(now))
                            .collect(Collectors.toList());
                    element.setRoleAssignments(notExpiredRoles);
                }
            });
            return roleAssignmentListPage;
        });
    }

    /**
     * client_uuid maps to uuid. Other keys are camel-cased on underscores, for example client_id
     * becomes clientId, and must match a client entity field name, else
     * InvalidSearchSortByException.
     */
    private String validateAndTransformSortBy(final String sortBy) {
        if (CLIENT_UUID_FILED_NAME.equalsIgnoreCase(sortBy)) {
            return CLIENT_UUID_FILED_NAME_FOR_DB;
        }

        String transformedSortBy = CaseUtils.toCamelCase(sortBy, false, new char[]{'_'}).trim();

        if (!SEARCH_CLIENTS_BY_ROLES_SORT_BY_KEYS_SUPPORTED_SET.contains(transformedSortBy)) {
            log.error("Search client using sort by failed. Sort by {} is not supported.", sortBy);
            throw InvalidSearchSortByException.invalidSortBy();
        }

        return transformedSortBy;
    }

    /**
     * A null or empty list passes. A non-blank key must be a known field name or roleDisplayName,
     * and a non-blank operator must be equals, empty, not_empty or like. Blank keys and operators
     * are not checked here.
     */
    public void validateFilterConditions(final List<FilterCondition> filterConditions) {
        if (CollectionUtils.isEmpty(filterConditions)) {
            return;
        }

        for (FilterCondition filterCondition : filterConditions) {
            if (StringUtils.isNotBlank(filterCondition.getKey()) &&
                    !SEARCH_CLIENTS_BY_ROLES_FILTER_CONDITION_KEYS_SUPPORTED_SET.contains(filterCondition.getKey())) {
                log.error("Search clients by roles request failed. FilterCondition key {} is not supported.",
                        filterCondition.getKey());
                throw InvalidSearchFilterException.invalidSearchFilterKey(filterCondition.getKey());
            }

            if (StringUtils.isNotBlank(filterCondition.getOperator()) &&
                    !SEARCH_CLIENTS_BY_ROLES_FILTER_CONDITION_OPERATORS_SUPPORTED_SET.contains(filterCondition.getOperator())) {
                log.error("Search clients by roles request failed. FilterCondition operator {} is not supported.",
                        filterCondition.getOperator());
                throw InvalidSearchFilterException.invalidSearchFilterOperator(filterCondition.getOperator());
            }
        }
    }
}
