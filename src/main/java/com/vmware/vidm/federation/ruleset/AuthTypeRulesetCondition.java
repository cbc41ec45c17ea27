package com.vmware.vidm.federation.ruleset;

import com.google.common.collect.ImmutableMap;
import com.vmware.vidm.federation.login.context.AuthContext;
import com.vmware.vidm.federation.ruleset.model.RulesetConditionData;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * Ruleset condition using {@link RulesetConditionData} containing the auth context from the
 * user's token, which is one of the three types TokenAuth, vcs_auth or ws1_support_auth
 */
@Component
public class AuthTypeRulesetCondition implements RulesetCondition {

    public static final String AUTH_TYPE_ATTRIBUTE = "fed:authType";

    public static final String TOKEN_ARG_NAME = "token";
    public static final String TOKEN_AUTH_TYPE_VALUE = "urn:vmware:names:ac:classes:TokenAuth";
    public static final String VCS_AUTH_TYPE_VALUE = "urn:vmware:names:ac:classes:vcs_auth";
    public static final String WS1_SUPPORT_AUTH_TYPE_VALUE = "urn:vmware:names:ac:classes:ws1_support_auth";

    /**
     * ImmutableMap keeps insertion order, so when several entries match, "token" wins over
     * "vcsauth", which wins over "ws1support". The "token" key serves both as a request parameter
     * key and as the first-priority entry.
     */
    private static Map<String, String> authTypeKeyValue = new ImmutableMap.Builder()
            .put(TOKEN_ARG_NAME, TOKEN_AUTH_TYPE_VALUE)
            .put("vcsauth", VCS_AUTH_TYPE_VALUE)
            .put("ws1support", WS1_SUPPORT_AUTH_TYPE_VALUE)
            .build();


    @Override
    public String getMetadataAttributeName() {
        return AUTH_TYPE_ATTRIBUTE;
    }

    /**
     * This condition always returns data. When no auth type matches, the value is an empty string
     * rather than an empty Optional.
     */
    @Override
    public CompletableFuture<Optional<RulesetConditionData>> resolve(String tenantId,
        RulesetResolveRequest request) {

        // infer the ruleset condition data from the request parameters or the token's auth context
        // if several auth types match, we use the first one found according to insertion
        // order of the authTypeKeyValue map

        return authTypeKeyValue.entrySet().stream()
                .filter(authTypeRulesetEntry ->
                        matchAuthTypeRulesetCondition(authTypeRulesetEntry, request))
                .map(authTypeRulesetEntry -> CompletableFuture.completedFuture(Optional.of(new RulesetConditionData(
                        AUTH_TYPE_ATTRIBUTE,
                        authTypeRulesetEntry.getValue()))))
                .findFirst().orElse(CompletableFuture.completedFuture(Optional.of(new RulesetConditionData(
                        AUTH_TYPE_ATTRIBUTE, ""))));
    }

    @Override
    public boolean isRuleConditionRequiredWhenDataIsPresent() {
        return true;
    }

    private <T extends AuthContext> boolean authContextListContainsTokenAuth(List <T> authContexts, String authTypeValue) {
        return authContexts.stream()
                .map(AuthContext::getSamlAuthNContext)
                .anyMatch(authTypeValue::equals);
    }

    /**
     *  Matches when either
     *   1) the key of authTypeRulesetEntry is present in the request parameters, or
     *   2) no forced authentication is requested and the token's auth context contains the entry's value
     */
    private boolean matchAuthTypeRulesetCondition(Map.Entry<String, String> authTypeRulesetEntry, RulesetResolveRequest
            request) {

        // A matching request parameter key wins even when forced authentication is requested.
        if (request.getRequestParameterKeys().contains(authTypeRulesetEntry.getKey()))  {
            return true;
        }

        // Any forced authentication, either a forced auth context or the force flag, stops the
        // token's own auth context from supplying the auth type.
        return !request.getForceAuthRequestContext().isPresent() &&
                !request.isForceAuth() &&
                 request.getTokenContext()
                         .filter(tokenContext -> authContextListContainsTokenAuth(tokenContext
                                 .getTokenAuthContext(),
                         authTypeRulesetEntry.getValue()))
                         .isPresent();
    }


}
