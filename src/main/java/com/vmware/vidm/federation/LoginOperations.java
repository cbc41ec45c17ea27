/*
 * Builds and sends the federation login HTTP calls: clearing stored user input, accepting the
 * fallback authentication prompt, the JSON API login, the browser login by GET or POST, and login
 * with an external access token. Each public operation wraps its protected *HttpRequest builder in
 * a Supplier and calls it at once. That call executes the request and chains deserialization of
 * the reply into the operation's result class. The builders share the uri, client and authProvider
 * fields, send the tenant as x-tenant-id and turn on context forwarding. They add retry only when
 * a method-name check and retryEnabled both pass. Settings change only by copying: forUri, using
 * and the with and disable methods each return a new instance with one field replaced.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles login authentication requests
 */
@Gateway(service = "federation", version = Version.V3_0)
public class LoginOperations {

    private static final Logger log = LoggerFactory.getLogger(LoginOperations.class);
    /**
     * Default for retryEnabled; every constructor except the seven-argument one passes it, so an
     * instance has retry off unless that constructor or withRetryEnabled sets it.
     */
    private static final boolean NO_RETRY = false;

    /**
     * Base address for every request; each builder starts from client.target(uri) and then adds
     * its own path.
     */
    protected final URI uri;
    /**
     * Sent as the x-tenant-id header by every public operation; may be null, which getTenantId
     * reports as an empty Optional.
     */
    protected final String tenantId;
    /**
     * Handed to each request through withAuthProvider; null when a constructor omits it or after
     * disableAuth.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Copied into each new instance; disableEECache returns a copy with it set to null.
     */
    protected final EECacheClient cacheClient;
    /**
     * Copied into each new instance; withMetricsPublisher replaces it and accepts null.
     */
    protected final MetricsPublisher metricsPublisher;
    /**
     * Read by the retry gate in every builder; unlike the other fields it is not final, though in
     * this class only constructors assign it.
     */
    protected boolean retryEnabled = NO_RETRY;

    /**
     * Minimal form: no auth provider, cache client, tenant or metrics publisher, and retry off.
     */
    public LoginOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public LoginOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public LoginOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * Tenant-only form; it and the AuthProvider form both take one nullable third argument, so the
     * declared type of that argument chooses which field it fills.
     */
    public LoginOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public LoginOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    /**
     * Full settings except retry, which stays off.
     */
    public LoginOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Canonical constructor that all other constructors and copy methods end in; it stores
     * references as given without null checks, so a null client shows up as a NullPointerException
     * only when a builder first calls client.target.
     */
    public LoginOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher, @Nullable final boolean retryEnabled) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    /**
     * Returns a copy aimed at another base URI with every other setting kept; the receiver is not
     * changed, so both instances stay usable.
     */
    @Nonnull
    public LoginOperations forUri(@Nonnull final URI uri) {
        return new LoginOperations(
                uri,
                this.client,
                this.authProvider,
                this.cacheClient,
                this.tenantId,
                this.metricsPublisher,
                this.retryEnabled
        );
    }

    /**
     * Copy that sends through a different HttpClient while keeping uri, auth, tenant, cache,
     * metrics and retry.
     */
    @Nonnull
    public LoginOperations using(@Nonnull final HttpClient client) {
        return new LoginOperations(
                this.uri,
                client,
                this.authProvider,
                this.cacheClient,
                this.tenantId,
                this.metricsPublisher,
                this.retryEnabled
        );
    }

    /**
     * Copy whose requests receive a null auth provider in withAuthProvider.
     */
    @Nonnull
    public LoginOperations disableAuth() {
        return new LoginOperations(
                this.uri,
                this.client,
                null,
                this.cacheClient,
                this.tenantId,
                this.metricsPublisher,
                this.retryEnabled
        );
    }

    /**
     * Copy whose requests carry the given tenant in x-tenant-id.
     */
    @Nonnull
    public LoginOperations forTenant(@Nonnull final String tenantId) {
        return new LoginOperations(
                this.uri,
                this.client,
                this.authProvider,
                this.cacheClient,
                tenantId,
                this.metricsPublisher,
                this.retryEnabled
        );
    }

    /**
     * Copy with the auth provider replaced and everything else kept.
     */
    @Nonnull
    public LoginOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new LoginOperations(
                this.uri,
                this.client,
                authProvider,
                this.cacheClient,
                this.tenantId,
                this.metricsPublisher,
                this.retryEnabled
        );
    }

    /**
     * Copy with the metrics publisher replaced; unlike the other copy methods it is not marked
     * Nonnull.
     */
    public LoginOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new LoginOperations(
                this.uri,
                this.client,
                this.authProvider,
                this.cacheClient,
                this.tenantId,
                metricsPublisher,
                this.retryEnabled
        );
    }

    /**
     * Copy with the retry flag replaced; the flag only takes effect in builders whose method-name
     * check passes.
     */
    public LoginOperations withRetryEnabled(final boolean retryEnabled) {
        return new LoginOperations(
                this.uri,
                this.client,
                this.authProvider,
                this.cacheClient,
                this.tenantId,
                this.metricsPublisher,
                retryEnabled
        );
    }

    /**
     * Copy with a null cache client and all other settings kept.
     */
    @Nonnull
    public LoginOperations disableEECache() {
        return new LoginOperations(
                this.uri,
                this.client,
                this.authProvider,
                null,
                this.tenantId,
                this.metricsPublisher,
                this.retryEnabled
        );
    }

    /**
     * Wraps the possibly null tenant so callers test presence rather than null.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * Sends a GET that clears stored login input for a login context and returns the reply after
     * deserialize(Response.class).
     */
    public java.util.concurrent.CompletableFuture<Response> clearUserInput(final java.util.UUID loginContextId,final String relayState) {
		Class<Response> responseObjectClass = Response.class;
		// The supplier is invoked immediately below, so the request is built and executed during
		// this call, not deferred to the caller.
		java.util.function.Supplier<java.util.concurrent.CompletableFuture<Response>> httpCallSupplier = () -> {
			return clearUserInputHttpRequest(this.tenantId,loginContextId,relayState).execute()
			.thenApply(response -> response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}


	/**
	 * Takes the tenant as an argument rather than reading the field; the public method passes
	 * this.tenantId, but another caller of this protected builder may pass a different one.
	 */
	protected Request clearUserInputHttpRequest(String tenantId,final java.util.UUID loginContextId,final String relayState) {
		// Both values go through CodegenOperationsSupport.asStrings with an empty-string second
		// argument; here the relay state is sent as relayState, whereas loginGet names it
		// RelayState.
		Request request = this.client.target(this.uri).path("/federation/auth/login/input/clear")
		.queryParam("loginContextId",CodegenOperationsSupport.asStrings(loginContextId,""))
		.queryParam("relayState",CodegenOperationsSupport.asStrings(relayState,""))
		.request()
            .withHeader("x-tenant-id", tenantId)
			.withAuthProvider(this.authProvider)
			.withHttpMethod(HttpMethod.GET);

        // Context forwarding is switched on in every builder of this class before retry is
        // considered.
        request = request.withContextForwardingEnabled(true);

        // Retry is added only when the literal method name equals HttpMethod.GET.name() and
        // retryEnabled is true; otherwise the request is returned as built.
        if ("GET".equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }

		return request;
	}

    /**
     * Accepts the fallback authentication prompt by posting the context id; the form content type
     * is fixed here, not chosen by the caller.
     */
    public java.util.concurrent.CompletableFuture<Response> fallbackAuthenticationPromptAccepted(final String contextId) {
		Class<Response> responseObjectClass = Response.class;
		java.util.function.Supplier<java.util.concurrent.CompletableFuture<Response>> httpCallSupplier = () -> {
			return fallbackAuthenticationPromptAcceptedHttpRequest(this.tenantId,"application/x-www-form-urlencoded",contextId).execute()
			.thenApply(response -> response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}


	/**
	 * The contextId travels as a form attribute in the body, not as a query parameter, matching
	 * the form-urlencoded content type passed in.
	 */
	protected Request fallbackAuthenticationPromptAcceptedHttpRequest(String tenantId,String contentType,final String contextId) {
		Request request = this.client.target(this.uri).path("/federation/auth/login/fallback-auth-prompt")
		.request()
            .withHeader("x-tenant-id", tenantId)
			.withContentType(contentType)
		.withFormAttribute("contextId",CodegenOperationsSupport.asStrings(contextId,""))
			.withAuthProvider(this.authProvider)
			.withHttpMethod(HttpMethod.POST);

        request = request.withContextForwardingEnabled(true);

        // Same gate as the GET builders: the literal "POST" is compared with
        // HttpMethod.GET.name(), and retryEnabled must also be true.
        if ("POST".equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }

		return request;
	}

    /**
     * JSON login for API clients: the request body is sent as application/json and the reply, also
     * requested as JSON, is deserialized into ApiLoginResponseMedia.
     */
    public java.util.concurrent.CompletableFuture<ApiLoginResponseMedia> loginApi(@Nonnull final ApiLoginRequestMedia apiLoginRequest) {
		// Kept in a local so the supplier can capture it; the builder sets it as the Accept
		// header.
		String acceptType = "application/json";

		Class<ApiLoginResponseMedia> responseObjectClass = ApiLoginResponseMedia.class;
		java.util.function.Supplier<java.util.concurrent.CompletableFuture<ApiLoginResponseMedia>> httpCallSupplier = () -> {
			return loginApiHttpRequest(this.tenantId,"application/json",acceptType,apiLoginRequest).execute()
			.thenApply(response -> response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}


	/**
	 * The body parameter is typed Object, so the builder accepts any body; only the public method
	 * restricts it to ApiLoginRequestMedia.
	 */
	protected Request loginApiHttpRequest(String tenantId,String contentType,String acceptType,@Nonnull final Object apiLoginRequest) {
		Request request = this.client.target(this.uri).path("/federation/api/login")
		.request()
            .withHeader("x-tenant-id", tenantId)
			.withAccept(acceptType)
			.withContentType(contentType)
			.withAuthProvider(this.authProvider)
			.withHttpMethod(HttpMethod.POST)
                .withBody(apiLoginRequest);

        request = request.withContextForwardingEnabled(true);

        // Same literal-versus-GET retry gate as the other builders.
        if ("POST".equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }

		return request;
	}

    /**
     * Browser login by GET with 24 arguments turned into query parameters; Boolean and UUID
     * arguments are boxed types, so any of them may be passed as null.
     */
    public java.util.concurrent.CompletableFuture<Response> loginGet(final String u,final String email,final String domain,final java.util.UUID loginContextId,final String relayState,final Boolean clearuserstore,final Boolean skipOptionalVidmCheck,final Boolean forceNewAuthentication,final String forceAuthRequestedAuthnContext,final String dest,final java.util.UUID resourceUuid,final Boolean isWindows10EnrollmentFlow,final String token,final Boolean returnFailureResponse,final String loginprompt,final Boolean vcsauth,final String orgId,final Boolean isDeviceEnrollmentFlow,final Boolean strictHints,final Boolean fido2Enrollment,final Boolean hubEnrollment,final String udid,final String uemOta,final Boolean ws1support) {
		Class<Response> responseObjectClass = Response.class;
		java.util.function.Supplier<java.util.concurrent.CompletableFuture<Response>> httpCallSupplier = () -> {
			// Arguments are forwarded by position in the builder's parameter order; many
			// neighbours share the type String or Boolean, so a swapped pair would still compile,
			// and any change to one signature must be matched here.
			return loginGetHttpRequest(this.tenantId,u,email,domain,loginContextId,relayState,clearuserstore,skipOptionalVidmCheck,forceNewAuthentication,forceAuthRequestedAuthnContext,dest,resourceUuid,isWindows10EnrollmentFlow,token,returnFailureResponse,loginprompt,vcsauth,orgId,isDeviceEnrollmentFlow,strictHints,fido2Enrollment,hubEnrollment,udid,uemOta,ws1support).execute()
			.thenApply(response -> response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}


	protected Request loginGetHttpRequest(String tenantId,final String u,final String email,final String domain,final java.util.UUID loginContextId,final String relayState,final Boolean clearuserstore,final Boolean skipOptionalVidmCheck,final Boolean forceNewAuthentication,final String forceAuthRequestedAuthnContext,final String dest,final java.util.UUID resourceUuid,final Boolean isWindows10EnrollmentFlow,final String token,final Boolean returnFailureResponse,final String loginprompt,final Boolean vcsauth,final String orgId,final Boolean isDeviceEnrollmentFlow,final Boolean strictHints,final Boolean fido2Enrollment,final Boolean hubEnrollment,final String udid,final String uemOta,final Boolean ws1support) {
		// One query parameter per argument, each converted by asStrings with an empty-string
		// second argument; the wire names are fixed here, including RelayState with a capital R.
		Request request = this.client.target(this.uri).path("/federation/auth/login")
		.queryParam("u",CodegenOperationsSupport.asStrings(u,""))
		.queryParam("email",CodegenOperationsSupport.asStrings(email,""))
		.queryParam("domain",CodegenOperationsSupport.asStrings(domain,""))
		.queryParam("loginContextId",CodegenOperationsSupport.asStrings(loginContextId,""))
		.queryParam("RelayState",CodegenOperationsSupport.asStrings(relayState,""))
		.queryParam("clearuserstore",CodegenOperationsSupport.asStrings(clearuserstore,""))
		.queryParam("skipOptionalVidmCheck",CodegenOperationsSupport.asStrings(skipOptionalVidmCheck,""))
		.queryParam("forceNewAuthentication",CodegenOperationsSupport.asStrings(forceNewAuthentication,""))
		.queryParam("forceAuthRequestedAuthnContext",CodegenOperationsSupport.asStrings(forceAuthRequestedAuthnContext,""))
		.queryParam("dest",CodegenOperationsSupport.asStrings(dest,""))
		.queryParam("resourceUuid",CodegenOperationsSupport.asStrings(resourceUuid,""))
		.queryParam("isWindows10EnrollmentFlow",CodegenOperationsSupport.asStrings(isWindows10EnrollmentFlow,""))
		.queryParam("token",CodegenOperationsSupport.asStrings(token,""))
		.queryParam("returnFailureResponse",CodegenOperationsSupport.asStrings(returnFailureResponse,""))
		.queryParam("loginprompt",CodegenOperationsSupport.asStrings(loginprompt,""))
		.queryParam("vcsauth",CodegenOperationsSupport.asStrings(vcsauth,""))
		.queryParam("orgId",CodegenOperationsSupport.asStrings(orgId,""))
		.queryParam("isDeviceEnrollmentFlow",CodegenOperationsSupport.asStrings(isDeviceEnrollmentFlow,""))
		.queryParam("strictHints",CodegenOperationsSupport.asStrings(strictHints,""))
		.queryParam("fido2Enrollment",CodegenOperationsSupport.asStrings(fido2Enrollment,""))
		.queryParam("hubEnrollment",CodegenOperationsSupport.asStrings(hubEnrollment,""))
		.queryParam("udid",CodegenOperationsSupport.asStrings(udid,""))
		.queryParam("uemOta",CodegenOperationsSupport.asStrings(uemOta,""))
		.queryParam("ws1support",CodegenOperationsSupport.asStrings(ws1support,""))
		.request()
            .withHeader("x-tenant-id", tenantId)
			.withAuthProvider(this.authProvider)
			.withHttpMethod(HttpMethod.GET);

        request = request.withContextForwardingEnabled(true);

        // Retry follows the shared gate: the literal "GET" must equal HttpMethod.GET.name() and
        // retryEnabled must be true.
        if ("GET".equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }

		return request;
	}

    /**
     * Posts to the same path as loginGet, with the LoginRequestMedia as the body under a vendor
     * JSON content type; unlike loginApi it sets no Accept header.
     */
    public java.util.concurrent.CompletableFuture<Response> loginPost(@Nonnull final LoginRequestMedia loginRequest) {
		Class<Response> responseObjectClass = Response.class;
		java.util.function.Supplier<java.util.concurrent.CompletableFuture<Response>> httpCallSupplier = () -> {
			return loginPostHttpRequest(this.tenantId,"application/vnd.vmware.vidm.federation.login+json",loginRequest).execute()
			.thenApply(response -> response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}


	/**
	 * Body typed Object here as well; the tenant comes in as an argument like in the other
	 * builders.
	 */
	protected Request loginPostHttpRequest(String tenantId,String contentType,@Nonnull final Object loginRequest) {
		Request request = this.client.target(this.uri).path("/federation/auth/login")
		.request()
            .withHeader("x-tenant-id", tenantId)
			.withContentType(contentType)
			.withAuthProvider(this.authProvider)
			.withHttpMethod(HttpMethod.POST)
                .withBody(loginRequest);

        request = request.withContextForwardingEnabled(true);

        // Same literal-versus-GET retry gate as the other builders.
        if ("POST".equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }

		return request;
	}

    /**
     * Posts an external access token request to the API login path with vendor-specific media
     * types as Content-Type and Accept, and deserializes the reply into
     * ExternalAccessTokenAuthResponseMedia.
     */
    public java.util.concurrent.CompletableFuture<ExternalAccessTokenAuthResponseMedia> loginWithExternalAccessToken(@Nonnull final ExternalAccessTokenAuthRequestMedia externalAccessTokenAuthRequest) {
		String acceptType = "application/vnd.vmware.horizon.manager.external.access.token.auth.response+json";

		Class<ExternalAccessTokenAuthResponseMedia> responseObjectClass = ExternalAccessTokenAuthResponseMedia.class;
		java.util.function.Supplier<java.util.concurrent.CompletableFuture<ExternalAccessTokenAuthResponseMedia>> httpCallSupplier = () -> {
			return loginWithExternalAccessTokenHttpRequest(this.tenantId,"application/vnd.vmware.horizon.manager.external.access.token.auth.request+json",acceptType,externalAccessTokenAuthRequest).execute()
			.thenApply(response -> response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}


	/**
	 * Sets Accept and Content-Type from the arguments, so the public method decides both media
	 * types.
	 */
	protected Request loginWithExternalAccessTokenHttpRequest(String tenantId,String contentType,String acceptType,@Nonnull final Object externalAccessTokenAuthRequest) {
		Request request = this.client.target(this.uri).path("/federation/api/login/externalaccesstoken")
		.request()
            .withHeader("x-tenant-id", tenantId)
			.withAccept(acceptType)
			.withContentType(contentType)
			.withAuthProvider(this.authProvider)
			.withHttpMethod(HttpMethod.POST)
                .withBody(externalAccessTokenAuthRequest);

        request = request.withContextForwardingEnabled(true);

        // Same literal-versus-GET retry gate as the other builders.
        if ("POST".equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }

		return request;
	}


}
