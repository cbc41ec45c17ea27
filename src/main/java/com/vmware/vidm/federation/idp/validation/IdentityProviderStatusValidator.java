package com.vmware.vidm.federation.idp.validation;

import com.vmware.vidm.federation.authenticator.saml.IdPMetaDataManager;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.oidc.OidcConfigurationService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Class for checking connection health of IDP configuration.
 * Check for verifying configuration will just check if the IDP has associated directories.
 */
@Component
public class IdentityProviderStatusValidator {

    private static final Logger log = LoggerFactory.getLogger(IdentityProviderStatusValidator.class);
    private final OidcConfigurationService oidcConfigurationService;
    private final IdPMetaDataManager idPMetaDataManager;
    private final LdapDirectoryConfigServiceImpl ldapDirectoryConfigService;

    @Autowired
    public IdentityProviderStatusValidator(final OidcConfigurationService oidcConfigurationService,
                                           final IdPMetaDataManager idPMetaDataManager,
                                           final LdapDirectoryConfigServiceImpl ldapDirectoryConfigService) {
        this.oidcConfigurationService = oidcConfigurationService;
        this.idPMetaDataManager = idPMetaDataManager;
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
    }


    /**
     * Check if the IdentityProvider is configured properly.
     *
     * @return True if IdentityProvider has directoryIds.
     */
    public boolean isConfigured(IdentityProvider identityProvider) {
        // Checks directory association only and makes no network call.
        return checkIfIdpIsAssociateWithDirectory(identityProvider);
    }

    /**
     * Validate if connection to IdentityProvider is healthy.
     *
     * @return True if connection is healthy
     */
    public boolean isConnectionHealthy(IdentityProvider identityProvider) {
        // Types are checked in the order SAML, OIDC, LDAP. Any other type, including a null type,
        // is reported as unhealthy.
        if (IdpType.SAML.equals(identityProvider.getIdpType())) {
            return checkSamlMetadataUrl(identityProvider);
        }
        if (IdpType.OIDC.equals(identityProvider.getIdpType())) {
            return checkOidcConfigurationUrl(identityProvider);
        }
        if (IdpType.LDAP.equals(identityProvider.getIdpType())) {
            return checkActiveDirectoryConnectivity(identityProvider);
        }

        return false;
    }

    /**
     * Fetches the SAML IDP metadata from its URL and checks if it's reachable.
     *
     * @return True if the SAML IDP metadata was fetched successfully.
     */
    private boolean checkSamlMetadataUrl(IdentityProvider identityProvider) {
        log.info("Checking if SAML metadata URL is reachable for IdP with idpId {}",
                 identityProvider.getIdpId());

        try {
            // Without a metadata URL there is nothing to fetch, so the provider is reported
            // unhealthy even if metadata is stored inline.
            if (identityProvider.getIdpSamlProfile() == null
                || identityProvider.getIdpSamlProfile().getSamlMetadataUrl() == null) {
                return false;
            }

            // join blocks the calling thread until the fetch ends. exceptionally turns any failure
            // of the future into false, so the catch only sees exceptions thrown before the future
            // exists.
            return idPMetaDataManager.fetchSamlMetadata(identityProvider)
                    .thenApply(samlMetadata -> true)
                    .exceptionally(error -> false)
                    .join();
        } catch (Exception e) {
            log.error("Unexpected error when fetch SAML metadata", e);
            return false;
        }
    }

    /**
     * Fetches the OIDC openid configuration and checks if it's reachable.
     *
     * @return - True if the configuration was successfully retrieved.
     */
    private boolean checkOidcConfigurationUrl(IdentityProvider identityProvider) {
        log.info("Checking if OIDC configuration URL is reachable for IdP with idpId {}",
                 identityProvider.getIdpId());

        try {
            // Same pattern as the SAML check: a failed future becomes false, and the catch handles
            // only exceptions thrown synchronously.
            return oidcConfigurationService.fetchOidcConfiguration(identityProvider)
                    .thenApply(oidcConfiguration -> true)
                    .exceptionally(error -> false)
                    .join();
        } catch (Exception e) {
            log.error("Unexpected error when fetch OIDC configuration", e);
            return false;
        }

    }

    /**
     * Check the AD connectivity for embedded IDP.
     *
     * @param identityProvider - the embedded identity provider to be checked.
     * @return True if there is connectivity to AD
     */
    private boolean checkActiveDirectoryConnectivity(IdentityProvider identityProvider) {

        log.info("Checking if there is connectivity to AD for EMBEDDED IdP with idpId {}",
            identityProvider.getIdpId());

        try {
            // Any exception from the connectivity check means unhealthy instead of propagating.
            return ldapDirectoryConfigService.checkConnectivityToActiveDirectory(identityProvider);
        } catch (Exception e) {
            // SLF4J fills the single placeholder with the id and logs the trailing exception with
            // its stack trace.
            log.error("The connection to AD failed for IdP with id {}. The error is: ",
                            identityProvider.getIdpId(), e);
            return false;
        }
    }

    /**
     * Check if the IdentityProvider has associated directories.
     *
     * @return True if IdentityProvider has directoryIds.
     */
    private boolean checkIfIdpIsAssociateWithDirectory(IdentityProvider identityProvider) {
        // A null or empty directory id collection yields false.
        return !(CollectionUtils.isEmpty(identityProvider.getDirectoryIds()));
    }
}
