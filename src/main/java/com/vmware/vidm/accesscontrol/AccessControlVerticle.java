/*
 * Starts an HTTP service as a Vert.x verticle whose collaborators and settings Spring injects. The
 * start method sets up the shared Jackson mapper on the event loop. It then runs all blocking
 * setup on a worker thread, in this order: seed data, eager listener beans, and a single Router
 * with logging, body, static and failure handlers. Six route composers then add their routes to
 * that Router in parallel, Quartz schedulers start, and the server optionally listens. Two
 * volatile flags, set from background seed tasks, back the readiness Supplier beans.
 * ValidationFlagsProvider receives three suppliers that read flags from global "acs" config.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.vidm.accesscontrol.bootstrap.SeedDataChangeSetRunner;
import com.vmware.vidm.accesscontrol.bootstrap.SeedOAuth2ClientCreator;
import com.vmware.vidm.accesscontrol.config.TenantConfigProvider;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.common.accesscontrol.decision.RuleDecisionEngine;
import com.vmware.vidm.common.auth.token.AuthTokenValidator;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.logging.LoggingConstants;
import com.vmware.vidm.common.resiliency.config.provider.LatencyMonkeyConfigProvider;
import com.vmware.vidm.common.validations.utils.ValidationFlagsProvider;
import com.vmware.vidm.common.vertx.VertxRouteComposer;
import com.vmware.vidm.common.vertx.exception.handler.DefaultExceptionHandler;
import com.vmware.vidm.common.vertx.exception.handler.FormattableExceptionConverter;
import com.vmware.vidm.common.vertx.http.VertxHttpBridge;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.crypto.services.SeedDataService;
import com.vmware.vidm.federation.exception.handler.LoginExceptionHandler;
import com.vmware.vidm.federation.exception.handler.LogoutExceptionHandler;
import com.vmware.vidm.token.resiliency.LatencyMonkeyConfigProviderImpl;
import com.vmware.vidm.usergroup.telemetry.ScimQueriesHandler;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.json.jackson.DatabindCodec;
import io.vertx.core.net.KeyStoreOptions;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.StaticHandler;
import io.vertx.micrometer.PrometheusScrapingHandler;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * Spring creates and fills this component before Vert.x calls start. As a VertxHttpBridge it
 * exposes the router through getVertxRouter, which returns null until the worker block in start
 * has assigned it.
 */
@Component
public class AccessControlVerticle extends AbstractVerticle implements ApplicationContextAware, VertxHttpBridge {

    private static final Logger log = LoggerFactory.getLogger(AccessControlVerticle.class);

    /**
     * Header size limit in bytes passed to setMaxHeaderSize; 20480 is 20 × 1024.
     */
    private static final int MAX_HEADER_SIZE = 20480;
    /**
     * Byte limit passed to setMaxFormAttributeSize; 102400 is 100 × 1024. The overall request body
     * limit is the separate bodyLimit applied by BodyHandler.
     */
    private static final int MAX_FORM_DATA_AND_REQUEST_BODY_SIZE = 102400;
    /**
     * Keystore used only by the enableTls branch of start. Its password comes from decrypting
     * encryptedKeyStorePassword with configEncrypter.
     */
    private static final String KEY_STORE_RELATIVE_PATH = "config/keystore.bcfks";
    private static final String TLS_CERT_KEY_STORE_BASE_PATH = "/opt/";
    private static final String TLS_CERT_KEY_STORE_BASE_PATH_WITH_VMWARE = "/opt/vmware/";
    private static final String TLS_CERT_KEY_STORE_BASE_PATH_WITH_IDM = "/opt/vmware/idm/";
    /**
     * Keystore opened by the appliance TLS branch of start as type TLS_CERT_KEY_STORE_TYPE. The
     * entry is picked by TLS_CERT_KEY_STORE_ALIAS.
     */
    private static final String TLS_CERT_KEY_STORE_RELATIVE_PATH = "/opt/vmware/idm/tlskeystore.bcfks";
    /**
     * File whose trimmed text is the password for TLS_CERT_KEY_STORE_RELATIVE_PATH, read with a
     * blocking call during start.
     */
    private static final String TLS_CERT_KEY_STORE_PASSWORD_RELATIVE_PATH = "/opt/vmware/idm/password";
    private static final String TLS_CERT_KEY_STORE_ALIAS = "vidb-tls";
    private static final String TLS_CERT_KEY_STORE_TYPE = "BCFKS";
    /**
     * Compared case-insensitively with brokerEnv; together with GATEWAY_TYPE it selects the
     * appliance TLS branch.
     */
    public static final String DEPLOYMENT_APPLIANCE = "APPLIANCE";
    /**
     * Also the default of the gatewayType property, so when gateway.type is unset the gateway half
     * of the appliance TLS check passes.
     */
    public static final String GATEWAY_TYPE = "envoy";
    /**
     * Joined to route paths for routeWithRegex so that any continuation matches. For example,
     * "/federation/auth/login" + ".*" matches both "/federation/auth/login/step2" and
     * "/federation/auth/loginX".
     */
    private static final String REG_EXP = ".*";
    /**
     * Shared message for all three SchedulerInitializationException cases in
     * initializeQuartzSchedulersInParallel.
     */
    private static final String SCHEDULER_INIT_FAILURE_MSG = "Failed to initialize Quartz schedulers in parallel";

    /**
     * Set by field injection and again by setApplicationContext; both calls store the same
     * context.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Used both in HttpServerOptions.setPort and in listen; defaults to 8080.
     */
    @Value("${accesscontrol.http.server.port:8080}")
    private int httpServerPort;

    /**
     * Gives the root tenant id to every route composer, to crypto key generation and to the audit
     * context of the seed-client run.
     */
    @Autowired
    @Qualifier("gateway-mesh-root-tenant-provider")
    private Supplier<String> rootTenantIdSupplier;

    /**
     * Request body byte cap for the BodyHandler that runs on every route; defaults to 8000000.
     */
    @Value("${usergroup.http.server.body.limit.bytes:8000000}")
    Long bodyLimit;

    /**
     * When false, start still composes routes and starts schedulers but creates no server. Routes
     * can then be reached only through getVertxRouter.
     */
    @Value("${accesscontrol.enable.http.server:true}")
    boolean enableHttpServer;

    /**
     * Comma-separated IPs turned into a set by getKnownForwarders. The empty default yields no
     * known forwarders, and the acs composer then skips withKnownForwarders.
     */
    @Value("${accesscontol.ips.to.ignore.in.xffheader:}")
    private String ipsToIgnoreInXffHeader;

    /**
     * Enables the first TLS branch in start, which uses KEY_STORE_RELATIVE_PATH with the BCFIPS
     * provider.
     */
    @Value("${accesscontrol.enable.tls:false}")
    boolean enableTls;

    /**
     * Decrypted by configEncrypter only when enableTls is true; the result becomes the keystore
     * password.
     */
    @Value("${accesscontrol.encrypted.keystore.password:}")
    private String encryptedKeyStorePassword;

    /**
     * When true, isServiceReady stays false until seedOAuth2ClientCreator.loadSeedClients
     * completes normally; when false it is set as soon as the server step ends.
     */
    @Value("${acs.enable.seed.data:false}")
    private boolean enableSeedClients;

    /**
     * The SpEL default #{null} leaves this null when the property is absent; every composer
     * receives it through withServiceHost.
     */
    @Value("${accesscontrol.http.server.hostname:#{null}}")
    String httpServerHostname;

    /**
     * Passed with a per-tenant CSP lookup to the acs and federation composers only.
     */
    @Value("${accesscontrol.enable.strict.csp:false}")
    boolean enableStrictCsp;
    /**
     * Serves the four SCIM query routes that addScimQueriesHandler registers before the usergroup
     * composer adds its own routes.
     */
    @Autowired
    private ScimQueriesHandler scimQueriesHandler;

    /**
     * Used only to decrypt encryptedKeyStorePassword in the enableTls branch.
     */
    @Autowired
    ConfigEncrypter configEncrypter;

    @Autowired
    ClientConfig routeComposerConfig;

    /**
     * Given to the acs and usergroup composers; federation uses the separately qualified engine
     * below.
     */
    @Autowired
    RuleDecisionEngine ruleDecisionEngine;

    /**
     * Rule engine bean qualified "ruleDecisionEngineFederation"; only the federation composer
     * receives it.
     */
    @Qualifier("ruleDecisionEngineFederation")
    @Autowired
    RuleDecisionEngine ruleDecisionEngineFederation;

    @Autowired
    private AuthTokenValidator authTokenValidator;

    @Autowired
    private AuthorizeResourceExceptionHandler authorizeResourceExceptionHandler;
    @Autowired
    private TokenResourceExceptionHandler tokenResourceExceptionHandler;
    @Autowired
    private OpenIdLogoutResourceHandler openIdLogoutResourceHandler;

    /**
     * Optional bean. When it is present, start casts it to LatencyMonkeyConfigProviderImpl, loads
     * it once and reloads it every five minutes. When absent, composers receive null.
     */
    @Autowired(required = false)
    private LatencyMonkeyConfigProvider latencyMonkeyConfigProvider;

    /**
     * Used only when enableSeedClients is true, inside the runOnContext block of start.
     */
    @Autowired(required = false)
    private SeedOAuth2ClientCreator seedOAuth2ClientCreator;

    /**
     * Defaults to EMBEDDED, which fails the DEPLOYMENT_APPLIANCE check, so appliance TLS is off
     * unless the property says otherwise.
     */
    @Value("${broker.executing.env:EMBEDDED}")
    String brokerEnv;

    @Value("${gateway.type:" + GATEWAY_TYPE + "}")
    String gatewayType;

    /**
     * Runs the acs seed change sets; createCoreSeedDataFutures calls its run method.
     */
    @Autowired(required = false)
    private SeedDataChangeSetRunner seedDataChangeSetRunner;

    /**
     * Seed runners for token, federation and usergroup. They share one simple type name across
     * packages, so fully qualified types tell them apart; all three run in
     * createCoreSeedDataFutures.
     */
    @Autowired
    private com.vmware.vidm.token.bootstrap.SeedDataChangeSetRunner tokenSeedDataChangeSetRunner;

    @Autowired
    private com.vmware.vidm.federation.SeedDataChangeSetRunner federationSeedDataChangeSetRunner;

    @Autowired
    private com.vmware.vidm.usergroup.cds.SeedDataChangeSetRunner usergroupSeedDataChangeSetRunner;

    /**
     * Backs the FormattableExceptionConverter built for the SCIM and the catch-all failure
     * handlers.
     */
    @Autowired
    @Qualifier("messageSource")
    private MessageSource messageSource;

    /**
     * Source of every global config item read under the "acs" scope, both in getFeatureFlag and in
     * the chained flag reads in start.
     */
    @Autowired
    private ConfigOperations configOperations;

    /**
     * Gives the acs composer the tenant item "orgContentSecurityPolicyParams", with "" when the
     * tenant has none.
     */
    @Autowired
    private TenantConfigProvider tenantConfigProvider;
    
    /**
     * Gives the federation composer its per-tenant content security policy.
     */
    @Autowired
    private com.vmware.vidm.federation.cds.TenantConfigProvider federationTenantConfigProvider;
    
    /**
     * Reaches the usergroup composer only, through customProperties under the key
     * "basic.auth.endpoints.regex"; empty by default.
     */
    @Value("${basic.auth.endpoints.regex:}")
    String endpointsRegex;

    /**
     * Assigned on the worker thread inside start. Each composer task adds routes to this same
     * instance, and so does the supplier from loggerHandlerSupplier when it is called.
     */
    private Router router;
    /**
     * Volatile because async callbacks on other threads write it and the readiness supplier reads
     * it on any thread.
     */
    private volatile boolean isServiceReady = false;
    /**
     * Set to true when crypto seeding succeeds, fails or is disabled, so it ends up true in every
     * shown path once the background work settles.
     */
    private volatile boolean isCryptoServiceReady = false;
    /**
     * Static concurrent set that the third flag supplier in start fills and then returns directly.
     * Names are only ever added here, so a flag stays present after a later read of false.
     */
    static Set<String> featureFlags = ConcurrentHashMap.newKeySet();

    @Autowired
    private LogoutExceptionHandler logoutExceptionHandler;
    
    @Autowired
    private LoginExceptionHandler loginExceptionHandler;

    /**
     * When false, crypto key generation is skipped and isCryptoServiceReady is set at once.
     */
    @Value("${crypto.enable.seed.data:false}")
    private boolean generateSeedData;

    /**
     * Called only when generateSeedData is true, to create root tenant keys in the background.
     */
    @Autowired(required = false)
    private SeedDataService seedDataService;
    
    /**
     * Passed to the usergroup composer in customProperties under "basic.auth.custom.handler".
     */
    @Autowired
    InternalBasicAuthHandler internalBasicAuthHandler;
    

    /**
     * The lambda reads both volatile fields on every call, so it tracks later changes. For
     * example, with crypto done but seed clients still loading it returns false, and it turns true
     * only after both are set.
     */
    @Bean(name = "isServiceReady")
    public Supplier<Boolean> isServiceReady() {
        return () -> isServiceReady && isCryptoServiceReady;
    }

    /**
     * Bean to check if crypto service is ready.
     */
    @Bean(name = "isCryptoServiceReady")
    public Supplier<Boolean> isCryptoServiceReady() {
        // Reads the volatile flag on every call, so callers see it turn true once crypto seeding
        // settles, even if it failed.
        return () -> isCryptoServiceReady;
    }

    /**
     * The event loop applies the mapper settings, and all remaining setup runs inside
     * executeBlocking. The onComplete handler then completes or fails startPromise from that
     * block's outcome. Any exception in the block, including timeouts in the wait helpers, fails
     * the deployment. Routes must all be composed before the server listens, which is why the wait
     * comes before the server step.
     */
    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        log.info("Starting the Service verticle.");
        log.info("Enable case insensitive feature when deserializing request payloadø");
        // These settings change the process-wide DatabindCodec mapper, so every Vert.x JSON decode
        // accepts, for example, enum text "active" for ACTIVE and property "UserName" for
        // userName.
        DatabindCodec.mapper().configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
        DatabindCodec.mapper().configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        DatabindCodec.mapper().configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_VALUES, true);

        // Register the java.time module so that types such as LocalDateTime can be (de)serialized.
        log.info("Register vert.x mapper with JavaTimeModule to avoid race conditions.");
        DatabindCodec.mapper().registerModule(new JavaTimeModule());
        // With JavaTimeModule registered and timestamps off, java.time values are written as
        // ISO-8601 strings, not numbers or arrays.
        DatabindCodec.mapper().configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

        // The false argument makes this blocking task unordered, so it does not queue behind other
        // blocking tasks of this context. Running on a worker thread is what allows the blocking
        // get and join calls below.
        vertx.executeBlocking(promise -> {
            try {
                // Index 0 of Security.getProviders is the highest-priority JCA provider; it is
                // logged with the FIPS approved-only mode for diagnostics.
                Provider primarySecurityProvider = Security.getProviders()[0];
                log.info("Security Provider: {}, Version: {}", primarySecurityProvider.getName(),
                        primarySecurityProvider.getVersionStr());
                log.info("FIPS mode: {}", CryptoServicesRegistrar.isInApprovedOnlyMode());

                // Runs before any router exists. It blocks for up to 10 seconds on core seed data
                // but never waits for crypto keys.
                applySeedData();
                // the acs message listeners are lazy beans that subscribe to their topics when created
                Stream.of(com.vmware.vidm.accesscontrol.usergroup.UserGroupMessageProcessor.class,
                        com.vmware.vidm.accesscontrol.async.OAuth2ClientDeleteEventsProcessor.class,
                        com.vmware.vidm.accesscontrol.config.CDSMessageProcessor.class).forEach(applicationContext::getBean);
                router = Router.router(vertx);
                Logger accessLogger = LoggerFactory.getLogger(LoggingConstants.VERTX_ACCESS_LOGGER_NAME);
                // A route with no path applies to every request, and Vert.x runs handlers in
                // registration order. Every request is therefore access-logged first, then passes
                // BodyHandler, before any composed route sees it.
                router.route().handler(new ACSAccessLoggerHandler(accessLogger));
                // BodyHandler must come before handlers that read the body; requests larger than
                // bodyLimit are rejected by BodyHandler with status 413.
                router.route().handler(BodyHandler.create().setBodyLimit(bodyLimit));
                // Serves files from the "web" web root for any path under /acs/web/.
                router.route("/acs/web/*").handler(StaticHandler.create("web"));
                // Failure handlers tied to a path catch failures raised by later handlers on
                // matching requests. Because they are registered before the catch-all
                // DefaultExceptionHandler, they get the first chance to handle them.
                router.route("/acs/authorize").failureHandler(authorizeResourceExceptionHandler);
                router.route("/acs/grant").failureHandler(authorizeResourceExceptionHandler);
                router.route("/acs/openid/logout").failureHandler(openIdLogoutResourceHandler);
                router.route("/acs/token").failureHandler(tokenResourceExceptionHandler);
                router.route("/acs/revoke").failureHandler(tokenResourceExceptionHandler);
                // Regex routes such as "/federation/auth/login.*" send failures on all login
                // sub-paths to loginExceptionHandler.
                router.routeWithRegex("/federation/auth/login" + REG_EXP).failureHandler(loginExceptionHandler);
                router.routeWithRegex("/federation/login/0" + REG_EXP).failureHandler(loginExceptionHandler);
                router.routeWithRegex("/federation/auth/response" + REG_EXP).failureHandler(loginExceptionHandler);
                // REG_EXP on both sides matches "/ldap/authorize" anywhere in the path, for
                // example "/t1/ldap/authorize/next".
                router.routeWithRegex(REG_EXP + "/ldap/authorize" + REG_EXP).failureHandler(loginExceptionHandler);
                router.routeWithRegex("/federation/auth/logout" + REG_EXP).failureHandler(logoutExceptionHandler);
                router.routeWithRegex("/federation/auth/slo/response/saml" + REG_EXP).failureHandler(logoutExceptionHandler);
                // Failures on any path starting "/usergroup/scim/v2" are formatted through the
                // messageSource converter.
                router.routeWithRegex("/usergroup/scim/v2" + REG_EXP)
                        .order(-1) // higher priority than the default exception handler
                        .failureHandler(new ScimExceptionHandler(new FormattableExceptionConverter(messageSource)));

                // These four exact SCIM query routes are registered before the usergroup composer
                // adds its routes, so for the same method and path they are matched first.
                addScimQueriesHandler(router);

                // Registered last among the failure handlers, so it receives any failure not
                // handled by one of the path-specific handlers above.
                router.route().failureHandler(
                        DefaultExceptionHandler.create(new FormattableExceptionConverter(messageSource)));

                // Puts "/federation" under the key "baseUri" on every routing context, then
                // continues the chain for later handlers.
                router.route().handler(context -> {
                    context.put("baseUri", "/federation");
                    context.next();
                });
                // One StaticHandler over the "static" web root serves GET requests for both the
                // /acs/static and /federation/static prefixes.
                StaticHandler staticHandler = StaticHandler.create("static");
                router.get("/acs/static/*").handler(staticHandler);
                router.get("/federation/static/*").handler(staticHandler);
                // Prometheus metrics
                router.route("/acs/metrics").handler(PrometheusScrapingHandler.create());

                // Compose routes for all microservices in parallel
                log.info("Composing routes for all microservices in PARALLEL...");
                
                // Collect all route composition futures
                List<CompletableFuture<Void>> routeCompositionFutures = new ArrayList<>();
                
                // ACS/OAuth Route Composer
                VertxRouteComposer routeComposer = new VertxRouteComposer("acs");
                // The acs composer is configured here on the worker thread; only compose runs in
                // parallel. Tenant CSP lookups fall back to "" when a tenant has no value.
                routeComposer.withRouter(router)
                        .withApplicationContext(applicationContext)
                        .withRuleDecisionEngine(ruleDecisionEngine)
                        .withLatencyMonkeyConfigProvider(latencyMonkeyConfigProvider)
                        .withRootTenantIdSupplier(rootTenantIdSupplier)
                        .withAuthTokenValidator(authTokenValidator)
                        .withContentSecurityPolicySupport((tenantId) -> tenantConfigProvider.getTenantConfigValue(tenantId, "orgContentSecurityPolicyParams", ""), enableStrictCsp)
                        .withServiceHost(httpServerHostname)
                        .withCustomProperties(new HashMap<>());
                // The composer decides when to call this supplier; this line only hands it over.
                routeComposer.withAccessLogger(loggerHandlerSupplier());
                if(StringUtils.isNotBlank(ipsToIgnoreInXffHeader)) {
                    log.info("IP Addresses To Ignore in XFF Header {}", ipsToIgnoreInXffHeader);
                    Set<String> ipsToIgnore = getKnownForwarders(ipsToIgnoreInXffHeader);
                    routeComposer.withKnownForwarders(ipsToIgnore);
                }
                log.info("Starting acs route composition (parallel)");
                // runAsync with no executor uses the ForkJoin common pool, so all six compose
                // calls add routes to the shared router concurrently. A RouteCompositionException
                // thrown inside a task comes back as an ExecutionException in
                // waitForRouteCompositions.
                routeCompositionFutures.add(CompletableFuture.runAsync(() -> {
                    try {
                        routeComposer.compose();
                        log.info("Completed acs route composition");
                    } catch (Exception e) {
                        log.error("Error composing acs routes", e);
                        throw new RouteCompositionException("Failed to compose acs routes", e);
                    }
                }));
                
                // Token Microservice Route Composer
                log.info("Starting token route composition (parallel)");
                routeCompositionFutures.add(CompletableFuture.runAsync(() -> {
                    try {
                        // The token composer gets no rule decision engine, CSP support or known
                        // forwarders.
                        new VertxRouteComposer("token")
                                .withAuthTokenValidator(authTokenValidator)
                                .withRouter(router)
                                .withApplicationContext(applicationContext)
                                .withRootTenantIdSupplier(rootTenantIdSupplier)
                                .withLatencyMonkeyConfigProvider(latencyMonkeyConfigProvider)
                                .withServiceHost(httpServerHostname)
                                .withCustomProperties(new HashMap<>())
                                .compose();
                        log.info("Completed token route composition");
                    } catch (Exception e) {
                        log.error("Error composing token routes", e);
                        throw new RouteCompositionException("Failed to compose token routes", e);
                    }
                }));
                
                // Crypto Microservice Route Composer
                log.info("Starting crypto route composition (parallel)");
                routeCompositionFutures.add(CompletableFuture.runAsync(() -> {
                    try {
                        // The crypto composer also omits the latency monkey provider, unlike acs,
                        // token, federation and usergroup.
                        new VertxRouteComposer("crypto")
                                .withRouter(router)
                                .withApplicationContext(applicationContext)
                                .withRootTenantIdSupplier(rootTenantIdSupplier)
                                .withAuthTokenValidator(authTokenValidator)
                                .withServiceHost(httpServerHostname)
                                .withCustomProperties(new HashMap<>())
                                .compose();
                        log.info("Completed crypto route composition");
                    } catch (Exception e) {
                        log.error("Error composing crypto routes", e);
                        throw new RouteCompositionException("Failed to compose crypto routes", e);
                    }
                }));
                
                // Migration Microservice Route Composer
                log.info("Starting migration route composition (parallel)");
                routeCompositionFutures.add(CompletableFuture.runAsync(() -> {
                    try {
                        // The migration composer uses the same minimal set of options as crypto.
                        new VertxRouteComposer("migration")
                                .withRouter(router)
                                .withApplicationContext(applicationContext)
                                .withRootTenantIdSupplier(rootTenantIdSupplier)
                                .withAuthTokenValidator(authTokenValidator)
                                .withServiceHost(httpServerHostname)
                                .withCustomProperties(new HashMap<>())
                                .compose();
                        log.info("Completed migration route composition");
                    } catch (Exception e) {
                        log.error("Error composing migration routes", e);
                        throw new RouteCompositionException("Failed to compose migration routes", e);
                    }
                }));
                
                // Federation Microservice Route Composer
                log.info("Starting federation route composition (parallel, httpServerHostname={})", httpServerHostname);
                routeCompositionFutures.add(CompletableFuture.runAsync(() -> {
                    try {
                        // The federation composer uses ruleDecisionEngineFederation and its own
                        // CSP provider. It builds known forwarders inline with the same split,
                        // trim and filter as getKnownForwarders, so a null property gives an empty
                        // set.
                        new VertxRouteComposer("federation")
                                .withRouter(router)
                                .withApplicationContext(applicationContext)
                                .withLatencyMonkeyConfigProvider(latencyMonkeyConfigProvider)
                                .withRootTenantIdSupplier(rootTenantIdSupplier)
                                .withAuthTokenValidator(authTokenValidator)
                                .withRuleDecisionEngine(ruleDecisionEngineFederation)
                                .withContentSecurityPolicySupport((tenantId) -> federationTenantConfigProvider.getTenantContentSecurityPolicy(tenantId), enableStrictCsp)
                                .withKnownForwarders(Optional.ofNullable(ipsToIgnoreInXffHeader)
                                        .map(XffIpList -> Stream.of(StringUtils.split(XffIpList,",")).
                                                map(StringUtils::trim).filter(StringUtils::isNotBlank)
                                                .collect(Collectors.toSet()))
                                        .orElseGet(Collections::emptySet))
                                .withServiceHost(httpServerHostname)
                                .withCustomProperties(new HashMap<>())
                                .compose();
                        log.info("Completed federation route composition");
                    } catch (Exception e) {
                        log.error("Error composing federation routes", e);
                        throw new RouteCompositionException("Failed to compose federation routes", e);
                    }
                }));
                
                // usergroup Microservice Route Composer
                Map<String, Object> customProperties = new HashMap<>();
                // customProperties is filled on this thread before the usergroup task starts and
                // is given only to that composer.
                log.info("Setting custom property: basic.auth.endpoints.regex={}", endpointsRegex);
                customProperties.put("basic.auth.endpoints.regex", endpointsRegex);
                // The handler object travels through the properties map next to the endpoint
                // regex.
                customProperties.put("basic.auth.custom.handler", internalBasicAuthHandler);
                
                log.info("Starting usergroup route composition (parallel, httpServerHostname={})", httpServerHostname);
                routeCompositionFutures.add(CompletableFuture.runAsync(() -> {
                    try {
                        // The usergroup composer, the only one given customProperties with
                        // content; the others get an empty HashMap.
                        new VertxRouteComposer("usergroup")
                                .withRouter(router)
                                .withApplicationContext(applicationContext)
                                .withLatencyMonkeyConfigProvider(latencyMonkeyConfigProvider)
                                .withRootTenantIdSupplier(rootTenantIdSupplier)
                                .withAuthTokenValidator(authTokenValidator)
                                .withRuleDecisionEngine(ruleDecisionEngine)
                                .withKnownForwarders(getKnownForwarders(ipsToIgnoreInXffHeader))
                                .withServiceHost(httpServerHostname)
                                .withCustomProperties(customProperties)
                                .compose();
                        log.info("Completed usergroup route composition");
                    } catch (Exception e) {
                        log.error("Error composing usergroup routes", e);
                        throw new RouteCompositionException("Failed to compose usergroup routes", e);
                    }
                }));
                
                // Wait for all route compositions to complete
                waitForRouteCompositions(routeCompositionFutures);
                
                // Initialize Quartz schedulers in parallel
                initializeQuartzSchedulersInParallel();
                
                // Reached only after every route composition finished and every configured
                // scheduler started; a failure in either throws to the catch below and fails
                // startup.
                if (enableHttpServer) {
                    // Header and form attribute limits apply to every connection; the same port is
                    // passed again to listen.
                    HttpServerOptions options = new HttpServerOptions()
                            .setMaxHeaderSize(MAX_HEADER_SIZE)
                            .setMaxFormAttributeSize(MAX_FORM_DATA_AND_REQUEST_BODY_SIZE)
                            .setPort(httpServerPort);

                    // Uses the BCFIPS provider to open KEY_STORE_RELATIVE_PATH as BCFKS.
                    if (enableTls) {
                        final KeyStoreOptions keyCertOptions = new KeyStoreOptions()
                                .setPath(KEY_STORE_RELATIVE_PATH)
                                .setType("BCFKS")
                                .setProvider("BCFIPS")
                                .setPassword(configEncrypter.decrypt(encryptedKeyStorePassword));
    
                        options.setSsl(true).setKeyCertOptions(keyCertOptions);
                        log.info("Enabled TLS on microservice - {}, keystore path: {}", "token", KEY_STORE_RELATIVE_PATH);
                    }
    
                    // Both checks ignore case, so brokerEnv "appliance" with gatewayType "Envoy"
                    // qualifies. When enableTls is also true, this later setKeyCertOptions call
                    // replaces the options set by the first branch.
                    if (DEPLOYMENT_APPLIANCE.equalsIgnoreCase(brokerEnv) && GATEWAY_TYPE.equalsIgnoreCase(gatewayType)) {
                        log.info("Enabling TLS on VIDB appliance for 9.1 and above : {}", TLS_CERT_KEY_STORE_RELATIVE_PATH);
                        //Using sync blocking calls as this is during startup.
                        String keyStorePassword = vertx.fileSystem().readFileBlocking(TLS_CERT_KEY_STORE_PASSWORD_RELATIVE_PATH).toString().trim();
                        // Trimming removes surrounding whitespace such as a trailing newline from
                        // the file text before it is used as the password.
                        KeyStoreOptions keyCertOptions = new KeyStoreOptions()
                                .setPath(TLS_CERT_KEY_STORE_RELATIVE_PATH)
                                .setType(TLS_CERT_KEY_STORE_TYPE)
                                .setAlias(TLS_CERT_KEY_STORE_ALIAS)
                                .setPassword(keyStorePassword);
    
                        options.setSsl(true).setKeyCertOptions(keyCertOptions);
                    }
    
                    // The outcome is logged in onComplete, and get blocks this worker thread until
                    // binding ends. A bind failure makes get throw ExecutionException, which the
                    // outer catch turns into a failed deployment.
                    vertx
                            .createHttpServer(options)
                            .requestHandler(router)
                            .listen(httpServerPort)
                            .onComplete(result -> {
                                if (result.succeeded()) {
                                    log.info("Server listening on port {}", httpServerPort);
                                } else {
                                    log.error("Failed to bind on port {}", httpServerPort, result.cause());
                                }
                            })
                            .toCompletionStage().toCompletableFuture().get();
                }
   
                // With seed clients enabled, readiness waits for loadSeedClients; if that future
                // fails, thenRun never runs and isServiceReady stays false.
                if (enableSeedClients) {
                    // runOnContext runs the block on this verticle's context, so the audit context
                    // is set up on that context before loadSeedClients is called.
                    vertx.runOnContext(ignored -> {
                        initAuditContext();
                        CompletableFuture<Void> seedFuture = seedOAuth2ClientCreator.loadSeedClients();
                        seedFuture.thenRun(() -> isServiceReady = true);
                    });
                } else {
                    isServiceReady = true;
                }
                
                // Registers three flag suppliers; the first is getConfigFlags.
                ValidationFlagsProvider.getInstance().initializeDisabledFlags(this::getConfigFlags);
                // The second supplier gives a one-element set when
                // outboundProvisioningHttpUrlConstraintDisabled reads true, otherwise an empty
                // set.
                ValidationFlagsProvider.getInstance().initializeDisabledFlags(() -> {
                    return getFeatureFlag("outboundProvisioningHttpUrlConstraintDisabled")
                            .thenApply(flag -> flag != null ? Collections.singleton(flag) : Collections.<String>emptySet());
                });

                // Reads three global config items in sequence and adds a name to the static
                // featureFlags set when the item's value parses as true. The supplier returns that
                // shared set itself.
                ValidationFlagsProvider.getInstance().initializeDisabledFlags(()->configOperations
                        .getGlobalConfigItem("acs", "inputValidationSkipEnforcement").thenCompose(skipEnforcementFlag -> {
                            log.info("Input validation skip enforcement flag name: {}, value:{}", skipEnforcementFlag.getName(), skipEnforcementFlag.getValue());
                            if (Boolean.parseBoolean(skipEnforcementFlag.getValue())) {
                                featureFlags.add("inputValidationSkipEnforcement");
                            }
                          // Each step starts only after the previous read completes; a failed read
                          // fails this supplier's future and skips the later reads.
                          return configOperations.getGlobalConfigItem("acs", "enableRequestBodySizeLimit");
                        }).thenCompose(requestBodySizeLimitFlag -> {
                            log.info("Request body size limit flag name: {}, value:{}", requestBodySizeLimitFlag.getName(),
                                    requestBodySizeLimitFlag.getValue());
                            if (Boolean.parseBoolean(requestBodySizeLimitFlag.getValue())) {
                                featureFlags.add("enableRequestBodySizeLimit");
                            }
                            return configOperations.getGlobalConfigItem("acs", "outboundProvisioningHttpUrlConstraintDisabled");
                        }).thenApply(skipEnforcementFlag -> {
                            log.info("Input validation skip enforcement flag name: {}, value:{}", skipEnforcementFlag.getName(), skipEnforcementFlag.getValue());
                            if (Boolean.parseBoolean(skipEnforcementFlag.getValue())) {
                                featureFlags.add("outboundProvisioningHttpUrlConstraintDisabled");
                            }
                            return featureFlags;
                        })
                );

                // Logged before the latency monkey setup and before the inner promise completes;
                // onComplete logs the same text again.
                log.info("Service verticle started successfully.");

                // Start periodic refresh for distributed latency monkey configuration
                if (latencyMonkeyConfigProvider != null) {
                    // The injected provider must be LatencyMonkeyConfigProviderImpl; any other
                    // type throws ClassCastException here and fails startup.
                    LatencyMonkeyConfigProviderImpl implProvider =
                        (LatencyMonkeyConfigProviderImpl) latencyMonkeyConfigProvider;

                    // Load initial configuration
                    implProvider.loadConfiguration();

                    // Schedule periodic refresh every 5 minutes
                    vertx.setPeriodic(TimeUnit.MINUTES.toMillis(5), id -> {
                        // Reloads every 300000 ms (5 × 60 × 1000) for as long as Vert.x keeps the
                        // timer.
                        implProvider.loadConfiguration();
                    });
                }

                // Completing the inner promise triggers the onComplete handler below, which
                // completes startPromise.
                promise.complete();
            } catch (Exception e) {
                // Catches every exception in the block, including the unchecked
                // RouteCompositionException and SchedulerInitializationException thrown by the
                // wait helpers.
                log.error("Error occurred during access control verticle", e);
                promise.fail(e);
            }
        }, false).onComplete(promise -> {
            // Here the lambda parameter named promise holds the AsyncResult of the blocking block,
            // not a Promise.
            if (promise.succeeded()) {
                log.info("Service verticle started successfully.");
                startPromise.complete();
            } else {
                log.error("Error occurred during access control verticle", promise.cause());
                startPromise.fail(promise.cause());
            }
        });
    }

    /**
     * Both config reads start when this method runs, because the second future is created as an
     * argument to thenCombine. Each call returns a new set. For example, if only
     * queryParameterBlockerFlag is true, the result is {"queryParameterBlockerFlag"}; if both are
     * true, it holds both names.
     */
    private CompletableFuture<Set<String>> getConfigFlags() {
        return getFeatureFlag("inputValidationFeatureFlag")
                .thenApply(inputValidationFlag -> {
                    if (inputValidationFlag != null) {
                        return new HashSet<>(List.of(inputValidationFlag));
                    }
                    return new HashSet<String>();
                }).thenCombine(getFeatureFlag("queryParameterBlockerFlag"), (featureFlags, queryParamFlag) -> {
                    if (queryParamFlag != null) {
                        featureFlags.add(queryParamFlag);
                    }
                    return featureFlags;
                });

    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so "TRUE" returns the name and
     * "yes", "1" or null return null.
     */
    private CompletableFuture<String> getFeatureFlag(String featureFlag) {
        return configOperations.getGlobalConfigItem("acs", featureFlag).thenApply((flag) -> {
                    log.info("flag name : {}, value : {}", flag.getName(), flag.getValue());
                    return Boolean.parseBoolean(flag.getValue()) ? featureFlag : null;
                }
        );
    }

    /**
     * Returns a lazy supplier; nothing is added to the router until the composer calls it.
     */
    private Supplier<Object> loggerHandlerSupplier() {
        return () -> {
            // Only an explicit "false", in any case, disables the handler; an unset property
            // returns null from getProperty and logging stays on. When enabled, the supplier adds
            // a catch-all ACSAccessLoggerHandler and returns a non-null marker object.
            if (Boolean.FALSE.toString().equalsIgnoreCase(System.getProperty(LoggingConstants.PROPERTY_VERTX_ACCESS_LOG_ENABLED))) {
                return null;
            }
            Logger accessLogger = LoggerFactory.getLogger(LoggingConstants.VERTX_ACCESS_LOGGER_NAME);
            Handler<RoutingContext> vertxLoggerHandler = new ACSAccessLoggerHandler(accessLogger);
            router.route().handler(vertxLoggerHandler);
            return new Object();
        };

    }

    /**
     * A null input gives an empty set. StringUtils.split drops empty tokens, and blank tokens are
     * filtered after trimming, so "a, ,b,,a" gives {"a","b"} and "" gives an empty set.
     */
    Set<String> getKnownForwarders(String ipsToIgnoreInXffHeader) {
        return Optional.ofNullable(ipsToIgnoreInXffHeader)
                .map(XffIpList -> Stream.of(StringUtils.split(XffIpList, ",")).
                        map(StringUtils::trim).filter(StringUtils::isNotBlank)
                        .collect(Collectors.toSet()))
                .orElseGet(Collections::emptySet);
    }

    /**
     * Applies seed data for all services.
     * <ul>
     * <li>Crypto key generation runs in the background and does not block the other seed data</li>
     * <li>Core seed data (ACS, Token, Federation, Usergroup) is applied in parallel</li>
     * <li>The crypto service ready flag is set once generation completes asynchronously</li>
     * </ul>
     */
    private void applySeedData() {
        // Crypto seeding is started first so that key generation overlaps the core seed runners.
        log.info("Applying seed data: crypto async in background, others in parallel...");
        // Start crypto seed (async background, not blocking)
        applyCryptoSeedDataAsync();
        // Apply core seed data in parallel
        List<CompletableFuture<Void>> seedFutures = createCoreSeedDataFutures();
        // Wait for core seed data only (crypto continues in background)
        waitForCoreSeedData(seedFutures);
    }
    
    /**
     * Apply crypto seed data asynchronously in background.
     * Does NOT block - completes in background thread.
     */
    private void applyCryptoSeedDataAsync() {
        // When generation is disabled, the ready flag is set at once on the calling worker thread.
        log.info("Starting seed data for crypto (async background - not blocking startup)");
        if (generateSeedData) {
            // Runs on a common-pool thread, and join blocks that thread until key generation
            // settles. Because exceptionally turns a failure into null, join does not throw; the
            // catch handles exceptions thrown synchronously, such as from the tenant supplier or
            // generateRootTenantKeys itself.
            CompletableFuture.runAsync(() -> {
                long cryptoStart = System.currentTimeMillis();
                try {
                    seedDataService.generateRootTenantKeys(rootTenantIdSupplier.get())
                        .thenRun(() -> {
                            isCryptoServiceReady = true;
                            long cryptoElapsed = System.currentTimeMillis() - cryptoStart;
                            log.info("Successfully applied the seed data for crypto in {}ms (async)", cryptoElapsed);
                        })
                        .exceptionally(ex -> {
                            long cryptoElapsed = System.currentTimeMillis() - cryptoStart;
                            log.error("Failed to apply the seed data for crypto after {}ms", cryptoElapsed, ex);
                            isCryptoServiceReady = true; // Still mark ready to not block other services
                            return null;
                        })
                        .join();
                } catch (Exception e) {
                    long cryptoElapsed = System.currentTimeMillis() - cryptoStart;
                    log.error("Error generating crypto seed data after {}ms", cryptoElapsed, e);
                    isCryptoServiceReady = true;
                }
            });
        } else {
            isCryptoServiceReady = true;
            log.info("Crypto seed data generation disabled, skipping");
        }
    }
    
    /**
     * Create futures for core seed data application (acs, token, federation, usergroup).
     */
    private List<CompletableFuture<Void>> createCoreSeedDataFutures() {
        // Each run is called in turn without waiting. Each handle stage logs the outcome and maps
        // a failure to null, so every future in the list completes normally even when its runner
        // fails.
        List<CompletableFuture<Void>> seedFutures = new ArrayList<>();
        // ACS Seed Data
        log.info("Starting seed data for acs (parallel)");
        seedFutures.add(
            seedDataChangeSetRunner.run()
                .handle((result, ex) -> {
                    if (ex == null) {
                        log.info("Successfully applied the seed data for acs");
                    } else {
                        log.error("Failed to apply the seed data for acs", ex);
                    }
                    return null;
                })
        );
        // Token Seed Data
        log.info("Starting seed data for token (parallel)");
        seedFutures.add(
            tokenSeedDataChangeSetRunner.run()
                .handle((result, ex) -> {
                    if (ex == null) {
                        log.info("Successfully applied the seed data for token");
                    } else {
                        log.error("Failed to apply the seed data for token", ex);
                    }
                    return null;
                })
        );
        // Federation Seed Data
        log.info("Starting seed data for federation (parallel)");
        seedFutures.add(
            federationSeedDataChangeSetRunner.run()
                .handle((result, ex) -> {
                    if (ex == null) {
                        log.info("Successfully applied the seed data for federation");
                    } else {
                        log.error("Failed to apply the seed data for federation", ex);
                    }
                    return null;
                })
        );
        // Usergroup Seed Data
        log.info("Starting seed data for usergroup (parallel)");
        seedFutures.add(
            usergroupSeedDataChangeSetRunner.run()
                .handle((result, ex) -> {
                    if (ex == null) {
                        log.info("Successfully applied the seed data for usergroup");
                    } else {
                        log.error("Failed to apply the seed data for usergroup", ex);
                    }
                    return null;
                })
        );
        return seedFutures;
    }
    
    /**
     * Wait for core seed data to complete (with timeout).
     */
    private void waitForCoreSeedData(List<CompletableFuture<Void>> seedFutures) {
        // Waits at most 10 seconds in total. On timeout the runners are not cancelled, startup
        // goes on, and seeding may still finish later. Interruption restores the thread's
        // interrupt flag instead of throwing.
        long startTime = System.currentTimeMillis();
        try {
            CompletableFuture.allOf(seedFutures.toArray(new CompletableFuture[0]))
                .get(10, TimeUnit.SECONDS);
            long elapsed = System.currentTimeMillis() - startTime;
            log.info("Core seed data (acs, token, federation, usergroup) applied successfully in {}ms (crypto running async in background)", elapsed);
        } catch (InterruptedException e) {
            long elapsed = System.currentTimeMillis() - startTime;
            log.error("Interrupted while waiting for core seed data to complete after {}ms", elapsed, e);
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            long elapsed = System.currentTimeMillis() - startTime;
            log.error("Timeout waiting for core seed data to complete after {}ms", elapsed, e);
            // Continue anyway - don't block startup
        } catch (ExecutionException e) {
            long elapsed = System.currentTimeMillis() - startTime;
            log.error("Error during core seed data application after {}ms", elapsed, e);
            // Continue anyway - don't block startup
        }
    }

    /**
     * Initializes all Quartz schedulers in parallel.
     * <p>
     * Each scheduler is independent and is started on its own task.
     * </p>
     * <p>
     * Schedulers are retrieved from application context as they are conditional beans.
     * </p>
     *
     * @throws SchedulerInitializationException if any scheduler fails to initialize
     */
    private void initializeQuartzSchedulersInParallel() {
        // Unlike seed data, a failure or a timeout of the 60-second wait here is thrown and fails
        // startup.
        log.info("Initializing Quartz schedulers in parallel...");

        // List of scheduler bean names that need initialization
        String[] schedulerNames = {
            "asyncTasksScheduler",
            "SwitchProvisioningRetentionCleanupScheduler",
            "RotateKeySchedulerFactoryBean",
            "directorySyncScheduler",
            "AcctMigrationScheduler",
            "DeactivateJitUserScheduler",
            "DeleteExpiredTokensSchedulerFactoryBean"
        };

        List<CompletableFuture<Void>> schedulerFutures = new ArrayList<>();

        for (String schedulerName : schedulerNames) {
            // Each bean name gets its own common-pool task; a name with no bean in the context
            // returns early and counts as success.
            schedulerFutures.add(CompletableFuture.runAsync(() -> {
                try {
                    log.debug("Starting scheduler: {}", schedulerName);
                    // Check if scheduler bean exists in context (some are conditional)
                    if (!applicationContext.containsBean(schedulerName)) {
                        log.debug("Scheduler {} not configured (conditional bean not created), skipping", schedulerName);
                        return;
                    }
                    
                    long schedStartTime = System.currentTimeMillis();
                    Scheduler scheduler = applicationContext.getBean(schedulerName, Scheduler.class);
                    // A scheduler that is already started is left as it is, so the bean's own
                    // startup settings and this call do not conflict.
                    if (scheduler != null && !scheduler.isStarted()) {
                        scheduler.start();
                    }
                    long schedElapsed = System.currentTimeMillis() - schedStartTime;
                    log.info("Scheduler {} initialized in {}ms (parallel)", schedulerName, schedElapsed);
                } catch (Exception e) {
                    log.error("Failed to initialize scheduler: {}", schedulerName, e);
                    throw new SchedulerInitializationException("Failed to initialize scheduler: " + schedulerName, e);
                }
            }));
        }

        // Wait for all schedulers to initialize
        long startTime = System.currentTimeMillis();
        try {
            // Waits at most 60 seconds in total; on timeout the pending tasks are not cancelled.
            CompletableFuture.allOf(schedulerFutures.toArray(new CompletableFuture[0]))
                    .get(60, TimeUnit.SECONDS);
            long elapsed = System.currentTimeMillis() - startTime;
            // The count is always seven, the size of the future list, including schedulers skipped
            // as not configured.
            log.info("All {} Quartz schedulers initialized successfully in {}ms (parallel execution)", 
                    schedulerFutures.size(), elapsed);
        } catch (InterruptedException e) {
            long elapsed = System.currentTimeMillis() - startTime;
            log.error("Interrupted during parallel Quartz scheduler initialization after {}ms", elapsed, e);
            Thread.currentThread().interrupt();
            throw new SchedulerInitializationException(SCHEDULER_INIT_FAILURE_MSG, e);
        } catch (TimeoutException e) {
            long elapsed = System.currentTimeMillis() - startTime;
            log.error("Timeout during parallel Quartz scheduler initialization after {}ms", elapsed, e);
            throw new SchedulerInitializationException(SCHEDULER_INIT_FAILURE_MSG, e);
        } catch (ExecutionException e) {
            long elapsed = System.currentTimeMillis() - startTime;
            log.error("Error during parallel Quartz scheduler initialization after {}ms", elapsed, e);
            throw new SchedulerInitializationException(SCHEDULER_INIT_FAILURE_MSG, e);
        }
    }

    /**
     * Spring's ApplicationContextAware callback; it stores the same context that field injection
     * sets.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Returns null if called before the worker block in start has created the router.
     */
    public Router getVertxRouter() {
        return this.router;
    }

    /**
     * Tags the seed-client run on the audit context with a fixed user name and the root tenant id.
     */
    private void initAuditContext() {
        AuditContext context = AuditContext.getOrCreate();
        context.withUserName("ACS_SEED_CLIENTS_ON_STARTUP")
                .withTenantId(rootTenantIdSupplier.get());
    }
 
    /**
     * Exact-path GET list routes and POST .search routes for Groups and Users, all served by
     * scimQueriesHandler.
     */
    private void addScimQueriesHandler(Router router) {
        router.route(HttpMethod.GET, "/usergroup/scim/v2/Groups").handler(scimQueriesHandler);
        router.route(HttpMethod.GET, "/usergroup/scim/v2/Users").handler(scimQueriesHandler);
        router.route(HttpMethod.POST, "/usergroup/scim/v2/Groups/.search").handler(scimQueriesHandler);
        router.route(HttpMethod.POST, "/usergroup/scim/v2/Users/.search").handler(scimQueriesHandler);
    }

    /**
     * Waits for all route composition futures to complete.
     * This is done after parallel route composition to ensure all routes are registered
     * before the server starts accepting requests.
     *
     * @param routeCompositionFutures List of futures representing route composition tasks
     * @throws RouteCompositionException if any route composition fails
     */
    private void waitForRouteCompositions(List<CompletableFuture<Void>> routeCompositionFutures) {
        // Waits at most five minutes. A timeout, an interrupt, or any task's
        // RouteCompositionException (wrapped in ExecutionException) is rethrown as
        // RouteCompositionException, so the server never starts with partial routes.
        long routeComposeStartTime = System.currentTimeMillis();
        try {
            CompletableFuture.allOf(routeCompositionFutures.toArray(new CompletableFuture[0]))
                    .get(5, TimeUnit.MINUTES);
            long routeComposeElapsed = System.currentTimeMillis() - routeComposeStartTime;
            log.info("All route compositions completed successfully in {}ms (parallel execution)", routeComposeElapsed);
        } catch (InterruptedException e) {
            long routeComposeElapsed = System.currentTimeMillis() - routeComposeStartTime;
            log.error("Interrupted while waiting for route compositions to complete after {}ms", routeComposeElapsed, e);
            Thread.currentThread().interrupt();
            throw new RouteCompositionException("Route composition interrupted", e);
        } catch (TimeoutException e) {
            long routeComposeElapsed = System.currentTimeMillis() - routeComposeStartTime;
            log.error("Timeout waiting for route compositions to complete after {}ms", routeComposeElapsed, e);
            throw new RouteCompositionException("Route composition timeout", e);
        } catch (ExecutionException e) {
            long routeComposeElapsed = System.currentTimeMillis() - routeComposeStartTime;
            log.error("Error during route composition after {}ms", routeComposeElapsed, e);
            throw new RouteCompositionException("Route composition failed", e);
        }
    }
}
