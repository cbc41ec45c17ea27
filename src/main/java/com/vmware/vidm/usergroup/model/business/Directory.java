/*
 * Defines the contract for a directory entity. Identity, tenant, versioning and processing state
 * come from the extended interfaces, and the accessors here cover name, type, source, domains,
 * LDAP configurations and pre-provisioned groups. Default with-methods wrap each setter and return
 * this so values can chain. fill copies the editable properties from another directory onto this
 * one, while copy builds a fresh instance through an EntityFactory and also carries over identity,
 * tenant, timestamps and version. Validation constraints reject a blank name or a missing type,
 * reporting message keys.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.Processable;
import com.vmware.vidm.usergroup.model.TenantEntity;
import com.vmware.vidm.usergroup.model.Versioned;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface Directory extends Identifiable<Directory>, Processable, TenantEntity<Directory>, Versioned<Directory> {

    Integer getInternalId();

    void setInternalId(Integer internalId);

    boolean isMarkedForDeletion();

    void setMarkedForDeletion(boolean markedForDeletion);

    Set<LdapDirectoryConfigImpl> getLdapDirectoryConfigs();

    void setLdapDirectoryConfigs(Set<LdapDirectoryConfigImpl> ldapDirectoryConfigs);

    Set<@Valid Domain> getDomains();

    void setDomains(Set<Domain> domains);

    @NotBlank(message = "directory.name.required")
    String getName();

    void setName(String name);

    @NotNull(message = "directory.type.required")
    DirectoryType getType();

    void setType(DirectoryType type);

    boolean isDynamicDomainSupported();

    void setDynamicDomainSupported(boolean dynamicDomainSupported);

    DirectorySourceType getSource();

    void setSource(DirectorySourceType source);

    UUID getDirectoryConfigUuid();

    /**
     * Boxed Boolean, so the flag can be null as well as true or false.
     */
    Boolean isPreProvisionedGroupsEnabled();

    void setPreProvisionedGroupsEnabled(Boolean enabled);

    List<PreProvisionedGroups> getPreProvisionedGroups();

    void setPreProvisionedGroups(List<PreProvisionedGroups> preProvisionedGroups);

    default Directory withDomains(Set<Domain> domains) {
        setDomains(domains);
        return this;
    }
    default Directory withLdapDirectoryConfigs(Set<LdapDirectoryConfigImpl> ldapDirectoryConfigs) {
        setLdapDirectoryConfigs(ldapDirectoryConfigs);
        return this;
    }

    default Directory withName(String name) {
        setName(name);
        return this;
    }

    default Directory withType(DirectoryType type) {
        setType(type);
        return this;
    }

    default Directory withMarkedForDeletion(boolean markedForDeletion){
        setMarkedForDeletion(markedForDeletion);
        return this;
    }

    default Directory withDynamicDomainSupported(boolean dynamicDomainSupported) {
        setDynamicDomainSupported(dynamicDomainSupported);
        return this;
    }

    default Directory withPreProvisionedGroupsEnabled(Boolean enabled) {
        setPreProvisionedGroupsEnabled(enabled);
        return this;
    }

    default Directory withPreProvsionedGroups(List<PreProvisionedGroups> ppGroups) {
        setPreProvisionedGroups(ppGroups);
        return this;
    }


    /**
     * Copies name, type, pre-provisioned settings, the dynamic-domain flag, domains, source and
     * LDAP configs from another directory; this directory's ids, tenant, version and deletion mark
     * are left alone. Domains and LDAP configs go into new HashSets, so adding to or removing from
     * either set later does not affect the other, though the elements are shared. The
     * pre-provisioned group list is assigned as is. A null argument throws
     * IllegalArgumentException, and from.getDomains() must be non-null because the HashSet copy
     * constructor throws on null.
     */
    default Directory fill(final Directory from) {
        if (from == null) {
            throw new IllegalArgumentException("Directory from not provided");
        }
        // An absent LDAP config set becomes an empty set on this directory rather than null.
        HashSet<LdapDirectoryConfigImpl> list = new HashSet<>();
        if(null != from.getLdapDirectoryConfigs()) {
            list.addAll(from.getLdapDirectoryConfigs());
        }
        return withName(from.getName())
                .withType(from.getType())
                .withPreProvisionedGroupsEnabled(from.isPreProvisionedGroupsEnabled())
                .withPreProvsionedGroups(from.getPreProvisionedGroups())
                .withDynamicDomainSupported(from.isDynamicDomainSupported())
                .withDomains(new HashSet<>(from.getDomains()))
                .withSource(from.getSource())
                .withLdapDirectoryConfigs(list);

    }

    /**
     * Unlike fill, passes the same collections through without copying them, so the new directory
     * shares its domain set, LDAP config set and pre-provisioned group list with this one.
     */
    default Directory copy(final EntityFactory entityFactory){
        return entityFactory.createDirectory()
                .withInternalId(getInternalId())
                .withId(getId())
                .withName(getName())
                .withDomains(getDomains())
                .withDynamicDomainSupported(isDynamicDomainSupported())
                .withTenantId(getTenantId())
                .withMarkedForDeletion(isMarkedForDeletion())
                .withType(getType())
                .withCreatedDate(getCreatedDate())
                .withLastModifiedDate(getLastModifiedDate())
                .withPreProvisionedGroupsEnabled(isPreProvisionedGroupsEnabled() != null
                        ? isPreProvisionedGroupsEnabled() : null)
                .withPreProvsionedGroups(getPreProvisionedGroups())
                .withVersion(getVersion())
                .withSource(getSource())
                .withLdapDirectoryConfigs(getLdapDirectoryConfigs());
    }

    /**
     * Stamps this directory's tenant id onto each of its domains; when the domain set is null,
     * nothing happens.
     */
    default Directory withTenantIdOnDomains() {
        Optional.ofNullable(this.getDomains())
                .ifPresent(domains-> domains.forEach(d -> d.setTenantId(this.getTenantId())));
        return this;
    }

    default Directory withInternalId(Integer directoryInternalId){
        this.setInternalId(directoryInternalId);
        return this;
    }

    default Directory withSource(DirectorySourceType directorySourceType) {
        this.setSource(directorySourceType);
        return this;
    }

    /**
     * Removes the domain with the given name only when doFilter is true and that name is present,
     * matching by name through Domain's helpers. The set is changed in place and then set back on
     * the directory. For example, domains {a.com, b.com} with doFilter true and domain a.com leave
     * {b.com}; with doFilter false, both stay.
     */
    default Directory filterDomain(boolean doFilter, String domain) {
        Set<Domain> domains = getDomains();
        Domain domainToFilter = new Domain().withName(domain);
        if (doFilter && domainToFilter.domainNameIsInSet(domains)) {
            domainToFilter.removeByNameFromSet(domains);
            setDomains(domains);
        }
        return this;
    }
}
