/*
 * Request to resolve app rule sets for an auth token and a batch of resource UUIDs, with an
 * optional enrollment status; constraint annotations give message keys for Bean Validation.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.common.auth.token.AuthToken;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.UUID;

public class AppRulesetResolveRequest {

    @NotNull(message = "app.ruleset.resolution.bad.token")
    private final AuthToken authToken;
    /**
     * Checked only when a validator runs: the list must hold 1 to 500 UUIDs, so an empty list or
     * 501 entries fails with this key.
     */
    @Size(min = 1, max = 500, message = "app.ruleset.resolution.bad.resource.count")
    private List<UUID> resourceUuids;
    private String enrollmentStatus;

    public AppRulesetResolveRequest(AuthToken authToken, List<UUID> resourceUuids, String enrollmentStatus) {
        this.authToken = authToken;
        this.resourceUuids = resourceUuids;
        this.enrollmentStatus = enrollmentStatus;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public List<UUID> getResourceUuids() {
        return resourceUuids;
    }

    public String getEnrollmentStatus() {
        return enrollmentStatus;
    }

    /**
     * Mutates this request in place and returns it for chaining; the authToken stays fixed.
     */
    public AppRulesetResolveRequest withResourceUuids(final List<UUID> resourceUuids) {
        this.resourceUuids = resourceUuids;
        return this;
    }

    public AppRulesetResolveRequest withEnrollmentStatus(final String enrollmentStatus) {
        this.enrollmentStatus = enrollmentStatus;
        return this;
    }

}
