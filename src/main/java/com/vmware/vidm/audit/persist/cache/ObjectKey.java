package com.vmware.vidm.audit.persist.cache;

import java.io.Serializable;
import java.util.Objects;

/**
 * {@link ObjectKey} is the key of an {@link ObjectValue} in {@link ObjectValueCache}: the class of the domain
 * object and its id. Two keys are equal when both the class and the id are equal.<br>
 * <br>
 * This class is Immutable.
 */
public class ObjectKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Class<?> clazz;
    private final Serializable id;

    public ObjectKey(Class<?> clazz, Serializable id) {
        this.clazz = clazz;
        this.id = id;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public Serializable getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(clazz, id);
    }

    @Override
    public boolean equals(Object obj) {
        if (ObjectKey.class.isInstance(obj)) {
            return Objects.equals(clazz, ((ObjectKey) obj).clazz) && Objects.equals(id, ((ObjectKey) obj).id);
        }
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder(ObjectKey.class.getSimpleName()).append("[class:")
                .append(clazz == null ? null : clazz.getSimpleName()).append(", id:").append(id).append("]").toString();
    }
}
