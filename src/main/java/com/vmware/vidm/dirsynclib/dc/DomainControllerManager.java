package com.vmware.vidm.dirsynclib.dc;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.vmware.vidm.dirsynclib.exception.DomainControllerNotFoundException;
import com.vmware.vidm.dirsynclib.filemanager.DomainControllerCacheOperations;
import com.vmware.vidm.dirsynclib.model.DcLookupServiceConfig;
import com.vmware.vidm.dirsynclib.model.DomainController;
import com.vmware.vidm.dirsynclib.model.DomainControllerType;
import com.vmware.vidm.dirsynclib.operator.DomainControllerOperations;
import com.vmware.vidm.dirsynclib.operator.DomainControllerOperationsFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * The Domain Controller Manager Class which takes care of discovering of Domain Controller from DNS and
 * other DC operations based on domain name and Domain Controller Type like caching, annotating with response time, reordering etc.
 *
 */
public class DomainControllerManager {

    private static final Logger logger = LoggerFactory.getLogger(DomainControllerManager.class);

    /**
     * Epoch milliseconds of the last onFailure refresh, keyed by the upper-cased domain. Entries
     * are never removed.
     */
    private final Map<String, Long> domainToLastCacheRefreshTime = new ConcurrentHashMap<>();

    //Synchronizes cache refreshes per domain
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    private DomainControllerOperations domainControllerOperations;
    private DomainControllerCacheOperations domainControllerCacheOperations;

    /**
     * Shared singleton. Its cache, locks and refresh times are shared by all callers.
     */
    private static final DomainControllerManager INSTANCE = new DomainControllerManager();

    private DomainControllerManager() {
    }

    /**
     * Not guarded against repeated calls. Each call replaces the operations object and
     * reinitializes the cache operations.
     */
    public void initialize(DcLookupServiceConfig dcLookupServiceConfig){
        domainControllerOperations = DomainControllerOperationsFactory.getDomainControllerOperations(dcLookupServiceConfig);

        domainControllerCacheOperations = DomainControllerCacheOperations.getInstance();
        domainControllerCacheOperations.initialize(dcLookupServiceConfig);
    }

    /**
     * Get the {@code DomainController} for the given domain name and of the given DomainControllerType at particular index.
     * Here index describes at what place in the order of DC from nearest to farthest from the client.
     * So, index 0 will give nearest DC.
     * @param domain Domain Name for which Domain Controller has to be discovered
     * @param domainControllerType Type of Domain Controller
     * @param index describes at what place in the order of DC from nearest to farthest from the client.
     * @return DomainController at the given index, or null if there is none
     */
    public DomainController getDomainController(@Nonnull String domain, @Nonnull DomainControllerType domainControllerType, @Nonnull int index) throws DomainControllerNotFoundException {
        // Upper-casing makes the cache, lock and timestamp keys match regardless of caller casing:
        // "corp.example" and "CORP.EXAMPLE" share one entry.
        String domainName = domain.toUpperCase();
        List<DomainController> cachedDomainControllers =
                getAllCachedDomainControllers(domainName, domainControllerType);

        // Only an empty cache triggers DNS discovery. A non-empty list with an index beyond its
        // size returns null without refreshing.
        if (CollectionUtils.isEmpty(cachedDomainControllers)) {
            return getDomainControllerAfterCacheRefresh(domainName, domainControllerType, index);
        } else {
            DomainController domainController = null;

            if(index < cachedDomainControllers.size()) {
                domainController = cachedDomainControllers.get(index);
                logger.info("From Cache: Domain Controller for the domain name {} with type {} is {}", domain, domainControllerType.name(), domainController);
            }

            return domainController;
        }
    }

    private DomainController getDomainControllerAfterCacheRefresh(String domainName, DomainControllerType domainControllerType, int index)
            throws DomainControllerNotFoundException {
        // All types are refreshed at once, so later lookups of other types hit the cache. Types
        // are processed in parallel on the common pool. This refresh is neither locked, throttled
        // nor recorded in domainToLastCacheRefreshTime.
        refreshCacheWithLatestDomainControllers(domainName, Sets.newHashSet(DomainControllerType.values()));

        List<DomainController> refreshedDomainControllers =
                getAllCachedDomainControllers(domainName, domainControllerType);

        // Throws only when discovery finds nothing for this type. An index past the end still
        // returns null.
        if (CollectionUtils.isEmpty(refreshedDomainControllers)) {
            logger.error("Unable to Find Domain Controller for domain name {} and type {}", domainName, domainControllerType.name());
            throw new DomainControllerNotFoundException(
                    "Unable to Find Domain Controller for domain name - " + domainName + " and domain controller type - " + domainControllerType);
        }

        DomainController domainController = null;
        if(index < refreshedDomainControllers.size()) {
            domainController = refreshedDomainControllers.get(index);
        }

        return domainController;
    }

    @VisibleForTesting
    List<DomainController> getAllCachedDomainControllers(String domainName, DomainControllerType domainControllerType) {
        return domainControllerCacheOperations.getAllCachedDomainControllers(domainName, domainControllerType);
    }

    /**
     * Method triggered by Client to refresh Cache with latest Domain Controllers ordered by response time for the given domain
     * @param domain Domain name for which DC has to be refreshed
     */
    public void onFailure(@Nonnull String domain) {
        logger.info("Triggering forced windows DC discovery for domain {}", domain);

        String domainName = domain.toUpperCase();

        // putIfAbsent followed by get makes every thread for a domain synchronize on the same
        // object. One lock object is kept per domain ever seen.
        locks.putIfAbsent(domainName, new Object());

        synchronized (locks.get(domainName)) {
            // Checked inside the lock so that a burst of concurrent failures for one domain
            // triggers a single refresh within the lag window.
            if (shouldRefreshCache(domainName)) {
                // Get all domain controller types from cache specific to the domain name
                Set<DomainControllerType> domainControllerTypes =
                        domainControllerCacheOperations.getAllCachedDomainControllerTypes(domainName);

                refreshCacheWithLatestDomainControllers(domainName, domainControllerTypes);

                // Recorded after the refresh finishes, so the lag is measured from its end.
                domainToLastCacheRefreshTime.put(domainName, System.currentTimeMillis());

                logger.info("The last refreshed cache time for the domain {} is {} milliseconds", domainName,
                        System.currentTimeMillis());
            }
        }
    }

    /**
     * Refreshes the Cache with latest Domain Controllers fetched by querying DNS
     * @param domainName Domain Name for which Domain Controller has to be discovered
     * @param domainControllerTypes Types of Domain Controller
     */
    @VisibleForTesting
    void refreshCacheWithLatestDomainControllers(String domainName, Set<DomainControllerType> domainControllerTypes) {

        //Process every domain controller type in a parallel stream
        domainControllerTypes.parallelStream().forEach(domainControllerType -> {

            // Re-fetch all domain controllers for the given domain name and domain controller type from DNS
            List<DomainController> domainControllersOrderedByResponseTime =
                    domainControllerOperations.getDomainControllersFromDnsOrderedByResponseTime(
                            domainName, domainControllerType);

            // Save the latest domain controllers
            domainControllerCacheOperations.saveDomainControllers(domainName, domainControllerType,
                    domainControllersOrderedByResponseTime);
        });
    }

    /**
     * Cache for a particular domain may only be refreshed once the configured time lag has passed
     * @return True if time lag is crossed else False
     */
    private boolean shouldRefreshCache(String domainName) {
        // Elapsed time is truncated to whole minutes. With a lag of 5, a failure after 5m59s is
        // skipped and one after 6m00s refreshes. The first failure for a domain always refreshes.
        if(domainToLastCacheRefreshTime.containsKey(domainName) &&
                TimeUnit.MILLISECONDS.toMinutes(
                        System.currentTimeMillis() - domainToLastCacheRefreshTime.get(domainName))
                        <= DcLookupServiceConfig.INSTANCE.getTimeLagBetweenTwoOnFailureCallForCachRefreshPerDomain()){

            logger.warn("Cache getDomainControllersFromDnsOrderedByResponseTime for domain name {} skipped, Last Cache refreshed done on {} minutes",
                    domainName, TimeUnit.MILLISECONDS.toMinutes(domainToLastCacheRefreshTime.get(domainName)));
            return false;
        }else{
            logger.info("DC cache has to be refreshed with new DC.");
            return true;
        }
    }

    /**
     * Reorders the cached domain controllers of every cached domain based on response time
     */
    public void reorder() {
        // Domains are reordered in parallel. Each domain is reordered under its per-domain lock,
        // so it does not interleave with an onFailure refresh of the same domain.
        domainControllerCacheOperations.getAllCachedDomainNames()
                .parallelStream()
                .forEach(this::reorderCachedDomainControllersByResponseTime);
    }

    /**
     * Refreshes the Cache with latest Domain Controllers by querying DNS.
     */
    public void refresh() {
        //Invoke onFailure to refresh domain controllers from DNS ordered by response time
        domainControllerCacheOperations.getAllCachedDomainNames()
                .stream()
                .forEach(this::onFailure);
    }

    /**
     * Visits every type, not only those cached for the domain. It only reorders the existing list
     * and does not query DNS for new domain controllers.
     */
    private void reorderCachedDomainControllersByResponseTime(String domainName) {

        locks.putIfAbsent(domainName, new Object());

        synchronized (locks.get(domainName)) {
        for(DomainControllerType domainControllerType: DomainControllerType.values()) {
            // Fetch all cached domain controllers for the given domain name and domain controller type
            List<DomainController> cachedDomainControllers = domainControllerCacheOperations.getAllCachedDomainControllers(domainName, domainControllerType);
            // Reorder domain controllers by annotating it with Response Time
            List<DomainController> reorderedDomainControllers =domainControllerOperations.reorderDomainControllersByResponseTime(domainName, cachedDomainControllers, domainControllerType);
            // Save the reordered domain controllers
            domainControllerCacheOperations.saveDomainControllers(domainName, domainControllerType, reorderedDomainControllers);
        }
        }
    }

    @VisibleForTesting
    long getDomainToLastCacheRefreshTime(String domainName) {
        return domainToLastCacheRefreshTime.get(domainName);
    }

    public static DomainControllerManager getInstance() {
        return INSTANCE;
    }
}
