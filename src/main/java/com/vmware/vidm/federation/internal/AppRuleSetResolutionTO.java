/*
 * One result of an app rule-set evaluation: the resource UUIDs it covers, the ALLOW or DENY
 * action, and any further authentication it requires. It is built fluently through the with*
 * methods, each of which assigns one field and returns this, and is read back through the getters.
 */
package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

@Schema(name = "AppRuleSetResolution", description = "Represents auth resolution response")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppRuleSetResolutionTO {
    private List<UUID> resourceUuids;
    private AppPolicyResolutionActionTO action;
    private List<AuthRequirementTO> authRequirements;

    @Schema(description = "A collection of resource UUIDs that this resolution applies to", requiredMode = Schema.RequiredMode.REQUIRED,
            example = "[ \"695bdd1d-2e1b-4c3e-b4a4-9d45ec5028e3\", \"c6bcb84a-e9a6-423b-beff-e5ad0bbedeee\" ]")
    public List<UUID> getResourceUuids() {
        return resourceUuids;
    }

    @Schema(description = "Resolution action of rule set evaluation", requiredMode = Schema.RequiredMode.REQUIRED)
    public AppPolicyResolutionActionTO getAction() {
        return action;
    }

    /**
     * May be null. Per its schema it carries values only alongside ALLOW, for example a
     * one-element list when a further authentication step is needed.
     */
    @Nullable
    @Schema(description = "Auth requirement that will be returned if further authentication is required to access " +
            "the resources. It will have a value if the action is ALLOW",
            example = "[ \"SHIFT_BASED\" ]")
    public List<AuthRequirementTO> getAuthRequirements() {
        return authRequirements;
    }

    public AppRuleSetResolutionTO withResources(List<UUID> resourceUuids) {
        this.resourceUuids = resourceUuids;
        return this;
    }

    public AppRuleSetResolutionTO withResolutionActionTO(AppPolicyResolutionActionTO resolutionActionTO) {
        this.action = resolutionActionTO;
        return this;
    }

    /**
     * Assigns the list reference directly. Passing null leaves the requirements absent, which the
     * Nullable getter allows.
     */
    public AppRuleSetResolutionTO withAuthRequirement(List<AuthRequirementTO> authRequirements) {
        this.authRequirements = authRequirements;
        return this;
    }
}
