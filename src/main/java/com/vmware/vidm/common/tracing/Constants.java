/*
 * Holds the fixed strings used by X-Ray tracing: subsegment HTTP field keys, annotation keys,
 * Spring profile names, trace header names, and the install, configuration and sampling-rule file
 * locations.
 */
package com.vmware.vidm.common.tracing;

import java.nio.file.Paths;

/**
 * Class for all constants needed for AWS XRay instrumentation.
 */
public class Constants {
    public static final String DEFAULT_HTTP_SUBSEGMENT_NAME = "Downstream Http Request";
    public static final String TENANT_ID = "TenantId";
    public static final String USE_CASE = "UseCase";
    public static final String PROFILE_CLOUD = "cloud";
    public static final String PROFILE_XRAY = "xray";
    public static final String PROFILE_DEFAULT = "default";
    public static final String IDM_TRACE_ID = "Idm-Trace-Id";
    public static final String XRAY_HTTP_URL = "Url";
    public static final String XRAY_HTTP_SUBSEGMENT_URL = "url";
    public static final String XRAY_HTTP_SUBSEGMENT_METHOD = "method";
    public static final String XRAY_HTTP_SUBSEGMENT_REQUEST = "request";
    /**
     * Read once when the class loads and falls back to /usr/local/horizon, so setting
     * vmware.idm.install.dir afterwards has no effect on this or the paths built from it.
     */
    public static final String IDM_INSTALL_DIRECTORY = System.getProperty("vmware.idm.install.dir", "/usr/local/horizon");
    public static final String CONF_DIRECTORY = Paths.get(IDM_INSTALL_DIRECTORY, "conf").toString();
    public static final String XRAY_SAMPLING_RULE_FILE = "file://" + Paths.get(CONF_DIRECTORY, "xray-sampling-rules.json").toString();

    public static final String CSP_REQUEST_ID = "csp-request-id";
    public static final String X_B3_TRACE_ID = "x-b3-traceid";
}
