/*
 * Models a provisioned OIDC identity provider as a Jackson-bound media type with unknown input
 * properties ignored. It adds no fields of its own, only a fixed media-type string and a
 * convenience constructor that fixes the provider type to OIDC and starts with no id.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.UUID;

/**
 * Represents a provisioned OIDC IdentityProvider.
 *
 */
@Schema(description = "Represents a Provisioned OIDC IdentityProvider.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProvisionedOidcIdentityProviderMedia extends OidcIdentityProviderMedia {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.provisioned.oidcidentityprovider+json";

    /**
     * A typed null passed as the id, so every instance built by the two-argument constructor
     * starts without an identifier.
     */
    private static final UUID IDP_ID_NULL = null;

    public ProvisionedOidcIdentityProviderMedia() {
        super();
    }

    @SuppressWarnings("SameParameterValue")
    public ProvisionedOidcIdentityProviderMedia(String idpName,
                                                List<IdPAuthTypeTO> authTypeList) {
        super(IDP_ID_NULL, idpName, IdPTypeTO.OIDC, authTypeList );
    }
}
