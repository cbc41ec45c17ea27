package com.vmware.vidm.dirsynclib.operator;

import com.vmware.vidm.dirsynclib.model.DcLookupServiceConfig;

/**
 * Picks the platform-specific DomainControllerOperations implementation.
 */
public class DomainControllerOperationsFactory {

    /*
      Private constructor so that the factory can't be instantiated.
    */
    private DomainControllerOperationsFactory() {
    }

    /**
     * Returns the DomainControllerOperations implementation based on software type i.e. windows or linux.
     *
     * @param dcLookupServiceConfig dcLookup response config.
     * @return {@link DomainControllerOperations}
     */
    public static DomainControllerOperations getDomainControllerOperations(DcLookupServiceConfig dcLookupServiceConfig) {
        // Only the config flag decides the choice. Every call returns a new, stateless instance.
        if (dcLookupServiceConfig.isWindows()) {
            return new DomainControllerOperationsForWindows();
        } else {
            return new DomainControllerOperationsForLinux();
        }
    }
}
