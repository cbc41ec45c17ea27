/*
 * Gives an entity a nullable external id, with a chainable withExternalId that calls the setter
 * and returns this cast to T.
 */
package com.vmware.vidm.usergroup.model;

import jakarta.annotation.Nullable;

public interface ProvisionedEntity<T extends ProvisionedEntity> {

    @Nullable
    String getExternalId();

    void setExternalId(String externalId);

    default T withExternalId(String externalId) {
        setExternalId(externalId);
        return (T) this;
    }
}
