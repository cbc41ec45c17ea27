package com.vmware.vidm.dirsynclib.operator;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.dirsynclib.model.DomainController;
import com.vmware.vidm.dirsynclib.model.DomainControllerType;
import com.vmware.vidm.dirsynclib.operator.model.DnsRecord;
import com.vmware.vidm.dirsynclib.operator.model.SiteAwareDCResultWithResponseTime;
import com.vmware.vidm.dirsynclib.operator.utils.LdapPingHelper;
import com.vmware.vidm.dirsynclib.operator.utils.SrvLookupService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Orders domain controllers by LDAP ping response time. Each call builds its own short-lived
 * thread pool, and each ping writes its response time and site name into the DomainController
 * instance it was given.
 */
public class DomainControllerHelperForLinux {
    private static final Logger logger = LoggerFactory.getLogger(DomainControllerHelperForLinux.class);

    /**
     * Provides domain controllers in sorted order based on response time.
     *
     * @param domainName                 domain name for which this needs to be done
     * @param domainControllersToReorder list of domains controllers for reordering
     * @param domainControllerType       domain controller type
     * @return list of sorted domain controllers
     */
    @Nonnull
    public List<DomainController> reorderDomainControllersByResponseTime(String domainName, @Nonnull List<DomainController> domainControllersToReorder,
                                                                         @Nonnull DomainControllerType domainControllerType) {
        // Only pings and sorts. It does not look up site domain controllers and does not remove
        // duplicates. The returned list holds the caller's own instances, updated in place, and
        // drops any controller whose ping failed.
        return sortByResponseTime(domainName, domainControllerType, domainControllersToReorder);
    }

    /**
     * Provides domain controllers as unique items in sorted order based on response time along with their site info.
     *
     * @param domainName           domain name for which this needs to be done
     * @param domainControllerType domain controller type
     * @param domainControllers    list of domains controllers from SRV Records
     * @return list of sorted domain controllers along with response time and site info.
     */
    public List<DomainController> getDomainControllersByResponseTime(@Nonnull String domainName,
                                                                     @Nonnull DomainControllerType domainControllerType,
                                                                     @Nonnull List<DomainController> domainControllers) {
        DomainController fastestDomainController = null;
        // First pass pings every SRV-record controller. Its fastest entry picks the site used for
        // the second lookup.
        List<DomainController> domainControllersOrderedByResponseTime = sortByResponseTime(domainName,
                domainControllerType, domainControllers);

        // Empty when the input is empty or every ping failed. In that case no site lookup runs and
        // an empty list is returned.
        if (!CollectionUtils.isEmpty(domainControllersOrderedByResponseTime)) {
            fastestDomainController = domainControllersOrderedByResponseTime.get(0);
        }

        List<DomainController> domainControllersSortedByResponseTime = new ArrayList<>();
        List<DomainController> uniqueDomainControllersSortedByResponseTime = new ArrayList<>();

        if (fastestDomainController != null) {
            // The site comes from the fastest controller's ping result, so the second pass covers
            // controllers registered for the site nearest to it.
            List<DomainController> domainControllersInClosestSite = getDCsFromSourceWithSite(domainName,
                    domainControllerType, fastestDomainController.getSiteName());

            if (!CollectionUtils.isEmpty(domainControllersInClosestSite)) {
                domainControllersInClosestSite = sortByResponseTime(domainName,
                        domainControllerType, domainControllersInClosestSite);
            }

            // Merges both passes and re-sorts. A controller found by both lookups appears twice
            // here until distinct() below removes one.
            domainControllersSortedByResponseTime.addAll(domainControllersOrderedByResponseTime);
            domainControllersSortedByResponseTime.addAll(domainControllersInClosestSite);
            domainControllersSortedByResponseTime.sort(DomainController.DCRESPONSETIME_COMPARATOR);
            //Filters list with distinct items preserving insertion order
            uniqueDomainControllersSortedByResponseTime = domainControllersSortedByResponseTime
                    .stream()
                    .distinct()
                    .collect(Collectors.toList());
            // get(0) cannot fail here because the first pass was non-empty. Response times are in
            // nanoseconds, so 12,500,000 is logged as 12 millis.
            logger.info("Domain controller {} returned response in {} millis",
                    uniqueDomainControllersSortedByResponseTime.get(0).getHost(),
                    TimeUnit.NANOSECONDS.toMillis(uniqueDomainControllersSortedByResponseTime.get(0).getResponseTime()));
        }
        // Each result is passed through copyThis before it is returned.
        return uniqueDomainControllersSortedByResponseTime
                .stream()
                .map(DomainController::copyThis)
                .collect(Collectors.toList());
    }

    /**
     * Sort domain controllers by response time.
     *
     * @param domainName           domain for which domain controller needs to be fetched
     * @param domainControllerType type of domain controller
     * @param domainControllersToSort  list of domain controllers that needs to be sorted
     * @return list of sorted domain controllers.
     */
    List<DomainController> sortByResponseTime(@Nonnull String domainName,
                                              @Nonnull DomainControllerType domainControllerType,
                                              @Nonnull List<DomainController> domainControllersToSort) {

        // The sort runs on a new list of successfully pinged controllers, so the input list keeps
        // its original order.
        List<DomainController> domainControllersWithResponseTime = populateDomainControllersWithLdapPingResponseTime(domainName, domainControllerType, domainControllersToSort);
        domainControllersWithResponseTime.sort(DomainController.DCRESPONSETIME_COMPARATOR);
        return domainControllersWithResponseTime;
    }

    /**
     * Populate domain controllers with response time.
     *
     * @param domainName           domain for which domain controller needs to be fetched
     * @param domainControllerType type of domain controller
     * @param domainControllers    list of domain controllers for which response time needs to be fetched
     */
    @VisibleForTesting
    List<DomainController> populateDomainControllersWithLdapPingResponseTime(String domainName,
                                                                             DomainControllerType domainControllerType,
                                                                             List<DomainController> domainControllers) {

        // Futures come back in input order, and get() below waits on them one by one in that
        // order, with no timeout of its own.
        List<Future<DomainController>> domainControllersWithResponseTimeFuture = getDomainControllerWithLdapPingResponseTime(domainName,
                domainControllerType, domainControllers);
        List<DomainController> domainControllersWithResponseTime = new ArrayList<>();
        domainControllersWithResponseTimeFuture.forEach(domainControllerWithResponseTimeFuture -> {
            try {
                // A task that throws is logged and skipped, so the result can be shorter than the
                // input.
                domainControllersWithResponseTime.add(domainControllerWithResponseTimeFuture.get());
            } catch (InterruptedException e) {
                //if we get interrupted exception, flag needs to be reset for further executions
                Thread.currentThread().interrupt();
                logger.warn("Execution error occurred while fetching response time : {}", e.getMessage());
            } catch (ExecutionException e) {
                logger.warn("Execution error occurred while fetching response time : {}", e.getMessage());
            }
        });
        return domainControllersWithResponseTime;
    }


    private List<Future<DomainController>> getDomainControllerWithLdapPingResponseTime(String domainName, DomainControllerType domainControllerType, List<DomainController> domainControllers) {
        List<Future<DomainController>> domainControllersWithResponseTimeFuture = new ArrayList<>();
        // Required: an empty list would give a pool size of min(cores, 0) = 0, and
        // newFixedThreadPool rejects a size of 0.
        if (domainControllers.isEmpty()) {
            return domainControllersWithResponseTimeFuture;
        }
        //Thread pool sized to the smaller of the CPU core count and the list size
        AtomicInteger threadNumber = new AtomicInteger(1);
        // Example: with 8 cores, 3 controllers get 3 threads, while 20 controllers get 8 threads
        // and the other 12 tasks wait in the queue. Thread numbering restarts at 1 for every pool.
        ExecutorService executorService = Executors.newFixedThreadPool(getThreadPoolSize(domainControllers.size()),
                (Runnable runnable) -> new Thread(runnable, "ldap-ping-thread-" + threadNumber.getAndIncrement()));
        try {
            //Start the threads for response times for each DC
            domainControllers.forEach(domainController ->
                    domainControllersWithResponseTimeFuture.add(executorService.submit(new LdapPingCheckerTask(domainName, domainControllerType, domainController))));
        } finally {
            // shutdown() lets already submitted pings finish but accepts no new tasks, so the
            // pool's threads end once the queue drains. The returned futures stay usable.
            executorService.shutdown();
        }
        return domainControllersWithResponseTimeFuture;
    }

    private int getThreadPoolSize(int numberOfDomainControllers) {
        // availableProcessors() is at least 1, so the result is at least 1 whenever the list is
        // non-empty.
        return Math.min(Runtime.getRuntime().availableProcessors(), numberOfDomainControllers);
    }

    /**
     * Reads the SRV records for domain controllers for source
     *
     * @param domainName           domain name for which srv records need to be read
     * @param domainControllerType source of domain controllers
     * @return valid domain controllers registered for the domain name
     */
    @VisibleForTesting
    List<DomainController> getDomainControllersFromSrvRecords(@Nonnull String domainName, @Nonnull DomainControllerType domainControllerType) {
        logger.debug("Querying srv records for domain {} to optimize domain_krb", domainName);
        // Each call uses a new lookup service instance.
        List<DnsRecord> dnsRecords = getSrvLookUpService().querySrvForDomain(domainName, domainControllerType);
        List<DomainController> domainControllers = new ArrayList<>();
        for (DnsRecord dnsRecord : dnsRecords) {
            // Host names are lower-cased so entries from different lookups share one case form.
            // The port in the SRV record is not used; every entry gets DEFAULT_PORT.
            domainControllers.add(new DomainController(dnsRecord.getHost().toLowerCase(), DomainController.DEFAULT_PORT, domainControllerType, domainName));
        }
        return domainControllers;
    }

    private SrvLookupService getSrvLookUpService() {
        return new SrvLookupService();

    }

    /**
     * Reads the SRV records for domain controllers for source
     *
     * @param domainName           domain name for which srv records need to be read
     * @param domainControllerType source of domain controllers
     * @param siteName             site-name for which site specific DC needs to be parsed/fetched from SrvRecord.
     * @return valid domain controllers registered for the domain name
     */
    @VisibleForTesting
    List<DomainController> getDCsFromSourceWithSite(@Nonnull String domainName,
                                                    @Nonnull DomainControllerType domainControllerType,
                                                    @Nonnull String siteName) {
        logger.debug("Querying srv records for domain {} to optimize domain_krb for site {}",
                domainName, siteName);
        // Same mapping as getDomainControllersFromSrvRecords, but limited to records for the given
        // site.
        List<DnsRecord> dnsRecords = getSrvLookUpService().querySrvForDomainWithSiteName(domainName, domainControllerType, siteName);
        List<DomainController> domainControllers = new ArrayList<>();
        for (DnsRecord dnsRecord : dnsRecords) {
            domainControllers.add(new DomainController(dnsRecord.getHost().toLowerCase(),
                    DomainController.DEFAULT_PORT, domainControllerType, domainName));
        }
        return domainControllers;
    }

    /**
     * Gets the response time and site info via an LDAP ping
     */
    private static class LdapPingCheckerTask implements Callable<DomainController> {
        private String domainName;
        private DomainControllerType domainControllerType;
        private DomainController domainController;

        public LdapPingCheckerTask(@Nonnull String domainName,
                                   @Nonnull DomainControllerType domainControllerType,
                                   @Nonnull DomainController domainController) {
            this.domainName = domainName;
            this.domainControllerType = domainControllerType;
            this.domainController = domainController;
        }

        @Override
        public DomainController call() {
            SiteAwareDCResultWithResponseTime siteAwareDCResultWithResponseTime = new LdapPingHelper().getResponseTime(domainName, domainControllerType, domainController);
            // An exception from the ping helper propagates out of call() and surfaces as an
            // ExecutionException from the future.
            domainController.setResponseTime(siteAwareDCResultWithResponseTime.getResponseTime());
            domainController.setSiteName(getNearestSiteName(siteAwareDCResultWithResponseTime));
            return domainController;
        }

        // Sequence of fetching the nearest siteName: the client site name from the LDAP ping result is preferred,
        // then the domain controller's site name, then the next closest site name.
        private String getNearestSiteName(SiteAwareDCResultWithResponseTime siteAwareDCResultWithResponseTime) {
            if (!StringUtils.isBlank(siteAwareDCResultWithResponseTime.getClientSiteName())) {
                return siteAwareDCResultWithResponseTime.getClientSiteName();
            }
            if (!StringUtils.isBlank(siteAwareDCResultWithResponseTime.getDcSiteName())) {
                return siteAwareDCResultWithResponseTime.getDcSiteName();
            }
            if (!StringUtils.isBlank(siteAwareDCResultWithResponseTime.getNextClosestSiteName())) {
                return siteAwareDCResultWithResponseTime.getNextClosestSiteName();
            }
            // Null when the ping result has blank client, DC and next closest site names.
            return null;
        }
    }
}
