/*
 * Collects OAuth2 template validation failures into one multi-formattable exception. Each for/with
 * method builds a formattable from a fixed key, passes it to withFormatable and returns this
 * class. A validator can therefore chain several failures onto one instance before throwing it.
 * Only forInvalidUuid attaches a parameter, the rejected template id.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

public class InvalidOAuth2TemplateException extends MultiFormattableRuntimeException {
    public static final String KEY_UNSUPPORTED_GRANT_TYPE = "oauth2.template.missing.authorization.code.grant";
    public static final String KEY_OAUTH2_TEMPLATE_CANNOT_UPDATE_UUID = "oauth2.apptemplate.id.mismatch";
    public static final String KEY_INVALID_ACCESS_TOKEN_TTL = "oauth2.invalid.access.token.ttl";
    public static final String KEY_INVALID_REFRESH_TOKEN_TTL = "oauth2.invalid.refresh.token.ttl";
    public static final String KEY_INVALID_REFRESH_TOKEN_IDLE_TTL = "oauth2.invalid.refresh.token.idle.ttl";
    public static final String KEY_INVALID_GRANT_TYPE = "oauth2.invalid.grant.type";
    public static final String KEY_INVALID_SCOPE = "oauth2.invalid.scope";
    public static final String KEY_INVALID_ORG_NETWORK = "oauth2.invalid.orgnetwork";
    /**
     * Parameter name used only by forInvalidUuid in this class.
     */
    public static final String PARAM_NAME = "appProductId";

    /**
     * The cast narrows the return type to this class, so chains of for/with calls type-check
     * without casts at the call site.
     */
    @Override
    public InvalidOAuth2TemplateException withFormatable(Formattable... formatables) {
        return (InvalidOAuth2TemplateException) super.withFormatable(formatables);
    }

    public InvalidOAuth2TemplateException withMissingAuthorizationCodeGrant() {
        return this.withFormatable(new FormattableImpl(KEY_UNSUPPORTED_GRANT_TYPE));
    }

    public InvalidOAuth2TemplateException forInvalidAccessTokenTTL() {
        return this.withFormatable(new FormattableImpl(KEY_INVALID_ACCESS_TOKEN_TTL));
    }

    public InvalidOAuth2TemplateException forInvalidRefreshTokenTTL() {
        return this.withFormatable(new FormattableImpl(KEY_INVALID_REFRESH_TOKEN_TTL));
    }

    public InvalidOAuth2TemplateException forInvalidRefreshTokenIdleTTL() {
        return this.withFormatable(new FormattableImpl(KEY_INVALID_REFRESH_TOKEN_IDLE_TTL));
    }

    public InvalidOAuth2TemplateException forInvalidGrantType() {
        return this.withFormatable(new FormattableImpl(KEY_INVALID_GRANT_TYPE));
    }

    public InvalidOAuth2TemplateException forInvalidScope() {
        return this.withFormatable(new FormattableImpl(KEY_INVALID_SCOPE));
    }

    public InvalidOAuth2TemplateException forInvalidOrgNetworkForTemplate() {
        return this.withFormatable(new FormattableImpl(KEY_INVALID_ORG_NETWORK));
    }

    /**
     * Adds the id-mismatch key with the given id under appProductId; for example,
     * forInvalidUuid("t1") yields that key with appProductId=t1. The id is handed to addParameter
     * unchanged, null included.
     */
    public InvalidOAuth2TemplateException forInvalidUuid(String appTemplateId) {
        return this.withFormatable(
                new FormattableImpl(KEY_OAUTH2_TEMPLATE_CANNOT_UPDATE_UUID).addParameter(PARAM_NAME, appTemplateId));
    }
}
