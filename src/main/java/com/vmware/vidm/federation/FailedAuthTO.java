/*
 * Records one failed authentication attempt: which auth type failed, who owns it, the SAML
 * context, when it failed and a failure code. Values are set only through the five-argument
 * constructor and read through getters, since no setters exist. The owner and failure code are
 * plain strings whose allowed values are listed only in the schema annotations, so the class
 * itself accepts any text.
 */
package com.vmware.vidm.federation;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

@Schema(description = "Represents an authentication method failure")
@JsonIgnoreProperties(ignoreUnknown = true)
public class FailedAuthTO {
    private UUID authTypeId;
    private String authTypeOwner;
    private String samlAuthNContext;
    /**
     * Epoch seconds per its schema, not milliseconds; a millisecond value passed in would be
     * reported as a time a thousand times further from the epoch.
     */
    private long authTime;
    private String failureCode;

    /**
     * Leaves the UUID and strings null and authTime at 0.
     */
    public FailedAuthTO() {
    }

    public FailedAuthTO(final UUID authTypeId,
                        final String authTypeOwner,
                        final String samlAuthNContext,
                        final long authTime,
                        final String failureCode) {
        this.authTypeId = authTypeId;
        this.authTypeOwner = authTypeOwner;
        this.samlAuthNContext = samlAuthNContext;
        this.authTime = authTime;
        this.failureCode = failureCode;
    }

    @Schema(description = "Authentication type identifier UUID", requiredMode = REQUIRED)
    public UUID getAuthTypeId() {
        return authTypeId;
    }

    @Schema(description = "Authentication type owner.",
            allowableValues = {"INTERNAL", "THIRDPARTY"}, requiredMode = REQUIRED)
    public String getAuthTypeOwner() {
        return authTypeOwner;
    }

    @Schema(description = "SAML authentication context")
    public String getSamlAuthNContext() {
        return samlAuthNContext;
    }

    @Schema(description = "Authentication failure time (epoch seconds)", requiredMode = REQUIRED)
    public long getAuthTime() {
        return authTime;
    }

    @Schema(description = "Authentication failure code.",
            allowableValues = {"AUTHENTICATION_FAILURE",
                    "AUTHENTICATION_DENIED",
                    "AUTH_CONFIG_NOT_FOUND",
                    "DOMAIN_RECEIVED_MISMATCHES_CONFIG",
                    "USER_NOT_MATCHED",
                    "UNEXPECTED_FAILURE_DURING_PROCESSING",
                    "MULTIPLE_USERS_MATCHED"},
            requiredMode = REQUIRED)
    public String getFailureCode() {
        return failureCode;
    }
}
