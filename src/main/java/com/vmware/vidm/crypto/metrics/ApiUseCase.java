/*
 * Operations whose response times have thresholds; each constant keys one entry in the threshold
 * map.
 */
package com.vmware.vidm.crypto.metrics;

public enum ApiUseCase {
    SIGN,
    DECRYPT,
    GET_CERT
}
