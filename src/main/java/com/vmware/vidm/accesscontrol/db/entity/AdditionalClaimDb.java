/*
 * Mutable bean form of one additional claim. It has five properties with plain getters and setters
 * and no defaults or checks, so any unset field stays null. Lists of these are stored as JSON by
 * the additional-claims converter, which reads and writes the properties through these getter and
 * setter names.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.AdditionalClaim;
import com.vmware.vidm.accesscontrol.model.AdditionalClaimDestinationType;
import com.vmware.vidm.accesscontrol.model.AdditionalClaimSourceType;

public class AdditionalClaimDb implements AdditionalClaim {
    /**
     * The JSON property name comes from the getter and setter pair, not from the field or the
     * setter's parameter name.
     */
    private String destinationClaim;
    private AdditionalClaimSourceType source;
    private String path;
    private AdditionalClaimDestinationType destination;
    private String requiredScope;

    public String getDestinationClaim() {
        return destinationClaim;
    }
    /**
     * Stores the argument unchecked; null is accepted, as in every setter here.
     */
    public void setDestinationClaim(String claim) {
        destinationClaim = claim;
    }

    public AdditionalClaimSourceType getSource() {
        return source;
    }
    public void setSource(AdditionalClaimSourceType source) {
        this.source = source;
    }

    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }

    public AdditionalClaimDestinationType getDestination() {
        return destination;
    }
    public void setDestination(AdditionalClaimDestinationType destination) {
        this.destination = destination;
    }

    public String getRequiredScope() {
        return requiredScope;
    }
    public void setRequiredScope(String requiredScope) {
        this.requiredScope = requiredScope;
    }
}
