/*
 * Decides whether the AuthToken stored under the routing-context key "token" may proceed. On
 * success it calls next(); otherwise, including when no token is present, it fails the request
 * with status 401. isAuthorized applies its checks in a fixed order, and each rejection after the
 * service-token check records its own validation-failure metric. The root tenant id is fetched
 * from the supplier on every check, and a null supplier passes an empty value to the validator.
 */
package com.vmware.vidm.common.vertx.auth;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.auth.token.AuthTokenValidator;
import com.vmware.vidm.common.auth.token.metrics.TokenMetricsUtil;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;

import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * To check if the current request is authorized.
 * <ul>
 *     <li>Service tokens are always authorized.</li>
 *     <li>If service token is required, then only service tokens are authorized.</li>
 *     <li>Otherwise the current request is authorized
 *     if <ul>
 *         <li>a token with scope 'operator' was issued by the root tenant, and</li>
 *         <li>no scope is required or the token contains one of the required scopes</li>
 *     </ul></li>
 * </ul>
 */
public class AuthorizationHandler extends AbstractRoutingContextHandler {
    private static final Logger log = LoggerFactory.getLogger(AuthorizationHandler.class);
    private final Set<String> scopes;
    private final boolean isServiceTokenRequired;
    private final Supplier<String> rootTenantIdSupplier;
    private final MetricsPublisher metricsPublisher;

    public AuthorizationHandler(final Set<String> scopes,
                                final boolean isServiceTokenRequired,
                                final Supplier<String> rootTenantIdSupplier,
                                final MetricsPublisher metricsPublisher) {
        this.scopes = scopes;
        this.isServiceTokenRequired = isServiceTokenRequired;
        this.rootTenantIdSupplier = rootTenantIdSupplier;
        this.metricsPublisher = metricsPublisher;
    }

    @Override
    public void doHandle(RoutingContext context) {
        log.debug("Authorization check for [isServiceTokenRequired: {} ,scopes: {}]",
                isServiceTokenRequired,
                scopes);
        // A value of another type under "token" makes the cast throw ClassCastException rather
        // than fail with 401.
        Optional<AuthToken> authTokenOptional = Optional.ofNullable(context.get("token")).map(AuthToken.class::cast);

        if (authTokenOptional.filter(this::isAuthorized).isPresent()) {
            log.debug("Authorization successful [TenantId: {}, SubjectId: {}], ", authTokenOptional.get().getTenantId(), authTokenOptional.get().getSubject());
            context.next();
        } else {
            log.debug("Authorization failed. [TenantId: {}, SubjectId: {}], ", authTokenOptional.map(AuthToken::getTenantId).orElse("N/A"), authTokenOptional.map(AuthToken::getSubject).orElse("N/A"));
            context.fail(Response.Status.UNAUTHORIZED.getStatusCode());
        }
    }

    private boolean isAuthorized(final AuthToken token) {
        if (token == null) {
            return false;
        }

        // Checked first, so service tokens pass regardless of isServiceTokenRequired, the operator
        // scope or the required scopes.
        if (AuthTokenValidator.isServiceToken(token, Optional.ofNullable(rootTenantIdSupplier).map(Supplier::get))) {
            return true;
        }

        // Service token required but not present
        if (isServiceTokenRequired) {
            log.warn("Service token needed but didn't find one.");
            TokenMetricsUtil.recordTokenValidationFailure(metricsPublisher, TokenMetricsUtil.TokenValidationFailure.MISSING_SERVICE_TOKEN);
            return false;
        }

        // Operator token
        //  - operator token should be used in the rootTenant only
        if (token.hasScope("operator") && !AuthTokenValidator.isTokenFromRootTenant(token, Optional.ofNullable(rootTenantIdSupplier).map(Supplier::get))) {
            // An operator-scoped token from any tenant other than the root is rejected. Tokens
            // without the operator scope skip this rule.
            log.warn("Operator token used for non-root tenant : {}", token.getTenantId());
            TokenMetricsUtil.recordTokenValidationFailure(metricsPublisher, TokenMetricsUtil.TokenValidationFailure.INVALID_TOKEN);
            return false;
        }

        // An empty or null scope set authorizes any token that got this far. Otherwise one
        // matching required entry is enough.
        boolean hasValidScopes = false;
        // If no scope is needed for authorization or token contains a needed scope
        if (CollectionUtils.isEmpty(scopes) || hasScope(token.getScope())) {
            hasValidScopes = true;
        }
        if (!hasValidScopes) {
            log.warn("Not all the required scopes are present in the token. Needed scopes {}. Scopes in token [{}]", scopes,  token.getScope());
            TokenMetricsUtil.recordTokenValidationFailure(metricsPublisher, TokenMetricsUtil.TokenValidationFailure.MISSING_REQUIRED_SCOPE);
        }
        return hasValidScopes;
    }

    private boolean hasScope(String tokenScopeString) {
        // Token scopes are space-separated. A required entry matches either as a single scope or,
        // if it contains spaces, when all its words are present. For example, required "read
        // write" matches the token scope "write admin read" but not "read".
        Set<String> tokenScopes = new HashSet<>(Arrays.asList(StringUtils.split(tokenScopeString, " ")));
        for (String scope : scopes) {
            if (tokenScopes.contains(scope) ||
                    tokenScopes.containsAll(new HashSet<>(Arrays.asList(StringUtils.split(scope, " "))))) {
                return true;
            }
        }
        return false;
    }

}
