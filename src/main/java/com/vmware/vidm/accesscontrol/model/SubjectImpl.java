/*
 * Immutable Subject value whose equality and hash code cover type, id and name together.
 */
package com.vmware.vidm.accesscontrol.model;

import java.util.Objects;
import java.util.UUID;

public class SubjectImpl implements Subject {
    private final SubjectType type;
    private final UUID id;
    private final String name;

    public SubjectImpl(SubjectType type) {
        // Draws two separate random UUIDs, one for the id and one whose text becomes the name, so
        // the id and name differ and two subjects made this way do not compare equal.
        this(UUID.randomUUID(), UUID.randomUUID().toString(), type);
    }

    public SubjectImpl(UUID id, String name, SubjectType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SubjectType getType() {
        return type;
    }

    @Override
    public boolean equals(final Object o) {
        // Requires the exact same class, so a subclass instance never equals a SubjectImpl even
        // with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        SubjectImpl subject = (SubjectImpl) o;
        return type == subject.type
                && Objects.equals(id, subject.id)
                && Objects.equals(name, subject.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id, name);
    }
}
