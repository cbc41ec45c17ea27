/*
 * Media body carrying the auth token rule for a subject. With NON_NULL inclusion, Jackson leaves a
 * null rule out of the JSON. equals and hashCode combine the superclass state with the rule, and
 * equals requires an exact class match.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "EffectiveRules", description = "Effective Rules for a subject (user, oauthclient, resource etc)")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EffectiveRulesMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.effective.rules+json";

    private AuthTokenRuleTO authTokenRule;

    public EffectiveRulesMedia() {
        // Default Constructor
    }

    @Schema(description = "The rule information that will be added in the auth token.")
    public AuthTokenRuleTO getAuthTokenRule() {
        return authTokenRule;
    }

    public void setAuthTokenRule(AuthTokenRuleTO authTokenRule) {
        this.authTokenRule = authTokenRule;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The exact class check rejects subclasses, and the null check is evaluated first, so
        // getClass() is never called on null.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        EffectiveRulesMedia that = (EffectiveRulesMedia) o;
        // If super.equals is false the result is false. Otherwise the two rules are compared with
        // their own equals, and two null rules count as equal.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(this.authTokenRule, that.authTokenRule)
                .isEquals();
    }


    @Override
    public int hashCode() {
        // HashCodeBuilder requires both seeds to be odd and throws IllegalArgumentException for an
        // even seed, so 17 and 37 satisfy that rule.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(authTokenRule)
                .toHashCode();
    }
}
