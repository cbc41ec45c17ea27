package com.vmware.vidm.federation.datastore.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Plain key/value metadata entry built from API input; it serializes to the same JSON as the stored
 * entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdentityProviderMetadataBo implements IdentityProviderMetadata {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    /**
     * No-arg constructor used by Jackson when deserializing.
     */
    public IdentityProviderMetadataBo() {
    }

    public IdentityProviderMetadataBo(String key, String value) {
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
