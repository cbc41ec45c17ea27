package com.vmware.vidm.dirsynclib.operator;

import com.vmware.vidm.dirsynclib.exception.DomainControllerNotFoundException;
import com.vmware.vidm.dirsynclib.model.DomainController;
import com.vmware.vidm.dirsynclib.model.DomainControllerType;
import com.vmware.vidm.dirsynclib.operator.utils.CommandExecutorHelperForWindows;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows path: asks the command executor helper for the single closest controller. No LDAP ping
 * is made here, so no response time or site name is set on the result.
 */
public class DomainControllerOperationsForWindows implements DomainControllerOperations {

    private static final Logger logger = LoggerFactory.getLogger(DomainControllerOperationsForWindows.class);

    /**
     * Provides the closest rediscovered domain controller for the domain.
     *
     * @param domainName           domain for which domain controller needs to be fetched
     * @param domainControllerType type of domain controller
     * @return list containing the discovered domain controller, empty if none was found
     */
    @Override
    @Nonnull
    public List<DomainController> getDomainControllersFromDnsOrderedByResponseTime(@Nonnull String domainName,
                                                                                   @Nonnull DomainControllerType domainControllerType) {
        List<DomainController> domainControllers = new ArrayList<>();
        try {
            // Returns at most one controller, using DEFAULT_PORT.
            String domainControllerHostname = new CommandExecutorHelperForWindows().getClosestRediscoveredDomainController(domainName, domainControllerType);
            logger.info("Identified new domain controller {} for the domain {} and type {}", domainControllerHostname, domainName, domainControllerType.name());
            domainControllers.add(new DomainController(domainControllerHostname, DomainController.DEFAULT_PORT, domainControllerType, domainName));
        } catch (DomainControllerNotFoundException e) {
            // A failed discovery gives an empty list rather than an exception, so callers must
            // handle empty results.
            logger.error("Unable to discover nearest domain controller for domain name {} ", domainName);
        }
        return domainControllers;
    }

    /**
     * Ignores the given list and rediscovers the closest domain controller for the domain.
     *
     * @param domainControllersToReorder list of domains controllers for reordering
     * @param domainControllerType     domain controller type
     * @return list containing the discovered domain controller, empty if none was found
     */
    @Nonnull
    @Override
    public List<DomainController> reorderDomainControllersByResponseTime(String domainName,
                                                                         @Nonnull List<DomainController> domainControllersToReorder,
                                                                         @Nonnull DomainControllerType domainControllerType) {
        // The given list is ignored. Discovery runs again, and the result holds at most one
        // controller, which may not be one of those passed in.
        return getDomainControllersFromDnsOrderedByResponseTime(domainName, domainControllerType);
    }

}
