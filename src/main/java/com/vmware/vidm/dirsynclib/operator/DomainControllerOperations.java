package com.vmware.vidm.dirsynclib.operator;

import com.vmware.vidm.dirsynclib.model.DomainController;
import com.vmware.vidm.dirsynclib.model.DomainControllerType;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Source of domain controllers ordered for use. Implementations differ in what they return: the
 * Linux one pings SRV-record controllers and can return several, while the Windows one returns at
 * most one rediscovered controller.
 */
public interface DomainControllerOperations {
    /**
     * Provides domain controllers in sorted order based on response time.
     *
     * @param domainName           domain for which domain controller needs to be fetched
     * @param domainControllerType type of domain controller
     * @return list of sorted domain controllers
     */
    @Nonnull List<DomainController> getDomainControllersFromDnsOrderedByResponseTime(@Nonnull String domainName,
                                                                                     @Nonnull DomainControllerType domainControllerType);


    /**
     * Provides domain controllers in sorted order based on response time.
     *
     * @param domainName             domain name for which this needs to be done
     * @param domainControllersToReorder list of domains controllers for reordering
     * @param domainControllerType   domain controller type
     * @return list of sorted domain controllers
     */
    @Nonnull List<DomainController> reorderDomainControllersByResponseTime(String domainName,
                                                                           @Nonnull List<DomainController> domainControllersToReorder,
                                                                           @Nonnull DomainControllerType domainControllerType);
}
