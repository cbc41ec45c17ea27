/*
 * Names the API flows whose response times are checked against thresholds.
 */
package com.vmware.vidm.accesscontrol.metrics;

public enum ApiUseCase {
    AUTHORIZE,
    TOKEN_PASSWORD,
    TOKEN
}
