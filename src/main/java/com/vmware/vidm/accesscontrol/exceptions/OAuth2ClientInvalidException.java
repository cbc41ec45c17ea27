/*
 * Builds the validation error raised when an OAuth2 client definition breaks one of the rules
 * named by these message keys. The rules cover redirect URLs, token lifetimes, scopes, claims,
 * grant types, public versus confidential types, and internal, self, API and emergency clients. A
 * caller creates an instance with the implicit no-argument constructor, then calls one or more
 * for... methods. Each of these wraps one message key, and for a few of them one "name" parameter,
 * in a FormattableImpl and passes it to withFormatable. Every for... method returns the exception
 * typed as this class, so calls can be chained before the result is thrown.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

public class OAuth2ClientInvalidException extends MultiFormattableRuntimeException {

	/**
	 * Keys for the client's own settings: redirect and post-logout redirect URLs, scopes,
	 * additional claims, grant types and the three token lifetimes. Every key in this class is
	 * wrapped by exactly one for... method below.
	 */
	public static final String KEY_INVALID_REDIRECT_URL_FOR_OAUTH2CLIENT             = "oauth2.client.invalid.redirect.url";
	public static final String KEY_EXCEEDING_REDIRECT_URLS_MAX_LENGTH                = "oauth2.client.exceeding.redirect.urls.max.length";
	public static final String KEY_EXCEEDING_POST_LOGOUT_REDIRECT_URLS_MAX_LENGTH    = "oauth2.client.exceeding.post.logout.redirect.urls.max.length";
	public static final String KEY_INVALID_SCOPE_FOR_OAUTH2CLIENT                    = "oauth2.invalid.scope";
	public static final String KEY_INVALID_ADDITIONAL_CLAIMS_RESERVED_CLAIMS         = "oauth2.invalid.additional.claims.reserved.claims";
	public static final String KEY_INVALID_ADDITIONAL_CLAIMS_DUPLICATION             = "oauth2.invalid.additional.claims.duplication";
	public static final String KEY_INVALID_ADDITIONAL_CLAIMS_MAX_COUNT_EXCEEDED      = "oauth2.invalid.additional.claims.max.count.exceeded";
	public static final String KEY_INVALID_GRANT_TYPE_FOR_OAUTH2CLIENT               = "oauth2.invalid.grant.type";
	public static final String KEY_INVALID_ACCESS_TOKEN_TTL_FOR_OAUTH2CLIENT         = "oauth2.invalid.access.token.ttl";
	public static final String KEY_INVALID_REFRESH_TOKEN_TTL_FOR_OAUTH2CLIENT        = "oauth2.invalid.refresh.token.ttl";
	public static final String KEY_INVALID_REFRESH_TOKEN_IDLE_TTL_FOR_OAUTH2CLIENT   = "oauth2.invalid.refresh.token.idle.ttl";
    /**
     * Keys about an existing client's identity, secrets and network. The client id and secondary
     * secret keys are the ones sent with the client id as their "name" parameter.
     */
    public static final String KEY_OAUTH2_CLIENT_CANNOT_UPDATE_CLIENT_ID             = "oauth2.client.client.id.mismatch";
    public static final String KEY_OAUTH2_CLIENT_SECONDARY_SECRET_INVALID            = "oauth2.client.secondary.secret.invalid";
    public static final String KEY_INVALID_ORG_NETWORK                               = "oauth2.invalid.orgnetwork";

    /**
     * The admin scope and rule set pairing is checked in both directions, hence two keys. The
     * others cover an unknown secret rotation action and grant types rejected alongside PKCE or
     * token exchange settings.
     */
    public static final String KEY_MISSING_ADMIN_SCOPE_FOR_RULESETS                  = "oauth2.missing.admin.scope.with.rulesets";
    public static final String KEY_MISSING_RULESETS_FOR_ADMIN_SCOPE                  = "oauth2.missing.rulesets.with.admin.scope";
    public static final String KEY_UNKNOWN_ROTATE_SECRET_ACTION                      = "oauth2.client.secret.rotation.action.unknown";
    public static final String KEY_INVALID_GRANT_TYPE_FOR_PKCE                       = "oauth2.invalid.grant.type.for.pkce";
    public static final String KEY_INVALID_GRANT_TYPE_FOR_TOKEN_EXCHANGE             = "oauth2.client.invalid.grant.type.for.token.exchange";
    public static final String KEY_TOKEN_EXCHANGE_NOT_SUPPORTED                      = "oauth2.client.token.exchange.not.supported";

    /**
     * Keys for public clients, type switching, internal and self clients, and expired secrets. Of
     * these, only the internal-client-for-tenant key takes a parameter, the tenant id under
     * "name".
     */
    public static final String KEY_PUBLIC_OAUTH2_CLIENT_INVALID_SCOPES_PRESENT       = "oauth2.public.client.invalid.scopes.present";
    public static final String KEY_PUBLIC_OAUTH2_CLIENT_INVALID_GRANT_TYPES_PRESENT  = "oauth2.public.client.invalid.grant.type.present";
    public static final String KEY_PUBLIC_CLIENT_DISALLOWED                          = "oauth2.public.client.invalid.client.type";
    public static final String KEY_PUBLIC_CLIENT_WITH_AUTH_CODE_GRANT_TYPE_MISSING_PKCE = "oauth2.public.client.missing.pkce";
    public static final String KEY_CLIENT_TYPE_SWITCHING_DISALLOWED                  = "oauth2.client.type.switching.disallowed";
    public static final String KEY_OAUTH2_INTERNAL_CLIENT_NOT_EDITABLE               = "oauth2.internal.client.not.modifiable";
    public static final String KEY_OAUTH2_CLIENT_SECRET_EXPIRED                      = "oauth2.client.secret.expired";
    public static final String KEY_OAUTH2_SELF_CLIENT_NOT_EDITABLE                   = "oauth2.self.client.not.modifiable";
    public static final String KEY_OAUTH2_INTERNAL_CLIENT_NOT_ALLOWED_FOR_TENANT     = "oauth2.internal.client.not.allowed.for.tenant";

	// API client specific keys
    public static final String KEY_INVALID_GRANT_TYPE_FOR_API_CLIENT                 = "oauth2.invalid.grant.type.for.api.client";
    public static final String KEY_INVALID_GRANT_TYPE_FOR_EMERGENCY_CLIENT           = "oauth2.invalid.grant.type.for.emergency.client";
    /**
     * This single key is also used by the factory whose name mentions the emergency type, so
     * changes that involve either the default or the emergency type show the same message.
     */
    public static final String KEY_CLIENT_TYPE_CHANGE_BETWEEN_DEFAULT_AND_API_CLIENT_DISALLOWED = "oauth2.client.type.change.between.default.and.api.client.disallowed";
    public static final String KEY_UPDATE_EMERGENCY_CLIENT_DISALLOWED                = "oauth2.update.emergency.client.disallowed";
    // the API client and default client type flag should mutually exclude - api token grant type is not supported by default client
    public static final String KEY_INVALID_CLIENT_TYPE_WITH_API_TOKEN_GRANT_TYPE     = "oauth2.invalid.client.type.with.api.token.grant.type";

	/**
	 * Parameter names attached to the exception instances
	 */
	public static final String PARAM_NAME      = "name";


	/**
	 * Narrows the return type so chained for... calls keep this class. The cast holds only if the
	 * superclass returns this instance or another OAuth2ClientInvalidException; any other result
	 * would throw ClassCastException here.
	 */
	@Override
	public OAuth2ClientInvalidException withFormatable(Formattable ...formattables) {
		return (OAuth2ClientInvalidException) super.withFormatable(formattables);
	}

	/**
	 * Every factory below follows this pattern: build a fresh FormattableImpl for one key,
	 * optionally add one parameter, and return withFormatable's result typed as this class.
	 */
	public OAuth2ClientInvalidException forInvalidRedirectUrl() {
		return withFormatable(new FormattableImpl(KEY_INVALID_REDIRECT_URL_FOR_OAUTH2CLIENT));
	}

	public OAuth2ClientInvalidException forExceedingRedirectUrlsLength() {
		return withFormatable(new FormattableImpl(KEY_EXCEEDING_REDIRECT_URLS_MAX_LENGTH));
	}

	public OAuth2ClientInvalidException forExceedingPostLogoutRedirectUrlsLength() {
		return withFormatable(new FormattableImpl(KEY_EXCEEDING_POST_LOGOUT_REDIRECT_URLS_MAX_LENGTH));
	}

	public OAuth2ClientInvalidException forInvalidScope() {
		return withFormatable(new FormattableImpl(KEY_INVALID_SCOPE_FOR_OAUTH2CLIENT));
	}

	/**
	 * The offending claim goes in as the "name" parameter. A null claim is handed to addParameter
	 * as is, and FormattableImpl decides how to handle it.
	 */
	public OAuth2ClientInvalidException forAdditionalClaimsCannotBeReservedClaims(String claim) {
		return withFormatable(new FormattableImpl(KEY_INVALID_ADDITIONAL_CLAIMS_RESERVED_CLAIMS).addParameter(PARAM_NAME, claim));
	}

	/**
	 * Carries no grant type value, so the message cannot say which grant was refused. The API and
	 * emergency client variants further down behave the same way.
	 */
	public OAuth2ClientInvalidException forInvalidGrantType() {
		return withFormatable(new FormattableImpl(KEY_INVALID_GRANT_TYPE_FOR_OAUTH2CLIENT));
	}

	/**
	 * No limit or offending value is attached. The key alone tells the reader which of the three
	 * lifetimes failed, and the refresh and idle lifetime methods below work the same way.
	 */
	public OAuth2ClientInvalidException forInvalidAccessTokenTTL() {
		return withFormatable(new FormattableImpl(KEY_INVALID_ACCESS_TOKEN_TTL_FOR_OAUTH2CLIENT));
	}

	public OAuth2ClientInvalidException forInvalidRefreshTokenTTL() {
		return withFormatable(new FormattableImpl(KEY_INVALID_REFRESH_TOKEN_TTL_FOR_OAUTH2CLIENT));
	}

	public OAuth2ClientInvalidException forInvalidRefreshTokenIdleTTL() {
		return withFormatable(new FormattableImpl(KEY_INVALID_REFRESH_TOKEN_IDLE_TTL_FOR_OAUTH2CLIENT));
	}

	/**
	 * The key reports a client id mismatch on update, and the given client id is attached as
	 * "name" so the message can show it.
	 */
	public OAuth2ClientInvalidException forInvalidClientId(String clientId) {
        return withFormatable(new FormattableImpl(KEY_OAUTH2_CLIENT_CANNOT_UPDATE_CLIENT_ID).addParameter(PARAM_NAME, clientId));
    }

    /**
     * The client id, not the secret, is the parameter, so no secret value is placed into the
     * message.
     */
    public OAuth2ClientInvalidException forInvalidSecondarySecret(String clientId) {
        return withFormatable(new FormattableImpl(KEY_OAUTH2_CLIENT_SECONDARY_SECRET_INVALID).addParameter(PARAM_NAME, clientId));
    }

    public OAuth2ClientInvalidException forInvalidOrgNetwork() {
        return withFormatable(new FormattableImpl(KEY_INVALID_ORG_NETWORK));
    }

    /**
     * Uses the same "name" slot as the reserved-claim case, here for a claim that appears more
     * than once.
     */
    public OAuth2ClientInvalidException forAdditionalClaimsCannotBeDuplicating(String claim) {
		return withFormatable(new FormattableImpl(KEY_INVALID_ADDITIONAL_CLAIMS_DUPLICATION).addParameter(PARAM_NAME, claim));
	}

	/**
	 * The tenant id is carried in the generic "name" parameter, because this class defines no
	 * other parameter name.
	 */
	public OAuth2ClientInvalidException forInvalidTenantForInternalClient(String tenantId) {
		return withFormatable(new FormattableImpl(KEY_OAUTH2_INTERNAL_CLIENT_NOT_ALLOWED_FOR_TENANT).addParameter(PARAM_NAME, tenantId));
	}

	/**
	 * No count or maximum is attached, so the message cannot quote the limit from this exception
	 * alone.
	 */
	public OAuth2ClientInvalidException forAdditionalClaimsMaxCountExceeded() {
		return withFormatable(new FormattableImpl(KEY_INVALID_ADDITIONAL_CLAIMS_MAX_COUNT_EXCEEDED));
	}

	/**
	 * This method and the next are mirror cases. This one covers rule sets given without the admin
	 * scope, and the next covers the admin scope given without rule sets.
	 */
	public OAuth2ClientInvalidException forMissingAdminScopeWithRulesets() {
		return withFormatable(new FormattableImpl(KEY_MISSING_ADMIN_SCOPE_FOR_RULESETS));
	}

	public OAuth2ClientInvalidException forMissingRulesetsWithAdminScope() {
		return withFormatable(new FormattableImpl(KEY_MISSING_RULESETS_FOR_ADMIN_SCOPE));
	}

	public OAuth2ClientInvalidException forUnknownRotateSecretAction() {
		return withFormatable(new FormattableImpl(KEY_UNKNOWN_ROTATE_SECRET_ACTION));
	}

	public OAuth2ClientInvalidException forOAuth2ClientWithInvalidGrantTypeForPkce() {
		return withFormatable(new FormattableImpl(KEY_INVALID_GRANT_TYPE_FOR_PKCE));
	}

	public OAuth2ClientInvalidException forOAuth2ClientWithInvalidGrantTypeForTokenExchange() {
		return withFormatable(new FormattableImpl(KEY_INVALID_GRANT_TYPE_FOR_TOKEN_EXCHANGE));
	}

	public OAuth2ClientInvalidException forOAuth2ClientWhereTokenExchangeNotSupported() {
		return withFormatable(new FormattableImpl(KEY_TOKEN_EXCHANGE_NOT_SUPPORTED));
	}

	/**
	 * This method and the next split public-client rejections by what was requested: privileged
	 * scopes here, grant types that need a client secret next.
	 */
	public OAuth2ClientInvalidException forPublicOAuth2ClientAllowingPrivilegedScopes() {
	    return withFormatable(new FormattableImpl(KEY_PUBLIC_OAUTH2_CLIENT_INVALID_SCOPES_PRESENT));
	}

    public OAuth2ClientInvalidException forPublicOAuth2ClientAllowingGrantTypesRequiringClientSecret() {
        return withFormatable(new FormattableImpl(KEY_PUBLIC_OAUTH2_CLIENT_INVALID_GRANT_TYPES_PRESENT));
    }

	public OAuth2ClientInvalidException forExpiredSecret() {
	    return withFormatable(new FormattableImpl(KEY_OAUTH2_CLIENT_SECRET_EXPIRED));
	}

	public OAuth2ClientInvalidException forPublicClientDisallowedForUnsupportedOAuth2Clients() {
	    return withFormatable(new FormattableImpl(KEY_PUBLIC_CLIENT_DISALLOWED));
	}

	public OAuth2ClientInvalidException forPublicClientHavingAuthCodeGrantMissingPkceEnforcement() {
	    return withFormatable(new FormattableImpl(KEY_PUBLIC_CLIENT_WITH_AUTH_CODE_GRANT_TYPE_MISSING_PKCE));
	}

	/**
	 * One key covers both directions of the confidential/public switch, so the message does not
	 * say which way the change went.
	 */
	public OAuth2ClientInvalidException forConfidentialClientTransformationToPublicClientAndViceVersa() {
	    return withFormatable(new FormattableImpl(KEY_CLIENT_TYPE_SWITCHING_DISALLOWED));
	}

	/**
	 * Internal and self clients each have their own key, so a caller can tell which protected
	 * client was targeted.
	 */
	public OAuth2ClientInvalidException forInternalOAuth2ClientModification() {
	    return withFormatable(new FormattableImpl(KEY_OAUTH2_INTERNAL_CLIENT_NOT_EDITABLE));
	}

	public OAuth2ClientInvalidException forSelfOAuth2ClientModification() {
	    return withFormatable(new FormattableImpl(KEY_OAUTH2_SELF_CLIENT_NOT_EDITABLE));
	}

	public OAuth2ClientInvalidException forInvalidGrantTypeWithAPIClient() {
		return withFormatable(new FormattableImpl(KEY_INVALID_GRANT_TYPE_FOR_API_CLIENT));
	}

	public OAuth2ClientInvalidException forInvalidGrantTypeWithEmergencyClient() {
		return withFormatable(new FormattableImpl(KEY_INVALID_GRANT_TYPE_FOR_EMERGENCY_CLIENT));
	}

	public OAuth2ClientInvalidException forChangeAPIClientTypeToEmergencyOrDefaultTypeOrViceVersa() {
		return withFormatable(new FormattableImpl(KEY_CLIENT_TYPE_CHANGE_BETWEEN_DEFAULT_AND_API_CLIENT_DISALLOWED));
	}

	public OAuth2ClientInvalidException forUpdatingEmergencyClient() {
		return withFormatable(new FormattableImpl(KEY_UPDATE_EMERGENCY_CLIENT_DISALLOWED));
	}

	/**
	 * Raised for the client type in combination with the API token grant, as opposed to the
	 * earlier grant-type methods, which fault the grant for a given client type.
	 */
	public OAuth2ClientInvalidException forInvalidClientTypeWithAPITokenGrantType() {
		return withFormatable(new FormattableImpl(KEY_INVALID_CLIENT_TYPE_WITH_API_TOKEN_GRANT_TYPE));
	}
}
