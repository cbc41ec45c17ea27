/*
 * Wrapper matching the issuers response body. trustedIssuers stays null when the JSON omits it,
 * and the communicator treats that as an empty list.
 */
package com.vmware.vidm.accesscontrol.external;

import java.util.List;

public class VspTrustedIssuers {
    private List<VspTrustedIssuer> trustedIssuers;

    public List<VspTrustedIssuer> getTrustedIssuers() {
        return trustedIssuers;
    }

    public void setTrustedIssuers(List<VspTrustedIssuer> trustedIssuers) {
        this.trustedIssuers = trustedIssuers;
    }
}
