package com.vmware.vidm.dirsynclib.operator.utils;

import com.vmware.vidm.dirsynclib.model.DomainController;
import com.vmware.vidm.dirsynclib.model.DomainControllerType;
import com.vmware.vidm.dirsynclib.operator.model.SiteAwareDCResultWithResponseTime;

import javax.annotation.Nonnull;

/**
 * Domain Controller connectivity checker interface.
 *
 */
public interface DomainControllerConnectivityChecker {
    /**
     * Try to contact domain controller to check if he is alive.
     *
     * @param domainName the domain the DC belongs to
     * @param domainControllerType type of the DC
     * @param domainController host and port of the DC
     * @return the response time and site information of the DC
     */
    @Nonnull
    SiteAwareDCResultWithResponseTime getResponseTime(@Nonnull final String domainName,
                                                      @Nonnull final DomainControllerType domainControllerType,
                                                      @Nonnull final DomainController domainController);
}
