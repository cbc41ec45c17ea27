/*
 * Checks an OAuth2AppTemplate through a chain of asynchronous stages on the executor. The stages
 * require valid grant types that include the authorization code grant, check the access and
 * refresh token TTLs, check the scopes against the grant types, and last check the optional
 * fingerprint network range. Each stage reads the entity field directly rather than the previous
 * stage's result. Problems are reported through the shared InvalidOAuth2TemplateException, and a
 * successful future yields the template.
 */
package com.vmware.vidm.accesscontrol.validation;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.vmware.horizon.tenant.TenantSettingsOperations;
import com.vmware.vidm.accesscontrol.exceptions.InvalidOAuth2TemplateException;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;
import com.vmware.vidm.common.validation.AbstractValidator;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Nonnull
public class OAuth2TemplateValidator extends AbstractValidator<OAuth2AppTemplate, InvalidOAuth2TemplateException> {
    private static final Logger log = LoggerFactory.getLogger(OAuth2TemplateValidator.class);

    /**
     * Used only to build the FingerprintRangeValidator for the final stage.
     */
    private TenantSettingsOperations tenantSettingsOperations;

    public OAuth2TemplateValidator(Executor executor, OAuth2AppTemplate oAuth2AppTemplate,
                                   TenantSettingsOperations tenantSettingsOperations) {
        super(executor, new InvalidOAuth2TemplateException(), oAuth2AppTemplate);
        this.tenantSettingsOperations = tenantSettingsOperations;
    }

    @Override
    public CompletableFuture<OAuth2AppTemplate> validate() {
        return CompletableFuture.supplyAsync(this::validateGrantTypes, executor)
                                .thenApply(none -> validateTTLs())
                                .thenApply(none -> {
                                    if (!OAuth2ValidatorUtils.isValidScopes(entity.getScopes(), entity.getGrantTypes())) {
                                        log.debug("Invalid Scope value for appProductId: {} value: {} ",
                                                  entity.getAppProductId(), entity.getScopes());
                                        exception.forInvalidScope();
                                    }
                                    return entity;
                })
                .thenComposeAsync(none -> {
                    // A null range skips the lookup and completes immediately with the template.
                    if (entity.getFingerprintNetworkRange() != null) {
                        return new FingerprintRangeValidator(tenantSettingsOperations)
                                .validate(entity.getTenantId(), entity.getFingerprintNetworkRange())
                                .thenApply(isValid -> {
                                    // A null lookup result passes; only an explicit false reports
                                    // the template-specific org network error.
                                    if (Boolean.FALSE.equals(isValid)) {
                                        log.debug("Org network not found. Invalid org network uuid");
                                        exception.forInvalidOrgNetworkForTemplate();
                                    }
                                    return entity;
                                });
                    } else {
                        return CompletableFuture.completedFuture(entity);
                    }
                }, this.executor);
    }

    private OAuth2AppTemplate validateGrantTypes() {

        // Returning early means the authorization-code requirement is not checked on a grant
        // string that has already been rejected.
        if (!OAuth2ValidatorUtils.isValidGrantTypes(entity.getGrantTypes())) {
            log.debug("Invalid grant value for appProductId: {} value: {} ",
                      entity.getAppProductId(), entity.getGrantTypes());
            exception.forInvalidGrantType();
            return entity;
        }

        // Splits on any whitespace and matches whole tokens exactly, with case. For example,
        // "authorization_code refresh_token" gives two tokens and the first one matches.
        // Consecutive spaces can produce empty tokens, but these never match.
        List<String> grantTypes = Splitter.on(CharMatcher.whitespace())
                                          .trimResults()
                                          .splitToList(entity.getGrantTypes());

        boolean isPresentAuthorizationGrant = grantTypes.stream()
                                                        .anyMatch(grantType ->
                                                                GrantType.AUTHORIZATION_CODE.toString().equals(grantType));
        if (!isPresentAuthorizationGrant) {
            log.debug("Grant type for appProductId: {} must include authorization_code",
                entity.getAppProductId());
            exception.withMissingAuthorizationCodeGrant();
        }

        return entity;
    }

    private OAuth2AppTemplate validateTTLs() {
        OAuth2AppTemplate oAuth2AppTemplate = this.entity;
        // Unlike the client validator, a template's access token TTL is always checked, whatever
        // its grant types.
        if (!OAuth2ValidatorUtils.isValidAccessTokenTTL(entity.getAccessTokenTTL())) {
            log.debug("Invalid Access Token TTL value for appProductId: {} value: {} ",
                      oAuth2AppTemplate.getAppProductId(), oAuth2AppTemplate.getAccessTokenTTL());
            exception.forInvalidAccessTokenTTL();
        }

        // Refresh TTLs matter only when the template grants refresh tokens; otherwise their values
        // are ignored.
        if (OAuth2ValidatorUtils.isRefreshTokenGrant(oAuth2AppTemplate.getGrantTypes())) {
            if (!OAuth2ValidatorUtils.isValidRefreshTokenTTL(entity.getRefreshTokenTTL())) {
                log.debug("Invalid Refresh Token TTL value for appProductId: {} value: {} ",
                          oAuth2AppTemplate.getAppProductId(), oAuth2AppTemplate.getRefreshTokenTTL());
                exception.forInvalidRefreshTokenTTL();
            }
            if (!OAuth2ValidatorUtils.isValidRefreshTokenIdleTTL(oAuth2AppTemplate.getRefreshTokenIdleTTL())) {
                log.debug("Invalid Refresh Token Idle TTL value for appProductId: {} value: {} ",
                        oAuth2AppTemplate.getAppProductId(), oAuth2AppTemplate.getRefreshTokenIdleTTL());
                exception.forInvalidRefreshTokenIdleTTL();
            }
        }

        return oAuth2AppTemplate;
    }
}
