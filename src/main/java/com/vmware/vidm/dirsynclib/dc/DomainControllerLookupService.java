package com.vmware.vidm.dirsynclib.dc;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.dirsynclib.exception.DomainControllerNotFoundException;
import com.vmware.vidm.dirsynclib.exception.NotInitializedException;
import com.vmware.vidm.dirsynclib.model.DcLookupServiceConfig;
import com.vmware.vidm.dirsynclib.model.DomainController;
import com.vmware.vidm.dirsynclib.model.DomainControllerType;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Domain Controller Lookup Service that can be used to GET Domain Controller.
 */
public class DomainControllerLookupService {

    private static final Logger logger = LoggerFactory.getLogger(DomainControllerLookupService.class);
    /**
     * volatile lets getDomainController read the flag without locking.
     */
    private volatile boolean initialized=false;
    private DomainControllerManager domainControllerManager;
    /**
     * A single process-wide instance. initialize must run before any lookup.
     */
    private static final DomainControllerLookupService INSTANCE = new DomainControllerLookupService();

    private DomainControllerLookupService(){
    }

    /**
     * Only the first call's configuration is applied. Later calls are silently ignored.
     */
    public synchronized void initialize(DcLookupServiceConfig dcLookupServiceConfig) {
        if(!initialized) {
            logger.info("Initializing the Domain Controller Lookup Service.");

            // Obtained through an overridable method so tests can substitute the manager.
            domainControllerManager = getDomainControllerManager();
            domainControllerManager.initialize(dcLookupServiceConfig);
            // Set last, so a reader that sees true also sees an initialized manager.
            initialized=true;
        }
    }

    /**
     * Get the {@code DomainController} for the given domain name and of the given DomainControllerType
     * @param domainName Domain Name for which Domain Controller has to be discovered
     * @param domainControllerType Type of Domain Controller
     * @return DomainController
     */
    public DomainController getDomainController(@Nonnull String domainName,
            DomainControllerType domainControllerType)
            throws DomainControllerNotFoundException, NotInitializedException {
        if(!initialized){
            throw new NotInitializedException("Domain Controller Lookup Service has not been initialized.");
        }
        // Index 0 is the nearest (fastest responding) domain controller.
        return domainControllerManager.getDomainController(domainName, domainControllerType, 0);
    }

    /**
     * Get the {@code DomainController} for the given domain name and of the given DomainControllerType at particular index.
     * Here index describes at what place in the order of DC from nearest to farthest from the client.
     * So, index 0 will give nearest DC.
     * @param domainName Domain Name for which Domain Controller has to be discovered
     * @param domainControllerType Type of Domain Controller
     * @param index describes at what place in the order of DC from nearest to farthest from the client.
     * @return DomainController
     */
    public DomainController getDomainController(@Nonnull String domainName,
            DomainControllerType domainControllerType, int index)
            throws DomainControllerNotFoundException, NotInitializedException {
        if(!initialized){
            throw new NotInitializedException("Domain Controller Lookup Service has not been initialized.");
        }
        return domainControllerManager.getDomainController(domainName, domainControllerType, index);
    }


    /**
     * Call this method when there is failure while doing LDAP Operations with the DC returned
     * from this Service
     * @param domainName Domain name for which DC has to be refreshed
     */
    public void onFailure(@Nonnull String domainName) {
        domainControllerManager.onFailure(domainName);
    }

    public static DomainControllerLookupService getInstance() {
        return INSTANCE;
    }

    @VisibleForTesting
    long getDomainToLastCacheRefreshTime(String domainName) {
        return domainControllerManager.getDomainToLastCacheRefreshTime(domainName);
    }

    @VisibleForTesting
    DomainControllerManager getDomainControllerManager() {
        return DomainControllerManager.getInstance();
    }
}
