package com.vmware.vidm.accesscontrol.db.entity;

import jakarta.persistence.Embeddable;

import java.io.Serializable;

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

}
