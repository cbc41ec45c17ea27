/*
 * Creates, deletes, checks and lists tenants by chaining CompletableFuture stages across the
 * crypto, usergroup, federation, OAuth2 client, rule set and configuration services, mostly on one
 * injected executor. initTenant uppercases the id, refuses if a tenant admin OAuth2 client already
 * exists, then creates three key containers, registers the tenant in usergroup, creates the admin
 * client and default rule set, and saves default configuration; any other failure triggers a
 * best-effort rollback and ends in TenantInitializationException. deleteTenant removes keys,
 * identity providers, test-login tokens, the usergroup tenant and the admin client in that order,
 * then audits. A tenant counts as existing only when its "tenant_admin_client" OAuth2 client
 * exists.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.tenant.TenantSettingsOperations;
import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.db.entity.AllUsersGroupDb;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.TenantAlreadyInitializedException;
import com.vmware.vidm.accesscontrol.exceptions.TenantInitializationException;
import com.vmware.vidm.accesscontrol.exceptions.TenantNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.UnauthorizedRequestException;
import com.vmware.vidm.accesscontrol.model.AsyncTasksAuthorization;
import com.vmware.vidm.accesscontrol.model.Constant;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.Rule;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.TenantConfiguration;
import com.vmware.vidm.accesscontrol.model.TenantInfo;
import com.vmware.vidm.accesscontrol.model.broker.BrokerSystemRuleSets;
import com.vmware.vidm.accesscontrol.operations.usergroup.TaskId;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenService;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.accesscontrol.validation.DeleteTenantResourcesRequestValidator;
import com.vmware.vidm.accesscontrol.validation.OAuth2ClientValidator;
import com.vmware.vidm.accesscontrol.validation.RuleSetValidator;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.common.http.client.exception.ScConflictException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.operations.CryptoOperations;
import com.vmware.vidm.federation.broker.BrokerIdentityProvidersService;
import com.vmware.vidm.federation.broker.BrokerShortIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderNotFoundException;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.usergroup.TenantIdsMedia;
import com.vmware.vidm.usergroup.datastore.DirectoryDataService;
import com.vmware.vidm.usergroup.model.TenantDomains;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskType;
import com.vmware.vidm.usergroup.service.TenantService;
import com.vmware.vidm.usergroup.service.broker.AsyncTaskService;

import jakarta.annotation.Nonnull;
import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
@Nonnull
public class TenantManagementServiceImpl implements TenantManagementService {

    private static final Logger log = LoggerFactory.getLogger(TenantManagementServiceImpl.class);

    /**
     * Tag put on the default rule set that initTenant creates for every new tenant.
     */
    private static final String APP_ACCESS_RULESET_TAG = "APP_ACCESS";

    /**
     * Scope and grant type of the tenant admin OAuth2 client built in aTenantAdminOauth2Client.
     */
    private static final String TENANT_ADMIN_CLIENT_SCOPE = "admin";
    private static final String TENANT_ADMIN_CLIENT_GRANT_TYPE = "client_credentials";

    /**
     * Service names used only to label log lines written by
     * handleUnexpectedCommunicationException.
     */
    private static final String USERGROUP = "usergroup";
    private static final String CRYPTO = "crypto";
    private static final String FEDERATION = "federation";

    /**
     * Algorithm passed to generateKey for each of the JWT, SAML and SAMLENC containers; the test
     * setter below can replace it.
     */
    @Value("${accesscontrol.tenant.default.key.algorithm:ALG_RSA_2048_SHA256}")
    private String defaultKeyAlgorithm;

    /**
     * Access token TTL of the tenant admin client, 3600 when the property is unset.
     */
    @Value("${accesscontrol.tenant.default.admin.access.token.ttl:3600}")
    private int defaultTenantAdminAccessTokenTtl;

    /**
     * Upper bound handed to OAuth2ClientValidator when the admin client is validated during
     * initialization.
     */
    @Value("${accesscontrol.oauth2.client.combined.redirect.uris.max.length:2048}")
    private int combinedRedirectUrisMaxLength;

    private final CryptoOperations cryptoOperations;
    private final TenantService tenantService;
    private final TenantSettingsOperations tenantSettingsOperations;
    /**
     * Executor qualified as "businessOperationsExecutor"; most async stages here, and the
     * fire-and-forget audit, run on it.
     */
    private final ContextPassingExecutor executor;
    private final OAuth2ClientService oAuth2ClientService;
    private final RuleSetService ruleSetService;
    private final OAuth2ClientDataService oauth2ClientDataService;
    private final RuleSetDataService ruleSetDataService;
    private final AuditService auditService;
    private final DirectoryDataService directoryDataService;
    private final IdentityProviderService identityProviderService;
    private final BrokerIdentityProvidersService brokerIdentityProvidersService;
    /**
     * Supplies the root tenant id, compared case-insensitively in getTenantDomains to decide who
     * may read tenant domains.
     */
    private final Supplier<String> rootTenantIdSupplier;
    private final TenantConfigurationService tenantConfigurationService;
    private final DeleteTenantResourcesRequestValidator deleteTenantResourcesRequestValidator;
    private final AsyncTaskService asyncTaskService;
    private final com.vmware.vidm.usergroup.audit.AuditService userGroupAuditService;
    private final TestLoginTokenService testLoginTokenService;

    @Autowired
    public TenantManagementServiceImpl(
            @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
            CryptoOperations cryptoOperations,
            TenantService tenantService,
            TenantSettingsOperations tenantSettingsOperations,
            OAuth2ClientService oAuth2ClientService,
            RuleSetService ruleSetService,
            OAuth2ClientDataService oauth2ClientDataService,
            RuleSetDataService ruleSetDataService,
            AuditService auditService,
            DirectoryDataService directoryDataService,
            AsyncTaskService asyncTaskService,
            com.vmware.vidm.usergroup.audit.AuditService userGroupAuditService,
            @Qualifier("gateway-mesh-root-tenant-provider") Supplier<String> rootTenantIdSupplier,
            IdentityProviderService identityProviderService,
            BrokerIdentityProvidersService brokerIdentityProvidersService,
            TenantConfigurationService tenantConfigurationService,
            DeleteTenantResourcesRequestValidator deleteTenantResourcesRequestValidator,
            TestLoginTokenService testLoginTokenService) {
        this.cryptoOperations = cryptoOperations;
        this.executor = executor;
        this.tenantService = tenantService;
        this.tenantSettingsOperations = tenantSettingsOperations;
        this.oAuth2ClientService = oAuth2ClientService;
        this.ruleSetService = ruleSetService;
        this.oauth2ClientDataService = oauth2ClientDataService;
        this.ruleSetDataService = ruleSetDataService;
        this.auditService = auditService;
        this.directoryDataService = directoryDataService;
        this.asyncTaskService = asyncTaskService;
        this.userGroupAuditService = userGroupAuditService;
        this.identityProviderService = identityProviderService;
        this.rootTenantIdSupplier = rootTenantIdSupplier;
        this.tenantConfigurationService = tenantConfigurationService;
        this.brokerIdentityProvidersService = brokerIdentityProvidersService;
        this.deleteTenantResourcesRequestValidator = deleteTenantResourcesRequestValidator;
        this.testLoginTokenService = testLoginTokenService;
    }

    /**
     * Each creation step receives the TenantInfo returned by the previous one, so a failed step
     * skips all later steps and lands in exceptionally. Example: if key creation fails, usergroup,
     * client and configuration steps never run and the rollback removes whatever was made.
     */
    @Override
    public CompletableFuture<TenantInfo> initTenant(@Valid TenantInfo tenantInfo) {
        log.info("Tenant initialization started for tenant with id {}", tenantInfo.getTenantId());
        // preProcessTenantInfo mutates the caller's object, so the rollback lambda below also sees
        // the uppercased id.
        return CompletableFuture.supplyAsync(() -> preProcessTenantInfo(tenantInfo), executor)
                .thenComposeAsync(this::checkIfTenantIsNotAlreadyInitializedByVerifyingLastStep, executor)
                .thenComposeAsync(this::tryCreateCryptoKeysForTenant, executor)
                .thenComposeAsync(this::tryCreateTenantInUserGroup, executor)
                .thenComposeAsync(this::tryCreateOAuth2ClientAndRulesetForTenant, executor)
                .thenComposeAsync(this::trySetupTenantConfigurationProperties, executor)
                .thenApplyAsync(tInfo -> {
                    log.info("Tenant {} successfully initialized!", tInfo.getTenantId());
                    return Optional.of(tInfo);
                }, executor)
                .exceptionally(cause -> {
                    Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
                    if (causeCleansed instanceof TenantAlreadyInitializedException) {
                        log.warn("Tenant {}, already initialized", tenantInfo.getTenantId());
                        throw TenantAlreadyInitializedException.withId(tenantInfo.getTenantId());
                    }
                    log.warn("Tenant initialization failed due to: {} ", causeCleansed.getMessage(), causeCleansed);
                    return Optional.empty();
                })
                .thenComposeAsync(
                        tenantInfoOpt -> (CompletionStage<TenantInfo>) tenantInfoOpt
                                .map(CompletableFuture::completedFuture)
                                .orElseGet(() -> rollbackTenantInit(tenantInfo)
                                        .handle((rollbackResponse, rollbackException) ->
                                                handleTenantInitRollback())),
                        executor);
    }

    /**
     * A null id set disables the id filter below, so every identity provider of the tenant is
     * returned.
     */
    private CompletableFuture<List<BrokerShortIdentityProviderMedia>> fetchIdentityProvidersByTenantId(
            final String tenantId) {
        return fetchIdentityProvidersByTenantIdAndIdpIds(tenantId, null);
    }

    private CompletableFuture<List<BrokerShortIdentityProviderMedia>> fetchIdentityProvidersByTenantIdAndIdpIds(
            final String tenantId, final Set<String> idpIds) {
        // Entries without an idp id are dropped first because the id filter and later deletion
        // call toString on it.
        return identityProviderService.getIdentityProviders(tenantId, Boolean.TRUE, Boolean.TRUE)
                .thenApply(identityProviders ->
                        identityProviders.stream()
                                .filter(brokerShortIdentityProviderMedia ->
                                        Objects.nonNull(brokerShortIdentityProviderMedia.getIdpId()))
                                .filter(brokerShortIdentityProviderMedia -> {
                                    // An empty or null id set keeps every entry.
                                    if (CollectionUtils.isEmpty(idpIds)) {
                                        return true;
                                    }
                                    return idpIds.contains(brokerShortIdentityProviderMedia.getIdpId().toString());
                                })
                                .toList()
                )
                .thenApply(mediaList -> {
                    List<BrokerShortIdentityProviderMedia> list = new ArrayList<>();
                    mediaList.forEach(identityProviderMedia -> {
                        BrokerShortIdentityProviderMedia item = new BrokerShortIdentityProviderMedia();
                        item.setIdpId(identityProviderMedia.getIdpId());
                        item.setDirectoryIds(identityProviderMedia.getDirectoryIds());
                        item.setIdpName(identityProviderMedia.getIdpName());
                        item.setIdpType(identityProviderMedia.getIdpType().name());
                        list.add(item);
                    });
                    return list;
                });
    }

    /**
     * An IdentityProviderNotFoundException is treated as nothing to delete; any other failure
     * becomes a ServiceCommunicationException and stops the rest of deleteTenant.
     */
    private CompletableFuture<Void> tryDeleteIdentityProvider(String tenantId) {
        log.info("Trying to delete IDP entries associated  with tenant {}", tenantId);
        return fetchIdentityProvidersByTenantId(tenantId)
                .thenAccept(ids -> tryDeleteIdentityProvidersByIdsInTenant(tenantId, ids))
                .exceptionally(cause -> {
                    Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
                    if (causeCleansed instanceof IdentityProviderNotFoundException) {
                        return null;
                    }
                    log.warn("Deletion of IDP for tenant with id {} was not successful.", tenantId);
                    throw handleUnexpectedCommunicationException(FEDERATION, causeCleansed);
                });

    }

    /**
     * Collects the provider ids as strings, which also drops duplicates, and delegates to the set
     * overload; an empty list does nothing.
     */
    private void tryDeleteIdentityProvidersByIdsInTenant(final String tenantId,
                                                         final List<BrokerShortIdentityProviderMedia> identityProviders) {
        if (CollectionUtils.isEmpty(identityProviders)) {
            return;
        }
        Set<String> idpIds = identityProviders.stream()
                .map(idp -> idp.getIdpId().toString())
                .collect(Collectors.toSet());
        tryDeleteIdentityProvidersByIdsInTenant(tenantId, idpIds);
    }

    private void tryDeleteIdentityProvidersByIdsInTenant(final String tenantId, final Set<String> idpIds) {
        if (CollectionUtils.isEmpty(idpIds)) {
            return;
        }
        log.info("Trying to delete IDP entry associated  with tenant {}", tenantId);
        // Each deletion is joined before the next starts, so deletions run one at a time and the
        // first failure that is not a not-found aborts the loop and propagates as an exception
        // thrown from join.
        idpIds.forEach(id ->
                brokerIdentityProvidersService.deleteIdentityProvider(tenantId, UUID.fromString(id))
                        .exceptionally(cause -> {
                            Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
                            if (causeCleansed instanceof IdentityProviderNotFoundException) {
                                return null;
                            }
                            log.error("Deletion of IDP for tenant with id {} was not successful.", tenantId);
                            throw handleUnexpectedCommunicationException(FEDERATION, causeCleansed);
                        }).join()
        );
    }

    /**
     * The validator decides which resources the request may delete; the task is then created,
     * audited, and its id returned. The response waits for the audit future to complete, though
     * the audit result itself is discarded.
     */
    @Override
    public CompletableFuture<DeletedTenantResourcesTaskIdsResponse> deleteTenantResources(
            AsyncTasksAuthorization authorization,
            @Valid final String tenantId,
            final DeleteTenantResourcesRequest request) {

        return deleteTenantResourcesRequestValidator.interpretAndValidateRequest(authorization, tenantId, request)
            .thenCompose(deletableTenantResources -> {
                // Admin callers create the task with a null user id; other callers have their own
                // user id attached.
                String userId = authorization.hasAdminAccess() ? null : authorization.getUserId();
                return asyncTaskService.createDeleteTenantResourcesTask(tenantId,
                        AsyncTaskType.fromString(request.getTaskType()), deletableTenantResources, userId)
                        .thenComposeAsync(asyncTask ->
                                userGroupAuditService.auditAsyncTask(asyncTask).thenApply(ignoreAuditOptional -> asyncTask),
                                executor);
            })
            .thenApply(asyncTask -> {
                final DeletedTenantResourcesTaskIdsResponse deletedTenantResourcesTaskIdsResponse =
                        new DeletedTenantResourcesTaskIdsResponse();
                deletedTenantResourcesTaskIdsResponse.setTaskIds(Set.of(asyncTask.getTaskId().toString()));
                return deletedTenantResourcesTaskIdsResponse;
            });
    }

    /**
     * Deletes JWT, then SAML, then SAMLENC keys. Each step tolerates missing keys, so absent
     * containers don't stop the chain, but any other failure skips the remaining containers.
     */
    private CompletableFuture<Void> deleteTenantKeys(TenantInfo tenantInfo) {
        return tryDeleteCreatedTenantKeys(tenantInfo, KeyContainerType.JWT)
                .thenComposeAsync(ignored -> tryDeleteCreatedTenantKeys(tenantInfo, KeyContainerType.SAML), executor)
                .thenComposeAsync(ignored -> tryDeleteCreatedTenantKeys(tenantInfo, KeyContainerType.SAMLENC), executor);
    }

    /**
     * The audit is submitted as a separate executor task and not awaited, so the returned future
     * completes with the same TenantInfo even if the audit fails or has not yet run.
     */
    private CompletableFuture<TenantInfo> auditTenantInfo(TenantInfo client, Audit.Type auditType) {
        log.debug("Trying to audit OAuth2Client: {}, tenant:{}", client.getClientId(), client.getTenantId());
        return CompletableFuture.supplyAsync(() -> {
            executor.execute(() -> auditService.audit(client, auditType));
            return client;
        }, executor);
    }

    /**
     * The TenantInfo carries only the id, used as given without uppercasing. The TaskId from the
     * usergroup deletion is carried through the later client deletion and audit stages and
     * returned.
     */
    @Override
    public CompletableFuture<TaskId> deleteTenant(String tenantId) {
        TenantInfo tenantInfo = new TenantInfo()
                .withTenantId(tenantId);
        return deleteTenantKeys(tenantInfo)
                .thenCompose((ignored) -> tryDeleteIdentityProvider(tenantInfo.getTenantId()))
                .thenComposeAsync((ignored) -> testLoginTokenService.tryDeleteTestLoginTokensForTenant(tenantInfo.getTenantId()), executor)
                .thenComposeAsync((ignored) -> tryDeleteCreatedTenantInUserGroup(tenantInfo), executor)
                .thenComposeAsync(taskId -> oAuth2ClientService.tryDeleteOAuth2ClientForTenant(tenantInfo.getTenantId())
                    .thenApply(ignored -> taskId), executor)
                .thenComposeAsync(taskId -> auditTenantInfo(tenantInfo, Audit.Type.DELETE)
                        .thenApply(auditedTenantInfo -> taskId), executor);
    }

    /**
     * Existence means an OAuth2 client with id "tenant_admin_client" under this tenant;
     * aTenantAdminOauth2Client uses the same literal, so the two must change together.
     */
    @Override
    public CompletableFuture<Boolean> checkIfTenantExists(String tenantId) {
        return oauth2ClientDataService
                .getOAuth2ClientByClientId(tenantId, "tenant_admin_client")
                .thenApply(Optional::isPresent);
    }

    /**
     * Fails with TenantNotFoundException only when the check yields FALSE; a null result passes.
     */
    @Override
    public CompletableFuture<Void> ensureTenantExists(String tenantId) {
        return checkIfTenantExists(tenantId)
                .thenAccept(isTenantPresent -> {
                    if (Boolean.FALSE.equals(isTenantPresent)) {
                        throw TenantNotFoundException.withId(tenantId);
                    }
                });
    }

    /**
     * tenantId is the caller's tenant and matters only for the domain lookup. With a non-empty
     * page, a caller outside the root tenant gets a failed future, not a page without domains.
     * With an empty page, no domain lookup and no such check happen.
     */
    @Override
    public CompletableFuture<Page<TenantInfo>> getAllTenantsContainingSearchString(
            String tenantId, String tenantSearchString, Optional<PageInfo> pageInfo) {
        log.debug("About to retrieve tenants for tenantId {} and search string {}", tenantId, tenantSearchString);

        return oauth2ClientDataService.getAllTenantIdsContainingSearchString(tenantSearchString, pageInfo)
                .thenComposeAsync(tenantIdsPage -> {
                    if (CollectionUtils.isNotEmpty(tenantIdsPage.getElements())) {
                        final TenantIdsMedia tenantIdsMedia = new TenantIdsMedia();
                        tenantIdsMedia.setTenantIds(tenantIdsPage.getElements());
                        log.debug("Retrieved {} tenants, will retrieve corresponding domains",
                                tenantIdsPage.getPageSize());
                        return getTenantDomains(tenantId, tenantIdsMedia.getTenantIds())
                                .thenComposeAsync(tenantDomains -> {
                                    log.debug("Retrieved {} domains for tenants", tenantDomains.size());
                                    return CompletableFuture.supplyAsync(
                                            () -> convertToPageOfTenantInfos(tenantIdsPage, tenantDomains), executor);
                                }, executor);
                    }
                    return CompletableFuture.supplyAsync(
                            () -> convertToPageOfTenantInfos(tenantIdsPage, null), executor);
                }, executor);
    }

    /**
     * Copies the paging metadata and attaches domains per tenant. Lookup lowercases the id,
     * matching the lowercased keys from makeMapOf; for example page id "T1" finds an entry stored
     * for "t1". Tenants with no entry, or every tenant when no domains were fetched, get an empty
     * list.
     */
    private Page<TenantInfo> convertToPageOfTenantInfos(Page<String> tenantIdsPage,
                                                        List<TenantDomains> tenantDomains) {
        Map<String, List<String>> tenantsToDomains = makeMapOf(tenantDomains);
        return new Page<TenantInfo>()
                .withPageSize(tenantIdsPage.getPageSize())
                .withPageNumber(tenantIdsPage.getPageNumber())
                .withTotalElements(tenantIdsPage.getTotalElements())
                .withTotalPages(tenantIdsPage.getTotalPages())
                .withElements(tenantIdsPage
                        .getElements()
                        .stream()
                        .map(tenantId -> new TenantInfo()
                                .withTenantId(tenantId)
                                .withDomains(tenantsToDomains.containsKey(tenantId.toLowerCase()) ?
                                        tenantsToDomains.get(tenantId.toLowerCase()) : Collections.emptyList()))
                        .toList());

    }

    /**
     * Null input gives an empty map. Keys are lowercased, so two entries whose ids differ only by
     * case, such as "A" and "a", make Collectors.toMap throw IllegalStateException.
     */
    private Map<String, List<String>> makeMapOf(List<TenantDomains> tenantDomains) {
        return tenantDomains == null ? Collections.emptyMap() : tenantDomains.stream()
                .collect(Collectors.toMap(tenantDomainsMedia -> tenantDomainsMedia.getTenantId().toLowerCase(),
                        TenantDomains::getDomains));
    }

    /**
     * Shared by deleteTenant and the init rollback. ScNotFoundException counts as success; any
     * other failure is logged and rethrown as ServiceCommunicationException.
     */
    private CompletableFuture<Void> tryDeleteCreatedTenantKeys(TenantInfo tenantInfo,
                                                               KeyContainerType containerType) {
        log.info("Trying to delete crypto keys for failed tenant creation for tenant {}.",
                tenantInfo.getTenantId());
        // Replaces the key service's result with a completed Void so both outcomes have the same
        // type.
        return cryptoOperations.deleteKeys(tenantInfo.getTenantId(), containerType)
                .thenCompose(ignored -> CompletableFutures.COMPLETED_VOID_FUTURE)
                .exceptionally(cause -> {
                    Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
                    if (causeCleansed instanceof ScNotFoundException) {
                        log.warn("Crypto keys for tenant with id {} not found", tenantInfo.getTenantId());
                        return null;
                    }
                    log.warn("Deletion of crypto keys for tenant with id {} was not successful.",
                            tenantInfo.getTenantId());
                    throw handleUnexpectedCommunicationException(CRYPTO, causeCleansed);
                });
    }

    /**
     * Wraps the id returned by usergroup deletion in a TaskId; failures propagate unchanged, with
     * no not-found tolerance here.
     */
    private CompletableFuture<TaskId> tryDeleteCreatedTenantInUserGroup(TenantInfo tenantInfo) {
        log.info("Trying to delete tenant {} from usergroup for failed tenant creation.",
                tenantInfo.getTenantId());
        return tenantService.deleteTenant(tenantInfo.getTenantId()).thenApply(tId -> new TaskId().withId(tId));
    }

    /**
     * Uppercases the id in place, e.g. "acme" becomes "ACME"; every later init step and the
     * rollback use this form.
     */
    private TenantInfo preProcessTenantInfo(TenantInfo tenantInfo) {
        tenantInfo.setTenantId(tenantInfo.getTenantId().toUpperCase());
        return tenantInfo;
    }

    /**
     * Fails with TenantAlreadyInitializedException when the admin client already exists, which
     * initTenant rethrows without rollback.
     */
    private CompletableFuture<TenantInfo> checkIfTenantIsNotAlreadyInitializedByVerifyingLastStep(TenantInfo tenantInfo) {
        return checkIfTenantExists(tenantInfo.getTenantId())
                .thenApply(isClientPresent -> {
                    if (Boolean.TRUE.equals(isClientPresent)) {
                        log.warn("OAuth2 client for tenant {} has been already initialized before.",
                                tenantInfo.getTenantId());
                        throw TenantAlreadyInitializedException.withId(tenantInfo.getTenantId());
                    }
                    log.info("There is no existing admin oauth2 client for tenant {}. Can proceed with tenant creation.",
                            tenantInfo.getTenantId());
                    return tenantInfo;
                });
    }

    /**
     * Containers are handled strictly in order; each checks before creating, so a rerun after
     * partial creation only generates the missing keys.
     */
    private CompletableFuture<TenantInfo> tryCreateCryptoKeysForTenant(TenantInfo tenantInfo) {
        return checkAndCreateKeyForTenant(tenantInfo, KeyContainerType.JWT)
                .thenComposeAsync(tenantWithJwt ->
                        checkAndCreateKeyForTenant(tenantWithJwt, KeyContainerType.SAML), executor)
                .thenComposeAsync(tenantWithSaml ->
                        checkAndCreateKeyForTenant(tenantWithSaml, KeyContainerType.SAMLENC), executor);
    }

    /**
     * Generates a key only when the lookup reports FALSE; a TRUE lookup passes the TenantInfo
     * through unchanged.
     */
    private CompletableFuture<TenantInfo> checkAndCreateKeyForTenant(TenantInfo tenantInfo,
                                                                     KeyContainerType keyContainerType) {
        return areCryptoKeysForTenantAlreadyCreated(tenantInfo, keyContainerType)
                .thenComposeAsync(keyAlreadyCreated -> {
                    if (Boolean.FALSE.equals(keyAlreadyCreated)) {
                        return createCryptoKeyForTenant(tenantInfo, keyContainerType);
                    }
                    return CompletableFuture.completedFuture(tenantInfo);
                }, executor);
    }

    /**
     * Every generation failure, conflicts included, becomes a ServiceCommunicationException and
     * fails initialization.
     */
    private CompletableFuture<TenantInfo> createCryptoKeyForTenant(TenantInfo tenantInfo,
                                                                   KeyContainerType containerType) {
        log.info("Creating crypto key for tenant {} for containerType {}",
                tenantInfo.getTenantId(), containerType);
        return cryptoOperations.generateKey(tenantInfo.getTenantId(), containerType, defaultKeyAlgorithm)
                .thenApply(ignored -> tenantInfo)
                .exceptionally(cause -> {
                    throw handleUnexpectedCommunicationException(CRYPTO, cause);
                });
    }

    /**
     * A successful certificate fetch means the keys exist. ScNotFoundException means they must be
     * created; any other error is wrapped and aborts initialization.
     */
    private CompletableFuture<Boolean> areCryptoKeysForTenantAlreadyCreated(TenantInfo tenantInfo,
                                                                            KeyContainerType containerType) {
        return cryptoOperations.getCert(tenantInfo.getTenantId(), containerType)
                .thenApplyAsync(response -> {
                    log.info("Crypto keys for tenant {} already created.", tenantInfo.getTenantId());
                    return Boolean.TRUE;
                }, executor)
                .exceptionally(cause -> {
                    Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
                    if (causeCleansed instanceof ScNotFoundException) {
                        log.info("No crypto keys for tenant {} found. Must create new ones.",
                                tenantInfo.getTenantId());
                        return Boolean.FALSE;
                    }
                    throw handleUnexpectedCommunicationException(CRYPTO, causeCleansed);
                });
    }

    /**
     * A ScConflictException is treated as the tenant already existing in usergroup, so a rerun
     * after a partial init continues instead of failing.
     */
    private CompletableFuture<TenantInfo> tryCreateTenantInUserGroup(TenantInfo tenantInfo) {
        log.info("Trying to create tenant {} in usergroup service.", tenantInfo.getTenantId());
        return tenantService.init(tenantInfo.getTenantId())
                .thenApplyAsync(ignored -> tenantInfo, executor)
                .exceptionally(cause -> {
                    Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
                    if (causeCleansed instanceof ScConflictException) {
                        log.warn("Tenant {} already initialized in UserGroup service.", tenantInfo.getTenantId());
                        return tenantInfo;
                    }
                    throw handleUnexpectedCommunicationException(USERGROUP, causeCleansed);
                });
    }

    /**
     * Both validators run before anything is created. The client is created before the rule set,
     * so a rule set failure leaves a client that the init rollback then deletes. The result
     * carries the generated client id and the plain-text secret.
     */
    private CompletableFuture<TenantInfo> tryCreateOAuth2ClientAndRulesetForTenant(TenantInfo tenantInfo) {
        log.info("Trying to create OAuth2 admin client for tenant {}.", tenantInfo.getTenantId());
        // The secret is generated once; the same plain-text value goes into the client and back to
        // the caller in TenantInfo.
        String plainTextSecret = oAuth2ClientService.generateSecret();
        OAuth2Client oAuth2Client = aTenantAdminOauth2Client(tenantInfo, plainTextSecret);
        RuleSet ruleSet = aDefaultRuleSet(tenantInfo);
        // OAuth2ClientValidator runs synchronously inside runAsync, so an exception from
        // validateAndThrow fails this future and skips every later stage.
        return CompletableFuture.runAsync(
                        () -> new OAuth2ClientValidator(executor, oAuth2Client, tenantSettingsOperations,
                                combinedRedirectUrisMaxLength).validateAndThrow(),
                        executor)
                .thenComposeAsync(ignored ->
                        new RuleSetValidator(executor, Collections.emptyList(), ruleSet, Optional.empty())
                                .validateAndThrow(), executor)
                .thenComposeAsync(ignored -> oAuth2ClientService.createOAuth2Client(oAuth2Client, false), executor)
                .thenComposeAsync(createdOAuth2Client ->
                        ruleSetDataService.createTenantRuleSetAndAssociations(tenantInfo.getTenantId(),
                                        ruleSet, Constant.DEFAULT_RESOURCE_UUID)
                                .thenApply(ignored -> tenantInfo.withClientId(createdOAuth2Client.getClientId())
                                        .withClientSecret(plainTextSecret)), executor);
    }

    /**
     * Starts from the service's default configuration and fills in the tenant id and each default
     * policy; the all-users group always starts disabled.
     */
    private CompletableFuture<TenantInfo> trySetupTenantConfigurationProperties(TenantInfo tenantInfo) {
        log.info("Trying to setup default TenantConfiguration policy for tenant : {}", tenantInfo.getTenantId());
        final TenantConfiguration tenantConfiguration = tenantConfigurationService.aTenantConfiguration();
        tenantConfiguration.setTenantId(tenantInfo.getTenantId());
        tenantConfiguration.setDeactivateJitUser(tenantConfigurationService.aDeactivateJitUser());
        tenantConfiguration.setSigningKeyRotation(tenantConfigurationService.aSigningKeyRotation());
        tenantConfiguration.setMaxTokenTtl(tenantConfigurationService.aMaxTokenTtl());
        tenantConfiguration.setTokenRetention(tenantConfigurationService.aTokenRetention());
        tenantConfiguration.setAllUsersGroup(new AllUsersGroupDb().withEnabled(false));
        return tenantConfigurationService
                .save(tenantInfo.getTenantId(), tenantConfiguration, false)
                .thenApply(configIgnored -> tenantInfo);
    }

    /**
     * Uses the same "tenant_admin_client" literal that checkIfTenantExists searches for, and
     * attaches the TENANT_ADMIN system rule set.
     */
    private OAuth2Client aTenantAdminOauth2Client(TenantInfo tenantInfo, String secret) {
        return oAuth2ClientService.aOAuth2Client()
                .withTenantId(tenantInfo.getTenantId())
                .withClientId("tenant_admin_client")
                .withDisplayName("tenant_admin_client")
                .withAccessTokenTTL(defaultTenantAdminAccessTokenTtl)
                .withScope(TENANT_ADMIN_CLIENT_SCOPE)
                .withGrantType(TENANT_ADMIN_CLIENT_GRANT_TYPE)
                .withSecret(secret)
                .withRuleSets(Collections.singletonList(BrokerSystemRuleSets.TENANT_ADMIN.getUuid()));
    }

    /**
     * One rule whose resources and actions are both "*", tagged APP_ACCESS and named
     * "default_access_policy_set".
     */
    private RuleSet aDefaultRuleSet(TenantInfo tenantInfo) {
        final Rule rule = ruleSetService.aRule()
                .withResources(Collections.singletonList("*"))
                .withActions(Collections.singletonList("*"));

        return ruleSetService.aRuleSet()
                .withTenantId(tenantInfo.getTenantId())
                .withName("default_access_policy_set")
                .withDescription("Default tenant login rule set")
                .withRuleSetTag(APP_ACCESS_RULESET_TAG)
                .withRules(Collections.singletonList(rule));
    }

    /**
     * Returns rather than throws the exception so callers can write "throw
     * handleUnexpectedCommunicationException(...)" inside lambdas. For HttpServerException the
     * response body is read as a String and added to the log line.
     */
    private ServiceCommunicationException handleUnexpectedCommunicationException(String service,
                                                                                 Throwable cause) {
        final Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
        if (causeCleansed instanceof HttpServerException) {
            final HttpServerException exception = (HttpServerException) causeCleansed;
            final String body = exception.getResponse().deserialize(String.class);
            log.error("Unknown error while trying to communicate with {} service. Response body: {}",
                    service, body, causeCleansed);
        } else {
            log.error("Unknown error while trying to communicate with {} service", service, causeCleansed);
        }
        return new ServiceCommunicationException(causeCleansed);
    }

    /**
     * Test hooks that replace the property-injected values without a Spring context.
     */
    @VisibleForTesting
    void setDefaultKeyAlgorithm(String defaultKeyAlgorithm) {
        this.defaultKeyAlgorithm = defaultKeyAlgorithm;
    }

    @VisibleForTesting
    void setDefaultTenantAdminAccessTokenTtl(int tenantTokenTtl) {
        this.defaultTenantAdminAccessTokenTtl = tenantTokenTtl;
    }

    // Best-effort cleanup of the admin client, the crypto keys and the usergroup tenant after a failed initialization
    private CompletableFuture<Void> rollbackTenantInit(TenantInfo tenantInfo) {
        // The first two exceptionally stages swallow failures, so key deletion runs even if client
        // deletion failed and usergroup deletion runs even if key deletion failed. A usergroup
        // failure is not swallowed, but initTenant ignores the rollback outcome anyway.
        return oAuth2ClientService.tryDeleteOAuth2ClientForTenant(tenantInfo.getTenantId())
                .exceptionally(cause -> null)
                .thenComposeAsync(ignored -> deleteTenantKeys(tenantInfo), executor)
                .exceptionally(cause -> null)
                .thenComposeAsync(ignored -> tryDeleteCreatedTenantInUserGroup(tenantInfo), executor)
                .thenApply(ignore ->  null);
    }

    /**
     * Always throws; its TenantInfo return type only lets it serve as the handle function in
     * initTenant.
     */
    private TenantInfo handleTenantInitRollback() {
        throw new TenantInitializationException();
    }

    /**
     * Only the root tenant, compared case-insensitively, may read domains; any other caller gets a
     * failed future with UnauthorizedRequestException. A null id list is logged as 0 tenants.
     */
    private CompletableFuture<List<TenantDomains>> getTenantDomains(String invokedTenant, List<String> tenantIds) {
        log.debug("Get tenant domains in tenant {} for {} tenants", invokedTenant, tenantIds == null ? 0 : tenantIds.size());
        if (!StringUtils.equalsIgnoreCase(invokedTenant, rootTenantIdSupplier.get())) {
            return CompletableFuture.failedFuture(UnauthorizedRequestException.unauthorizedAccess());
        }

        return directoryDataService.findAllTenantDomainsByTenantIds(tenantIds);
    }
}
