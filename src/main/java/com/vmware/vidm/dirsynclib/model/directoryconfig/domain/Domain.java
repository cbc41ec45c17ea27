package com.vmware.vidm.dirsynclib.model.directoryconfig.domain;

import jakarta.validation.constraints.NotBlank;

import java.util.Objects;

/**
 * A domain found in (or requested of) a directory: its DNS name and, for Active Directory, its
 * NetBIOS name. Equal name and NetBIOS name make equal domains, so a set holds each domain once.
 */
@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
public class Domain {

    public static final String MSG_DOMAIN_NAME_REQUIRED = "dirsynclib.domain.name.required";

    @NotBlank(message = MSG_DOMAIN_NAME_REQUIRED)
    private String name;

    private String netbiosName;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getNetbiosName() {
        return netbiosName;
    }

    public void setNetbiosName(final String netbiosName) {
        this.netbiosName = netbiosName;
    }

    public Domain withName(final String name) {
        setName(name);
        return this;
    }

    public Domain withNetbiosName(final String netbiosName) {
        setNetbiosName(netbiosName);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Domain domain = (Domain) o;
        return Objects.equals(name, domain.name) && Objects.equals(netbiosName, domain.netbiosName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, netbiosName);
    }

    @Override
    public String toString() {
        return "Domain{name='" + name + "', netbiosName='" + netbiosName + "'}";
    }
}
