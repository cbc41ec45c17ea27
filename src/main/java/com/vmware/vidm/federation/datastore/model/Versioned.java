/*
 * Declares accessors for a version number and for created and modified timestamps. Default
 * with-methods set these values and return the object cast to T for chaining.
 */
package com.vmware.vidm.federation.datastore.model;

import java.time.Clock;
import java.time.LocalDateTime;

public interface Versioned<T> {

    Long getVersion();

    void setVersion(Long version);

    LocalDateTime getCreatedDate();

    void setCreatedDate(LocalDateTime createdDate);

    public LocalDateTime getModifiedDate();

    void setModifiedDate(LocalDateTime modifiedDate);

    /**
     * A single UTC reading feeds both setters, so the created and modified dates are equal. The
     * cast to T is unchecked, so an implementer whose T is not its own type gets a
     * ClassCastException at the call site, not here.
     */
    public default T withCreatedDate(){
        LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
        setCreatedDate(now);
        setModifiedDate(now);
        return (T) this;
    }

    public default T withCreatedDate(LocalDateTime createdDate){
        setCreatedDate(createdDate);
        return (T) this;
    }

    public default T withModifiedDate(){
        setModifiedDate(LocalDateTime.now(Clock.systemUTC()));
        return (T) this;
    }

    public default T withVersion(Long version) {
        setVersion(version);
        return (T) this;
    }
}
