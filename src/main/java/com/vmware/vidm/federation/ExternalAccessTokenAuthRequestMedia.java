/*
 * Carries an external-access-token login request: the token, the client IP, a managed device UDID
 * and a bundle id, each set through a chainable with-method on a default-constructed instance.
 * Every field carries the same single-line text constraint capped at 50 characters and the same
 * message key, so a validation failure does not say which field was rejected. Its media type is a
 * fixed string rather than one built from the shared prefixes in Constants.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalAccessTokenAuthRequestMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.horizon.manager.external.access.token.auth.request+json";
    /**
     * Shared by all four constraints below; changing it changes the message key reported for every
     * field.
     */
    private static final String INVALID_PARAM = "invalid.login.externalaccess.param";

    private String externalAccessToken;
    private String clientIp;
    private String mdmUdid;
    private String bundleId;

    @Schema(description = "A valid external access token for authorization.", maxLength = 50, requiredMode = Schema.RequiredMode.REQUIRED)
    @SafeSingleLineTextConstraint(max = 50, message = INVALID_PARAM)
    public String getExternalAccessToken() {
        return externalAccessToken;
    }

    /**
     * Assigns and returns this, so a request builds in one expression, e.g. new
     * ExternalAccessTokenAuthRequestMedia().withExternalAccessToken(t).withClientIp(ip).
     */
    public ExternalAccessTokenAuthRequestMedia withExternalAccessToken(String externalAccessToken) {
        this.externalAccessToken = externalAccessToken;
        return this;
    }

    @Schema(description = "IP address of client.", maxLength = 50, requiredMode = Schema.RequiredMode.REQUIRED)
    @SafeSingleLineTextConstraint(max = 50, message = INVALID_PARAM)
    public String getClientIp() {
        return clientIp;
    }

    public ExternalAccessTokenAuthRequestMedia withClientIp(String clientIp) {
        this.clientIp = clientIp;
        return this;
    }

    @Schema(description = "Managed user device id.", maxLength = 50, requiredMode = Schema.RequiredMode.REQUIRED)
    @SafeSingleLineTextConstraint(max = 50, message = INVALID_PARAM)
    public String getMdmUdid() {
        return mdmUdid;
    }

    public ExternalAccessTokenAuthRequestMedia withMdmUdid(String mdmUdid) {
        this.mdmUdid = mdmUdid;
        return this;
    }

    @Schema(description = "Bundle id.", maxLength = 50, requiredMode = Schema.RequiredMode.REQUIRED)
    @SafeSingleLineTextConstraint(max = 50, message = INVALID_PARAM)
    public String getBundleId() {
        return bundleId;
    }

    public ExternalAccessTokenAuthRequestMedia withBundleId(String bundleId) {
        this.bundleId = bundleId;
        return this;
    }

    /**
     * Delegates wholly to AbstractMediaType; hashCode below does the same, keeping the two
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
