/*
 * Gives an entity a nullable UUID id, with a chainable withId that calls setId and returns this
 * cast to T.
 */
package com.vmware.vidm.usergroup.model;

import jakarta.annotation.Nullable;

import java.util.UUID;

public interface Identifiable<T extends Identifiable> {

    @Nullable
    UUID getId();

    void setId(UUID id);

    default T withId(UUID id) {
        setId(id);
        return (T) this;
    }
}
