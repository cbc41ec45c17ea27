package com.vmware.vidm.common.logging;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class RequestContextMDCKeys {

    public static final String SYSTEM_PROPERTY_ADDITIONAL_MDC_ATTRS = "log4jRequestContextKeysToMdc";

    /**
     * Read once at class load. Each comma-separated name maps to RC_ plus its capitalised form,
     * e.g. "clientId,orgId" gives RC_ClientId and RC_OrgId. Names are not trimmed; duplicate
     * names, or an empty leading or middle name, fail class initialisation.
     */
    private static final Map<String, String> mdcRequestContextAttrMap = System
            .getProperty(SYSTEM_PROPERTY_ADDITIONAL_MDC_ATTRS) != null //$NON-NLS-1$
                    ? Arrays.stream(System.getProperty(SYSTEM_PROPERTY_ADDITIONAL_MDC_ATTRS).split(",")) //$NON-NLS-1$
                            .collect(Collectors.toMap(k -> k, k -> "RC_" + Character.toUpperCase(k.charAt(0)) + k.substring(1))) //$NON-NLS-1$
                    : new HashMap<>();

    private static final String RC_PREFIX = "RC_"; //$NON-NLS-1$
    private static final String RC_TENANT_ID = RC_PREFIX + "TenantId"; //$NON-NLS-1$
    private static final String RC_REQUEST_ID = RC_PREFIX + "RequestId"; //$NON-NLS-1$
    /**
     * Filled from RequestContext.getClientAddress, which prefers the forwarded address.
     */
    private static final String RC_HOSTNAME = RC_PREFIX + "HostName"; //$NON-NLS-1$
    private static final String RC_USER_ID = RC_PREFIX + "UserId"; //$NON-NLS-1$
    private static final String RC_TRACE_ID = RC_PREFIX + "TraceId"; //$NON-NLS-1$

    public static String getRcTentantIdMDCKey() {
        return RC_TENANT_ID;
    }

    public static String getRcRequestIdMDCKey() {
        return RC_REQUEST_ID;
    }

    public static String getRcHostnameMDCKey() {
        return RC_HOSTNAME;
    }

    public static String getRcUserIdMDCKey() {
        return RC_USER_ID;
    }

    public static String getRcTraceIdMDCKey() {
        return RC_TRACE_ID;
    }

    public static Set<String> getMdcAttributes() {
        return mdcRequestContextAttrMap.keySet();
    }

    /**
     * Null for names not listed in the system property.
     */
    public static String getRcAttributeMDCKey(String attrName) {
        return mdcRequestContextAttrMap.get(attrName);
    }
}
