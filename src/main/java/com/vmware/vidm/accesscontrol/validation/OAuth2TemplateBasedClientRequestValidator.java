/*
 * Checks a client request made from an app template against that template. The request's redirect
 * URI must be accepted by OAuth2ValidatorUtils.isValidRedirectUri when compared with the
 * template's redirect URI, and the request's user scopes must be a subset of the template's
 * scopes. Both checks run in that order on the executor and report through the shared exception,
 * and the future yields the request itself.
 */
package com.vmware.vidm.accesscontrol.validation;

import com.google.common.collect.Sets;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;
import com.vmware.vidm.accesscontrol.model.OAuth2TemplateBasedClientRequest;
import com.vmware.vidm.common.validation.AbstractValidator;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies that provided OAuth2TemplateBasedClientRequest object is valid
 * against the provided OAuth2AppTemplate object.
 */
public class OAuth2TemplateBasedClientRequestValidator
       extends AbstractValidator<OAuth2TemplateBasedClientRequest, OAuth2ClientInvalidException> {

    private static final Logger log = LoggerFactory.getLogger(OAuth2TemplateBasedClientRequestValidator.class);

    private OAuth2AppTemplate oAuth2AppTemplate;

    public OAuth2TemplateBasedClientRequestValidator(Executor executor,
                                                     OAuth2TemplateBasedClientRequest entity,
                                                     OAuth2AppTemplate oAuth2AppTemplate) {
        super(executor, new OAuth2ClientInvalidException(), entity);
        this.oAuth2AppTemplate = oAuth2AppTemplate;
    }

    @Override
    public CompletableFuture<OAuth2TemplateBasedClientRequest> validate() {
        // The scope check starts only after the redirect check completes normally.
        return CompletableFuture.runAsync(this::validateRedirectUrlInOAuth2AppTemplate, executor)
                                .thenRun(this::validateScopeInOAuth2AppTemplate)
                                .thenApply(ignore -> entity);
    }

    private void validateScopeInOAuth2AppTemplate() {
        Set<String> requestScopes = splitScopes(entity.getScope());
        Set<String> templateScopes = splitScopes(oAuth2AppTemplate.getScopes());
        // An empty or missing request scope passes without comparison. Scopes listed in
        // VALID_NON_USER_SCOPES are exempt, so a request of "a b" against a template of "a" fails
        // unless "b" is a non-user scope.
        if (!requestScopes.isEmpty()){
            List<String> validUserRequestScopes =  requestScopes.stream()
                                        .filter(scope -> !OAuth2ValidatorUtils.VALID_NON_USER_SCOPES.contains(scope))
                                        .collect(Collectors.toList());
            if (!templateScopes.containsAll(validUserRequestScopes)) {
                log.warn("Invalid scope for requested: [{}] when template has: [{}] ",
                          validUserRequestScopes, templateScopes);
                exception.forInvalidScope();
            }
        }
    }

    private void validateRedirectUrlInOAuth2AppTemplate() {
        if (!OAuth2ValidatorUtils.isValidRedirectUri(this.oAuth2AppTemplate.getRedirectUri(), entity.getRedirectUri())) {
            log.warn("Invalid redirect URI for request: [{}] when template has: [{}]",
                      entity.getRedirectUri(), this.oAuth2AppTemplate.getRedirectUri());
            exception.forInvalidRedirectUrl();
        }
    }

    private Set<String> splitScopes(String scope) {
        // A null scope becomes an empty set. Runs of spaces produce no empty tokens, and repeated
        // scopes collapse into one entry.
        return Sets.newHashSet(StringUtils.split(StringUtils.defaultString(scope), " "));
    }

}
