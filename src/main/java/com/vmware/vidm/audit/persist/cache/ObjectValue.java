package com.vmware.vidm.audit.persist.cache;

import java.io.Serializable;
import java.util.Objects;

/**
 * {@link ObjectValue} represents the target domain object being stored in
 * {@link ObjectValueCache}.<br>
 * <br>
 * It is a simple POJO that holds the {@code name} and {@code orgId} of the
 * VIDM domain objects such as groups, users, etc. This cache also assumes that
 * each domain object has an {@code id} that is both unique across its type and
 * immutable (throughout its lifetime).<br>
 * <br>
 * This class is considered Immutable - a new instance is recommended to be
 * created whenever its state needs to be changed.
 *
 */
public class ObjectValue implements Serializable {

    private String name;
    private Integer orgId;

    public ObjectValue(String name, Integer orgId) {
        this.name = name;
        this.orgId = orgId;
    }

    public String getName() {
        return name;
    }

    public Integer getOrgId() {
        return orgId;
    }

    @Override
    public String toString() {
        return new StringBuilder(ObjectValue.class.getSimpleName()).append("[name:").append(name).append(", orgId:").append(orgId).append("]").toString();
    }

    /**
     * Equal values always give equal hashes because both fields feed the key string; orgId 5 and
     * name "admins" hash as "5#admins", and a null field prints as "null".
     */
    @Override
    public int hashCode() {
        return new StringBuilder(String.valueOf(orgId)).append('#').append(name).toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Both fields may be null; Objects.equals treats two nulls as equal.
        if (ObjectValue.class.isInstance(obj)) { return Objects.equals(orgId, ((ObjectValue) obj).orgId)
                && Objects.equals(name, ((ObjectValue) obj).name); }
        return false;
    }
}
