/*
 * Manages a tenant's identity providers: reading them, adding and updating them, saving
 * provisioned OIDC ones, and deleting them. Every public operation returns a CompletableFuture
 * whose stages run on the injected executor. Writes pass through the same pipeline: certificate
 * validation, OIDC profile refresh and defaults, auth-type UUID assignment, name checks, full
 * validation and client-secret encryption. They then persist through the data service, write an
 * audit entry, and invalidate the tenant's active-IdP cache and, for OIDC, the password-grant
 * cache. The active-IdP list is cached per tenant and filtered for expiry on every read.
 * oidcPasswordGrantService is supplied through a setter and must be set before any OIDC identity
 * provider is added, updated or deleted.
 */
package com.vmware.vidm.federation.idp;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.DataEncryptionService;
import com.vmware.vidm.federation.audit.AuditService;
import com.vmware.vidm.federation.authenticator.oidc.OidcPasswordGrantService;
import com.vmware.vidm.federation.datastore.IdentityProviderDataService;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderDeleteNotAllowedException;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderNotFoundException;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderReadOnlyFieldChangeException;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpEmbeddedProfile;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.datastore.model.ProvisionedType;
import com.vmware.vidm.federation.datastore.model.SamlIdentityInfo;
import com.vmware.vidm.federation.datastore.model.SamlSloConfiguration;
import com.vmware.vidm.federation.exception.AuthMethodInUseException;
import com.vmware.vidm.federation.idp.validation.IdentityProviderCertificatesValidator;
import com.vmware.vidm.federation.idp.validation.IdentityProviderValidator;
import com.vmware.vidm.federation.oidc.OidcConfigurationService;
import com.vmware.vidm.federation.ruleset.fetcher.AuthRuleSetFetcher;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;
import com.vmware.vidm.federation.ruleset.model.RuleAdvice;
import com.vmware.vidm.federation.utils.oidc.ProvisionedOidcIdentityProviderHelper;

import io.vertx.core.json.jackson.DatabindCodec;

import jakarta.validation.Valid;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
@ParametersAreNonnullByDefault
public class IdentityProviderService {
    /**
     * Named flags that callers pass as validateNameIsUnique, so call sites read as words instead
     * of bare booleans.
     */
    public static final boolean DO_NOT_VALIDATE_NAME_IS_UNIQUE = false;
    public static final boolean VALIDATE_NAME_IS_UNIQUE = true;

    private static final Logger log = LoggerFactory.getLogger(IdentityProviderService.class);

    /**
     * Passed to updateProvisionedIdpReadOnlyFieldsOnIdpIfNecessary: admin updates copy the stored
     * provisioned fields (true), while saves of provisioned OIDC identity providers take the
     * incoming values (false).
     */
    private static final boolean COPY_EXISTING_PROVISIONED_IDP_FIELDS = true;
    private static final boolean DO_NOT_COPY_EXISTING_PROVISIONED_IDP_FIELDS = false;
    /**
     * Used by getActiveIdentityProviders so that provisioned identity providers are part of the
     * active list.
     */
    private static final boolean INCLUDE_PROVISIONED_IDPS = true;

    /**
     * Names rejected by validateIdpNameIsRestricted on manual add and update. Set.contains is an
     * exact, case-sensitive match, so a differently cased spelling of one of these names is not
     * rejected here.
     */
    private static final Set<String> RESTRICTED_IDP_NAMES = Set.of("ws1-support-idp", "vcs_oidc_idp");
    /**
     * Flags for the restricted-name check. Only the provisioned save path turns the check off, so
     * only that path can store one of the names above.
     */
    private static final boolean VALIDATE_NAME_IS_RESTRICTED = true;
    private static final boolean DO_NOT_VALIDATE_NAME_IS_RESTRICTED = false;

    /**
     * Every async stage in this class is given this executor, so callbacks run on it rather than
     * on the thread that completed the data-service future.
     */
    @Autowired
    @Qualifier("businessOperationsExecutorFederation")
    private ContextPassingExecutor executor;

    @Autowired
    private IdentityProviderDataService identityProviderDataService;

    @Autowired
    private AuditService auditService;

    @Autowired
    private ActiveIdentityProvidersCacheService activeIdentityProvidersCacheService;

    @Autowired
    private OidcConfigurationService oidcConfigurationService;

    @Autowired
    private DataEncryptionService dataEncryptionService;

    @Autowired
    @Lazy
    private AuthRuleSetFetcher authRuleSetFetcher;

    @Autowired
    private ProvisionedOidcIdentityProviderHelper provisionedOidcIdentityProviderHelper;

    @Autowired
    private Ws1SupportConfigurationService ws1SupportConfigurationService;

    /**
     * Not autowired: it stays null until setOidcPasswordGrantService is called. It is dereferenced
     * when an OIDC identity provider is added, updated or deleted.
     */
    private OidcPasswordGrantService oidcPasswordGrantService;

    public void setOidcPasswordGrantService(OidcPasswordGrantService oidcPasswordGrantService) {
        this.oidcPasswordGrantService = oidcPasswordGrantService;
    }

    /**
     * Default written by setOidcProfileDefaults when an OIDC profile's internal user identifier
     * attribute is null or empty.
     */
    static final String OIDC_INTERNAL_USER_IDENTIFIER_ATTRIBUTE_DEFAULT_VALUE = "ExternalId";
    /**
     * Default written by setOidcProfileDefaults when an OIDC profile's OpenID user identifier
     * attribute is null or empty.
     */
    public static final String OIDC_OPEN_ID_USER_IDENTIFIER_ATTRIBUTE_DEFAULT_VALUE = "sub";

    // Builders
    public IdentityProvider anIdentityprovider() {
        // The builder methods only delegate to the data service, which creates each new model
        // instance.
        return this.identityProviderDataService.anIdentityprovider();
    }

    public IdpSamlProfile anIdpSamlProfile() {
        return this.identityProviderDataService.anIdpSamlProfile();
    }

    public IdpEmbeddedProfile anIdpEmbeddedProfile() {
        return this.identityProviderDataService.anIdpEmbeddedProfile();
    }

    public IdpOidcProfile anIdpOidcProfile() {
        return this.identityProviderDataService.anIdpOidcProfile();
    }

    public SamlIdentityInfo asamlIdentityInfo() {
        return this.identityProviderDataService.asamlIdentityInfo();
    }

    public SamlSloConfiguration asamlSloConfiguration() {
        return this.identityProviderDataService.asamlSloConfiguration();
    }

    public IdpAuthType anIdpAuthType() {
        return this.identityProviderDataService.anIdpAuthType();
    }

    /**
     * Get identity provider by id
     */
    public CompletableFuture<IdentityProvider> getIdentityProvider(String tenantId, UUID idpId, boolean shouldClearSensitiveFields) {
        log.debug("Received call to get IdentityProvider: {}", idpId);
        // An absent record makes the future fail with IdentityProviderNotFoundException (wrapped
        // in a CompletionException by thenApplyAsync). Secrets are blanked only when
        // shouldClearSensitiveFields is true.
        return identityProviderDataService.get(tenantId, idpId)
                .thenApplyAsync(identityProviderOptional -> identityProviderOptional
                        .map(identityProvider -> clearSensitiveFields(identityProvider, shouldClearSensitiveFields))
                        .orElseThrow(() -> IdentityProviderNotFoundException.withIdpId(idpId.toString())), executor);
    }

    /**
     * Get all identity providers for tenant id
     */
    public CompletableFuture<List<IdentityProvider>> getIdentityProviders(String tenantId, boolean includeProvisionedIdps, boolean shouldClearSensitiveFields) {
        log.debug("Received call to get IdentityProviders for tenant Id: {}", tenantId);

        CompletableFuture<List<IdentityProvider>> identityProvidersToReturn;

        // When provisioned identity providers are excluded, only records whose type is exactly
        // PROVISIONED are dropped; MANUAL and any other type stay in the list.
        if (includeProvisionedIdps) {
            identityProvidersToReturn = identityProviderDataService.getAllIdentityProviders(tenantId);
        } else {
            identityProvidersToReturn = identityProviderDataService.getAllIdentityProviders(tenantId).thenApplyAsync(idps -> idps.stream()
                    .filter(idp -> !idp.getProvisionedType().equals(ProvisionedType.PROVISIONED))
                    .collect(Collectors.toList()), executor);
        }

        // Secret clearing applies to both branches, after the optional filter.
        return identityProvidersToReturn.thenApplyAsync(
                identityProviders -> identityProviders
                        .stream()
                        .map(identityProvider -> clearSensitiveFields(identityProvider, shouldClearSensitiveFields))
                        .collect(Collectors.toList()),
                executor);
    }


    /**
     * Get all identity providers that are neither disabled nor expired for a specified tenant id.
     * The list is read from the cache, or loaded from the data store and cached if missing.
     */
    public CompletableFuture<ActiveIdentityProviders> getActiveIdentityProviders(String tenantId) {
        log.debug("Received call to get active IdentityProviders for tenant Id: {}", tenantId);

        // On a cache hit the cached object is used directly. On a miss, all identity providers are
        // loaded (provisioned included, secrets kept), enriched with Ws1 support details, stripped
        // of disabled entries and saved to the cache, and the value returned by the save is what
        // continues. Expiry is not applied before caching because it depends on the current time.
        // For example, an identity provider valid until 10:00 and cached at 9:00 is still in the
        // cache at 11:00 but is filtered out by the last stage.
        return activeIdentityProvidersCacheService.getActiveIdentityProvidersFromCache(tenantId)
            .thenComposeAsync(activeIdentityProvidersOptional -> {
                if (activeIdentityProvidersOptional.isPresent()) {
                    return CompletableFuture.completedFuture(activeIdentityProvidersOptional.get());
                }
                log.info("active Idps are being fetched from DB since they are not present in cache");
                // Boolean.FALSE keeps client secrets as the data service returns them, so the
                // cached list carries them too.
                return getIdentityProviders(tenantId, INCLUDE_PROVISIONED_IDPS, Boolean.FALSE)
                    .thenCompose(ws1SupportConfigurationService::populateWs1SupportIdentityProvidersDetails)
                    .thenComposeAsync(identityProviders -> {
                        ActiveIdentityProviders activeIdentityProviders =
                            new ActiveIdentityProviders().withIdentityProviders(identityProviders.stream()
                                .filter(identityProvider -> !identityProvider.getDisabled()).collect(Collectors.toList()));
                        // The future returned by the cache save becomes the result of this branch,
                        // so both hit and miss paths hand an ActiveIdentityProviders to the expiry
                        // filter.
                        return activeIdentityProvidersCacheService.saveActiveIdentityProvidersToCache(tenantId, activeIdentityProviders);
                    }, executor);
            }, executor)
            .thenApplyAsync(activeIdentityProviders ->
                new ActiveIdentityProviders().withIdentityProviders(
                    activeIdentityProviders.getIdentityProviders().stream()
                        .filter(identityProvider -> !isIdentityProviderExpired(identityProvider))
                        .collect(Collectors.toList())),
                executor);
    }

    /**
     * Get saml identity provider by id
     */
    public CompletableFuture<IdentityProvider> getSamlIdentityProvider(String tenantId, UUID idpId) {
        // A record of another type is reported as not found rather than as a type mismatch. SAML
        // results are returned without secret clearing.
        return getIdentityProviderByIdpType(tenantId, idpId, IdpType.SAML);
    }

    /**
     * Get oidc identity provider by id
     */
    public CompletableFuture<IdentityProvider> getOidcIdentityProvider(String tenantId, UUID idpId, boolean shouldClearSensitiveFields) {
        // Clearing runs only after the type check, so a non-OIDC id fails with not found before
        // any clearing.
        return getIdentityProviderByIdpType(tenantId, idpId, IdpType.OIDC)
                .thenApplyAsync(identityProvider -> clearSensitiveFields(identityProvider, shouldClearSensitiveFields), executor);

    }

    /**
     * Add a new manual identity provider with a newly generated id.
     * If the entity is invalid, an exception will be thrown
     */
    public CompletableFuture<IdentityProvider> addIdentityProvider(@Valid IdentityProvider identityProvider) {
        // This overload skips the name-uniqueness check.
        return addIdentityProvider(identityProvider, DO_NOT_VALIDATE_NAME_IS_UNIQUE);
    }

    /**
     * Add a new manual identity provider with a newly generated id.
     * If the entity is invalid or, when requested, the name is already in use by another idp of the tenant, an exception will be thrown
     */
    public CompletableFuture<IdentityProvider> addIdentityProvider(@Valid IdentityProvider identityProvider,
                                                                   boolean validateNameIsUnique) {
        log.debug("Received call to add IdentityProvider: {}", identityProvider.getIdpName());

        // The provisioned type is forced to MANUAL whatever the caller set, and the
        // restricted-name check is always on for this path.
        return addIdentityProviderInternal(identityProvider.withProvisionedType(ProvisionedType.MANUAL), validateNameIsUnique, VALIDATE_NAME_IS_RESTRICTED);
    }

    /**
     * Update an existing identity provider.
     * If the idp doesn't exist, a read only field is changed or the entity is invalid, an exception will be thrown
     */
    public CompletableFuture<IdentityProvider> updateIdentityProvider(@Valid IdentityProvider identityProvider) {
        return updateIdentityProvider(identityProvider, DO_NOT_VALIDATE_NAME_IS_UNIQUE);
    }

    /**
     * Update an existing identity provider.
     * If the idp doesn't exist, a read only field is changed, the entity is invalid or, when requested,
     * the name is already in use by another idp of the tenant, an exception will be thrown
     */
    public CompletableFuture<IdentityProvider> updateIdentityProvider(@Valid IdentityProvider identityProvider,
                                                                      boolean validateNameIsUnique) {
        // The stored record is loaded first, so a missing id fails with not found before any
        // validation. The update then copies stored provisioned fields and checks restricted
        // names.
        log.debug("Received call to update IdentityProvider: {}", identityProvider.getIdpId());

        // load identity provider from data store
        return getCurrentIdp(identityProvider.getTenantId(), identityProvider.getIdpId())
                .thenComposeAsync(
                        currentIdp -> updateIdentityProviderInternal(identityProvider, currentIdp,
                                COPY_EXISTING_PROVISIONED_IDP_FIELDS, validateNameIsUnique, VALIDATE_NAME_IS_RESTRICTED),
                        executor);
    }

    /**
     * Save (Add or Update) a provisioned OIDC identity provider. An existing provisioned OIDC idp with the same name
     * (ignoring case) is updated, otherwise a new one is added. If the entity is invalid, an exception will be thrown
     */
    public CompletableFuture<IdentityProvider> saveProvisionedOidcIdentityProvider(@Valid IdentityProvider identityProvider) {
        log.debug("Received call to save provisioned IdentityProvider: {}", identityProvider.getIdpName());

        // Provisioned defaults are applied first so that the lookup and all later checks see the
        // final values. The lookup matches OIDC provisioned identity providers by name, ignoring
        // case. A match is updated in place. Otherwise a new record is added, keeping whatever
        // provisioned type the entity carries after the helper's defaults; unlike
        // addIdentityProvider, this path does not force MANUAL.
        return CompletableFuture
                .supplyAsync(() -> provisionedOidcIdentityProviderHelper.setProvisionedOidcIdpDefaults(identityProvider), executor)
                .thenComposeAsync(this::getExistingProvisionedOidcIdp, executor)
                .thenComposeAsync(existingIdpOpt -> {
                    if (existingIdpOpt.isPresent()) {
                        IdentityProvider existingIdp = existingIdpOpt.get();
                        log.info("Updating the existing Provisioned Idp Id:{}", existingIdp.getIdpId());
                        // The incoming entity takes the matched record's id so the update targets
                        // it. Uniqueness and restricted-name checks are both off, so a name from
                        // RESTRICTED_IDP_NAMES is accepted here.
                        return updateIdentityProviderInternal(identityProvider.withIdpId(existingIdp.getIdpId()),
                                existingIdp, DO_NOT_COPY_EXISTING_PROVISIONED_IDP_FIELDS, DO_NOT_VALIDATE_NAME_IS_UNIQUE, DO_NOT_VALIDATE_NAME_IS_RESTRICTED);
                    } else {
                        return addIdentityProviderInternal(identityProvider, DO_NOT_VALIDATE_NAME_IS_UNIQUE, DO_NOT_VALIDATE_NAME_IS_RESTRICTED);
                    }
                }, executor);
    }

    /**
     * Only OIDC identity providers clear the tenant's password-grant cache. The future completes
     * with null once the task has run on the executor.
     */
    private CompletableFuture<Void> deletePasswordGrantCacheIfNeeded(IdentityProvider identityProvider) {
        return CompletableFuture.supplyAsync(() -> {
                    if (identityProvider.getIdpType() == IdpType.OIDC) {
                        oidcPasswordGrantService.invalidateCache(identityProvider.getTenantId());
                    }
                    return null;
                }, executor);
    }
    /**
     * Delete an identity provider by id. An exception is thrown if the entity doesn't exist,
     * may not be deleted or one of its auth methods is in use by a rule set
     */
    public CompletableFuture<Void> deleteIdentityProviderById(String tenantId, UUID idpId) {
        log.debug("Received call to delete IdentityProvider: {}", idpId);

        // Stages run in order: load or fail with not found, check that the delete is allowed,
        // delete, audit with no prior state, clear the password-grant cache for OIDC, and finally
        // invalidate the active-IdP cache. A failure in any stage skips all later ones, including
        // the cache invalidation. The last stage has no executor argument, so it runs on whichever
        // thread completes the previous stage.
        return identityProviderDataService.get(tenantId, idpId)
                .thenApply(
                        idpToDeleteOpt -> idpToDeleteOpt
                                .orElseThrow(() -> IdentityProviderNotFoundException.withIdpId(idpId.toString())))
                .thenComposeAsync(idp -> ensureIdpDeleteIsAllowed(tenantId, idp), executor)
                .thenComposeAsync(idpToDelete ->
                        identityProviderDataService.delete(idpToDelete)
                            .thenComposeAsync(none1 -> auditService.auditIdp(idpToDelete, Optional.empty(), Audit.Type.DELETE)
                            .thenComposeAsync(none2 -> deletePasswordGrantCacheIfNeeded(idpToDelete), executor), executor),
                                    executor)
                .thenAccept(ignored -> activeIdentityProvidersCacheService.invalidateActiveIdentityProvidersCacheForATenant(tenantId));
    }

    /**
     * Get an identity provider plain text password (client secret for oidc idps) by id
     */
    public CompletableFuture<String> decryptClientSecret(String tenantId, String encryptedSecret) {
        log.debug("Received call to get IdP plain text password for tenant Id: {}", tenantId);
        // Only decrypts the given string with the tenant's key; no identity provider is looked up.
        return dataEncryptionService.decrypt(tenantId, encryptedSecret);
    }

    /**
     * Returns the set of auth type names configured in the other IDPs,
     * given a list of identity providers and an idpID
     */
    protected Set<String> getIdpAuthTypesForTenantExcludingCurrentIdp(List<IdentityProvider> identityProviders, UUID idpId) {
        // Identity providers are matched by id, and names from all the others are merged into one
        // set. For example, A {pwd, otp}, B {otp} and current C {x} give {pwd, otp}. If idpId is
        // null, as on an add without an id, UUID.equals(null) is false, so no identity provider is
        // excluded.
        return identityProviders.stream()
            .filter(idp -> !idp.getIdpId().equals(idpId))
            .map(IdentityProvider::getIdpAuthTypes)
            .flatMap(Collection::stream)
            .map(IdpAuthType::getAuthTypeName)
            .collect(Collectors.toSet());
    }

    /**
     * Validate the IDP Name uniqueness per tenant, given a list of IDPs and the current changed IDP
     */
    protected void validateIdpNameIsUniqueForTenant(List<IdentityProvider> identityProviders, IdentityProvider identityProvider) {
        // Case-sensitive comparison that skips the identity provider with the same id, so renaming
        // an identity provider to its own current name passes. For example, "Corp" and "corp" are
        // not duplicates here.
        Optional<IdentityProvider> duplicateIdp = identityProviders.stream()
                .filter(idp -> !idp.getIdpId().equals(identityProvider.getIdpId()))
                .filter(idp -> idp.getIdpName().equals(identityProvider.getIdpName()))
                .findFirst();

        // Throwing inside the calling future stage turns this into a failed future for the caller.
        duplicateIdp.ifPresent(idp -> {
            throw IdentityProviderNameAlreadyExistException.withIdpName(identityProvider.getIdpName());
        });
    }

    protected void validateIdpNameIsRestricted(String idpName) {
        // Exact-match lookup in RESTRICTED_IDP_NAMES.
        if (isIdpNameRestricted(idpName)) {
            throw new InvalidIdentityProviderException().withRestrictedName(idpName);
        }
    }

    protected CompletableFuture<IdentityProvider> getCurrentIdp(String tenantId, UUID idpId) {
        // Shared by update paths: an empty Optional becomes IdentityProviderNotFoundException on
        // the executor.
        return identityProviderDataService
            .get(tenantId, idpId)
            .thenApplyAsync(currentIdpOpt -> currentIdpOpt
                        .orElseThrow(() -> IdentityProviderNotFoundException.withIdpId(idpId.toString())), executor);
    }

    private CompletableFuture<IdentityProvider> addIdentityProviderInternal(IdentityProvider identityProvider,
                                                                            boolean validateNameIsUnique,
                                                                            boolean validateNameIsAllowed) {
        // Order matters. Certificates are checked first. The OIDC profile is then refreshed and
        // defaulted, and auth-type UUIDs are filled, so the validator sees complete data. Name and
        // tenant-wide checks run against the full tenant list. Encryption happens only after
        // validation, and the id is generated only at persist time. Any failure stops the chain
        // before identityProviderDataService.add.
        return new IdentityProviderCertificatesValidator(executor, identityProvider)
                .validateAndThrow()
                .thenComposeAsync(this::updateIdPOidcProfile, executor)
                .thenComposeAsync(this::setAuthTypeUuidIfNeeded, executor)
                .thenApply(identityProviderForAdd -> {
                    if (validateNameIsAllowed) {
                        validateIdpNameIsRestricted(identityProviderForAdd.getIdpName());
                    }
                    return identityProviderForAdd;
                })
                .thenComposeAsync(
                        // get all identity providers for this idp tenant
                        identityProviderForAdd -> identityProviderDataService.getAllIdentityProviders(
                                identityProviderForAdd.getTenantId()), executor)
                .thenApply(identityProviders -> {
                    // validate for duplicated idp name
                    if (validateNameIsUnique) {
                        validateIdpNameIsUniqueForTenant(identityProviders, identityProvider);
                    }
                    // An LDAP add fails if the tenant already has another identity provider of the
                    // same type, allowing one LDAP identity provider per tenant.
                    if (IdpType.LDAP.equals(identityProvider.getIdpType())) {
                        validateIfExistsIdpForTenant(identityProviders, identityProvider);
                    }
                    // The auth-type names of the other identity providers are handed to
                    // IdentityProviderValidator.
                    return getIdpAuthTypesForTenantExcludingCurrentIdp(identityProviders, identityProvider.getIdpId());
                })
                .thenComposeAsync(tenantIdpAuthTypesExcludingCurrentIdp -> new IdentityProviderValidator(
                        executor, provisionedOidcIdentityProviderHelper, identityProvider, tenantIdpAuthTypesExcludingCurrentIdp).validateAndThrow(), executor)
                .thenComposeAsync(this::encryptClientSecret, executor)
                .thenComposeAsync(validIdentityProvider -> identityProviderDataService
                                .add(validIdentityProvider.withIdpId(UUID.randomUUID()))
                                .thenComposeAsync(addedIdp -> auditService
                                        .auditIdp(addedIdp, Optional.empty(), Audit.Type.CREATE)
                                        .thenApply(none -> addedIdp), executor)
                                .thenApply(addedIdp -> {
                                    // Caches are invalidated only after both the add and the audit
                                    // succeed, so a later read of active identity providers
                                    // reloads the list including the new record.
                                    activeIdentityProvidersCacheService.invalidateActiveIdentityProvidersCacheForATenant(
                                            identityProvider.getTenantId());
                                    if (addedIdp.getIdpType() == IdpType.OIDC) {
                                        oidcPasswordGrantService.invalidateCache(addedIdp.getTenantId());
                                    }
                                    // The returned copy always has its client secret blanked,
                                    // whatever the caller asked for.
                                    return clearSensitiveFields(addedIdp, Boolean.TRUE);
                                }), executor);
    }

    // ensures authTypeUuid is set on all authTypes when executed on the IdP
    private CompletableFuture<IdentityProvider> setAuthTypeUuidIfNeeded(IdentityProvider identityProvider) {
        // Mutates the auth types in place and keeps existing UUIDs. Rule sets reference auth
        // methods by these UUIDs (see getThirdPartyAuthMethodUuids), so keeping them keeps those
        // references matching.
        identityProvider.getIdpAuthTypes().forEach(idpAuthType -> {
            if (idpAuthType.getAuthTypeUuid() == null) {
                log.info("Generating UUID for the current auth type: ({})", idpAuthType.getAuthTypeName());
                idpAuthType.setAuthTypeUuid(UUID.randomUUID());
                log.info("Generated UUID: ({})", idpAuthType.getAuthTypeUuid());
            }
        });

        // Already complete; it is a future only so it fits thenComposeAsync.
        return CompletableFuture.completedFuture(identityProvider);
    }

    private CompletableFuture<IdentityProvider> updateIdentityProviderInternal(IdentityProvider identityProvider,
                                                                               IdentityProvider currentIdp,
                                                                               boolean copyExistingProvisionedIdpFields,
                                                                               boolean validateNameIsUnique,
                                                                               boolean validateNameIsRestricted) {
        // The read-only field check runs first on the executor; if it throws, the future fails
        // before certificates, the OIDC service or the data store are touched.
        return CompletableFuture.runAsync(() -> validateReadOnlyFields(identityProvider, currentIdp), executor)
                .thenComposeAsync(ignored -> new IdentityProviderCertificatesValidator(executor, identityProvider)
                        .validateAndThrow(), executor)
                .thenComposeAsync(this::updateIdPOidcProfile, executor)
                .thenComposeAsync(this::setAuthTypeUuidIfNeeded, executor)
                .thenApply(identityProviderForUpdate -> {
                    if (validateNameIsRestricted) {
                        validateIdpNameIsRestricted(identityProviderForUpdate.getIdpName());
                    }
                    return identityProviderForUpdate;
                })
                .thenComposeAsync(identityProviderUpdated -> copyExistingSecretIfNecessary(
                        identityProviderUpdated, currentIdp), executor)
                .thenComposeAsync(
                        // get all identity providers for this idp tenant
                        identityProviderUpdated -> identityProviderDataService.getAllIdentityProviders(
                                identityProviderUpdated.getTenantId()), executor)
                .thenApply(identityProviders -> {
                    // validate for duplicated idp name
                    if (validateNameIsUnique) {
                        validateIdpNameIsUniqueForTenant(identityProviders, identityProvider);
                    }
                    return identityProviders;
                })
                .thenComposeAsync(identityProviders -> {

                    // The helper may restore provisioned read-only fields from the stored record.
                    // jitDefaultDomain, version, createdDate and legacyIdpId are always taken from
                    // the stored record, so client-supplied values for these are ignored.
                    IdentityProvider identityProviderUpdated =
                            provisionedOidcIdentityProviderHelper
                                    .updateProvisionedIdpReadOnlyFieldsOnIdpIfNecessary(identityProvider, currentIdp, copyExistingProvisionedIdpFields)
                                    .withJitDefaultDomain(currentIdp.getJitDefaultDomain())
                                    .withVersion(currentIdp.getVersion())
                                    .withCreatedDate(currentIdp.getCreatedDate())
                                    .withLegacyIdpId(currentIdp.getLegacyIdpId());


                    // Auth types are collected from the tenant's other identity providers,
                    // excluding the stored record's id, so the identity provider's own current
                    // auth types never count against it.
                    return new IdentityProviderValidator(
                            executor, provisionedOidcIdentityProviderHelper, identityProviderUpdated, getIdpAuthTypesForTenantExcludingCurrentIdp(identityProviders, currentIdp.getIdpId())).validateAndThrow()
                            .thenComposeAsync(
                                    validIdentityProvider -> identityProviderDataService.update(validIdentityProvider), executor)
                            .thenComposeAsync(updatedIdp -> auditService
                                    .auditIdp(updatedIdp, Optional.of(currentIdp), Audit.Type.UPDATE)
                                    .thenApply(none -> updatedIdp), executor)
                            .thenApply(
                                    updatedIdp -> {
                                        // As with add, invalidation happens only after both the
                                        // update and the audit succeed, and the returned copy has
                                        // its secret blanked.
                                        activeIdentityProvidersCacheService.invalidateActiveIdentityProvidersCacheForATenant(identityProviderUpdated.getTenantId());
                                        if (updatedIdp.getIdpType() == IdpType.OIDC) {
                                            oidcPasswordGrantService.invalidateCache(updatedIdp.getTenantId());
                                        }
                                        return clearSensitiveFields(updatedIdp, Boolean.TRUE);
                                    });
                }, executor);
    }

    private void validateReadOnlyFields(IdentityProvider identityProvider, IdentityProvider currentIdp) {
        // ObjectUtils.notEqual treats two nulls as equal. Any other difference, including null to
        // "x" or "x" to null, is rejected as a change to a read-only field.
        if (ObjectUtils.notEqual(currentIdp.getJitDefaultDomain(), identityProvider.getJitDefaultDomain())) {
            throw IdentityProviderReadOnlyFieldChangeException.withJitDefaultDomain();
        }
    }

    // keeps the existing secret when the updated client secret is blank,
    // otherwise encrypts the new secret
    private CompletableFuture<IdentityProvider> copyExistingSecretIfNecessary(
            IdentityProvider identityProviderUpdated,
            IdentityProvider existingIdp) {
        // A blank secret (null, empty or whitespace) means keep the current one. The stored value
        // is copied as is, and since it was encrypted on save it is not encrypted again. A
        // non-blank secret is new plaintext and is encrypted. Without an OIDC profile,
        // encryptClientSecret returns the entity unchanged.
        IdpOidcProfile idpOidcProfile = identityProviderUpdated.getIdpOidcProfile();
        if (idpOidcProfile != null) {
            if (StringUtils.isBlank(idpOidcProfile.getClientSecret())) {
                idpOidcProfile = idpOidcProfile
                        .withClientSecret(existingIdp.getIdpOidcProfile().getClientSecret());
                identityProviderUpdated = identityProviderUpdated
                        .withIdpOidcProfile(idpOidcProfile);
                return CompletableFuture
                        .completedFuture(identityProviderUpdated);
            }
        } else {
            return encryptClientSecret(identityProviderUpdated);
        }

        return encryptClientSecret(identityProviderUpdated);
    }

    private CompletableFuture<Optional<IdentityProvider>> getExistingProvisionedOidcIdp(
            IdentityProvider identityProvider) {
        // Only OIDC identity providers of type PROVISIONED count, and names are compared ignoring
        // case. For example, an incoming "Corp" matches a stored "corp". If several match, the
        // first in list order is used.
        return identityProviderDataService.getAllIdentityProviders(identityProvider.getTenantId())
                .thenApply(identityProviders ->
                                identityProviders.stream()
                                        .filter(idp ->
                                                        idp.getIdpType() == IdpType.OIDC
                                                                && idp.getProvisionedType() == ProvisionedType.PROVISIONED
                                                                && idp.getIdpName().equalsIgnoreCase(identityProvider.getIdpName())
                                        )
                                        .findFirst()
                );
    }

    private CompletableFuture<IdentityProvider> updateIdPOidcProfile(IdentityProvider identityProvider) {
        // The configuration service updates the profile first, and defaults are then filled only
        // where fields are still empty.
        return oidcConfigurationService.updateIdPOidcProfileConfiguration(identityProvider)
                .thenComposeAsync(this::setOidcProfileDefaults, executor);
    }

    private CompletableFuture<IdentityProvider> setOidcProfileDefaults(IdentityProvider identityProvider) {

        // Only OIDC identity providers with a profile are touched, and the profile is mutated in
        // place. StringUtils.isEmpty treats " " as non-empty, so a whitespace-only attribute is
        // kept instead of being replaced with the default.
        if (IdpType.OIDC.equals(identityProvider.getIdpType())) {
            IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
            if (Objects.nonNull(idpOidcProfile)) {
                // Set the default OpenId User Identifier attribute to "sub"
                if (StringUtils.isEmpty(idpOidcProfile.getOpenIdUserIdentifierAttribute())) {
                    idpOidcProfile.setOpenIdUserIdentifierAttribute(OIDC_OPEN_ID_USER_IDENTIFIER_ATTRIBUTE_DEFAULT_VALUE);
                }
                // Set the default Internal User Identifier attribute to "ExternalId"
                if (StringUtils.isEmpty(idpOidcProfile.getInternalUserIdentifierAttribute())) {
                    idpOidcProfile.setInternalUserIdentifierAttribute(OIDC_INTERNAL_USER_IDENTIFIER_ATTRIBUTE_DEFAULT_VALUE);
                }

                // Set the default passThroughClaims to false
                if (Objects.isNull(idpOidcProfile.isPassThroughClaims())) {
                    idpOidcProfile.setPassThroughClaims(false);
                }
            }
        }

        return CompletableFuture.completedFuture(identityProvider);
    }

    private CompletableFuture<IdentityProvider> getIdentityProviderByIdpType(String tenantId, UUID idpId, IdpType idpType) {
        log.debug("Received call to get IdentityProvider: {} and type: {}", idpId, idpType);
        // filter turns a record of another type into an empty Optional, so a type mismatch fails
        // the same way as a missing id.
        return identityProviderDataService.get(tenantId, idpId)
                .thenApplyAsync(identityProviderOptional -> identityProviderOptional
                        .filter(idp -> idpType.equals(idp.getIdpType()))
                        .orElseThrow(() -> IdentityProviderNotFoundException.withIdpId(idpId.toString())), executor);
    }

    private CompletableFuture<IdentityProvider> ensureIdpDeleteIsAllowed(String tenantId, IdentityProvider identityProvider) {
        // Provisioned identity providers cannot be deleted unless the helper identifies them as
        // the Ws1 support identity provider. Manual ones go on to the rule-set check. Throwing
        // here inside the delete chain fails its future.
        if (identityProvider.getProvisionedType() == ProvisionedType.PROVISIONED && !provisionedOidcIdentityProviderHelper.isWs1SupportIdentityProvider(identityProvider)) {
            throw IdentityProviderDeleteNotAllowedException.withIdpId(identityProvider.getIdpId().toString());
        }

        // If any auth type of this identity provider has a UUID referenced as a third-party method
        // in a rule of the tenant's rule sets, the delete fails with AuthMethodInUseException
        // naming the first such auth type. Otherwise the identity provider passes through
        // unchanged.
        return authRuleSetFetcher.getRuleSets(tenantId)
                .thenApply(ruleSetMediaList -> {
                    Set<UUID> authMethodUuids = getThirdPartyAuthMethodUuids(ruleSetMediaList);

                    var authMethodInUse = identityProvider
                                    .getIdpAuthTypes()
                                    .stream()
                                    .filter(idpAuthType -> authMethodUuids.contains(idpAuthType.getAuthTypeUuid()))
                                    .map(IdpAuthType::getAuthTypeName)
                                    .findFirst();

                    if (authMethodInUse.isPresent()) {
                        throw AuthMethodInUseException.withAuthMethodName(authMethodInUse.get());
                    }

                    return identityProvider;
                });
    }

    @VisibleForTesting
    Set<UUID> getThirdPartyAuthMethodUuids(List<RuleSetMedia> ruleSets) {
        // Each rule's advice is converted from its stored form into a RuleAdvice with Vert.x's
        // shared Jackson mapper. Rules with null advice are skipped, as are chains whose auth type
        // list is null or empty (CollectionUtils.isNotEmpty covers both). Only auth types owned by
        // THIRDPARTY with a non-null id are collected, and a HashSet collapses duplicates across
        // rules.
        Set<UUID> authMethodUuids = Sets.newHashSet();
        ruleSets.stream()
                .forEach(ruleSet -> ruleSet.getRules().stream()
                        .forEach(ruleTO -> {
                            RuleAdvice advice = Optional.ofNullable(ruleTO.getAdvice())
                                    .map(adviceValue -> DatabindCodec.mapper().convertValue(adviceValue, RuleAdvice.class))
                                    .orElse(null);

                            if (advice == null) {
                                return;
                            }
                            advice.getAuthChains().stream()
                                    .filter(authChain -> CollectionUtils.isNotEmpty(authChain.getChainAuthTypes()))
                                    .forEach(authChain -> authChain.getChainAuthTypes().stream()
                                            .filter(authType ->
                                                    authType.getAuthTypeId() != null
                                                            && authType.getOwner() == AuthTypeOwner.THIRDPARTY
                                            )
                                            .forEach(authType -> authMethodUuids.add(authType.getAuthTypeId())));
                        }));

        return authMethodUuids;
    }

    private CompletableFuture<IdentityProvider> encryptClientSecret(IdentityProvider identityProvider) {
        // An identity provider without an OIDC profile has no secret to encrypt.
        if (identityProvider.getIdpOidcProfile() == null) {
            return CompletableFuture.completedFuture(identityProvider);
        }

        String clientSecret = identityProvider.getIdpOidcProfile().getClientSecret();
        // Only an empty or null secret is left as is; StringUtils.isNotEmpty(" ") is true, so a
        // whitespace-only secret is still encrypted.
        if (StringUtils.isNotEmpty(clientSecret)) {
            return dataEncryptionService.encrypt(identityProvider.getTenantId(), clientSecret)
                    .thenApply(encryptedSecret -> {
                        identityProvider.getIdpOidcProfile().withClientSecret(encryptedSecret);
                        return identityProvider;
                    });
        }

        return CompletableFuture.completedFuture(identityProvider);
    }

    private IdentityProvider clearSensitiveFields(IdentityProvider identityProvider, boolean shouldClearSensitiveFields) {
        // Blanks the secret to "" rather than null, and only when an OIDC profile exists and the
        // flag is true. Otherwise the same instance is returned.
        if (identityProvider.getIdpOidcProfile() != null && shouldClearSensitiveFields) {
            return identityProvider
                    .withIdpOidcProfile(identityProvider.getIdpOidcProfile().withClientSecret(""));
        }
        return identityProvider;
    }

    private boolean isIdentityProviderExpired(IdentityProvider identityProvider) {
        // A null validUntilDate never expires. The comparison is strictly after the current UTC
        // time, so an identity provider is still active at exactly its validUntilDate.
        return identityProvider.getValidUntilDate() != null && LocalDateTime.now(Clock.systemUTC()).isAfter(identityProvider.getValidUntilDate());
    }

    private boolean isIdpNameRestricted(String idpName) {
        // Case-sensitive exact match against the fixed set.
        return RESTRICTED_IDP_NAMES.contains(idpName);
    }

    protected void validateIfExistsIdpForTenant(List<IdentityProvider> identityProviders, IdentityProvider identityProvider) {
        // Another record with a different id, the same tenant and the same type counts as a
        // duplicate. For example, adding a second LDAP identity provider to a tenant that already
        // has one throws. An identity provider with the same id is skipped.
        Optional<IdentityProvider> duplicateIdp = identityProviders.stream()
                .filter(idp -> !idp.getIdpId().equals(identityProvider.getIdpId()))
                .filter(idp -> idp.getTenantId().equals(identityProvider.getTenantId())
                        && identityProvider.getIdpType().equals(idp.getIdpType()))
                .findFirst();

        duplicateIdp.ifPresent(idp -> {
            throw new InvalidIdentityProviderException().withExistEmbeddedIdpByTenant();
        });
    }
}
