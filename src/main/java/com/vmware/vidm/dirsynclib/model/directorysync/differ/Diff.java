package com.vmware.vidm.dirsynclib.model.directorysync.differ;

/**
 * A data model class to represent the differences between LDAP objects encountered during Directory Sync.
 * @param <T> It can be a LDAP directory user or a group.
 */
public final class Diff<T> {

    public enum Type {
        DELETE,
        UPDATE,
        CREATE,
    }

    /**
     * elementLhs is the value returned by getElement. elementRhs is null when the two-argument
     * constructor is used.
     */
    private final T elementLhs;
    private final Type type;
    private final T elementRhs;

    public Diff(Type type, T elementLhs) {
        this.type = type;
        this.elementLhs = elementLhs;
        this.elementRhs  = null;
    }

    public Diff(Type type, T elementLhs, T elementRhs) {
        this.type = type;
        this.elementLhs = elementLhs;
        this.elementRhs = elementRhs;
    }

    public T getElement() {
        return elementLhs;
    }

    public Type getType() {
        return type;
    }

    public T getElementRhs() {
        return elementRhs;
    }
}
