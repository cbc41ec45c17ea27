/*
 * Immutable result of probing one domain controller: the controller, its response time, whether it
 * could be reached, and the client, controller and next-closest site names it reported. All fields
 * are final and only have getters.
 */
package com.vmware.vidm.dirsynclib.operator.model;

import com.vmware.vidm.dirsynclib.model.DomainController;

public class SiteAwareDCResultWithResponseTime {

    final DomainController domainController;
    /**
     * Nanoseconds when measured; LdapPingHelper stores Long.MAX_VALUE for an unreachable
     * controller and Long.MAX_VALUE - 10 for a paused one.
     */
    final long responseTime;
    final boolean success;
    final String clientSiteName;
    final String dcSiteName;
    final String nextClosestSiteName;

    /**
     * The success flag is the last parameter although it is the third field assigned.
     */
    public SiteAwareDCResultWithResponseTime(final DomainController domainController, final long responseTime,
            final String clientSiteName, final String dcSiteName, final String nextClosestSiteName,
                                         final boolean success) {
        this.domainController = domainController;
        this.responseTime = responseTime;
        this.success = success;
        this.clientSiteName = clientSiteName;
        this.dcSiteName = dcSiteName;
        this.nextClosestSiteName = nextClosestSiteName;
    }

    public String getClientSiteName() {
        return clientSiteName;
    }

    public String getDcSiteName() {
        return dcSiteName;
    }

    public String getNextClosestSiteName() {
        return nextClosestSiteName;
    }

    public DomainController getHostPort() {
        return domainController;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public boolean isSuccess() {
        return success;
    }
}
