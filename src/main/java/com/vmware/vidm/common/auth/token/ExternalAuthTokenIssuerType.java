/*
 * Lists the kinds of external token issuer; VSP_IS is the only one.
 */
package com.vmware.vidm.common.auth.token;

public enum ExternalAuthTokenIssuerType {
    VSP_IS
}
