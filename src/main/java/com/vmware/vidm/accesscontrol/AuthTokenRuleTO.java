/*
 * Bundles the effective rules returned to the auth server with their expiry and a link for
 * fetching them again. Values go in only through the fluent expiresAt, withRules and refetchLink
 * methods and come out through getters, since there are no setters. Unknown JSON properties are
 * ignored on input.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Data Transfer object for rules returned to Auth server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthTokenRuleTO {
    /**
     * Primitive, so it reads 0 until expiresAt is called.
     */
    private long expiry;
    private List<RuleTO> rules;
    private String link;

    public AuthTokenRuleTO expiresAt(long expiry) {
        this.expiry = expiry;
        return this;
    }

    public AuthTokenRuleTO withRules(List<RuleTO> rules) {
        // Stores the caller's list reference rather than a copy, so later changes to that list
        // show in getRules.
        this.rules = rules;
        return this;
    }

    public AuthTokenRuleTO refetchLink(String link) {
        this.link = link;
        return this;
    }

    @Schema(description = "Expiry timestamp for effective rules",
            example = "1502923573")
    public long getExpiry() {
        return expiry;
    }

    @Schema(description = "Effective rules",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public List<RuleTO> getRules() {
        return rules;
    }

    @Schema(description = "The URI link to refetch the rules once the rules have expired. " +
    "This link is not set if rules belong to subject type 'resource'")
    public String getLink() {
        return link;
    }

    @Override
    public String toString() {
        // With expiry 5, a null link and an empty rules list, this yields Expiry=5; Link=null;
        // Rules[].
        return new StringBuilder()
                .append("Expiry=")
                .append(expiry)
                .append("; Link=")
                .append(link)
                .append("; Rules")
                .append(rules)
                .toString();
    }

}
