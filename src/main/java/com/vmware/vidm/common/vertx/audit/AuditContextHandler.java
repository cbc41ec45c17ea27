/*
 * Fills the audit context for a Vert.x request from the request-context thread-local and from the
 * AuthToken stored under the routing-context key "token", then passes control to the next handler.
 * When a token is present and the request context marks a service-to-service call, a JSON
 * AuditContext from the forwarded-audit-context header takes the place of the captured one, with
 * its tenant id and, if blank, its source IP taken from the request context.
 */
package com.vmware.vidm.common.vertx.audit;

import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;

import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Save the partial AuditContext in the AuditContext thread-local.
 */
public class AuditContextHandler extends AbstractRoutingContextHandler {
    private static final Logger log = LoggerFactory.getLogger(AuditContextHandler.class);

    private static final String SCOPE_OPERATOR = "operator";

    @Override
    public void doHandle(RoutingContext routingContext) {
        try {
            // When there is no request context and no token, the context obtained here is left
            // unchanged.
            AuditContext context = AuditContext.getOrCreate();

            // copy from RequestContext
            if (RequestContextThreadLocal.get() != null) {
                context.withSourceIp(RequestContextThreadLocal.getClientAddress())
                       .withTenantId(RequestContextThreadLocal.getTenantId());
            }

            // This reads the key "token", not the AUTH_TOKEN_FROM_REQUEST key that
            // AuthTokenParsingHandler fills. If the key is absent, both the user fields and the
            // forwarded-context check are skipped.
            final Optional<AuthToken> optionalAuthToken = Optional.ofNullable(routingContext.get("token"));
            optionalAuthToken.ifPresent(authToken -> {
                context.withUserId(asInteger(authToken.getUserId()))
                       .withUserName(authToken.getUserName())
                       .withUserUUID(authToken.getSubject())
                       .withUserDomain(authToken.getDomain())
                       .withActorOperator(authToken.hasScope(SCOPE_OPERATOR))
                       .withClientId(authToken.getClientId())
                       .withDeviceId(authToken.getDeviceId())
                       .withWorkspaceId(authToken.getWorkspaceId());

                if (log.isDebugEnabled()) {
                    log.debug("AuditContext captured : {}", toString(context));
                }

                // if this is service to service request, check forwarded AuditContext
                if (Optional.ofNullable(RequestContextThreadLocal.get()).map(RequestContext::isServiceRequest).orElse(
                        false)) {
                    // A missing header leaves the captured context in place. Malformed JSON makes
                    // Json.decodeValue throw, and that exception escapes this handler after next()
                    // has run in the finally block.
                    Optional.ofNullable(routingContext.request().getHeader("vnd-vmware-vidm-forwarded-audit-context"))
                            .map(json -> Json.decodeValue(json, AuditContext.class))
                            .ifPresent(forwardedContext -> {
                                if (RequestContextThreadLocal.get() != null) {
                                    // The tenant id always comes from the local request context
                                    // and overrides any value in the forwarded JSON. The source IP
                                    // is only filled in when the forwarded one is blank. User
                                    // fields captured above are not copied into the forwarded
                                    // context.
                                    forwardedContext.withTenantId(RequestContextThreadLocal.getTenantId());
                                    if (StringUtils.isBlank(forwardedContext.getSourceIp())) {
                                        forwardedContext.withSourceIp(RequestContextThreadLocal.getClientAddress());
                                    }
                                }

                                if (log.isDebugEnabled()) {
                                    log.debug("Using forwarded AuditContext : {}", toString(forwardedContext));
                                }
                                AuditContext.set(forwardedContext);
                            });
                }
            });
        } finally {
            // This is in a finally block, so the chain continues even when building the context
            // throws.
            routingContext.next();
        }
    }

    private static String toString(AuditContext context) {
        return new StringBuilder().append('{')
                                  .append("id=").append(context.getId()).append(", ")
                                  .append("userId=").append(context.getUserId()).append(", ")
                                  .append("userUUID=").append(context.getUserUUID()).append(", ")
                                  .append("tenantId=").append(context.getTenantId()).append(", ")
                                  .append("clientId=").append(context.getClientId()).append(", ")
                                  .append("sourceIp=").append(context.getSourceIp()).append(", ")
                                  .append('}')
                                  .toString();
    }


    /**
     * Converts the token's user id, so "42" becomes 42. A null or non-numeric id such as "abc"
     * gives null instead of failing the request.
     */
    private Integer asInteger(String value) {
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }
}
