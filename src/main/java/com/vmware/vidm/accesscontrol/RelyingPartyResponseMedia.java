/*
 * Carries the result of one relying-party operation as a mutable bean. The issuer, status and
 * message are set one by one and read back through the getters. The constant names the media type
 * of this payload.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Outcome of one relying-party operation: the issuer it concerns, a status (SUCCESS or FAILED) and
 * a message.
 */
@Schema(description = "Media for one Relying party operation result.")
public class RelyingPartyResponseMedia extends AbstractMediaType {

    /**
     * Public so other code can name this payload's media type without repeating the string;
     * nothing in this class reads it.
     */
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.response+json";

    private String issuer;
    private String status;
    private String message;

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
