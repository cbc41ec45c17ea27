/*
 * Cache entry that IdPMetaDataManager stores under a key derived from the metadata URL. It holds
 * one fetched IdP metadata document, and the no-argument constructor leaves the XML null.
 */
package com.vmware.vidm.federation.authenticator.saml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.vmware.vidm.cache.CachedObject;

public class CachedIdpMetadata extends CachedObject {

    /**
     * Serialized and deserialized as the raw idp metadata String.
     */
    private String metadata;

    public CachedIdpMetadata() {
    }

    @JsonCreator
    public CachedIdpMetadata(final String metadata){
        this.metadata = metadata;
    }

    @JsonValue
    public String getMetadata() {
        return metadata;
    }
}
