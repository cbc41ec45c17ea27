/*
 * Chooses which of four configuration transformers turns a directory settings model into a
 * DirectoryConfiguration, based on the model's runtime type. The transformers are injected by
 * Spring through the constructor and held in final fields, and getDirectoryConfig is the single
 * entry point. With @Validated on the class and @Valid on the parameter, Spring's method
 * validation checks the argument before any transformer runs, when the method is called through
 * the bean proxy.
 */
package com.vmware.vidm.dirsynclib.sync.directory.transformers;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.ActiveDirectoryConfigurationWithDnsLookup;
import com.vmware.vidm.dirsynclib.model.directoryconfig.IwaDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.OpenLdapDirectoryConfiguration;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Validated
public class DirectoryConfigurationTransformerUtil {

    private final FixedHostPortDirectoryConfigurationTransformer fixedHostPortDirectoryConfigurationTransformer;
    private final OpenLdapDirectoryConfigurationTransformer openLdapDirectoryConfigurationTransformer;
    private final DnsLookupDirectoryConfigurationTransformer dnsLookupDirectoryConfigurationTransformer;
    private final KerberosDirectoryConfigurationTransformer kerberosDirectoryConfigurationTransformer;

    @Autowired
    public DirectoryConfigurationTransformerUtil(
            FixedHostPortDirectoryConfigurationTransformer fixedHostPortDirectoryConfigurationTransformer,
            OpenLdapDirectoryConfigurationTransformer openLdapDirectoryConfigurationTransformer,
            DnsLookupDirectoryConfigurationTransformer dnsLookupDirectoryConfigurationTransformer,
            KerberosDirectoryConfigurationTransformer kerberosDirectoryConfigurationTransformer) {
        this.fixedHostPortDirectoryConfigurationTransformer = fixedHostPortDirectoryConfigurationTransformer;
        this.openLdapDirectoryConfigurationTransformer = openLdapDirectoryConfigurationTransformer;
        this.dnsLookupDirectoryConfigurationTransformer = dnsLookupDirectoryConfigurationTransformer;
        this.kerberosDirectoryConfigurationTransformer = kerberosDirectoryConfigurationTransformer;
    }

    public DirectoryConfiguration getDirectoryConfig(@Valid AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        if (abstractDirectoryConfiguration instanceof IwaDirectoryConfiguration) {
            return kerberosDirectoryConfigurationTransformer.transform(abstractDirectoryConfiguration);
        } else if (abstractDirectoryConfiguration instanceof ActiveDirectoryConfigurationWithDnsLookup) {
            return dnsLookupDirectoryConfigurationTransformer.transform(abstractDirectoryConfiguration);
        } else if (abstractDirectoryConfiguration instanceof OpenLdapDirectoryConfiguration) {
            return openLdapDirectoryConfigurationTransformer.transform(abstractDirectoryConfiguration);
        } else {
            return fixedHostPortDirectoryConfigurationTransformer.transform(abstractDirectoryConfiguration);
        }
    }
}
