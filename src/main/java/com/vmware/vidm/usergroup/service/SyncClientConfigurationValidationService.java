/*
 * Declares a synchronous check that a sync client configuration's default domain appears in a
 * given set of domains.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;

import jakarta.validation.Valid;

import java.util.Set;

public interface SyncClientConfigurationValidationService {
    void validateDefaultDomainIsPresentInDomainList(
            @Valid SyncClientConfiguration syncClientConfiguration,
            Set<Domain> domains);
}
