/*
 * Marks the property holding an entity's display name; it adds no state to Property, only its own
 * toString label.
 */
package com.vmware.vidm.audit.generation;

import jakarta.annotation.Nonnull;

import java.lang.reflect.Method;

/**
 *
 * Holder of object name accessor and field
 *
 */
public class ObjectNameProperty extends Property {

    public ObjectNameProperty(@Nonnull final Class<?> entity, @Nonnull final Field field, @Nonnull final Method accessor) {
        super(entity, field, accessor);
    }

    @Override
    public String toString() {

        return "ObjectNameProperty[Feild:" + getField() + "][Method:" + getAccessor() + "]";
    }
}
