/*
 * Carries the outcome of a failed login as a JSON media object whose fields are assigned only by
 * the four-argument constructor, since the class declares no setters. The getters expose those
 * fields with schema documentation, and unknown JSON properties are ignored when reading.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.UUID;

@Schema(description = "Represents a login failure context")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginFailureContextMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.loginfailurecontext+json";

    private UUID id;
    private List<FailedAuthTO> failedAuthContexts;
    private String customErrorMessage;
    private String denyReasonCode;

    public LoginFailureContextMedia() {
    }

    public LoginFailureContextMedia(UUID id, List<FailedAuthTO> failedAuthContexts, String customErrorMessage,
            String denyReasonCode) {
        this.id = id;
        // Stores the caller's list reference as it is, so later changes to that list show up in
        // this object.
        this.failedAuthContexts = failedAuthContexts;
        this.customErrorMessage = customErrorMessage;
        this.denyReasonCode = denyReasonCode;
    }

    @Schema(description = "Context identifier", requiredMode = Schema.RequiredMode.REQUIRED)
    public UUID getId() {
        return id;
    }

    @Schema(description = "List containing information about failed authentications associated with the login. Present only if denyReasonCode is AUTH_FAILED.")
    public List<FailedAuthTO> getFailedAuthContexts() {
        return failedAuthContexts;
    }

    @Schema(description = "Custom error message")
    public String getCustomErrorMessage() {
        return customErrorMessage;
    }

    /**
     * The allowable values are listed only in the schema annotation for API documentation; the
     * field itself is a plain String.
     */
    @Schema(description = "Reason for the login failure", allowableValues = {
        "NO_MATCHING_RULE",
        "DENIED_BY_RULE",
        "AUTH_FAILED",
        "MULTIPLE_USERS_FOUND",
        "USER_NOT_FOUND",
        "USER_IS_DISABLED"
    }, requiredMode = Schema.RequiredMode.REQUIRED)
    public String getDenyReasonCode() {
        return denyReasonCode;
    }

    /**
     * Delegates to AbstractMediaType, so equality and hashing depend on the superclass rather than
     * on any field declared in this class.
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
