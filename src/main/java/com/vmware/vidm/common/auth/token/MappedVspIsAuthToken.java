/*
 * Re-parses an existing token and, unless it carries an acct claim, replaces its tenant, scope,
 * principal type and rules with values derived from the authorization_details claim. The first
 * entry of type vidb that holds the admin role decides the outcome. A tenant:NAME resource gives
 * tenant NAME in upper case with scope admin, and no resources gives the supplied root tenant with
 * scope "admin system". The overridden getters and getClaim return these mapped fields, which stay
 * null when no entry matches, instead of the parent's claim values.
 */
package com.vmware.vidm.common.auth.token;

import com.vmware.vidm.common.auth.model.VspIsAccessTokenAuthorizationDetails;
import com.vmware.vidm.common.auth.utils.TokenUtils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappedVspIsAuthToken extends AuthToken {

    private final static Logger log = LoggerFactory.getLogger(MappedVspIsAuthToken.class);

    public static final String RESOURCE_TYPE_AND_NAME_SEPARATOR = ":";
    public static final String RESOURCE_TYPE_TENANT = "tenant";
    public static final String CLAIM_AUTHORIZATION_DETAILS = "authorization_details";
    public static final String CLAIM_ACCOUNT = "acct";
    public static final String ROLE_TYPE_VIDB = "vidb";
    public static final String ROLE_ADMIN = "admin";
    public static final String SCOPE_SYSTEM = "admin system";
    public static final String SCOPE_ADMIN = "admin";
    public static final String PRINCIPAL_TYPE_SERVICE = "SERVICE";

    private final Supplier<String> rootTenantIdSupplier;

    private List<VspIsAccessTokenAuthorizationDetails> authorizationDetailsList;
    private String tenantId;
    private String scope;
    // Stores rule condition objects directly instead of adding them to the token as strings.
    private Object rules = null;
    private String prnType;

    /**
     * The supplier is stored before init runs because the branch with no resources calls it. Only
     * that branch calls it.
     */
    public MappedVspIsAuthToken(@Nonnull final AuthToken token, Supplier<String> rootTenantIdSupplier) {
        super(token.getToken());
        this.rootTenantIdSupplier = rootTenantIdSupplier;
        this.init();
    }

    private void init() {
        final Set<String> claims = getClaimKeys();

        // tokens carrying an account claim are not mapped
        if(claims.stream().anyMatch(claim->claim.equalsIgnoreCase(CLAIM_ACCOUNT))) {
            // Returning here leaves tenant, scope, principal type and rules null, and the
            // overrides below return those nulls rather than the token's own claims.
            return;
        }

        findVidbRolesAndSetScopeAndTenant();
    }

    private void findVidbRolesAndSetScopeAndTenant() {
        authorizationDetailsList = TokenUtils.asVspAccessTokenAuthorizationDetails(this.claims.get(CLAIM_AUTHORIZATION_DETAILS));

        Optional<VspIsAccessTokenAuthorizationDetails> matchOpt =
                authorizationDetailsList.stream()
                        .filter(authorizationDetails -> {
                            // Type and role comparisons ignore case, so VIDB and Admin both match;
                            // an entry whose roles are null is skipped.
                            if (authorizationDetails.getType().equalsIgnoreCase(ROLE_TYPE_VIDB)) {
                                Set<String> roles = authorizationDetails.getRoles();

                                if (roles != null)
                                    return roles.stream().anyMatch(role -> role.equalsIgnoreCase(ROLE_ADMIN));
                            }

                            return false;
                        })
                        .findFirst();

        if (matchOpt.isPresent()) {
            final VspIsAccessTokenAuthorizationDetails match = matchOpt.get();

            if (match.getResources() != null && !match.getResources().isEmpty()) {
                // Only the first resource in iteration order is examined; any later resources are
                // ignored.
                final String resource = match.getResources().stream().findFirst().get();

                List<String> resourceComponents = Arrays.asList(resource.split(RESOURCE_TYPE_AND_NAME_SEPARATOR));
                // Needs exactly two parts: tenant:acme gives tenant ACME, while tenant:a:b or a
                // bare name leaves every mapped field null.
                if (resourceComponents.size() == 2 &&
                        resourceComponents.get(0).equalsIgnoreCase(RESOURCE_TYPE_TENANT)) {
                    tenantId = resourceComponents.get(1).toUpperCase();
                    scope = SCOPE_ADMIN;
                    prnType = PRINCIPAL_TYPE_SERVICE;
                    // Passes the token's exp value, so an absent exp claim throws
                    // NullPointerException during construction.
                    rules = TokenUtils.getAllAccessRulesObjectsWithGivenExpiryEpoch(this.getExpires());
                }
            } else {
                tenantId = rootTenantIdSupplier.get();
                scope = SCOPE_SYSTEM;
                prnType = PRINCIPAL_TYPE_SERVICE;
                rules = TokenUtils.getAllAccessRulesObjectsWithGivenExpiryEpoch(this.getExpires());
            }
        }
    }

    @Override
    public String getPrincipalType() {
        return prnType;
    }

    @Override
    @Nullable
    public String getTenantId() {
        return tenantId;
    }

    @Override
    @Nullable
    public String getScope() {
        return scope;
    }

    @Override
    @Nullable
    public Object getClaim(@Nonnull final String key) {

        // rules, principal type and scope come from the mapping, not from the token
        if (CLAIM_RULES.equalsIgnoreCase(key)) {
            return rules;
        } else if (CLAIM_PRN_TYPE.equalsIgnoreCase(key)) {
            return prnType;
        } else if (CLAIM_SCP.equalsIgnoreCase(key)) {
            return scope;
        }

        // getClaimKeys and getClaims are not overridden, so they still list the raw token claims,
        // not the mapped values.
        return super.getClaim(key);
    }

}
