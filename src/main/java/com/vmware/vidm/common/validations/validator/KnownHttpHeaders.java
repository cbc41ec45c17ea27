/*
 * Lists the headers that have validators, each with its name as sent on the wire. The spellings
 * mix upper and lower case, but the provider lower-cases them, so only the letters matter for
 * lookup.
 */
package com.vmware.vidm.common.validations.validator;

import io.vertx.core.http.HttpHeaders;

public enum KnownHttpHeaders {

    X_TENANT_ID("x-tenant-id"),
    /**
     * Takes the wire name from the Vert.x HttpHeaders constant instead of a literal.
     */
    HOST(HttpHeaders.HOST.toString()),
    X_HOST("X-Host"),
    X_FORWARDED_FOR("x-forwarded-for"),
    X_REAL_IP("x-real-ip"),
    X_AMAZON_TRACE_ID("X-Amzn-Trace-Id"),
    USER_AGENT(HttpHeaders.USER_AGENT.toString()),
    CONTENT_TYPE(HttpHeaders.CONTENT_TYPE.toString()),
    ACCEPT(HttpHeaders.ACCEPT.toString()),
    AUTHORIZATION("Authorization"),
    X_FORWARDED_PROTO("X-Forwarded-Proto"),
    X_FORWARDED_PORT("X-Forwarded-Port"),
    X_XSRF_TOKEN("X-XSRF-TOKEN"),
    VMWARE_FORWARDED_REQUEST_CONTEXT("vnd-vmware-vidm-forwarded-request-context"),
    VMWARE_FORWARDED_AUDIT_CONTEXT("vnd-vmware-vidm-forwarded-audit-context"),
    X_B3_TRACE_ID("x-b3-traceid"),
    CSP_REQUEST_ID("csp-request-id"),
    X_VIDM_EECACHE_ENABLED("x-vidm-eecache-enabled");

    /**
     * Returns the name exactly as spelled above, without lower-casing it.
     */
    public String getHeaderName() {
        return name;
    }

    private final String name;

    KnownHttpHeaders(final String name) {
        this.name = name;
    }

}
