/*
 * Completes the WS1 Support identity providers in a list before they are returned. For each
 * provider the helper marks as WS1 Support, it fetches the global WS1 Support configuration and
 * builds the OIDC configuration URL from its base URL. It then has the OIDC configuration service
 * refresh the provider's profile. Other providers pass through unchanged, and a WS1 Support
 * provider whose configuration is missing is dropped from the result.
 */
package com.vmware.vidm.federation.idp;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.cds.GlobalConfigProvider;
import com.vmware.vidm.federation.cds.media.Ws1SupportConfigurationMedia;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.oidc.OidcConfigurationService;
import com.vmware.vidm.federation.utils.oidc.ProvisionedOidcIdentityProviderHelper;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Ws1SupportConfigurationServiceImpl implements Ws1SupportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(Ws1SupportConfigurationServiceImpl.class);

    private final GlobalConfigProvider globalConfigProvider;
    private final OidcConfigurationService oidcConfigurationService;
    private final ProvisionedOidcIdentityProviderHelper provisionedOidcIdentityProviderHelper;

    @Autowired
    public Ws1SupportConfigurationServiceImpl(GlobalConfigProvider globalConfigProvider,
                                              OidcConfigurationService oidcConfigurationService,
                                              ProvisionedOidcIdentityProviderHelper provisionedOidcIdentityProviderHelper) {
        this.globalConfigProvider = globalConfigProvider;
        this.oidcConfigurationService = oidcConfigurationService;
        this.provisionedOidcIdentityProviderHelper = provisionedOidcIdentityProviderHelper;
    }

    @Override
    public CompletableFuture<List<IdentityProvider>> populateWs1SupportIdentityProvidersDetails(List<IdentityProvider> identityProviders) {
        // One future per provider is built, combined by CompletableFutures.allOf into a single
        // future of a list, and then stripped of nulls.
        return CompletableFutures.allOf(
                identityProviders.stream().map(identityProvider ->
                    provisionedOidcIdentityProviderHelper.isWs1SupportIdentityProvider(identityProvider) ?
                            populateWs1SupportIdentityProviderDetails(identityProvider) :
                            CompletableFuture.completedFuture(identityProvider)
                ).toList()
        ).thenApply(populatedIdps -> populatedIdps.stream().filter(Objects::nonNull).toList());
    }

    private CompletableFuture<IdentityProvider> populateWs1SupportIdentityProviderDetails(IdentityProvider identityProvider) {
        // The global configuration is fetched once for each WS1 Support provider, not once per
        // call.
        return globalConfigProvider.getWs1SupportConfiguration()
                .thenApply(ws1SupportConfigurationMediaOpt -> ws1SupportConfigurationMediaOpt
                        .filter(ws1SupportConfigurationMedia -> StringUtils.isNotBlank(ws1SupportConfigurationMedia.getBaseUrl()))
                )
                .thenCompose(ws1SupportConfigurationOpt -> {
                    // An absent configuration and one with a blank base URL both end here, because
                    // the filter above empties the Optional.
                    if (ws1SupportConfigurationOpt.isEmpty()) {
                        log.warn("Failed to fetch WS1 Support configuration. The identity provider will be filtered out");
                        return CompletableFuture.completedFuture(null);
                    } else {
                        // The URL must be set before the profile refresh, because
                        // updateIdPOidcProfileConfiguration works on the same provider object.
                        populateWs1SupportConfigurationUrl(identityProvider, ws1SupportConfigurationOpt.get());

                        return oidcConfigurationService.updateIdPOidcProfileConfiguration(identityProvider);
                    }
                });
    }

    private void populateWs1SupportConfigurationUrl(IdentityProvider identityProvider,
                                                    Ws1SupportConfigurationMedia ws1SupportConfigurationMedia) {
        // Plain concatenation with no separator added: base URL B and path P give B immediately
        // followed by P, so any slash must already be in B or P.
        identityProvider.getIdpOidcProfile()
                .withConfigurationUrl(ws1SupportConfigurationMedia.getBaseUrl() +
                        ServiceConstants.WS1_SUPPORT_WELL_KNOWN_CONFIGURATION_PATH.getPath()
                );
    }
}
