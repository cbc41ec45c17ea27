/*
 * Response body for an auth resolution request that combines the resolution action, the auth time,
 * the authentication contexts of the token and an optional custom error. All four fields are set
 * together in the public constructor, and no setters change them afterward. Jackson can use the
 * private no-arg constructor when reading one. Equality and hashing defer to the parent media
 * type.
 */
package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.annotation.Nullable;

@Schema(name = "AuthResolutionResponse", description = "Represents auth resolution response")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResolutionResponseMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.resolution.response+json";

    private ResolutionActionTO resolutionActionTO;
    /**
     * A boxed Long so that it can be null when no auth time applies. Per the schema the value is
     * in epoch seconds, so 1571874960 counts seconds, not milliseconds.
     */
    private Long authTime;
    private List<TokenAuthContextTO> tokenAuthContext;
    private CustomErrorTO customError;

    private AuthResolutionResponseMedia(){}

    /**
     * Takes every field at once, and callers pass null for parts that do not apply, such as the
     * custom error on an allowed result or the auth time on a denied one.
     */
    public AuthResolutionResponseMedia(ResolutionActionTO resolutionActionTO,
                                       Long authTime,
                                       List<TokenAuthContextTO> tokenAuthContext,
                                       CustomErrorTO customErrorTO) {
        this.resolutionActionTO = resolutionActionTO;
        this.authTime = authTime;
        this.tokenAuthContext = tokenAuthContext;
        this.customError = customErrorTO;
    }

    @Schema(description = "Resolution action of rule set evaluation")
    public ResolutionActionTO getResolutionActionTO(){
        return this.resolutionActionTO;
    }

    @Schema(description = "The time authentication was performed in epoch seconds. Conditionally returned when resolution action is allow. " +
            "If forceAuthNcontext is present in request, auth time will be for the specified auth type. Otherwise, it will be most " +
            "recent authentication time", example = "1571874960")
    public Long getAuthTime() {
        return authTime;
    }

    @Schema(description = "Authentication context details of the user token that was passed in request. " +
            "Always returned when resolution is Allow")
    public List<TokenAuthContextTO> getTokenAuthContext() {
        return tokenAuthContext;
    }

    @Nullable
    @Schema(description = "Optional custom error message. Can be returned if resolution is Deny")
    public CustomErrorTO getCustomError() {
        return customError;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
