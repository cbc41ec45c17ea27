/*
 * Records one outstanding SAML logout request: SamlLogoutProcessor fills it through chained
 * with-setters before caching it, and reads it back when the IdP's response arrives. The
 * @JsonProperty names on the getters ("dest", "reqId", "entityId", "id") set the Jackson property
 * names used when the cache serializes it.
 */
package com.vmware.vidm.federation.logout;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.cache.CachedObject;

import java.util.UUID;

public class SamlSloRequestContext extends CachedObject {
    /**
     * Holds an empty string rather than null when the caller gave no destination.
     */
    private String destination;
    private String requestId;
    /**
     * Compared with the logout response issuer, ignoring case.
     */
    private String idpEntityId;

    /**
     * The identity provider's internal id, kept separate from its SAML entity id.
     */
    private UUID idpId;

    @JsonProperty("dest")
    public String getDestination() {
        return destination;
    }

    @JsonProperty("reqId")
    public String getRequestId() {
        return requestId;
    }

    @JsonProperty("entityId")
    public String getIdpEntityId() {
        return idpEntityId;
    }

    @JsonProperty("id")
    public UUID getIdpId() {
        return idpId;
    }

    public SamlSloRequestContext withDestination(final String destination) {
        this.destination = destination;
        return this;
    }

    public SamlSloRequestContext withRequestId(final String requestId) {
        this.requestId = requestId;
        return this;
    }

    public SamlSloRequestContext withIdpEntityId(final String idpEntityId) {
        this.idpEntityId = idpEntityId;
        return this;
    }

    public SamlSloRequestContext withIdpId(final UUID idpId) {
        this.idpId = idpId;
        return this;
    }

    @Override
    public String toString() {
        return new StringBuilder("SamlSloRequestContext: ")
                .append("destination=").append(this.destination).append(", ")
                .append("requestId=").append(this.requestId).append(", ")
                .append("idpEntityId=").append(this.idpEntityId).append(", ")
                .append("idpId=").append(this.idpId).toString();
    }
}
