/*
 * Entity stored in ACS_Custom_Role whose only state is its embedded composite key, CustomRoleId.
 * Because @EmbeddedId sits on the field, JPA uses field access here, unlike the getter-mapped role
 * assignments.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.audit.annotations.Auditable;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

@Auditable
@Entity
@Table(name = "ACS_Custom_Role")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_CustomRoles_id_seq")
public class CustomRoleDb {

    /**
     * The key is assigned by the caller. No generated value is applied to it.
     */
    @EmbeddedId
    private CustomRoleId customRoleId;

    public CustomRoleId getCustomRoleId() {
        return customRoleId;
    }

    public void setCustomRoleId(final CustomRoleId customRoleId) {
        this.customRoleId = customRoleId;
    }
}
