/*
 * Builds the per-request RequestContext that later handlers read from RequestContextThreadLocal,
 * and decides whether the request carries an accepted auth token. doHandle first stores a
 * provisional context with a random request id, client address, locale, user agent and tenant ids.
 * If AuthTokenParsingHandler left a token in the routing context, the token is validated
 * asynchronously. A VSP_IS-issued token is swapped for a mapped token, and the token is checked
 * against the request tenant. For service requests a forwarded context from a header may be
 * attached, and the final context replaces the provisional one before context.next() runs. The
 * constructor turns the configured known forwarders into an address matcher used when resolving
 * the client host.
 */
package com.vmware.vidm.common.vertx.auth;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.auth.token.AuthTokenValidator;
import com.vmware.vidm.common.auth.token.ExternalAuthTokenIssuer;
import com.vmware.vidm.common.auth.token.ExternalAuthTokenIssuerType;
import com.vmware.vidm.common.auth.token.MappedVspIsAuthToken;
import com.vmware.vidm.common.auth.token.Token;
import com.vmware.vidm.common.auth.token.fingerprint.AuthRequestContext;
import com.vmware.vidm.common.auth.token.metrics.TokenMetricsUtil;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextForward;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;

import io.vertx.core.http.HttpHeaders;
import io.vertx.ext.web.ParsedHeaderValue;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestContextResolutionHandler extends AbstractRoutingContextHandler {
    private static final Logger log = LoggerFactory.getLogger(RequestContextResolutionHandler.class);
    /**
     * Unknown JSON properties are ignored, so a forwarded-context header carrying extra fields
     * still deserializes into RequestContextForward.
     */
    private static final ObjectMapper mapper =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Routing-context key for the token. It is put only when the token both validated and passed
     * the tenant check, so its absence means the request is handled anonymously.
     */
    public static final String TOKEN_KEY = "token";

    private final Clock clock;
    private final AuthTokenValidator validator;
    private final Supplier<String> rootTenantIdSupplier;
    /**
     * Passed to TenantIdResolver.getClientHost. It returns true when an address falls inside any
     * configured forwarder range.
     */
    private final Function<String, Boolean> knownForwarderChecker;
    private final MetricsPublisher metricsPublisher;

    public RequestContextResolutionHandler(final AuthTokenValidator validator,
                                           final Supplier<String> rootTenantIdSupplier,
                                           final Optional<Set<String>> knownForwarders,
                                           final MetricsPublisher metricsPublisher) {
        // Uses the system default zone clock; the other constructor lets a fixed clock be injected
        // for the token-age check in validate.
        this(Clock.systemDefaultZone(), validator, rootTenantIdSupplier, knownForwarders, metricsPublisher);
    }

    public RequestContextResolutionHandler(final Clock clock,
                                           final AuthTokenValidator validator,
                                           final Supplier<String> rootTenantIdSupplier,
                                           final Optional<Set<String>> knownForwarders,
                                           final MetricsPublisher metricsPublisher) {
        this.clock = clock;
        this.validator = validator;
        // With no forwarders configured, the checker answers false for every address.
        this.knownForwarderChecker = knownForwarders
                .map(RequestContextResolutionHandler::createKnownForwarderMatcher)
                .orElse(address -> false);
        this.rootTenantIdSupplier = rootTenantIdSupplier;
        this.metricsPublisher = metricsPublisher;

        log.debug(" Initialized KnownForwarders: {}", knownForwarders);
    }

    @Override
    protected void doHandle(final RoutingContext context) {
        String userAgent = context.request().getHeader(HttpHeaders.USER_AGENT);
        String clientAddress = TenantIdResolver.getClientHost(context, knownForwarderChecker);
        // The provisional context is set before any token work. It supplies the token-free tenant
        // ids and the base that the later stages extend. Without a preferred language the locale
        // falls back to Locale.US; for example, a preferred "de-DE" becomes
        // Locale.forLanguageTag("de-DE").
        RequestContextThreadLocal.set(new RequestContext()
                .withRequestId(UUID.randomUUID().toString())
                .withClientAddress(clientAddress)
                .withLocale(Optional
                        .ofNullable(context.preferredLanguage())
                        .map(ParsedHeaderValue::value)
                        .map(Locale::forLanguageTag)
                        .orElse(Locale.US))
                .withUserAgent(userAgent)
                .withTenantId(TenantIdResolver.getTenantId(context))
                .withOriginalTenantId(TenantIdResolver.getOriginalTenantId(context)));

        // When no token was parsed, the orElse below starts the chain with an already-completed
        // empty Optional, so the rest of the pipeline still runs and the request continues
        // anonymously.
        AuthTokenParsingHandler
                .getFromContext(context)
                .map(authTokenAndSource -> {
                    AuthToken authToken = authTokenAndSource.getAuthToken();
                    // Fingerprint validation is skipped whenever the forwarded-request-context
                    // header is present, whatever its value, even blank.
                    AuthRequestContext authRequestContext =
                            new AuthRequestContext(userAgent, clientAddress)
                                    .withSkipTokenFingerprintValidation(
                                            context
                                                    .request()
                                                    .headers()
                                                    .contains("vnd-vmware-vidm-forwarded-request-context"));
                    if (log.isDebugEnabled()) {
                        log.debug(
                                "Token found in request [Id: {}, Source: {}, Tenant: {}, Subject:{}, PrnType: {}]",
                                authToken.getTokenId(),
                                authTokenAndSource.getSource(),
                                authToken.getTenantId(),
                                authToken.getSubject(),
                                authToken.getPrincipalType()
                        );
                    }

                    // A validator that completes exceptionally does not fail the request; the
                    // error is logged and the token is dropped as if it were invalid.
                    return validate(authTokenAndSource, authRequestContext).exceptionally(exception -> {
                        log.error("Token validation failed [Id: {}]", authToken.getTokenId(), exception);
                        return Optional.empty(); // Request is anonymous in case of any error in validation.
                    });

                })
                .orElse(CompletableFuture.completedFuture(Optional.empty()))
                .thenApply(optionalValidatedAuthTokenAndSource -> optionalValidatedAuthTokenAndSource
                        .map(validAuthTokenAndSource -> {
                            AuthToken authToken = validAuthTokenAndSource.getAuthToken();

                            // A null issuer skips the map lookup. An issuer missing from the
                            // trusted external map also yields null, and such a token is used
                            // unchanged.
                            ExternalAuthTokenIssuer possibleExternalAuthTokenIssuer =
                                    authToken.getIssuer() == null ? null :
                                            validator.getTrustedExternalAuthTokenIssuerMap().get(authToken.getIssuer());

                            // if token was issued by a VSP_IS token issuer, substitute it with a mapped token
                            if (!Objects.isNull(possibleExternalAuthTokenIssuer) &&
                                    ExternalAuthTokenIssuerType.VSP_IS.equals(possibleExternalAuthTokenIssuer.getIssuerType())) {
                                // From here on the mapped token replaces the original for the
                                // tenant resolution, the service/cross-tenant checks and the value
                                // stored under TOKEN_KEY.
                                authToken = new MappedVspIsAuthToken(
                                        authToken,
                                        rootTenantIdSupplier
                                );
                                if (log.isDebugEnabled()) {
                                    log.debug("Will substitute auth token with new MappedVspIsAuthToken with original claims plus following mapped claims: scope {}, tenantId {}, prn type {}, rules {}",
                                            ((MappedVspIsAuthToken) authToken).getScope(),
                                            ((MappedVspIsAuthToken) authToken).getTenantId(),
                                            ((MappedVspIsAuthToken) authToken).getPrincipalType(),
                                            ((MappedVspIsAuthToken) authToken).getClaim("rules"));
                                }
                            }

                            // Tenant ids are resolved again with the token available. This result,
                            // not the provisional one, is compared with the token's own tenant
                            // below.
                            String tenantIdInContextOfToken = TenantIdResolver.getTenantId(context, Optional.of(authToken), rootTenantIdSupplier);
                            String originalTenantIdInContextOfToken = TenantIdResolver.getOriginalTenantId(context, Optional.of(authToken), rootTenantIdSupplier);

                            // Optional.ofNullable lets a null supplier be passed as an empty root
                            // tenant id. The supplier is called once for each of the two checks.
                            boolean isServiceToken = AuthTokenValidator.isServiceToken(authToken, Optional.ofNullable(rootTenantIdSupplier).map(Supplier::get));
                            boolean isCrossTenantScopedToken =  AuthTokenValidator.isCrossTenantScopedToken(authToken, Optional.ofNullable(rootTenantIdSupplier).map(Supplier::get));

                            // The token is accepted if any of three conditions holds: the request
                            // tenant equals the token tenant ignoring case (for example "Acme"
                            // against "acme"), it is a service token, or it is a cross-tenant
                            // scoped token.
                            if (StringUtils.equalsIgnoreCase(tenantIdInContextOfToken, authToken.getTenantId()) ||
                                    isServiceToken ||
                                    isCrossTenantScopedToken) {

                                log.debug(
                                        "Token allowed for tenant access : [RequestTenant: {}, TokenId: {}, TokenTenant: {}, TokenSubject:{}, PrnType: {}]",
                                        tenantIdInContextOfToken,
                                        authToken.getTokenId(),
                                        authToken.getTenantId(),
                                        authToken.getSubject(),
                                        authToken.getPrincipalType()
                                );
                                // This is the only place the token is published to later handlers.
                                context.put(TOKEN_KEY, authToken);
                                // The accepted context gains the service flag, the token-aware
                                // tenant ids and the token subject as user id.
                                return RequestContextThreadLocal
                                        .get()
                                        .withServiceRequest(isServiceToken)
                                        .withTenantId(tenantIdInContextOfToken)
                                        .withOriginalTenantId(originalTenantIdInContextOfToken)
                                        .withUserId(authToken.getSubject());

                            } else {

                                // On rejection the token is discarded. Tenant ids are resolved
                                // without it, no user id is set, the service flag is not set, and
                                // an ISSUER_MISMATCH failure is recorded.
                                String tenantId = TenantIdResolver.getTenantId(context);
                                String originalTenantId = TenantIdResolver.getOriginalTenantId(context);

                                TokenMetricsUtil.recordTokenValidationFailure(
                                        metricsPublisher,
                                        TokenMetricsUtil.TokenValidationFailure.ISSUER_MISMATCH);

                                log.warn("Token considered invalid for illegal access of other tenant data - [RequestTenantId: {}, TokenSubject: {}, TokenTenantId:{}, TokenId:{}]",
                                        tenantId,
                                        authToken.getSubject(),
                                        authToken.getTenantId(),
                                        authToken.getTokenId()
                                );
                                return RequestContextThreadLocal
                                        .get()
                                        .withTenantId(tenantId)
                                        .withOriginalTenantId(originalTenantId);
                            }
                        })
                        .orElseGet(RequestContextThreadLocal::get))
                .thenApply(requestContext -> {
                    // Runs for every request, but getForwardedRequestContext returns a value only
                    // when the resolved context is a service request.
                    Optional<RequestContextForward> forward = getForwardedRequestContext(context, requestContext);
                    if (log.isDebugEnabled()) {
                        log.debug(
                                "Using RequestContext - [ResolvedContext: {}, Forwarded: {}]",
                                requestContext,
                                forward.map(String::valueOf).orElse("N/A")
                        );
                    }
                    // A forwarded context, when present, is attached to the resolved context
                    // rather than replacing it.
                    return forward.map(requestContext::withForward).orElse(requestContext);
                })
                .thenAccept(RequestContextThreadLocal::set)
                .thenAccept(ignored -> context.next())
                .exceptionally(exception -> {
                    // Any exception thrown by the stages above, including one thrown synchronously
                    // by context.next(), ends here and fails the route with status 500.
                    log.error("Failed to resolve request context.", exception);
                    context.fail(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                    return null;
                });
    }

    /**
     * Honours the forwarded-request-context header only when the token resolved as a service
     * token, so anonymous or ordinary user requests cannot inject a forwarded context. A blank
     * header gives empty, and malformed JSON is logged and also gives empty.
     */
    protected Optional<RequestContextForward> getForwardedRequestContext(final RoutingContext context,
                                                                         final RequestContext resolved) {
        if (resolved.isServiceRequest()) {
            String forwardingHeader = context.request().getHeader("vnd-vmware-vidm-forwarded-request-context");
            if (StringUtils.isNotBlank(forwardingHeader)) {
                try {
                    return Optional.of(mapper.readValue(forwardingHeader, RequestContextForward.class));
                } catch (IOException e) {
                    log.error("Failed to deserialize forwarded request context : {} ", forwardingHeader, e);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Resolves to the same AuthTokenAndSource when the validator reports the token valid, and to
     * empty when it reports invalid. Exceptions from the validator propagate to the caller's
     * exceptionally handler.
     */
    private CompletableFuture<Optional<AuthTokenAndSource>> validate(final AuthTokenAndSource authTokenAndSource, AuthRequestContext authRequestContext) {
        AuthToken authToken = authTokenAndSource.getAuthToken();
        return CompletableFuture
                .completedFuture(validator)
                .thenCompose(validator -> {
                    // The third argument is true only when more than five minutes have passed
                    // since the token's issued time. For example, with issued = 1000 epoch
                    // seconds, a clock at 1301 gives true, while 1300 gives false because isAfter
                    // is strict.
                    return validator.isValid(
                            authToken,
                            authRequestContext,
                            clock
                                    .instant()
                                    .isAfter(Instant.ofEpochSecond(authToken.getIssued()).plusSeconds(TimeUnit.MINUTES.toSeconds(5))))
                            .thenApply(isValid -> {
                                log.debug("Token validation (Signature & Revocation) [Id: {}, isValid: {}]",
                                        authToken.getTokenId(),
                                        isValid);
                                if (isValid) {
                                    return Optional.of(authTokenAndSource);
                                }
                                // Expiry is logged only to help explain a rejection; this method
                                // does not decide anything from it.
                                log.warn("Token validation (Signature & Revocation) [Id: {}, isValid: {}, isExpired: {}]",
                                        authToken.getTokenId(),
                                        isValid,
                                        authToken.isExpired());
                                return Optional.empty();
                            });
                });
    }

    static Function<String, Boolean> createKnownForwarderMatcher(final Set<String> knownForwarders) {
        List<SubnetUtils.SubnetInfo> subnetMatchers = knownForwarders
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(StringUtils::trim)
                .map(StringUtils::split)
                .map(spaceSeparatedElements -> {
                    if (spaceSeparatedElements.length == 2) {
                        // if IP prefix and subnet mask are separated with a space
                        return new SubnetUtils(spaceSeparatedElements[0], spaceSeparatedElements[1]);
                    }
                    if (StringUtils.contains(spaceSeparatedElements[0], '/')) {
                        // CIDR notation
                        return new SubnetUtils(spaceSeparatedElements[0]);
                    }
                    // This will be a match for an exact IP, which is a subnet mask of 32.
                    return new SubnetUtils(spaceSeparatedElements[0] + "/32");
                })
                .map(subnetUtil -> {
                    // include network and broadcast addresses in the range
                    subnetUtil.setInclusiveHostCount(true);
                    // Only the immutable SubnetInfo is kept for matching; the SubnetUtils builder
                    // is discarded after the inclusive flag is set.
                    return subnetUtil.getInfo();
                })
                .peek(info -> {
                    if (log.isDebugEnabled()) {
                        log.debug("Known forwarder - [CIDR Signature:{}, AddressCount:{}]", info.getCidrSignature(), info.getAddressCountLong());
                    }
                })
                .collect(Collectors.toList());

        // The returned function checks the subnets in order and stops at the first match. An empty
        // set of forwarders therefore matches nothing.
        return address -> subnetMatchers
                .stream()
                .anyMatch(subnetMatcher -> {
                    try {
                        // isInRange throws when the address cannot be parsed as IPv4. Such
                        // addresses are caught below and count as a non-match for that subnet, so
                        // they never match any forwarder.
                        boolean isInRange = subnetMatcher.isInRange(address);
                        // At trace level every comparison is logged, while at debug level only
                        // matches are logged. Both are written through log.debug.
                        if (log.isTraceEnabled() || (isInRange && log.isDebugEnabled())) {
                            log.debug(
                                    "Known forwarder [Address: {}] is in range ? [{}] of [CIDR Signature:{}, AddressCount:{}]",
                                    address, isInRange,
                                    subnetMatcher.getCidrSignature(),
                                    subnetMatcher.getAddressCountLong()
                            );
                        }
                        return isInRange;
                    } catch (RuntimeException exception) {
                        log.info("Bad client IPv4 address - {} ", address, exception);
                        // Log the exception and treat the address as not matching.
                        return false;
                    }
                });
    }

}
