/*
 * Outcome of evaluating a rule: an action, an optional time-to-live, an optional custom error id
 * and the auth chains to offer, mapped to the "fed:" keys in RuleAdviceConstants. Null fields are
 * left out of written JSON and unknown keys are ignored on read. The with-methods change and
 * return the same instance for chaining, and getAuthChains replaces a null list with an empty one,
 * so callers never get null.
 */
package com.vmware.vidm.federation.ruleset.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuleAdvice {
    @JsonProperty(RuleAdviceConstants.RESOLUTION_ACTION_ATTRIBUTE)
    ResolutionAction action;

    @JsonProperty(RuleAdviceConstants.RESOLUTION_TTL_ATTRIBUTE)
    Integer resolutionTtl;

    @JsonProperty(RuleAdviceConstants.CUSTOM_ERROR_ID_ATTRIBUTE)
    UUID customErrorId;

    /**
     * May be null until getAuthChains runs; the constructor and withAuthChains keep the caller's
     * list itself, not a copy.
     */
    @JsonProperty(RuleAdviceConstants.AUTH_CHAIN_LIST_ATTRIBUTE)
    List<AuthChain> authChains;

    public RuleAdvice() {
    }

    public RuleAdvice(final ResolutionAction action, final Integer resolutionTtl, final UUID customErrorId,
                      final List<AuthChain> authChains) {
        this.action = action;
        this.resolutionTtl = resolutionTtl;
        this.customErrorId = customErrorId;
        this.authChains = authChains;
    }

    public ResolutionAction getAction() {
        return action;
    }

    public Integer getResolutionTtl() {
        return resolutionTtl;
    }

    public UUID getCustomErrorId() {
        return customErrorId;
    }

    public List<AuthChain> getAuthChains() {
        // The empty list is stored back into the field, so this getter changes state: an advice
        // built with null and one built with an empty list are unequal until this has been called
        // on the first. Collections.emptyList is immutable, so callers cannot add to it.
        authChains = authChains == null ? Collections.emptyList() : authChains;
        return authChains;
    }

    public RuleAdvice withAction(ResolutionAction resolutionAction) {
        this.action = resolutionAction;
        return this;
    }

    public RuleAdvice withAuthChains(List<AuthChain> authChains) {
        this.authChains = authChains;
        return this;
    }

    public RuleAdvice withResolutionTtl(Integer resolutionTtl) {
        this.resolutionTtl = resolutionTtl;
        return this;
    }

    public RuleAdvice withCustomErrorId(UUID customErrorId) {
        this.customErrorId = customErrorId;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RuleAdvice that = (RuleAdvice) o;
        // Compares all four fields; the action uses == because it is an enum.
        return action == that.action &&
                Objects.equals(resolutionTtl, that.resolutionTtl) &&
                Objects.equals(customErrorId, that.customErrorId) &&
                Objects.equals(authChains, that.authChains);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, resolutionTtl, customErrorId, authChains);
    }
}
