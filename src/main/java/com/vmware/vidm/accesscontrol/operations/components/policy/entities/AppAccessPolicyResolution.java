/*
 * Carries the outcome of resolving an app access policy: whether access is allowed, an optional
 * action, auth requirements given as a score, a flat list of method ids or a list of method
 * chains, plus a time-to-live in seconds and free-form details. Each constructor fills one
 * combination of these fields and leaves the rest null, while the with* methods let callers add
 * fields fluently on the same instance. Equality and hashing cover every field together with the
 * parent media type's own equality.
 */
package com.vmware.vidm.accesscontrol.operations.components.policy.entities;

import com.vmware.vidm.accesscontrol.operations.components.policy.ChainedPolicyMethods;
import com.vmware.vidm.common.media.AbstractMediaType;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AppAccessPolicyResolution extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.appaccesspolicyresolution+json";

    private PolicyActionTO policyActionTO;

    private Integer authScore;

    private Long ttlInSec;

    /**
     * Primitive, so it is false unless a constructor or setter says otherwise; the constructors
     * that take a score, method ids or chains set it false explicitly.
     */
    private boolean accessAllowed;

    private List<Integer> authMethods;

    private List<ChainedPolicyMethods> chainedPolicyMethodsList;

    // map of policy resolution details
    private Map<String, String> resolutionDetails;

    public AppAccessPolicyResolution() {
    }

    public AppAccessPolicyResolution(Long ttlInSec, List<Integer> authMethods) {
        this.ttlInSec = ttlInSec;
        this.authMethods = authMethods;
        this.accessAllowed = false;
    }

    public AppAccessPolicyResolution(List<ChainedPolicyMethods> chainedPolicyMethodsList) {
        this.chainedPolicyMethodsList = chainedPolicyMethodsList;
        this.accessAllowed = false;
    }

    public AppAccessPolicyResolution(Integer authScore, Long ttlInSec) {
        this.authScore = authScore;
        this.ttlInSec = ttlInSec;
        this.accessAllowed = false;
    }

    /**
     * Sets only the flag; ttlInSec, the auth data and policyActionTO all stay null.
     */
    public AppAccessPolicyResolution(boolean accessAllowed) {
        this.accessAllowed = accessAllowed;
    }

    public AppAccessPolicyResolution(boolean accessAllowed, Long ttlInSec) {
        this.accessAllowed = accessAllowed;
        this.ttlInSec = ttlInSec;
    }

    public Integer getAuthScore() {
        return authScore;
    }

    public void setAuthScore(Integer authScore) {
        this.authScore = authScore;
    }

    public boolean isAccessAllowed() {
        return accessAllowed;
    }

    public void setAccessAllowed(boolean accessAllowed) {
        this.accessAllowed = accessAllowed;
    }

    public Long getTtlInSec() {
        return ttlInSec;
    }

    public void setTtlInSec(Long ttlInSec) {
        this.ttlInSec = ttlInSec;
    }

    public List<Integer> getAuthMethods() {
        return authMethods;
    }

    public void setAuthMethods(List<Integer> authMethods) {
        this.authMethods = authMethods;
    }

    public List<ChainedPolicyMethods> getChainedPolicyMethodsList() {
        return chainedPolicyMethodsList;
    }

    public void setChainedPolicyMethodsList(List<ChainedPolicyMethods> chainedPolicyMethodsList) {
        this.chainedPolicyMethodsList = chainedPolicyMethodsList;
    }


    public PolicyActionTO getPolicyActionTO() {
        return policyActionTO;
    }

    public void setPolicyActionTO(PolicyActionTO policyActionTO) {
        this.policyActionTO = policyActionTO;
    }


    public Map<String, String> getResolutionDetails() {
        return resolutionDetails;
    }

    public void setResolutionDetails(Map<String, String> resolutionDetails) {
        this.resolutionDetails = resolutionDetails;
    }

    /**
     * Each with* method mutates this instance and returns it, so calls can follow a constructor,
     * for example new AppAccessPolicyResolution(chains).withPolicyActionTO(PolicyActionTO.AUTH).
     */
    public AppAccessPolicyResolution withPolicyActionTO(PolicyActionTO policyActionTO) {
        this.policyActionTO = policyActionTO;
        return this;
    }

    public AppAccessPolicyResolution withAccessAllowed(boolean accessAllowed) {
        this.accessAllowed = accessAllowed;
        return this;
    }

    public AppAccessPolicyResolution withChainedPolicyMethodsList(List<ChainedPolicyMethods> chainedPolicyMethodsList) {
        this.chainedPolicyMethodsList = chainedPolicyMethodsList;
        return this;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Exact class match, so an instance never equals an instance of a subclass, even when
        // every field is equal.
        if (getClass() != o.getClass()) return false;
        AppAccessPolicyResolution that = (AppAccessPolicyResolution) o;
        // Lists are compared with List.equals, so element order matters, and ChainedPolicyMethods
        // elements, which define no equals of their own, match only when they are the same
        // objects.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(accessAllowed, that.accessAllowed)
                .append(policyActionTO, that.policyActionTO)
                .append(authScore, that.authScore)
                .append(ttlInSec, that.ttlInSec)
                .append(authMethods, that.authMethods)
                .append(chainedPolicyMethodsList, that.chainedPolicyMethodsList)
                .append(resolutionDetails, that.resolutionDetails)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Must hash the same fields that equals compares; a field added to one and not the other
        // would let equal objects hash differently.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(policyActionTO)
                .append(authScore)
                .append(ttlInSec)
                .append(accessAllowed)
                .append(authMethods)
                .append(chainedPolicyMethodsList)
                .append(resolutionDetails)
                .toHashCode();
    }
}
