/*
 * Cache payload holding a tenant's active identity providers, serialized under the JSON name idps
 * and filled through a fluent setter that returns the same instance.
 */
package com.vmware.vidm.federation.idp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.cache.CachedObject;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;

import java.util.List;

public class ActiveIdentityProviders extends CachedObject {

    private List<IdentityProvider> identityProviders;

    @JsonProperty("idps")
    public List<IdentityProvider> getIdentityProviders() {
        return identityProviders;
    }

    public ActiveIdentityProviders withIdentityProviders(List<IdentityProvider> identityProviders) {
        this.identityProviders = identityProviders;
        return this;
    }
}
