/*
 * Describes an entity identifier: a required field, its accessor, a scope and flags for primary
 * key and case-insensitive matching. Values are read with the inherited getValue. Because the
 * constructor rejects a null field, getField is narrowed to non-null here.
 */
package com.vmware.vidm.audit.generation;

import com.vmware.vidm.audit.annotations.Identifier;

import jakarta.annotation.Nonnull;

import java.lang.reflect.Method;

/**
 *
 * Holder of object identifier accessor, field, scope and flags
 *
 */
public class IdentifierProperty extends Property {

    private final Identifier.Scope scope;
    private final boolean isPrimaryKey;
    private final boolean isCaseInsensitive;

    public IdentifierProperty(@Nonnull final Class<?> entity,
                              @Nonnull final Field field,
                              @Nonnull final Method accessor,
                              @Nonnull final Identifier.Scope scope,
                              @Nonnull final boolean isPrimaryKey,
                              @Nonnull final boolean isCaseInsensitive) {

        // checkNonNull runs inside the super call, so a null field throws FatalRuntimeException
        // before any state is stored.
        super(entity, checkNonNull(field, "Identifier field can not be null."), accessor);

        this.scope = scope;
        this.isPrimaryKey = isPrimaryKey;
        this.isCaseInsensitive = isCaseInsensitive;
    }

    @Nonnull
    public Identifier.Scope getScope() {

        return scope;
    }

    @Override
    @Nonnull
    public Field getField() {

        return super.getField();
    }

    public boolean isCaseInsensitive() {

        return isCaseInsensitive;
    }

    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    @Override
    public String toString() {

        // The text shows field, accessor and scope only; the two flags are left out.
        return "IdentifierProperty[Field:" + getField() + "][Method:" + getAccessor() + "][Scope:" + scope + "]";
    }
}
