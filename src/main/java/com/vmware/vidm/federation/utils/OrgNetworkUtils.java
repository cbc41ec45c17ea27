/*
 * Checks whether a request IP falls within the IP address ranges configured on an org network,
 * returning false when the ranges cannot be read.
 */
package com.vmware.vidm.federation.utils;

import com.tricipher.saas.to.net.IPAddress;
import com.tricipher.saas.to.net.IPAddressException;
import com.tricipher.saas.to.net.IPAddressRangeException;
import com.tricipher.saas.to.net.IPAddressRanges;
import com.vmware.horizon.restapi.manager.media.orgnetwork.OrgNetwork;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrgNetworkUtils {

    private static final Logger log = LoggerFactory.getLogger(OrgNetworkUtils.class);

    private OrgNetworkUtils() { }

    public static boolean isValidForNetwork(OrgNetwork orgNetwork, String requestIp) {
        // A request IP that fails to parse is matched as 0 rather than rejected, so the result
        // then depends on whether the ranges include address 0.
        long ip = 0L;
        try {
            ip = IPAddress.parseLong(requestIp);
        } catch (Exception ex) {
            log.warn("clientIp is not valid address: {}, will use 0 for matching to orgNetworks", requestIp);
        }

        final IPAddressRanges ranges;
        // The ranges are rebuilt from the network's data on every call, and any address, range or
        // JSON error means not in network.
        try {
            ranges = new IPAddressRanges(orgNetwork.getIpAddressRanges(), "ranges");
        } catch (IPAddressException | IPAddressRangeException  | JSONException e) {
            log.warn("Error while resolving orgNetworks for ip: {}", requestIp, e);
            return false;
        }
        return ranges.isInRange(ip);
    }
}
