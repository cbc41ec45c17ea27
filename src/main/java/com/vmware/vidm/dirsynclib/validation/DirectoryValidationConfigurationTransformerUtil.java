/*
 * Chooses which transformer turns a validator configuration into a directory configuration. Inputs
 * implementing DnsLookupConfigurable go to the DNS-lookup transformer, and every other input goes
 * to the fixed host/port transformer. Spring injects both transformers, and they are shared across
 * calls.
 */
package com.vmware.vidm.dirsynclib.validation;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.DnsLookupConfigurable;
import com.vmware.vidm.dirsynclib.model.validation.AbstractDirectoryValidatorConfiguration;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Validated
public class DirectoryValidationConfigurationTransformerUtil {

    @Autowired
    private DnsLookupDirectoryValidationConfigurationTransformer dnsLookupDirectoryValidationConfigurationTransformer;

    @Autowired
    private FixedHostPortDirectoryValidationConfigurationTransformer fixedHostPortDirectoryValidationConfigurationTransformer;

    public DirectoryConfiguration getDirectoryConfig(@Valid AbstractDirectoryValidatorConfiguration abstractDirectoryValidatorConfiguration) {
        if (abstractDirectoryValidatorConfiguration instanceof DnsLookupConfigurable) {
            return dnsLookupDirectoryValidationConfigurationTransformer.transform(abstractDirectoryValidatorConfiguration);
        }
        // Reached for any input that is not DnsLookupConfigurable, including null, because
        // instanceof is false for null.
        return fixedHostPortDirectoryValidationConfigurationTransformer.transform(abstractDirectoryValidatorConfiguration);
    }
}
