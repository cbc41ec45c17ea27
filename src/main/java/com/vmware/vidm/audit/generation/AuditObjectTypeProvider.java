package com.vmware.vidm.audit.generation;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

/**
 *
 * Object type provider
 *
 * */
public interface AuditObjectTypeProvider {

    /**
     * Return object type for given class
     *
     * @param clazz class
     * @return object type or null
     */
    @Nullable
    String getObjectType(@Nonnull final Class<?> clazz);
}
