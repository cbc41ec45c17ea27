package com.vmware.vidm.common.logging;

import java.util.Locale;

/**
* Holder class for request context data that should be forwarded with a request.
*/
public class RequestContextForward {

    /**
     * Header name under which this data is carried on a request.
     */
    public static final String FORWARDING_HTTP_HEADER = "vnd-vmware-vidm-forwarded-request-context";

    private String requestId;
    private Locale locale;
    private String clientAddress;
    private String userAgent;

    /**
     * All fields stay null, so RequestContext getters fall back to their own values.
     */
    public RequestContextForward() {
        this(null, null, null, null);
    }

    public RequestContextForward(String requestId, Locale locale, String clientAddress, String userAgent) {
        this.requestId = requestId;
        this.locale = locale;
        this.clientAddress = clientAddress;
        this.userAgent = userAgent;
    }

    public String getRequestId() {
        return requestId;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
