/*
 * Carries the request details used for an access policy post: user agent, client IP, token,
 * resource type and UUID, and a forced authentication context string. Values are set only through
 * with-methods, which assign the field and return this, so an instance is built by chaining on a
 * new object. Equality and hashing cover every field plus the state compared by the parent media
 * type.
 */
package com.vmware.vidm.accesscontrol.operations.federation;

import com.vmware.horizon.api.v2.catalog.ResourceType;
import com.vmware.vidm.common.media.AbstractMediaType;

import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * No plain setters exist, so the with-methods are the only way to change a field after
 * construction.
 */
public class AccessPolicyPostData extends AbstractMediaType  {
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.access.policy.postdata+json";

    private String userAgent;
    private String requestIp;
    private String token;
    private ResourceType resourceType;
    private UUID resourceUUID;
    private String forceAuthRequestedAuthnContext;

    public String getRequestIp() {
        return requestIp;
    }

    public AccessPolicyPostData withRequestIp(String requestIp) {
        this.requestIp = requestIp;
        return this;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public AccessPolicyPostData withUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public String getToken() {
        return token;
    }

    public AccessPolicyPostData withToken(String token) {
        this.token = token;
        return this;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public AccessPolicyPostData withResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public UUID getResourceUUID() {
        return resourceUUID;
    }

    public AccessPolicyPostData withResourceUUID(UUID resourceUUID) {
        this.resourceUUID = resourceUUID;
        return this;
    }

    public String getForceAuthRequestedAuthnContext() {
        return forceAuthRequestedAuthnContext;
    }

    public AccessPolicyPostData withForceAuthRequestedAuthnContext(String forceAuthRequestedAuthnContext) {
        this.forceAuthRequestedAuthnContext = forceAuthRequestedAuthnContext;
        return this;
    }

    /**
     * Two objects are equal only when they have exactly the same runtime class, the parent's
     * equals agrees, and all six fields match, with two null fields counting as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance is never equal to a plain
        // AccessPolicyPostData even with identical fields.
        if (o == null || o.getClass() != getClass()) return false;

        AccessPolicyPostData that = (AccessPolicyPostData) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(userAgent, that.userAgent)
                .append(requestIp, that.requestIp)
                .append(token, that.token)
                .append(resourceType, that.resourceType)
                .append(resourceUUID, that.resourceUUID)
                .append(forceAuthRequestedAuthnContext, that.forceAuthRequestedAuthnContext)
                .isEquals();
    }

    /**
     * Hashes the same fields that equals compares, plus the parent hash, so equal objects always
     * get equal hash codes.
     */
    @Override
    public int hashCode() {
        // HashCodeBuilder requires an odd seed and an odd multiplier; 17 and 37 satisfy that.
        return new HashCodeBuilder(17,37)
                .appendSuper(super.hashCode())
                .append(userAgent)
                .append(requestIp)
                .append(token)
                .append(resourceType)
                .append(resourceUUID)
                .append(forceAuthRequestedAuthnContext)
                .toHashCode();
    }
}
