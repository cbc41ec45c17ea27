/*
 * Immutable holder for one rule-set resolution: the resource UUIDs it covers, the action chosen
 * and the authentication requirements that go with it.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.federation.ruleset.AuthRequirement;
import com.vmware.vidm.federation.ruleset.model.ResolutionAction;

import java.util.List;
import java.util.UUID;

public class AppRuleSetResolution {

    /**
     * Stored as passed, with no copy, so changes made by the caller to the list show through this
     * getter.
     */
    private final List<UUID> resourceUuids;
    private final ResolutionAction resolutionAction;
    private final List<AuthRequirement> authRequirements;

    public AppRuleSetResolution(List<UUID> resourceUuids, ResolutionAction resolutionAction, List<AuthRequirement> authRequirements) {
        this.resourceUuids = resourceUuids;
        this.resolutionAction = resolutionAction;
        this.authRequirements = authRequirements;
    }

    public List<UUID> getResourceUuids() {
        return resourceUuids;
    }

    public ResolutionAction getResolutionAction() {
        return resolutionAction;
    }

    public List<AuthRequirement> getAuthRequirements() {
        return authRequirements;
    }
}
