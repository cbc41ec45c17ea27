/*
 * Reports three invalid states of a sync client configuration. These are a tenant with no default
 * domain, a default domain outside the configured directories, and a client whose directories are
 * all invalid. Each case has its own parameterless factory that passes one message key straight to
 * the superclass.
 */
package com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class SyncClientConfigurationInvalidStateException extends FormattableRuntimeException {

    public static final String DEFAULT_DOMAIN_NOT_FOUND_FOR_TENANT =
        "syncclientconfiguration.defaultdomain.not.found.for.tenant";
    
    public static final String DEFAULT_DOMAIN_NOT_PART_OF_DIRECTORIES_SET = 
        "syncclientconfiguration.defaultdomain.not.part.of.directories.set";
    
    public static final String ALL_DIRECTORIES_INVALID_IN_CLIENT = 
        "syncclientconfiguration.directories.all.invalid";

    /**
     * Public, unlike several sibling exceptions, so callers can also build one with a key other
     * than the three below.
     */
    public SyncClientConfigurationInvalidStateException(String message) {
        super(message);
    }

    /**
     * Adds no parameters, so the message built from this key carries no tenant or domain details.
     */
    public static SyncClientConfigurationInvalidStateException withDefaultDomainNotFoundForTenant() {
        return  new SyncClientConfigurationInvalidStateException(DEFAULT_DOMAIN_NOT_FOUND_FOR_TENANT);
    }
    
    public static SyncClientConfigurationInvalidStateException withDefaultDomainNotPartOfDirectoriesSet() {
        return  new SyncClientConfigurationInvalidStateException(DEFAULT_DOMAIN_NOT_PART_OF_DIRECTORIES_SET);
    }
    
    public static SyncClientConfigurationInvalidStateException withAllInvalidDirectories() {
        return  new SyncClientConfigurationInvalidStateException(ALL_DIRECTORIES_INVALID_IN_CLIENT);
    }
}
