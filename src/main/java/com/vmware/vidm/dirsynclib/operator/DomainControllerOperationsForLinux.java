/*
 * Finds domain controllers for a domain on Linux by reading DNS SRV records and handing them to
 * the helper, which pings each one, sorts them by response time, adds the controllers from the
 * fastest one's site and drops duplicates. The result is then cut to the configured per-type cache
 * limit. A new helper is built on every call, so no state is kept between calls.
 */
package com.vmware.vidm.dirsynclib.operator;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.dirsynclib.model.DcLookupServiceConfig;
import com.vmware.vidm.dirsynclib.model.DomainController;
import com.vmware.vidm.dirsynclib.model.DomainControllerType;

import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.util.CollectionUtils;

public class DomainControllerOperationsForLinux implements DomainControllerOperations {

    @Override
    public List<DomainController> getDomainControllersFromDnsOrderedByResponseTime(String domainName,
                                                                                   DomainControllerType domainControllerType) {
        // Comes from an overridable package-private method, so a subclass in this package can
        // supply a different helper.
        DomainControllerHelperForLinux domainControllerHelperForLinux = getDomainControllerHelperForLinux();

        //Fetch DCS from SrvRecords.
        List<DomainController> domainControllersFromSrvRecords = domainControllerHelperForLinux.getDomainControllersFromSrvRecords
                (domainName, domainControllerType);

        //Fetch unique DCs along with sorted response times and site names.
        List<DomainController> domainControllers = domainControllerHelperForLinux
                .getDomainControllersByResponseTime(domainName, domainControllerType, domainControllersFromSrvRecords);
        return getSubListOfOptimizedDomainControllers(domainControllers);
    }

    /**
     * Keeps only the fastest entries, up to the configured maximum. For example, 7 controllers
     * with a limit of 5 return the first 5, and 3 controllers return all 3. The result is a
     * subList view backed by the sorted list.
     */
    private List<DomainController> getSubListOfOptimizedDomainControllers(List<DomainController> domainControllers) {
        // A null or empty list is returned as it is, with no trimming.
        if (CollectionUtils.isEmpty(domainControllers)) {
            return domainControllers;
        }
        return domainControllers.subList(0, domainControllers.size() <
                DcLookupServiceConfig.INSTANCE.getMaxDCPerDomainNamePerTypeInCache().intValue() ? domainControllers.size() :
                DcLookupServiceConfig.INSTANCE.getMaxDCPerDomainNamePerTypeInCache().intValue());
    }

    /**
     * Provides domain controllers in sorted order based on response time.
     *
     * @param domainControllersToReorder list of domains controllers for reordering
     * @param domainControllerType     type of domain controller
     * @return list of sorted domain controllers
     */
    @Override
    @Nonnull
    public List<DomainController> reorderDomainControllersByResponseTime(String domainName, @Nonnull List<DomainController> domainControllersToReorder,
                                                                         @Nonnull DomainControllerType domainControllerType) {
        // Only pings and sorts the given list: no SRV lookup, no site merge, no de-duplication and
        // no size limit.
        return getDomainControllerHelperForLinux().reorderDomainControllersByResponseTime(domainName,
                domainControllersToReorder, domainControllerType);
    }

    /**
     * Return DomainControllerHelperForLinux object.
     *
     * @return a new DomainControllerHelperForLinux
     */
    @VisibleForTesting
    DomainControllerHelperForLinux getDomainControllerHelperForLinux() {
        return new DomainControllerHelperForLinux();
    }
}
