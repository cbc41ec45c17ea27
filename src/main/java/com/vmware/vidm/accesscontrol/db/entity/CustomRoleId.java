/*
 * Holds two role ids that together identify one record, with value-based equality so keys with the
 * same pair of ids match in sets, maps and lookups.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Composite key for CustomRoleDb; Serializable because JPA requires it of embedded id classes.
 */
@Embeddable
public class CustomRoleId implements Serializable {

    private Long roleId;
    private Long subRoleId;

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(final Long roleId) {
        this.roleId = roleId;
    }

    public Long getSubRoleId() {
        return subRoleId;
    }

    public void setSubRoleId(final Long subRoleId) {
        this.subRoleId = subRoleId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CustomRoleId)) {
            return false;
        }
        final CustomRoleId that = (CustomRoleId) o;
        // Objects.equals treats two nulls as equal, so keys that both lack a roleId still match if
        // their subRoleId values are equal.
        return Objects.equals(roleId, that.roleId) && Objects.equals(subRoleId, that.subRoleId);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal keys always share one hash.
        return Objects.hash(roleId, subRoleId);
    }

}
