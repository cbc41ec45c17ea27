/*
 * Base for objects in canonical form: the attribute map from AttributeObject plus an external id,
 * which also drives ordering and toString. The copy constructor deep-copies the source's attribute
 * sets and copies its external id, so converting one subtype into another keeps both. compareTo
 * needs both external ids to be non-null.
 */
package com.vmware.vidm.dirsynclib.datastore.model.ldap;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Generalized form of a LDAP object
 */
public abstract class CanonicalObject<T extends CanonicalObject> extends AttributeObject implements Comparable<T> {
    private String externalId;

    protected CanonicalObject() {
    }

    public CanonicalObject(CanonicalObject convertMe) {
        super(convertMe);
        this.setExternalId(convertMe.getExternalId());
    }

    @Override
    public CanonicalObject clone() {
        return (CanonicalObject) super.clone();
    }

    public final void setExternalId(@NonNull String externalId) {
        this.externalId = externalId;
    }

    public final String getExternalId() {
        return externalId;
    }

    @Override
    public int compareTo(T o) {
        return this.getExternalId().compareTo(o.getExternalId());
    }

    @Override
    public String toString() {
        return externalId;
    }
}
