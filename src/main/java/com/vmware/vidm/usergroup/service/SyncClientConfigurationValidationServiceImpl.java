/*
 * Checks, without any lookup, that a configuration's default domain matches one of the given
 * domains by name, ignoring case, and throws an invalid-state exception when it doesn't; no
 * default domain means nothing to check.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationInvalidStateException;

import jakarta.validation.Valid;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
@ParametersAreNonnullByDefault
public class SyncClientConfigurationValidationServiceImpl
        implements SyncClientConfigurationValidationService {

    private static final Logger log =
            LoggerFactory.getLogger(SyncClientConfigurationValidationServiceImpl.class);

    @Override
    public void validateDefaultDomainIsPresentInDomainList(@Valid SyncClientConfiguration syncClientConfiguration, Set<Domain> domains) {
        String defaultDomain = syncClientConfiguration.getDefaultDomain();
        // A null or empty default domain passes, even when the domain set is empty.
        if (StringUtils.isEmpty(defaultDomain)) {
            return;
        }
        // Example: default domain "Corp.Local" matches a domain named "corp.local"; an empty set
        // fails any non-empty default domain.
        if (domains.stream().noneMatch(domain -> domain.getName().equalsIgnoreCase(defaultDomain))) {
            log.warn("SyncClientConfiguration validation failed: default domain: {} is not in directory's domains",
                    defaultDomain);
            throw SyncClientConfigurationInvalidStateException.withDefaultDomainNotPartOfDirectoriesSet();
        }
    }
}
