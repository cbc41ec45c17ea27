package com.vmware.vidm.common.reminders;

import java.time.Clock;
import java.time.LocalDateTime;

/**
 * Information on a model object used to bring it more in sync with the use of {@link LocalDateTime}.
 * Model's implementing this class should correspond to the {@link LocalDateTime} approach of
 * {@link Clock#systemUTC}
 */
public interface Versioned<T> {

    Long getVersion();

    void setVersion(Long version);

    LocalDateTime getCreatedDate();

    void setCreatedDate(LocalDateTime createdDate);

    LocalDateTime getModifiedDate();

    void setModifiedDate(LocalDateTime modifiedDate);

    /**
     * Initializes {@link #getCreatedDate} and {@link #getModifiedDate} with time obtained by
     * {@link java.time.LocalDateTime#now(java.time.Clock)} using {@link Clock#systemUTC()}.
     * @return Same object for fluent-api like method call chaining.
     */
    default T withCreatedDateAndModifiedDate() {
        // Both fields take a single reading, so a new object starts with equal created and
        // modified dates. Two separate now() calls could differ.
        LocalDateTime currentTime = LocalDateTime.now(Clock.systemUTC());
        setCreatedDate(currentTime);
        setModifiedDate(currentTime);

        // Unchecked cast. It is correct only when the implementing class declares itself as T.
        // Otherwise a ClassCastException appears where the caller assigns the result.
        return (T) this;
    }

    /**
     * Initializes {@link #getModifiedDate()} with time obtained by
     * {@link java.time.LocalDateTime#now(java.time.Clock)} using {@link Clock#systemUTC()}.
     * @return Same object for fluent-api like method call chaining.
     */
    default T withModifiedDate() {
        LocalDateTime currentTime = LocalDateTime.now(Clock.systemUTC());
        setModifiedDate(currentTime);

        return (T) this;
    }

    default T withVersion(Long version) {
        setVersion(version);

        return (T) this;
    }

}
