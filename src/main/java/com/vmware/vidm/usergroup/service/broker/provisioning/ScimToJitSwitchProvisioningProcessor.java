/*
 * Switches a broker directory from SCIM to JIT provisioning and reports the result. validate
 * checks the request: it looks up the stored identity provider to decide whether SAML or OIDC JIT
 * attributes are required, then checks that any pre-provisioned groups name domains the directory
 * already has. performSwitch runs an asynchronous chain on the injected executor: it sets the JIT
 * directory properties, updates the directory, then updates the identity provider. Each completed
 * step is recorded in the shared operation tracker. patchIdentityProviderAttributes copies the
 * JIT-related profile fields onto the stored provider and turns JIT on.
 */
package com.vmware.vidm.usergroup.service.broker.provisioning;

import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.idp.InvalidIdentityProviderException;
import com.vmware.vidm.usergroup.datastore.DirectorySwitchProvisioningDataService;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningOperationTracker;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningResponse;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerIdentityProviderTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.OidcProfileTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.SamlProfileTO;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.PreProvisionedGroups;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainNotFoundOnDirectoryException;
import com.vmware.vidm.usergroup.service.DirectoryService;
import com.vmware.vidm.usergroup.service.SyncClientConfigurationService;
import com.vmware.vidm.usergroup.transformers.BrokerDirectorySwitchProvisioningTransformer;
import com.vmware.vidm.usergroup.transformers.DirectoryTransformer;
import com.vmware.vidm.usergroup.transformers.OAuth2ClientTransformer;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring component whose constructor passes the shared collaborators to the base class, which
 * supplies executor, updateIdentityProvider, getIdentityProviderOrThrow and the
 * switch-provisioning transformer used below.
 */
@Component
public class ScimToJitSwitchProvisioningProcessor extends AbstractBrokerDirectorySwitchProvisioningProcessor {

    private static final Logger log =
            LoggerFactory.getLogger(ScimToJitSwitchProvisioningProcessor.class);

    /**
     * Used only by performSwitch to persist the directory after the JIT properties are applied.
     */
    private final DirectoryService directoryService;
    private final DirectoryTransformer directoryTransformer;

    @Autowired
    public ScimToJitSwitchProvisioningProcessor(
            final SyncClientConfigurationService syncClientConfigurationService,
            final OAuth2ClientService oAuth2ClientService,
            final DirectoryService directoryService,
            final IdentityProviderService identityProviderService,
            final DirectoryTransformer directoryTransformer,
            final BrokerDirectorySwitchProvisioningTransformer directorySwitchProvisioningTransformer,
            final MessageSource messageSource,
            @Qualifier("businessOperationsExecutorFederation")
            ContextPassingExecutor executor,
            final OAuth2ClientTransformer oAuth2ClientTransformer,
            final DirectorySwitchProvisioningDataService directorySwitchProvisioningDataService,
            final EntityFactory entityFactory) {
        super(syncClientConfigurationService, oAuth2ClientService, identityProviderService,
                directorySwitchProvisioningTransformer, messageSource, executor, oAuth2ClientTransformer,
                directorySwitchProvisioningDataService, entityFactory);
        this.directoryService = directoryService;
        this.directoryTransformer = directoryTransformer;
    }

    /**
     * Runs the switch as a chain of futures and blocks on join, so a failure in any stage reaches
     * the caller wrapped in a CompletionException. Each later stage starts only after the earlier
     * one succeeds, so the tracker holds only the steps that actually ran.
     */
    @Override
    public BrokerDirectorySwitchProvisioningResponse performSwitch(
            final BrokerDirectorySwitchProvisioningRequest request,
            final BrokerDirectory brokerDirectory,
            final BrokerDirectorySwitchProvisioningOperationTracker tracker) {
        String tenantId = request.getTenantId();
        UUID directoryId = brokerDirectory.getDirectory().getId();

        log.info("Start switching provisioning from SCIM to JIT for directory id {} and tenant {}",
                directoryId, tenantId);

        // The transformer applies the target provisioning type and the requested pre-provisioning
        // groups to the existing directory, and runs on the executor rather than the calling
        // thread.
        return CompletableFuture.supplyAsync(() -> directoryTransformer.setRequiredJitDirectoryProperties(
                request.getTargetProvisioningType(), request.getJitPreProvisioningGroups(), brokerDirectory), executor)
                .thenCompose(directoryForUpdate -> {
                    // The directory is recorded as prepared for update before
                    // directoryService.update is called, so it is tracked even if that update then
                    // fails.
                    tracker.withUpdatedDirectory(directoryForUpdate.getDirectory());
                    // A null sync client configuration is passed as an empty Optional rather than
                    // null.
                    return directoryService.update(directoryForUpdate.getDirectory(), Optional.ofNullable(brokerDirectory.getSyncClientConfiguration()), true);
                })
                .thenComposeAsync(directory -> updateIdentityProvider(tenantId, directoryId, request.getIdentityProvider()), executor)
                .thenApply(identityProvider -> {
                    // Records the updated provider's properties, and the response then carries its
                    // idp id.
                    tracker.withUpdatedIdentityProviders(
                            List.of(directorySwitchProvisioningTransformer.toIdentityProviderProperties(identityProvider)));
                    return directorySwitchProvisioningTransformer.transformToDirectorySwitchProvisioningResponseForJit(
                            brokerDirectory, request.getTargetProvisioningType(), identityProvider.getIdpId());
                }).join();
    }

    /**
     * The stored provider's type decides which profile in the request must carry JIT attributes,
     * so a SAML profile sent for an OIDC provider is not checked. Providers that are neither OIDC
     * nor SAML skip the attribute checks. join makes any thrown validation exception surface
     * before the domain check runs.
     */
    @Override
    public void validate(final BrokerDirectorySwitchProvisioningRequest request,
                         final BrokerDirectory brokerDirectory) {
        // The request's identity provider must be non-null, because its idp id is read directly.
        getIdentityProviderOrThrow(request.getTenantId(), brokerDirectory.getDirectory().getId(), request.getIdentityProvider().getIdpId())
                .thenAccept((fetchedIdentityProvider) -> {
                    BrokerIdentityProviderTO identityProviderTO = request.getIdentityProvider();
                    // JIT required attributes are validated for OIDC and SAML identity providers
                    if (IdpType.OIDC.equals(fetchedIdentityProvider.getIdpType())) {
                        validateOidcJitRequiredAttributes(identityProviderTO.getOidcProfile());
                    }
                    if (IdpType.SAML.equals(fetchedIdentityProvider.getIdpType())) {
                        validateSamlJitRequiredAttributes(identityProviderTO.getSamlProfile());
                    }
                }).join();
        /*
         * Check if passed domain to pre provisioning groups belong to provisioned domains in the directory.
         * */
        validatePreProvisionedGroupsDomain(request, brokerDirectory);
    }

    /**
     * Only the profile that matches the stored provider's type is applied, and a null profile in
     * the patch leaves that profile untouched. The provider is returned with JIT enabled whatever
     * its type.
     */
    @Override
    public IdentityProvider patchIdentityProviderAttributes(IdentityProvider currentIdp,
                                                            BrokerIdentityProviderTO patchingIdentityProvider) {
        SamlProfileTO samlProfileTO = patchingIdentityProvider.getSamlProfile();

        if (samlProfileTO != null && IdpType.SAML.equals(currentIdp.getIdpType())) {
            // The SAML JIT group attribute name is overwritten unconditionally, even with null,
            // while the two mappings below change only when supplied.
            currentIdp.getIdpSamlProfile().withJitGroupMembershipAttrName(samlProfileTO.getJitGroupMembershipAttrName());

            if (samlProfileTO.getSamlIdentityUserAttributeMapping() != null) {
                currentIdp.getIdpSamlProfile()
                .withSamlIdentityInfo(toSamlIdentityInfo(samlProfileTO.getSamlIdentityUserAttributeMapping()));
            }

            // An empty name-ID mapping counts as absent and keeps the stored mapping.
            if (MapUtils.isNotEmpty(samlProfileTO.getSamlNameIdUserAttributeMapping())) {
                currentIdp.getIdpSamlProfile()
                        .withSamlNameIdUserAttributeMapping(samlProfileTO.getSamlNameIdUserAttributeMapping());
            }
        }

        OidcProfileTO oidcProfileTO = patchingIdentityProvider.getOidcProfile();

        if (oidcProfileTO != null && IdpType.OIDC.equals(currentIdp.getIdpType())) {
            // The OIDC user attribute mapping is replaced as a whole, and the identifier
            // attributes below change only when they are non-empty.
            currentIdp.getIdpOidcProfile().withOidcUserAttributeMapping(oidcProfileTO.getOidcUserAttributeMapping());

            if (StringUtils.isNotEmpty(oidcProfileTO.getInternalUserIdentifierAttribute())) {
                currentIdp.getIdpOidcProfile()
                        .withInternalUserIdentifierAttribute(oidcProfileTO.getInternalUserIdentifierAttribute());
            }

            if (StringUtils.isNotEmpty(oidcProfileTO.getOpenIdUserIdentifierAttribute())) {
                currentIdp.getIdpOidcProfile()
                        .withOpenIdUserIdentifierAttribute(oidcProfileTO.getOpenIdUserIdentifierAttribute());
            }
        }

        return currentIdp.withJitEnabled(true);
    }

    /**
     * The check runs only when groups are present, the enabled flag is exactly TRUE (null counts
     * as disabled) and the group list is non-empty. Domain names are compared case-insensitively.
     * For example, with directory domains {"Example.com"}, a group with domain "example.com"
     * passes. A group with "other.com" raises the exception naming "other.com", and only the first
     * such group is reported.
     */
    private void validatePreProvisionedGroupsDomain(final BrokerDirectorySwitchProvisioningRequest request,
                                                    final BrokerDirectory brokerDirectory){
        if ((request.getJitPreProvisioningGroups() != null)
                && Boolean.TRUE.equals(request.getJitPreProvisioningGroups().getPreProvisionedGroupsEnabled())
                && !CollectionUtils.isEmpty(request.getJitPreProvisioningGroups().getPreProvisionedGroups())) {

            // The set removes duplicate names, but each group still scans it linearly because the
            // match ignores case.
            Set<String> directoryDomains =
                    brokerDirectory.getDirectory().getDomains().stream().map(Domain::getName).collect(Collectors.toSet());

            final Optional<PreProvisionedGroups> invalidDomain = request.getJitPreProvisioningGroups().getPreProvisionedGroups()
                    .stream()
                    .filter(ppg -> directoryDomains.stream().noneMatch(domain -> domain.equalsIgnoreCase(ppg.getDomain())))
                    .findFirst();

            if (invalidDomain.isPresent()) {
                throw DomainNotFoundOnDirectoryException.withMissingDomain(invalidDomain.get().getDomain());
            }
        }
    }

    /**
     * A missing profile and a missing or empty group attribute name raise different exceptions, so
     * the caller can tell which is absent.
     */
    private void validateSamlJitRequiredAttributes(final SamlProfileTO samlProfileTO){
        if (samlProfileTO == null) {
            throw new InvalidIdentityProviderException().withSamlProfile();
        } else if (StringUtils.isEmpty(samlProfileTO.getJitGroupMembershipAttrName())) {
            // For JIT provisioning it's mandatory to have jitGrpMbrshpAttrName, which provides identity provider
            // information for extracting jitUserGroups from a SAML assertion
            throw new InvalidIdentityProviderException().withMissingSamlJitGroupAttributeName();
        }
    }

    private void validateOidcJitRequiredAttributes(final OidcProfileTO oidcProfileTO){
        if (oidcProfileTO == null) {
            throw new InvalidIdentityProviderException().withOidcProfile();
        }
        final Map<String, String> oidcUserAttributeMapping = oidcProfileTO.getOidcUserAttributeMapping();
        // The mapping must hold a non-null value under the key "groups"; a key that is present
        // with a null value fails the same way as a missing key.
        if (oidcUserAttributeMapping == null || oidcUserAttributeMapping.get("groups") == null) {
            throw new InvalidIdentityProviderException().withMissingOidcGroupAttributeMappingJit();
        }
    }
}
