/*
 * Holds the required field and accessor of an entity's organization identifier, plus a flag saying
 * whether that identifier may be null. The constructor rejects a null field, so getField can
 * promise non-null.
 */
package com.vmware.vidm.audit.generation;

import jakarta.annotation.Nonnull;

import java.lang.reflect.Method;

/**
 *
 * Holder of audited object organization identifier field and accessor
 *
 */
public class OrganizationIdProperty extends Property {

    private final boolean isNullable;

    public OrganizationIdProperty(@Nonnull final Class<?> entity,
                                  @Nonnull final Field field,
                                  @Nonnull final Method accessor,
                                  boolean isNullable) {

        // A null field throws FatalRuntimeException inside the super call, before the superclass
        // stores anything.
        super(entity, checkNonNull(field, "PropertyPointer field can not be null."), accessor);
        this.isNullable = isNullable;
    }

    public boolean isNullable() {
        return isNullable;
    }

    @Nonnull
    @Override
    public Field getField() {

        return super.getField();
    }

    @Override
    public String toString() {

        return "OrganizationIdProperty[Field:" + getField() + "][Method:" + getAccessor() + "][IsNullable:" + isNullable + "]";
    }
}
