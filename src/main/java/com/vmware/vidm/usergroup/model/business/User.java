/*
 * Models a directory user: username, display name, attributes, memberships, last login time,
 * provisioning status and an acct value, with identity, domain and version from the parent
 * interfaces. Each with* default calls its setter and returns this. fill merges another user into
 * this one and guards the external id so that once it is non-blank it is never replaced.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.DirectoryEntity;
import com.vmware.vidm.usergroup.model.GroupMembership;
import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.Processable;
import com.vmware.vidm.usergroup.model.ProvisionedEntity;
import com.vmware.vidm.usergroup.model.Versioned;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;

import jakarta.validation.constraints.NotBlank;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines a User entity
 *
 */
public interface User
        extends Identifiable<User>, Processable, ProvisionedEntity<User>, DirectoryEntity<User>, Versioned<User> {

    /**
     * Interface fields are implicitly static and final, so every implementation shares this
     * logger; fill uses it.
     */
    Logger log = LoggerFactory.getLogger(User.class);

    Long getInternalId();

    Timestamp getLastLoginTime();

    void setLastLoginTime(Timestamp lastLoginTime);

    @NotBlank(message = "user.username.required")
    String getUsername();

    void setUsername(String username);

    String getDisplayName();

    void setDisplayName(String displayName);

    List<UserAttribute> getAttributes();

    void setAttributes(List<UserAttribute> attributes);

    /**
     * Memberships come back wrapped in Optional, while the setter takes a plain list.
     */
    Optional<List<GroupMembership>> getMemberships();

    void setMemberships(List<GroupMembership> memberships);

    ProvisioningStatus getProvisioningStatus();

    void setProvisioningStatus(ProvisioningStatus provisioningStatus);

    String getAcct();

    void setAcct(String acct);

    default User withMemberships(List<GroupMembership> groupMemberships) {
        setMemberships(groupMemberships);
        return this;
    }

    default User withUsername(String username) {
        setUsername(username);
        return this;
    }

    default User withDisplayName(String displayName) {
        setDisplayName(displayName);
        return this;
    }

    default User withAttributes(List<UserAttribute> attributes) {
        setAttributes(attributes);
        return this;
    }

    default User withLastLoginTime(Timestamp lastLoginTime) {
        setLastLoginTime(lastLoginTime);
        return this;
    }

    default User withProvisioningStatus(ProvisioningStatus provisioningStatus) {
        setProvisioningStatus(provisioningStatus);
        return this;
    }

    default User withAcct(String acct) {
        setAcct(acct);
        return this;
    }

    /**
     * Copies username, domain, display name, the domain-defaulted flag, attributes and last login
     * time from the argument, nulls included. Memberships, provisioning status and acct are left
     * untouched.
     */
    default User fill(User from) {
        withUsername(from.getUsername())
                .withDomain(from.getDomain())
                .withDisplayName(from.getDisplayName())
                .withDomainDefaulted(from.isDomainDefaulted())
                .withAttributes(from.getAttributes())
                .withLastLoginTime(from.getLastLoginTime());

        final String newExternalId = from.getExternalId();
        final String existingExternalId = getExternalId();

        // A differing non-blank external id is only logged: with existing "a" and incoming "b",
        // the user keeps "a".
        if (StringUtils.isNotBlank(newExternalId) &&
                StringUtils.isNotBlank(existingExternalId) &&
                !newExternalId.equals(existingExternalId)) {
            log.info("User with Id {} has an update for externalId which will be ignored", getId());
        }

        // The external id is taken from the argument only when this one is blank. Existing "" with
        // incoming "b" gives "b"; a blank incoming value over a blank one just stores the blank
        // value.
        if (StringUtils.isBlank(existingExternalId)) {
            this.withExternalId(newExternalId);
        }

        return this;
    }

    User copy();

}
