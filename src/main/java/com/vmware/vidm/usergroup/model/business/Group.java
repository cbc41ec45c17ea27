/*
 * Contract for a group entity. It combines identity, processing, provisioning, directory and
 * version traits with its own name, description, attributes, members, type, active flag,
 * provisioning status and acct value. Default with-methods set a value and return this for
 * chaining. fill copies the business fields from another group, and copy is left to
 * implementations.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.DirectoryEntity;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.Processable;
import com.vmware.vidm.usergroup.model.ProvisionedEntity;
import com.vmware.vidm.usergroup.model.Versioned;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;

public interface Group extends Identifiable<Group>, Processable, ProvisionedEntity<Group>, DirectoryEntity<Group>, Versioned<Group> {

    Long getInternalId();

    Boolean getActive();

    void setActive(Boolean active);

    @NotBlank(message = "group.name.required")
    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    List<GroupAttribute> getAttributes();

    void setAttributes(List<GroupAttribute> attributes);

    /**
     * Members come back wrapped in an Optional, while the setter takes a plain list. fill unwraps
     * with orElse(null), so an empty Optional becomes a null member list on the target.
     */
    Optional<List<GroupMember>> getMembers();

    void setMembers(List<GroupMember> userMembers);

    GroupType getType();

    void setType(GroupType type);

    ProvisioningStatus getProvisioningStatus();

    void setProvisioningStatus(ProvisioningStatus provisioningStatus);

    String getAcct();

    void setAcct(String acct);

    default Group withName(String name) {
        setName(name);
        return this;
    }

    default Group withDescription(String description) {
        setDescription(description);
        return this;
    }

    default Group withAttributes(List<GroupAttribute> attributes) {
        setAttributes(attributes);
        return this;
    }

    default Group withMembers(List<GroupMember> members) {
        setMembers(members);
        return this;
    }

    default Group withType(GroupType type) {
        setType(type);
        return this;
    }

    default Group withActive(Boolean active){
        setActive(active);
        return this;
    }

    default Group withProvisioningStatus(ProvisioningStatus provisioningStatus){
        setProvisioningStatus(provisioningStatus);
        return this;
    }

    default Group withAcct(String acct) {
        setAcct(acct);
        return this;
    }

    /**
     * Copies domain, name, external id, description, the domain-defaulted flag, attributes, type,
     * active flag and members from another group, all by reference. Internal id, provisioning
     * status and acct keep their current values. Unlike Directory.fill, a null argument is not
     * checked and fails on the first getter call with a NullPointerException.
     */
    default Group fill(final Group from){
        return withDomain(from.getDomain())
                .withName(from.getName())
                .withExternalId(from.getExternalId())
                .withDescription(from.getDescription())
                .withDomainDefaulted(from.isDomainDefaulted())
                .withAttributes(from.getAttributes())
                .withType(from.getType())
                .withActive(from.getActive())
                .withMembers(from.getMembers().orElse(null));
    }

    Group copy();

}
