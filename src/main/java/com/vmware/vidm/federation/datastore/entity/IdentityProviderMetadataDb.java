package com.vmware.vidm.federation.datastore.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.federation.datastore.model.IdentityProviderMetadata;

/**
 * One key/value metadata entry of an identity provider, as read back from the provider's JSON
 * metadata column.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdentityProviderMetadataDb implements IdentityProviderMetadata {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    /**
     * No-arg constructor used by Jackson when deserializing.
     */
    public IdentityProviderMetadataDb() {
    }

    public IdentityProviderMetadataDb(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }
}
