package com.vmware.vidm.common.vertx;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.vmware.vidm.common.accesscontrol.decision.RuleDecisionEngine;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProviderRegistry;
import com.vmware.vidm.common.accesscontrol.retrieval.RuleFetcherProvider;
import com.vmware.vidm.common.auth.token.AuthTokenPublicKeyService;
import com.vmware.vidm.common.auth.token.AuthTokenRevocationCheckService;
import com.vmware.vidm.common.auth.token.AuthTokenValidator;
import com.vmware.vidm.common.auth.token.AuthTokenValidatorFactory;
import com.vmware.vidm.common.auth.token.fingerprint.AuthTokenFingerprintValidatorService;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.logging.LoggingConstants;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.common.resiliency.config.provider.LatencyMonkeyConfigProvider;
import com.vmware.vidm.common.tracing.config.TraceAutoConfiguration;
import com.vmware.vidm.common.vertx.accesscontrol.AccessControlEnforcementHandler;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.common.vertx.audit.AuditContextHandler;
import com.vmware.vidm.common.vertx.auth.AuthTokenParsingHandler;
import com.vmware.vidm.common.vertx.auth.AuthorizationHandler;
import com.vmware.vidm.common.vertx.auth.RequestContextResolutionHandler;
import com.vmware.vidm.common.vertx.binders.HandlerBinder;
import com.vmware.vidm.common.vertx.binders.ObjectMapperJdk8Configurer;
import com.vmware.vidm.common.vertx.csrf.CsrfProtectionHandler;
import com.vmware.vidm.common.vertx.exceptions.RouterComposingException;
import com.vmware.vidm.common.vertx.log.AccessLoggerHandler;
import com.vmware.vidm.common.vertx.ota.OTATokenHandler;
import com.vmware.vidm.common.vertx.parser.HandlerMetadata;
import com.vmware.vidm.common.vertx.parser.ResourceParser;
import com.vmware.vidm.common.vertx.resiliency.LatencyMonkeyHandler;
import com.vmware.vidm.common.vertx.resiliency.ResiliencyHandler;
import com.vmware.vidm.common.vertx.tenant.TenantInPathRerouter;
import com.vmware.vidm.common.vertx.tracing.CspTraceHandler;
import com.vmware.vidm.common.vertx.tracing.TraceHandler;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.impl.HttpUtils;
import io.vertx.core.json.jackson.DatabindCodec;
import io.vertx.ext.web.Route;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Path;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

/**
 * Builder class for auto-constructing a {@link Router} from
 * spring beans annotated with {@link Path}.
 *
 * Supports parsing resources across multiple resources types using {@link VertxRouteComposer#parseResources}.
 *
 * Among others, attaches the following handlers:
 * <ul>
 * <li>protected API: If the endpoint has access control metadata,
 *      attaches an {@link AccessControlEnforcementHandler} to enforce access
 * <li>generic handler: Invoke the destination handler
 * </ul>
 *
 * NOTE: host header validation is only attached when {@link VertxRouteComposer#withServiceHost} is called.
 */
public class VertxRouteComposer {

  private static final Logger log = LoggerFactory.getLogger(VertxRouteComposer.class);
  private static final boolean UNORDERED = false;
  private static final String NO_HOST = null;

  private final String serviceName;
  private String serviceHost;
  private List<String> alternatePathPrefixes = Collections.emptyList();
  private Router router;
  private ApplicationContext applicationContext;
  private Optional<RuleDecisionEngine> optionalRuleDecisionEngine = Optional.empty();
  private Optional<LatencyMonkeyConfigProvider> optionalLatencyMonkeyConfigProvider = Optional.empty();
  private Optional<Set<String>> optionalKnownForwarders = Optional.empty();
  private Optional<AuthTokenValidator> optionalAuthTokenValidator = Optional.empty();
  private Supplier<String> rootTenantIdSupplier;
  private Optional<Function<String, CompletableFuture<String>>> contentSecurityPolicySupplier = Optional.empty();
  private boolean strictCsp;
  private Supplier<Object> accessLoggerHandlerSupplier;
  private String allowedDomains;
  private Map<String, Object> customProperties;

  // Fields to hold data parsed from resources
  private Map<HandlerBinder, HandlerMetadata> handlerMap;
  private Map<Route, Pair<HandlerBinder, HandlerMetadata>> routeMapCache = null;

  // Currently vertx uses DatabindCodec. Configure the codec to support Java 8 types such as java.util.Optional.
  private final ObjectMapperJdk8Configurer objectMapperJdk8Configurer = new ObjectMapperJdk8Configurer(DatabindCodec.mapper());

  /**
   * Creates a composer which will use the service name for logging
   *
   * @param serviceName - name of the service which invokes the composer
   */
  public VertxRouteComposer(@Nonnull final String serviceName) {
    this.serviceName = serviceName;
  }

  /**
   * Adds a rootTenantIdSupplier to be added to the {@link VertxRouteComposer}.
   *
   * @param rootTenantIdSupplier
   *          - mandatory. Function called to get the service's root tenant ID.
   * @return Updated {@link VertxRouteComposer} with the supplied rootTenantIdSupplier.
   */
  public VertxRouteComposer withRootTenantIdSupplier(@Nonnull Supplier<String> rootTenantIdSupplier) {
    this.rootTenantIdSupplier = rootTenantIdSupplier;
    return this;
  }

  /**
   * Adds a contentSecuritySupplier to be added to the {@link VertxRouteComposer}.
   *
   * @param contentSecuritySupplier
   *          - an additional function called to evaluate vendor friendly csp header before default one.
   * @param strictCsp
   *          - whether to use strict mode for csp header.
   * @return Updated {@link VertxRouteComposer} with the supplied contentSecuritySupplier and strictCsp mod.
   */
  public VertxRouteComposer withContentSecurityPolicySupport(
      @Nullable Function<String, CompletableFuture<String>> contentSecuritySupplier, boolean strictCsp) {
    return withContentSecurityPolicySupport(contentSecuritySupplier, strictCsp, NO_HOST);
  }

  /**
   * Adds a contentSecuritySupplier to be added to the {@link VertxRouteComposer}.
   *
   * @param contentSecuritySupplier
   *          - an additional function called to evaluate vendor friendly csp header before default one.
   * @param strictCsp
   *          - whether to use strict mode for csp header.
   * @param allowedDomains
   *          - a set of service domains to append to csp header 'default-src' and 'frame-ancestors' fields.
   * @return Updated {@link VertxRouteComposer} with the supplied contentSecuritySupplier and strictCsp mod.
   */
  public VertxRouteComposer withContentSecurityPolicySupport(
      @Nullable Function<String, CompletableFuture<String>> contentSecuritySupplier, boolean strictCsp, @Nullable String allowedDomains) {
    // The two-argument overload passes NO_HOST here, so allowedDomains is null.
    contentSecurityPolicySupplier = Optional.ofNullable(contentSecuritySupplier);
    this.strictCsp = strictCsp;
    this.allowedDomains = allowedDomains;
    return this;
  }

  /**
   * Adds a ruleDecisionEngine to be added to the {@link VertxRouteComposer}.
   *
   * @param ruleDecisionEngine - optional.
   *    The object used by the Access Control enforcement Handler to get the appropriate rules of the ProtectedByRules
   *    annotation.
   *    If not specified, a default rule decision engine is built from the application context.
   * @return Updated {@link VertxRouteComposer} with the supplied ruleDecisionEngine.
   */
  public VertxRouteComposer withRuleDecisionEngine(@Nullable RuleDecisionEngine ruleDecisionEngine) {
    this.optionalRuleDecisionEngine = Optional.ofNullable(ruleDecisionEngine);
    return this;
  }

  /**
   * Adds a LatencyMonkeyConfigProvider to be added to the {@link VertxRouteComposer}.
   *
   * @param latencyMonkeyConfigProvider
   *          - optional. Used by the LatencyMonkeyHandler to apply attacks (chaos monkey)
   * @return Updated {@link VertxRouteComposer} with the supplied latencyMonkeyConfigProvider.
   */
  public VertxRouteComposer withLatencyMonkeyConfigProvider(@Nullable LatencyMonkeyConfigProvider latencyMonkeyConfigProvider) {
    this.optionalLatencyMonkeyConfigProvider = Optional.ofNullable(latencyMonkeyConfigProvider);
    return this;
  }

  /**
   * Adds a set of known forwarders that will be added to the {@link VertxRouteComposer}.
   *
   * @param knownForwarders - optional.
   *    The set of headers that will be read from the forwarding hosts in the "Forwarded" and "X-Forwarded" headers.
   *    If knownForwarders is EMPTY, headers from all forwarding hosts will be read.
   *    If knownForwarders is NULL, the request context resolver will only read headers from direct peer.
   * @return Updated {@link VertxRouteComposer} with the supplied set of knownForwarders.
   */
  public VertxRouteComposer withKnownForwarders(@Nullable Set<String> knownForwarders) {
    // ofNullable keeps null and an empty set apart: null becomes an empty Optional, while an empty
    // set stays present.
    this.optionalKnownForwarders = Optional.ofNullable(knownForwarders);
    return this;
  }

  /**
   * Adds an auth token validator to be added to the {@link VertxRouteComposer}.
   *
   * @param authTokenValidator
   *    This auth token validator will override the default validator provided by this builder.
   *    By default, the builder auto-consturcts an AuthTokenValidator from the provided ApplicationContext,
   *    applying all the relevant validate checks.
   * @return Updated {@link VertxRouteComposer} with the supplied authTokenValidator
   */
  public VertxRouteComposer withAuthTokenValidator(@Nullable AuthTokenValidator authTokenValidator) {
    this.optionalAuthTokenValidator = Optional.ofNullable(authTokenValidator);
    return this;
  }

  /**
   * Adds a {@link Router} to the composer. The parsed endpoints will be attached
   * to the handlers in this Router.
   *
   * @param router - the router
   * @return the composer with the supplied Router
   */
  public VertxRouteComposer withRouter(@Nonnull Router router) {
    this.router = router;
    return this;
  }

  /**
   * Adds the application context to the composer. The ApplicationContext will
   * be scanned for {@link Path} beans.
   *
   * @param applicationContext - the spring ApplicationContext to be scanned for Path endpoints
   * @return the composer with the supplied ApplicationContext
   */
  public VertxRouteComposer withApplicationContext(@Nonnull ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
    return this;
  }

  /**
   * Adds the supplied path prefixes (aka contexts) to the composer.
   *
   * These prefixes are passed to the {@link ResourceParser} when parsing the beans
   * in {@link VertxRouteComposer#parseResources}, and used for additional paths.
   *
   * @param alternatePathPrefixes - prefixes to add as alternate path for this route
   * @return the composer with the supplied Prefixes
   */
  public VertxRouteComposer withAlternatePathPrefixes(String... alternatePathPrefixes) {
    // Takes effect only if called before compose, because the resources are parsed once and
    // cached.
    this.alternatePathPrefixes = Stream.of(alternatePathPrefixes).collect(Collectors.toList());
    return this;
  }

  /**
   * Adds the supplied HTTP host to the composer.
   *
   * When set, {@link HttpHeaders#HOST} header will be validated, against the value supplied here.
   *
   * @param serviceHost  the host to enforce
   * @return the composer which will add the host header validation handler
   */
  public VertxRouteComposer withServiceHost(String serviceHost) {
    this.serviceHost = serviceHost;
    return this;
  }

  /**
   * Adds the access logger handler to the composer.
   *
   * By default, the vertx access logging is enabled. If a service want to use their own access logger handler, use this function to
   * register such logger handler.
   *
   * @param accessLoggerHandlerSupplier
   *          a supplier for the access logger handler. The supplier should have all the dependencies autowired in itself.
   * @return the composer which will add the access logger handler
   */
  public VertxRouteComposer withAccessLogger(Supplier<Object> accessLoggerHandlerSupplier) {
    this.accessLoggerHandlerSupplier = accessLoggerHandlerSupplier;
    return this;
  }

  /**
   * Add the optional custom properties to the composer.
   *
   * @param customProperties a Map contain the custom properties with string keys.
   * @return the composer with supplied custom properties
   */
  public VertxRouteComposer withCustomProperties(Map<String, Object> customProperties) {
    this.customProperties = customProperties;
    return this;
  }

  /**
   * Process the Beans, parse the endpoints (paths) contained in them,
   * attach the endpoints to the router, and attaches the handlers.
   *
   * Uses the provided {@link Router}, Service Name, {@link ApplicationContext}, and optional additional parameters
   * to process the endpoints in the application context, and
   * build a {@link Router} which will pass request to the correct endpoints.
   */
  public void compose() {
    Preconditions.checkArgument(serviceName != null, "Service name is mandatory");
    Preconditions.checkArgument(router != null, "Router is mandatory.");
    Preconditions.checkArgument(applicationContext != null, "Application context is mandatory.");
    Preconditions.checkArgument(rootTenantIdSupplier != null,
        "Root tenant id supplier is mandatory.");

    // The first call parses the beans, creates one Route per endpoint and caches the map. Every
    // later getAllRoutes call returns those same Route objects, so each attach step below adds
    // handlers to the same routes. logRouteInfo also depends on this call, because it reads
    // handlerMap, which is filled here.
    getAllRoutes(router, applicationContext);

    logRouteInfo();

    if (serviceHost != null) {
      attachHostHeaderHandler();
    }

    router.route().handler(new NonceHandler());
    // remove content type header from get, head and options requests
    attachHandlerToRemoveContentTypeHeader(router);
    // attach http header validation
    attachHttpHeaderValidationHandler(router, applicationContext);
    // Add IdmCookieHandler globally
    router.route().handler(new IdmCookieHandler());
    attachAuthTokenParsingHandler(customProperties);

    // add csrf token validation handler
    attachCsrfProtectionHandler(router, applicationContext);
    // Add reroute handler for tenant in path urls
    TenantInPathRerouter.attachRerouteHandler(router);

    attachOtaTokenHandler(router, applicationContext);

    // The handlers on each route run in the order the attach calls are made in this method, which
    // is why the generic handler that invokes the endpoint is attached last. Calling compose a
    // second time reuses the cached routes and adds every handler again. orElseGet builds the
    // default validator only when none was supplied, so the three token service beans are needed
    // only in that case.
    final AuthTokenValidator authTokenValidator =
        optionalAuthTokenValidator.orElseGet(this::getAuthTokenValidator);

    // Add the request context resolution handler, which extracts context info from the request, and adds
    // it to the vertx context.
    getAllRoutes(router, applicationContext)
        .forEach((route, handlerPair) -> {
          // A false ordered flag lets the worker pool run blocking calls from the same context
          // concurrently instead of one after another.
          route.blockingHandler(
              new RequestContextResolutionHandler(authTokenValidator, rootTenantIdSupplier,
                  optionalKnownForwarders, getMetricsPublisher()),
              UNORDERED);
        });

    // add HTTP security headers to all requests.
    attachContentSecurityPolicyHeader(router, applicationContext);

    // print access log
    attachLoggerHandler(router);

    attachResiliencyHandler(router, applicationContext, rootTenantIdSupplier);
    attachAuthorizationHandler(router, applicationContext, rootTenantIdSupplier);

    // The HttpClientProvider bean is looked up only when no engine was supplied.
    final RuleDecisionEngine ruleDecisionEngine =
        optionalRuleDecisionEngine.orElseGet(this::getDefaultRuleDecisionEngine);
    attachProtectedApiHandler(router, applicationContext, ruleDecisionEngine);

    // Add Trace handler
    if (isTraceEnabled(applicationContext)) {
      attachTraceHandler(router, applicationContext);
    }
    
    // attach csp tracing
    if (isCspTraceEnabled(applicationContext)) {
      attachCspTraceHandler(router);
    }

    attachAuditContextProvidingHandler(router, applicationContext);
    attachCacheControlHandlers(router, applicationContext);

    // if produces header exists, add the missing content type
    attachContentTypeHeader(router, applicationContext);

    attachGenericHandler(router, applicationContext, optionalLatencyMonkeyConfigProvider);
  }

  @VisibleForTesting
  void attachHostHeaderHandler() {
    final Handler<RoutingContext> hostHeaderHandler = new HostHeaderHandler(serviceHost);

    getAllRoutes(router, applicationContext).forEach((route, handlerPair) -> {
      HandlerMetadata metadata = handlerPair.getRight();
      // A single handler instance is shared by all routes. Routes with validation disabled are
      // skipped and logged instead.
      if (!metadata.isHostHeaderValidationDisabled()) {
        route.handler(hostHeaderHandler);
      } else {
        log.info("{} has disabled host header validation", route.getPath());
      }
    });
  }

  @VisibleForTesting
  void attachHandlerToRemoveContentTypeHeader(Router router) {
    // Order -100 places this route ahead of every other route, including the path routes already
    // created at line 324. Vert.x otherwise matches routes in creation order. Because the header
    // is removed before next() reaches the later routes, their consumes checks on GET, HEAD and
    // OPTIONS see no Content-Type.
    router.route().order(-100)
        .handler(routingContext -> {
          // remove content type header from head, get and options requests
          HttpMethod requestMethod = routingContext.request().method();
          if (requestMethod == HttpMethod.HEAD
              || requestMethod == HttpMethod.GET
              || requestMethod == HttpMethod.OPTIONS) {

            // remove content type header
            MultiMap headers = routingContext.request().headers();
            if (headers != null) {
              String contentType = headers.get(HttpHeaders.CONTENT_TYPE);
              // A multipart type is only logged. The header is removed like any other.
              if (contentType != null && HttpUtils.isValidMultipartContentType(contentType)) {
                log.warn("Multipart content type: {} received for http method: {}, path: {}",
                    contentType, requestMethod, routingContext.request().path());
              }
              headers.remove(HttpHeaders.CONTENT_TYPE);
            }
          }

          routingContext.next();
        });
  }

  /**
   * Builds the default authToken validator from the beans of the application context.
   *
   * @return authToken validator
   */
  @VisibleForTesting
  AuthTokenValidator getAuthTokenValidator() {
    return AuthTokenValidatorFactory.aValidator(
        applicationContext.getBean(AuthTokenPublicKeyService.class),
        applicationContext.getBean(AuthTokenRevocationCheckService.class),
        rootTenantIdSupplier, getMetricsPublisher(),
        applicationContext.getBean(AuthTokenFingerprintValidatorService.class), null);
  }

  /**
   * Try getting MetricsPublisher from ApplicationContext - may be null
   */
  private MetricsPublisher getMetricsPublisher() {
    try {
      // Handlers built below receive this possibly null value directly. Each call repeats the
      // lookup and the warning, once per route for the per-route handlers.
      return applicationContext.getBean(MetricsPublisher.class);
    } catch (NoSuchBeanDefinitionException exception) {
      log.warn("MetricsPublisher bean not found, common metrics won't be published");
    }
    return null;
  }

  /**
   * Constructs a default rule decision engine.
   *
   * @return the rule decision engine
   */
  @VisibleForTesting
  RuleDecisionEngine getDefaultRuleDecisionEngine() {
    return new RuleDecisionEngine(
        new RuleFetcherProvider(applicationContext.getBean(HttpClientProvider.class)),
        new ResourceInformationProviderRegistry());
  }

  /**
   * Access and error log handler attach.
   *
   * If disabled do not attach
   *
   * @param router
   */
  @VisibleForTesting
  void attachLoggerHandler(Router router) {
    // if handler is supplied by service, call the supplier and do not use internal logger
    if (accessLoggerHandlerSupplier != null) {
      log.debug("Access logger provided by service");
      // The supplier is called only for its side effect, and its return value is ignored. The
      // internal AccessLoggerHandler is then not attached at all.
      accessLoggerHandlerSupplier.get();
      return;
    }

    // if access logging is disabled, do nothing.
    if (Boolean.FALSE.toString()
        .equalsIgnoreCase(System.getProperty(LoggingConstants.PROPERTY_VERTX_ACCESS_LOG_ENABLED))) {
      return;
    }

    Logger accessLogger =
        LoggerFactory.getLogger(LoggingConstants.VERTX_ACCESS_LOGGER_NAME);
    Handler<RoutingContext> vertxLoggerHandler = new AccessLoggerHandler(accessLogger);
    router.route().handler(vertxLoggerHandler);
  }

  private void attachAuthTokenParsingHandler(Map<String, Object> customProperties) {
    AuthTokenParsingHandler authTokenParsingHandler =
        new AuthTokenParsingHandler(getMetricsPublisher(), customProperties);
    // Add the auth token parsing handler to all endpoints that have token validation enabled
    // or that require authorization.
    getAllRoutes(router, applicationContext)
         .forEach((route, handlerPair) -> {
           HandlerMetadata metadata = handlerPair.getRight();
           // The same isAuthorizationRequired test decides where the AuthorizationHandler goes, so
           // every route that gets one also parses the token first.
           if (metadata.isTokenValidationEnabled() || isAuthorizationRequired(metadata)) {
             route.handler(authTokenParsingHandler);
           }
         });
  }

  /**
   * Returns a map from the router (endpoint) to a pair of {@code ( binder, metadata )}
   *
   * Will return the cached map if available,
   * otherwise will cache the parsed map.
   *
   * @param router - the vertx router with the parsed endpoints.
   * @param applicationContext - the spring application context holding the beans
   * @return the Map from route to binder and metadata
   */
  @VisibleForTesting
  Map<Route, Pair<HandlerBinder, HandlerMetadata>> getAllRoutes(Router router,
      ApplicationContext applicationContext) {
    // Return cached route map if available - avoids re-parsing beans and re-creating routes
    if (routeMapCache != null) {
      log.debug("Returning cached route map ({} routes) - avoiding redundant bean scanning", routeMapCache.size());
      return routeMapCache;
    }

    log.debug("Building route map for the first time (this will be cached for subsequent calls)");

    // parse the resources, and add to route map
    extractHandlerMapFromResources(applicationContext);

    final Map<Route, Pair<HandlerBinder, HandlerMetadata>> routeMap = new HashMap<>();
    try {
      // handlerMap is a LinkedHashMap, so routes are created, and therefore matched by Vert.x, in
      // parse order. The returned HashMap only drives per-route attach steps, so its iteration
      // order does not affect any route's handler order.
      handlerMap.forEach((binder, metadata) -> {
        Route route = router.route(metadata.getPath());

        // A route given no methods matches every HTTP method.
        metadata.getMethods().forEach(route::method);

        if (!metadata.getConsumes().isEmpty()) {
          metadata.getConsumes().forEach(route::consumes);
        }

        if (!metadata.getProduces().isEmpty()) {
          metadata.getProduces().forEach(route::produces);
        }

        routeMap.put(route, ImmutablePair.of(binder, metadata));
      });
    } catch (Exception e) {
      log.error("Failed to create routes", e);
      throw new RouterComposingException("Failed to create routes", e);
    }

    // The cache is set only after every route was created. On an exception it stays null, and the
    // next call creates the routes again from the already parsed handlerMap. After caching, the
    // router and context arguments are ignored.
    routeMapCache = routeMap;
    log.debug("Route map cached successfully ({} routes) - subsequent getAllRoutes() calls will be instant", routeMap.size());

    return routeMap;
  }

  private void logRouteInfo() {
    // Skip expensive route formatting if debug logging is not enabled
    if (!log.isDebugEnabled()) {
      // The handlerMap size counts binders, and each binder gets one route.
      log.info("Route composition completed ({} routes registered). Enable DEBUG logging to see route details.",
          handlerMap.size());
      return;
    }

    log.debug("");
    log.debug("######################       Route Info      ######################");
    // Any formatting failure is logged and swallowed, so route logging never stops compose.
    try {
      List<List<String>> table = new ArrayList<>(handlerMap.size());

      handlerMap.forEach((binder, metadata) -> {
        final List<String> httpMethods = new ArrayList<>();
        metadata.getMethods().forEach(httpMethod -> httpMethods.add(httpMethod.name()));

        final List<String> consumes = new ArrayList<>();
        if (metadata.getConsumes().isEmpty()) {
          consumes.add("N/A");
        } else {
          consumes.addAll(metadata.getConsumes());
        }

        final List<String> produces = new ArrayList<>();
        if (metadata.getProduces().isEmpty()) {
          produces.add("N/A");
        } else {
          produces.addAll(metadata.getProduces());
        }

        table.add(Arrays.asList(binder.toString(), StringUtils.join(httpMethods, ","),
            StringUtils.join(consumes, ","), StringUtils.join(produces, ","),
            metadata.getPath()));
      });

      // The minimum widths equal the header lengths: Implementation 14, Method 6, Content-Type 12,
      // Accept 6. The Path column is not measured and is printed with a plain %s.
      List<Integer> columnSize = Arrays.asList(14, 6, 12, 6);
      for (List<String> row : table) {
        for (int col = 0; col < 4; ++col) {
          int curCol = row.get(col).length();
          if (curCol > columnSize.get(col)) {
            columnSize.set(col, curCol);
          }
        }
      }
      String formatString = "%-" + columnSize.get(0) + "s  %-" + columnSize.get(1) + "s  %-"
          + columnSize.get(2) + "s  %-" + columnSize.get(3) + "s  %s";
      log.debug(String.format(
          formatString, "Implementation", "Method", "Content-Type", "Accept", "Path"));
      // With the minimum widths the rule is 14+6+12+6+30 = 68 dashes long.
      log.debug(StringUtils.repeat("-", columnSize.stream().mapToInt(i -> i).sum() + 30));
      table.forEach(row -> {
        log.debug(String.format(
            formatString, row.get(0), row.get(1), row.get(2), row.get(3), row.get(4)));
      });
    } catch (Exception e) {
      log.error("Failed to get route info", e);
    }
    log.debug("######################   End of Route Info   ######################");
    log.debug("");
  }

  /**
   * Parses the {@link Path} annotated beans into the handler map, once.
   */
  private synchronized void extractHandlerMapFromResources(ApplicationContext applicationContext) {
    // Parsing happens once per composer. Prefixes or a context set after the first parse have no
    // effect.
    if (handlerMap != null) {
      return;
    }

    try {
      handlerMap = parseResources(serviceName, alternatePathPrefixes, applicationContext);
    } catch (Exception e) {
      throw new RouterComposingException("Failed to parse resources", e);
    }
  }

  /**
   * Processes the beans annotated with {@link Path} in the application context, and maps
   * each handler binder to its metadata using {@link ResourceParser}.
   *
   * @param serviceName - the name of the service
   * @param alternatePathPrefixes - additional path prefixes
   * @param applicationContext - the application context holding the {@link Path} beans
   * @return the Map from binders to metadata
   */
  private static Map<HandlerBinder, HandlerMetadata> parseResources(String serviceName,
      List<String> alternatePathPrefixes, ApplicationContext applicationContext) {

    Map<String, Object> nameBeanMap = applicationContext.getBeansWithAnnotation(Path.class);
    final Map<HandlerBinder, HandlerMetadata> handlerMap = new LinkedHashMap<>();
    nameBeanMap.forEach((name, bean) -> {
      // putAll lets a binder parsed from a later bean replace an equal binder from an earlier one.
      handlerMap.putAll(ResourceParser.parse(serviceName, alternatePathPrefixes, bean));
    });

    return handlerMap;
  }

  private void attachCsrfProtectionHandler(
      Router router, ApplicationContext applicationContext) {
    getAllRoutes(router, applicationContext).forEach((route, handlerPair) -> {
      HandlerMetadata metadata = handlerPair.getRight();
      // Every route gets a handler, and the disabled flag is passed in rather than used to skip
      // the route.
      route.handler(new CsrfProtectionHandler(metadata.isCsrfProtectionDisabled()));
    });
  }

  /**
   * Attaches an {@link AuthorizationHandler} to endpoints requiring authorization.
   * Fails for endpoints that neither require authorization nor are permit-all.
   *
   * @param router
   * @param applicationContext
   * @param rootTenantIdSupplier
   */
  @VisibleForTesting
  void attachAuthorizationHandler(
      Router router, ApplicationContext applicationContext, Supplier<String> rootTenantIdSupplier) {
    // This runs at compose time and throws on the first route that is neither
    // authorization-required nor permit-all. Handlers attached to routes by the earlier steps stay
    // in place.
    getAllRoutes(router, applicationContext).forEach((route, handlerPair) -> {
      HandlerMetadata metadata = handlerPair.getRight();
      if (isAuthorizationRequired(metadata)) {
        route.handler(new AuthorizationHandler(metadata.getPermissions(),
            metadata.isServiceToken(), rootTenantIdSupplier, getMetricsPublisher()));
      } else if (!isAuthorizationPermitAll(metadata)) {
        log.error("No authorization for route with path {}", route.getPath());
        throw new RouterComposingException("No authorization specified for route with path "
            + route.getPath() + ", please specify authorization for all endpoints");
      }
    });
  }

  /**
   * Check if it requires authorization.
   */
  private boolean isAuthorizationRequired(HandlerMetadata metadata) {
    // If handler has access control metadata, permissions or requires a service token, it needs authorization
    return metadata.getAccessControlMetadata() != null
        || CollectionUtils.isNotEmpty(metadata.getPermissions())
        || metadata.isServiceToken();
  }

  /**
   * Check if the handler is permit-all.
   */
  private boolean isAuthorizationPermitAll(HandlerMetadata metadata) {
    // If handler has one of the below annotations, it should be permit-all
    Method method = metadata.getHandlerMethod();
    // PermitAll or TokenValidationEnabled counts whether it sits on the method or on its declaring
    // class.
    return method.isAnnotationPresent(PermitAll.class)
        || method.isAnnotationPresent(TokenValidationEnabled.class)
        || method.getDeclaringClass().isAnnotationPresent(PermitAll.class)
        || method.getDeclaringClass().isAnnotationPresent(TokenValidationEnabled.class);
  }

  private void attachOtaTokenHandler(
      Router router, ApplicationContext applicationContext) {
    getAllRoutes(router, applicationContext).forEach((route, handlerPair) -> {
      HandlerMetadata metadata = handlerPair.getRight();
      String otaTokenParam = metadata.getOtaTokenParam();
      if (otaTokenParam != null) {
        OTATokenHandler otaTokenHandler = new OTATokenHandler(otaTokenParam,
            getMetricsPublisher());
        // A new handler is created per route for its own parameter, and its fields are then
        // injected from the context.
        applicationContext.getAutowireCapableBeanFactory().autowireBean(otaTokenHandler);
        route.handler(otaTokenHandler);
      }
    });
  }

  private void attachProtectedApiHandler(Router router, ApplicationContext applicationContext,
      RuleDecisionEngine ruleDecisionEngine) {

    getAllRoutes(router, applicationContext).forEach((route, handlerPair) -> {
      HandlerMetadata metadata = handlerPair.getRight();
      if (metadata.getAccessControlMetadata() != null) {
        route.blockingHandler(new AccessControlEnforcementHandler(ruleDecisionEngine,
            metadata.getHandlerMethod(), metadata.getAccessControlMetadata().isBodyRequiredForRules(),
            metadata.getAccessControlMetadata().getResourceInfoProviderId()), UNORDERED);
      }
    });
  }

  private void attachResiliencyHandler(Router router, ApplicationContext applicationContext, Supplier<String> rootTenantIdSupplier) {
    getAllRoutes(router, applicationContext)
        .forEach((route, handlerPair) -> {
          HandlerMetadata metadata = handlerPair.getRight();
          if (metadata.getResiliencyMetadata() != null) {
            ResiliencyHandler resiliencyHandler
                = new ResiliencyHandler(metadata.getResiliencyMetadata(), rootTenantIdSupplier);
            // Each route's handler is autowired from the context before it is attached.
            applicationContext.getAutowireCapableBeanFactory().autowireBean(resiliencyHandler);
            route.blockingHandler(resiliencyHandler, UNORDERED);
          }
        });
  }

  private void attachGenericHandler(Router router, ApplicationContext applicationContext,
      Optional<LatencyMonkeyConfigProvider> latencyMonkeyConfigProvider) {

    getAllRoutes(router, applicationContext)
      .forEach((route, handlerPair) -> {
        HandlerBinder binder = handlerPair.getLeft();
        // Only one of the two handlers goes on a route. When a latency provider is set,
        // LatencyMonkeyHandler receives the binder instead of GenericHandler.
        if (latencyMonkeyConfigProvider.isPresent()) {
          route.handler(new LatencyMonkeyHandler(binder, latencyMonkeyConfigProvider.get()));
        } else {
          route.handler(new GenericHandler(binder));
        }
      });
  }

  private void attachAuditContextProvidingHandler(Router router,
      ApplicationContext applicationContext) {
    getAllRoutes(router, applicationContext)
        .keySet()
        .forEach(route -> route.handler(new AuditContextHandler()));
  }

  private void attachCacheControlHandlers(Router router, ApplicationContext applicationContext) {
    getAllRoutes(router, applicationContext)
        .keySet()
        .forEach(route -> route.handler(new CacheControlHandler()));
  }

  private void attachHttpHeaderValidationHandler(Router router,
      ApplicationContext applicationContext) {
    getAllRoutes(router, applicationContext).keySet()
        .forEach(route -> route.handler(new HttpHeaderValidationHandler()));
  }

  @VisibleForTesting
  void attachContentSecurityPolicyHeader(Router router, ApplicationContext applicationContext) {
    log.info("Start attaching security headers handler{}, strict={}",
        contentSecurityPolicySupplier.isPresent() ? " with custom ContentSecurityPolicySupplier" : "",
            strictCsp);
    // One handler instance is shared as an unordered blocking handler on all routes.
    SecurityHeadersHandler securityHeadersHandler =
        new SecurityHeadersHandler(contentSecurityPolicySupplier, strictCsp, allowedDomains);

    getAllRoutes(router, applicationContext)
        .keySet()
        .forEach(route -> route.blockingHandler(securityHeadersHandler, false));
    log.info("Finish attaching security headers handler");
  }

  private void attachContentTypeHeader(Router router, ApplicationContext applicationContext) {
    // if produces header exists, add the missing content type
    getAllRoutes(router, applicationContext)
        .forEach((key, value) -> {
          final Set<String> produces = value.getRight().getProduces();
          // Routes without produces get no content type handler.
          if (!produces.isEmpty()) {
            key.handler(new ContentTypeHeaderHandler(produces));
          }
        });
  }

  private boolean isTraceEnabled(ApplicationContext applicationContext) {
    try {
      TraceAutoConfiguration traceAutoConfigBean
             = applicationContext.getBean(TraceAutoConfiguration.class);
      // Any BeansException, not only a missing bean, makes tracing count as disabled.
      return traceAutoConfigBean.tracingEnabled;

    } catch (BeansException e) {
      // handle BeansException (NoSuchBeansDefinitionException)
      return false;
    }
  }

  private boolean isCspTraceEnabled(ApplicationContext applicationContext) {
    try {
      TraceAutoConfiguration traceAutoConfigBean
             = applicationContext.getBean(TraceAutoConfiguration.class);
      // Any BeansException, not only a missing bean, makes CSP tracing count as disabled.
      return traceAutoConfigBean.cspTracingEnabled;

    } catch (BeansException e) {
      // handle BeansException (NoSuchBeansDefinitionException)
      return false;
    }
  }

  @VisibleForTesting
  CompletableFuture<Void> attachTraceHandler(Router router,
                                             ApplicationContext applicationContext) {
    final Map<String, String> urlToUseCaseMap = new HashMap<>();
    final TraceHandlerHolder traceHandlerHolder = new TraceHandlerHolder();
    getAllRoutes(router, applicationContext)
            .forEach((route, handlerPair) -> {
              HandlerMetadata metadata = handlerPair.getRight();
              // if trace is enabled
              if (metadata.getTrace() != null) {
                TraceHandler traceHandler = new TraceHandler(metadata.getTrace());
                // autowires the members of the given traceHandler from the context
                applicationContext.getAutowireCapableBeanFactory().autowireBean(traceHandler);
                // Only the first TraceHandler is kept, and it configures sampling rules for all
                // traced paths. When two routes share a path, the map keeps the trace of the last
                // one.
                traceHandlerHolder.setIfEmpty(traceHandler);
                route.handler(traceHandler);
                urlToUseCaseMap.put(route.getPath(), metadata.getTrace());
              }
            });
    // compose ignores this future, so sampling rule configuration is not awaited. When no route
    // has a trace, an already completed future is returned.
    if (traceHandlerHolder.getTraceHandler().isPresent()) {
      return traceHandlerHolder.getTraceHandler().get()
          .configTraceSamplingRulesAsync(urlToUseCaseMap);
    }
    else {
      return CompletableFuture.completedFuture(null);
    }
  }

  /**
   * to attach a handler to process all requests for tracing context fetch from incoming headers 
   * @param router
   */
  @VisibleForTesting
  void attachCspTraceHandler(Router router) {
    Handler<RoutingContext> traceHandler = new CspTraceHandler();
    // router.route() creates a catch-all route after the path routes, so Vert.x matches it after
    // them.
    router.route().handler(traceHandler);
  }

  private static class TraceHandlerHolder {
    private TraceHandler traceHandler;

    private Optional<TraceHandler> getTraceHandler() {
      return traceHandler == null ? Optional.empty() : Optional.of(traceHandler);
    }

    private void setIfEmpty(TraceHandler traceHandler) {
      if (this.traceHandler == null) {
        this.traceHandler = traceHandler;
      }
    }
  }

}
