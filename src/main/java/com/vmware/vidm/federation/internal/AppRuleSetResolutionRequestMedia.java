/*
 * Request body that asks for app rule sets to be evaluated for one user token against a batch of
 * resource UUIDs, with an optional device enrollment status. Callers construct it with the token
 * and then chain withResourceUuid and withEnrollmentStatus. Jackson can build it through the
 * private no-arg constructor and ignores unknown properties. Bean Validation constraints on the
 * getters reject a blank token and a UUID list outside 1 to 500 entries, but only when validation
 * is run.
 */
package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.UUID;

@Schema(name = "AppRuleSetResolutionRequest", description = "Represents auth resolution request")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppRuleSetResolutionRequestMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.apps.ruleset.resolution.request+json";

    private String userToken;
    private List<UUID> resourceUuids;
    private String enrollmentStatus;

    /**
     * Gives deserialization a no-argument constructor, while other code must use the token
     * constructor because this one is private.
     */
    private AppRuleSetResolutionRequestMedia(){}

    public AppRuleSetResolutionRequestMedia(String userToken){
        this.userToken = userToken;
    }

    @Schema(description = "Valid session / access token of the user", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank(message="app.ruleset.resolution.empty.token")
    public String getUserToken() {
        return userToken;
    }

    @Schema(description = "UUIDs of the resource for which policies will be evaluated, it should have at least one UUID " +
            "and at most 500", example = "[\"0955c658-0132-44bb-bc6a-57b95de2e3d5\", \"0955c658-0132-44bb-bc6a-57b95de2e3d5\"]",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @Size(message="app.ruleset.resolution.bad.resource.count", min = 1, max = 500)
    public List<UUID> getResourceUuids(){
        return resourceUuids;
    }

    @Schema(description = "Indicates the enrollment status of the device", example = "\"NONE\", \"MANAGED\", \"REGISTERED\"")
    public String getEnrollmentStatus() {
        return enrollmentStatus;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes to that list show up
     * in this request.
     */
    public AppRuleSetResolutionRequestMedia withResourceUuid(final List<UUID> resourceUuid){
        this.resourceUuids = resourceUuid;
        return this;
    }

    public AppRuleSetResolutionRequestMedia withEnrollmentStatus(final String enrollmentStatus) {
        this.enrollmentStatus = enrollmentStatus;
        return this;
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
