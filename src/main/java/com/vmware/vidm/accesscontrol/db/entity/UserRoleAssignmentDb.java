/*
 * Assigns a role to a user, with an account string and a set of resource groups. The user is held
 * both as a plain UUID and as a read-only link to UserDb over the same column. IDs come from a
 * database sequence.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.datastore.entity.UserDb;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

@Auditable
@Entity
@Table(name = "ACS_User_Role")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_User_Role_id_seq")
public class UserRoleAssignmentDb extends BaseRoleAssignment {

	private UUID userId;
	private String acct;
	/**
	 * Read-only relation, because insertable and updatable are false on the userId column: the
	 * stored user changes only through setUserId, not setUser. Jackson leaves this back reference
	 * out of JSON output.
	 */
	private UserDb user;

	public UUID getUserId() {
		return this.userId;
	}

	public void setUserId(
			final UUID userId) {
		this.userId = userId;
	}

	public String getAcct() {
		return this.acct;
	}

	public void setAcct(
			final String acct) {
		this.acct = acct;
	}

  @ManyToOne
  @JoinColumn(name = "userId", referencedColumnName = "id", insertable = false,
      updatable = false)
  @JsonBackReference
  @SuppressAudit
  public UserDb getUser() {
    return user;
  }

  public void setUser(UserDb user) {
    this.user = user;
  }

  /**
   * Overrides only to attach the mapping. The join table pairs this assignment's id with resource
   * group ids, and EAGER loads the groups together with the assignment.
   */
  @ManyToMany(fetch = FetchType.EAGER)
  @JoinTable(
        name = "ACS_User_Role_Assignment_Resource_Group",
        joinColumns = @JoinColumn(name = "assignmentId", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "resourceId", referencedColumnName = "id")
  )
  @Override
  public Set<ResourceGroupDb> getResourceGroups() {
    return super.getResourceGroups();
  }

	/**
	 * Adds userId and acct to the superclass comparison; the user object itself is not compared.
	 */
	@Override
	public boolean equals(
			final Object o) {
		if (((null == o) || (getClass() != o.getClass()))) {
			return false;
		} else if (!super.equals(o)) {
			return false;
		} else {
			UserRoleAssignmentDb that = (UserRoleAssignmentDb) o;
			return (Objects.equals(this.userId, that.userId) && Objects.equals(this.acct, that.acct));
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(
				super.hashCode(),
				this.userId,
				this.acct);
	}
}
