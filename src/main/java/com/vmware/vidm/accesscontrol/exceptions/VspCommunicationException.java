/*
 * Formattable exception for failed communication with a remote service. Three factories each pair
 * one message key with its parameters, and both constructors are private, so those factories are
 * the only way to build it. failedToAccessUrl records the URL and HTTP status without a cause. The
 * other two record the URL and wrap the underlying cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class VspCommunicationException extends FormattableRuntimeException {

    public static final String MSG_KEY_FAILED_TO_ACCESS_URL = "vsp.communication.failed.to.access.url";
    public static final String MSG_KEY_FAILED_FETCH_TRUSTED_ISSUERS =
            "vsp.communication.failed.to.fetch.trusted.issuers";
    public static final String MSG_KEY_METADATA_PARSE_ERROR = "vsp.communication.metadata.parse.error";

    public static final String PARAM_URL = "url";
    public static final String PARAM_STATUS = "status";

    private VspCommunicationException(String key) {
        super(key);
    }

    private VspCommunicationException(String key, Throwable cause) {
        super(key, cause);
    }

    /**
     * Example: failedToAccessUrl(url, 503) yields the failed-to-access key with parameters url and
     * status=503. There is no cause, so the stack trace stops here.
     */
    public static VspCommunicationException failedToAccessUrl(String url, int status) {
        return (VspCommunicationException) new VspCommunicationException(MSG_KEY_FAILED_TO_ACCESS_URL)
                .addParameter(PARAM_URL, url)
                .addParameter(PARAM_STATUS, status);
    }

    /**
     * Keeps the cause so that the lower-level failure stays visible while only the URL appears as
     * a parameter.
     */
    public static VspCommunicationException failedToFetchTrustedIssuers(String url, Throwable cause) {
        return (VspCommunicationException) new VspCommunicationException(MSG_KEY_FAILED_FETCH_TRUSTED_ISSUERS, cause)
                .addParameter(PARAM_URL, url);
    }

    /**
     * metadataUrl is stored under the same url parameter name that the other two factories use.
     */
    public static VspCommunicationException withMetadataParseException(String metadataUrl, Throwable cause) {
        return (VspCommunicationException) new VspCommunicationException(MSG_KEY_METADATA_PARSE_ERROR, cause)
                .addParameter(PARAM_URL, metadataUrl);
    }

}
