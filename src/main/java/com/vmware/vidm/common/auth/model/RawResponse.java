package com.vmware.vidm.common.auth.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A response an authentication adapter wants sent to the browser as it is (response type RAW_RESPONSE): HTTP
 * status, headers and body.
 */
public class RawResponse {

    private int statusCode;
    private Map<String, String> headers = new HashMap<>();
    private String body;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
