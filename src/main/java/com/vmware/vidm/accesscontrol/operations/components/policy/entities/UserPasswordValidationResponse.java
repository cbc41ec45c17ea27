/*
 * Carries the result of a user password check: whether the user authenticated, who the user is by
 * numeric id and UUID, an auth context string and a failure message key. With no declared
 * constructor, a new instance has authenticated false and every other field null. Fields are set
 * either through plain setters or through with* methods that return the same instance for
 * chaining, and equality and hashing cover all five fields plus the parent's state.
 */
package com.vmware.vidm.accesscontrol.operations.components.policy.entities;

import com.vmware.vidm.common.media.AbstractMediaType;

import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UserPasswordValidationResponse  extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.user.password.auth.response+json";

    private String authContext;
    private Integer userId;
    private UUID userUuid;
    /**
     * Primitive boolean, so it cannot be absent; a response built without calling setAuthenticated
     * or withIsAuthenticated reads as not authenticated.
     */
    private boolean authenticated;
    private String failureMessageKey;

    public String getAuthContext() {
        return authContext;
    }

    public void setAuthContext(String authContext) {
        this.authContext = authContext;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public UUID getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(UUID userUuid) {
        this.userUuid = userUuid;
    }

    public String getFailureMessageKey() {
        return failureMessageKey;
    }

    public void setFailureMessageKey(String failureMessageKey) {
        this.failureMessageKey = failureMessageKey;
    }

    /**
     * Builder-style setter that mutates and returns this, so a response can be filled in one
     * expression such as new
     * UserPasswordValidationResponse().withUserId(7).withIsAuthenticated(true).
     */
    public UserPasswordValidationResponse withAuthContext(String authContext) {
        this.authContext = authContext;
        return this;
    }

    public UserPasswordValidationResponse withUserId(Integer userId) {
        this.userId = userId;
        return this;
    }

    public UserPasswordValidationResponse withUserUuid(UUID userUuid) {
        this.userUuid = userUuid;
        return this;
    }

    public UserPasswordValidationResponse withIsAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
        return this;
    }

    public UserPasswordValidationResponse withFailureMessageKey(String failureMessageKey) {
        this.failureMessageKey = failureMessageKey;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match; hashCode below must keep hashing the same five fields that this
        // compares.
        if (o == null || o.getClass() != this.getClass()) return false;
        UserPasswordValidationResponse that = (UserPasswordValidationResponse) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(authenticated, that.authenticated)
                .append(authContext, that.authContext)
                .append(userId, that.userId)
                .append(userUuid, that.userUuid)
                .append(failureMessageKey, that.failureMessageKey)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(authContext)
                .append(userId)
                .append(userUuid)
                .append(authenticated)
                .append(failureMessageKey)
                .toHashCode();
    }
}
