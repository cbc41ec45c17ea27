/*
 * Models one serializable key/value pair of identity provider metadata, with chaining setters that
 * return this.
 */
package com.vmware.vidm.federation.datastore.model;

import java.io.Serializable;

/**
 * The interface is Serializable, so implementing classes must keep serializable fields for that to
 * work.
 */
public interface IdentityProviderMetadata extends Serializable{

    String getKey();
    void setKey(String key);

    String getValue();
    void setValue(String value);

    default IdentityProviderMetadata withKey(String key) {
        setKey(key);
        return this;
    }

    default IdentityProviderMetadata withValue(String value) {
        setValue(value);
        return this;
    }
}
