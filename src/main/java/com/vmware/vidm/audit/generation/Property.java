/*
 * Binds an entity class to a reflective accessor and an optional Field descriptor, and reads
 * values by invoking that accessor on an instance. Subclasses add flags, scope or marker values.
 * Equality and hashing use only the entity class and field, never the accessor. Because Field
 * compares names only, two properties on one entity with the same field name are equal. getValue
 * turns reflection failures into FatalRuntimeException; getValueSilently returns null instead.
 */
package com.vmware.vidm.audit.generation;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Holder of object fields and accessors with one entity
 *
 */
public class Property {

    private final static Logger log = LoggerFactory.getLogger(Property.class);

    private final Class<?> entity;
    private final Field field;
    private final Method accessor;

    public Property(@Nonnull final Class<?> entity, @Nullable final Field field, @Nonnull final Method accessor) {

        this.entity = entity;
        this.field = field;
        this.accessor = accessor;

        // A void accessor could give no value, so it is rejected when the property is built.
        if (void.class.equals(accessor.getReturnType()))
            throw new FatalRuntimeException("Accessor for property returns void - " + this);
    }

    @Nonnull
    public Class<?> getEntity() {

        return entity;
    }

    @Nonnull
    public Method getAccessor() {

        return accessor;
    }

    @Nullable
    public Field getField() {

        return field;
    }

    @Override
    public int hashCode() {

        return Objects.hash(entity, field);
    }

    @Override
    public boolean equals(Object obj) {

        // isInstance lets a subclass instance equal a plain Property with the same entity and
        // field.
        if (Property.class.isInstance(obj)) {
            return Objects.equals(((Property) obj).entity, entity)
                    && Objects.equals(((Property) obj).field, field);
        }

        return false;
    }

    @Override
    public String toString() {

        return "Property[Feild:" + field + "][Method:" + accessor + "]";
    }

    @Nullable
    public <T> T getValue(Object object) throws RuntimeException {

        try {
            // The accessor is invoked with no arguments; the cast is unchecked, so a wrong T fails
            // with ClassCastException at the caller.
            return (T) getAccessor().invoke(object);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new FatalRuntimeException("Failed to get value of property [Object: " + object + "] -> " + this);
        }
    }

    @Nullable
    public <T> T getValueSilently(Object object) {

        try {
            // Catches any exception, including the FatalRuntimeException from getValue, and logs
            // it only at trace level.
            return getValue(object);
        }
        catch (Exception e) {
            if (log.isTraceEnabled())
                log.trace("Failed to get property : " + e, e);
            return null;
        }
    }

    protected static final <T> T checkNonNull(T object, String message) {

        if (object == null)
            throw new FatalRuntimeException(message);
        return object;
    }

    /**
     * Simple inner class to hold the type info about an object property field
     */
    public static class Field {
        private final String name;
        private final Class<?> type;

        public Field(String name, Class<?> type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        @Override
        public int hashCode() {
            // Hashes the class name, '#' and the field name, matching equals, which compares the
            // name alone and ignores the type.
            return new StringBuilder(getClass().getName()).append('#').append(name).toString().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Field) {
                return Objects.equals(name, ((Field) obj).name);
            }

            return false;
        }

        @Override
        public String toString() {
            return "Field[Name: " + name + ",Type:" + type + "]";
        }
    }
}
