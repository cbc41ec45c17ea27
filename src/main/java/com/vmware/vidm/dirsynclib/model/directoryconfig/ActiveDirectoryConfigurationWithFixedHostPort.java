/*
 * Serves as the Active Directory variant that stores an explicit primary domain controller host
 * and port plus an optional secondary pair. Validation requires the primary pair and range-checks
 * both ports. Its with* methods return this concrete type, so chains can mix them with the
 * inherited AD setters once those are called first.
 */
package com.vmware.vidm.dirsynclib.model.directoryconfig;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

public class ActiveDirectoryConfigurationWithFixedHostPort extends AbstractActiveDirectoryConfiguration {

    @NotNull(message = "dirsynclib.ad.config.host.invalid")
    private String domainControllerHost;
    /**
     * Null fails with the port.required key. 0 or 70000 fail the range check with port.invalid,
     * while 389 passes.
     */
    @NotNull(message = "dirsynclib.ad.config.port.required")
    @Min(value = 1, message = "dirsynclib.config.port.invalid")
    @Max(value = 65535, message = "dirsynclib.config.port.invalid")
    private Integer domainControllerPort;
    private String domainControllerSecondaryHost;
    @Min(value = 1, message = "dirsynclib.config.port.invalid")
    @Max(value = 65535, message = "dirsynclib.config.port.invalid")
    private Integer domainControllerSecondaryPort;

    @Override
    public Integer getDomainControllerPort() {
        return domainControllerPort;
    }

    public void setDomainControllerPort(Integer domainControllerPort) {
        this.domainControllerPort = domainControllerPort;
    }

    @Override
    public Integer getDomainControllerSecondaryPort() {
        return domainControllerSecondaryPort;
    }

    public void setDomainControllerSecondaryPort(Integer domainControllerSecondaryPort) {
        this.domainControllerSecondaryPort = domainControllerSecondaryPort;
    }

    /**
     * Returns the concrete type, so this call can be followed by any other with* method of this
     * class.
     */
    public ActiveDirectoryConfigurationWithFixedHostPort withDomainControllerHost(final String domainControllerHost) {
        this.setDomainControllerHost(domainControllerHost);
        return this;
    }

    public ActiveDirectoryConfigurationWithFixedHostPort withDomainControllerPort(
            final Integer domainControllerPort) {
        this.setDomainControllerPort(domainControllerPort);
        return this;
    }

    public ActiveDirectoryConfigurationWithFixedHostPort withDomainControllerSecondaryHost(
            final String domainControllerSecondaryHost) {
        this.setDomainControllerSecondaryHost(domainControllerSecondaryHost);
        return this;
    }

    public ActiveDirectoryConfigurationWithFixedHostPort withDomainControllerSecondaryPort(
            final Integer domainControllerSecondaryPort) {
        this.setDomainControllerSecondaryPort(domainControllerSecondaryPort);
        return this;
    }

    @Override
    public String getDomainControllerHost() {
        return domainControllerHost;
    }

    public void setDomainControllerHost(String domainControllerHost) {
        this.domainControllerHost = domainControllerHost;
    }

    @Override
    public String getDomainControllerSecondaryHost() {
        return domainControllerSecondaryHost;
    }

    public void setDomainControllerSecondaryHost(String domainControllerSecondaryHost) {
        this.domainControllerSecondaryHost = domainControllerSecondaryHost;
    }

}
