/*
 * Describes an entity tied to a directory, known by an internal number and a nullable UUID, with a
 * domain and a flag telling whether that domain was defaulted. Because it extends the tenant
 * contract, a tenant id and withTenantId come with it.
 */
package com.vmware.vidm.usergroup.model;

import jakarta.annotation.Nullable;

import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DirectoryEntity<T extends DirectoryEntity<T>> extends TenantEntity<T> {

    Integer getDirectoryInternalId();

    void setDirectoryInternalId(Integer directoryInternalId);

    @Nullable
    UUID getDirectoryId();

    void setDirectoryId(UUID directoryId);

    String getDomain();

    void setDomain(@Nullable String getDomain);

    boolean isDomainDefaulted();

    void setDomainDefaulted(boolean isDomainDefaulted);

    /**
     * Each with-method calls the matching setter and returns this cast to T unchecked, which gives
     * the right type only when an implementing class names itself as T.
     */
    default T withDirectoryInternalId(Integer directoryInternalId) {
        setDirectoryInternalId(directoryInternalId);
        return (T) this;
    }

    default T withDirectoryId(UUID directoryId) {
        setDirectoryId(directoryId);
        return (T) this;
    }

    default T withDomain(String domain) {
        setDomain(domain);
        return (T) this;
    }

    default T withDomainDefaulted(boolean isDomainDefaulted) {
        setDomainDefaulted(isDomainDefaulted);
        return (T) this;
    }
}
