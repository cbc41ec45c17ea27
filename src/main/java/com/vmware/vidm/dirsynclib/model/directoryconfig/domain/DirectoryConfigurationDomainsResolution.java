/*
 * A request that pairs a directory configuration with the domains to resolve against it; both are
 * required, and both are validated in depth when a Validator checks this object.
 */
package com.vmware.vidm.dirsynclib.model.directoryconfig.domain;

import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

/*
 * Contains Directory configuration and list of domains to be resolved
 */
@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
public class DirectoryConfigurationDomainsResolution {

    /**
     * Same key string as DirectoryConfiguration.MSG_DIRECTORY_CONFIG_REQUIRED, so both classes
     * report a missing configuration identically.
     */
    public static final String MSG_DIRECTORY_CONFIG_REQUIRED = "dirsynclib.directory.config.required";

    public static final String MSG_DOMAINS_REQUIRED = "dirsynclib.domains.required";

    @Valid
    @NotNull(message = MSG_DIRECTORY_CONFIG_REQUIRED)
    private AbstractDirectoryConfiguration directoryConfiguration;

    @Valid
    @NotEmpty(message = MSG_DOMAINS_REQUIRED)
    private List<Domain> domains;

    public AbstractDirectoryConfiguration getDirectoryConfiguration() {
        return directoryConfiguration;
    }

    public void setDirectoryConfiguration(
            final AbstractDirectoryConfiguration directoryConfig) {
        this.directoryConfiguration = directoryConfig;
    }

    public List<Domain> getDomains() {
        return domains;
    }

    public void setDomains(final List<Domain> domains) {
        this.domains = domains;
    }

    /**
     * Sets the same directoryConfiguration field as setDirectoryConfiguration and returns this for
     * chaining.
     */
    public DirectoryConfigurationDomainsResolution withDirectoryConfigurationMedia(
            final AbstractDirectoryConfiguration directoryConfiguration) {
        setDirectoryConfiguration(directoryConfiguration);
        return this;
    }

    public DirectoryConfigurationDomainsResolution withDomains(final List<Domain> domains) {
        setDomains(domains);
        return this;
    }
}
