package com.vmware.vidm.federation.datastore;

import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderStatus;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpEmbeddedProfile;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;
import com.vmware.vidm.federation.datastore.model.SamlIdentityInfo;
import com.vmware.vidm.federation.datastore.model.SamlSloConfiguration;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Store of the tenants' identity providers. The builder methods return new, unsaved objects of the
 * types the store persists.
 */
public interface IdentityProviderDataService {

    IdentityProvider anIdentityprovider();

    IdpSamlProfile anIdpSamlProfile();

    IdpOidcProfile anIdpOidcProfile();

    IdpEmbeddedProfile anIdpEmbeddedProfile();

    SamlIdentityInfo asamlIdentityInfo();

    IdpAuthType anIdpAuthType();

    SamlSloConfiguration asamlSloConfiguration();

    IdentityProviderStatus anIdentityProviderStatus();

    /**
     * Empty when the provider does not exist or belongs to another tenant.
     */
    CompletableFuture<Optional<IdentityProvider>> get(String tenantId, UUID idpId);

    CompletableFuture<List<IdentityProvider>> getAllIdentityProviders(String tenantId);

    /**
     * Fails with IdentityProviderAlreadyExistsException when the idpId already exists for the tenant.
     */
    CompletableFuture<IdentityProvider> add(IdentityProvider identityProvider);

    /**
     * Fails with IdentityProviderNotFoundException when the provider does not exist.
     */
    CompletableFuture<IdentityProvider> update(IdentityProvider identityProvider);

    /**
     * One zero-based page of all providers, across tenants, with their status loaded.
     */
    CompletableFuture<List<IdentityProvider>> getAllWithIdentityProviderStatus(int pageNumber, int pageSize);

    /**
     * Fails with IdentityProviderNotFoundException when the provider does not exist.
     */
    CompletableFuture<Void> delete(IdentityProvider identityProvider);
}
