/*
 * Lets a login use an embedded identity provider. generateRequest redirects to the provider
 * profile's authentication URL with tenant and state query parameters. processResponse parses the
 * JSON directory result, finds the identity provider and its matching auth type from the current
 * authentication context, and validates the result on the executor. It then builds an
 * EmbeddedAuthenticationResponse and turns it into a success response. Validation and resolution
 * failures end as failed responses rather than failed futures, and success and expected-failure
 * counts go to the metrics publisher.
 */
package com.vmware.vidm.federation.authenticator.embedded;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.federation.authenticator.AuthenticationRequest;
import com.vmware.vidm.federation.authenticator.AuthenticationResponse;
import com.vmware.vidm.federation.authenticator.Authenticator;
import com.vmware.vidm.federation.authenticator.AuthenticatorException;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpEmbeddedProfile;
import com.vmware.vidm.federation.login.AuthFailureCode;
import com.vmware.vidm.federation.login.context.AuthenticationContext;
import com.vmware.vidm.federation.login.context.FailedAuthContext;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.SuccessAuthContext;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.utils.JsonParser;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.federation.utils.OptionalUtils;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryAuthenticationResponseMedia;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
@TraceSubsegment
public class EmbeddedAuthenticator implements Authenticator {
    private static final Logger log = LoggerFactory.getLogger(EmbeddedAuthenticator.class);

    /**
     * Executor for the asynchronous steps of both flows. It is injected under a qualifier, so a
     * different bean of this type is not picked up.
     */
    private final ContextPassingExecutor executor;
    /**
     * Counts embedded logins that succeed and those that fail for expected reasons.
     */
    private final MetricsPublisherUtil metricsPublisherUtil;
    @Autowired
    public EmbeddedAuthenticator(@Qualifier("businessOperationsExecutorFederation") final ContextPassingExecutor executor,
                                 final MetricsPublisherUtil metricsPublisherUtil) {
        this.executor = executor;
        this.metricsPublisherUtil = metricsPublisherUtil;
    }

    /**
     * The returned future completes with a redirect request whose URI is built on the executor.
     * Its state parameter is the login context UUID, and the same string is also passed to the
     * request.
     */
    @Override
    // This method generates the authorization URL
    public CompletableFuture<AuthenticationRequest> generateRequest(LoginContext loginContext,
                                                                    final Optional<IdentityProvider> optionalIdentityProvider,
                                                                    final UUID authTypeId) {

        log.debug("Generating Embedded authentication request for authTypeId {}", authTypeId);
        //create redirect URL
        if (optionalIdentityProvider.isEmpty() || optionalIdentityProvider.get().getIdpEmbeddedProfile() == null) {
            // A missing provider or profile returns an already failed future with a plain
            // AuthenticatorException. This skips the exceptionally handler below, so it is not
            // rewrapped.
            return CompletableFutures.failed(new AuthenticatorException("Missing IdentityProvider or Embedded Profile"));
        }

        return CompletableFuture.supplyAsync(() -> {
            final URI authUri = formAuthUriForTenantAndState(optionalIdentityProvider.get().getIdpEmbeddedProfile().getAuthenticationUrl(),
                    loginContext.getTenantId(), loginContext.getContextUuid().toString());
            return AuthenticationRequest.newRedirectAuthenticationRequest(authUri,
                    loginContext.getContextUuid().toString());
        }, executor).exceptionally(ex -> {
            // Any failure while building the URI, including the one from
            // formAuthUriForTenantAndState, is rethrown as EmbeddedAuthenticationException, so the
            // future still completes exceptionally.
            final Throwable cause = ExceptionUtils.cleanseTop(ex);
            log.error("Failed to create authorize URL with cause: ", cause);
            throw new EmbeddedAuthenticationException("Failed to create authorize endpoint", cause);
        });
    }

    /**
     * Only errors raised on the caller's thread before the async chain starts can escape as thrown
     * exceptions. Failures inside the chain are turned into a FailedAuthContext response.
     */
    @Override
    public CompletableFuture<AuthenticationResponse>
    processResponse(LoginContext loginContext,
                    final Optional<AuthenticationContext> currentAuthenticationContextOptional,
                    final String responseString) {
        log.info("Start processing the response for embedded IDP");
        // Parsing runs synchronously, before any asynchronous step, so a parse error never reaches
        // the exceptionally handler below.
        final LdapDirectoryAuthenticationResponseMedia authenticationResponse =
                JsonParser.parseMessageFromString(responseString, LdapDirectoryAuthenticationResponseMedia.class);

        // This lookup and the two below run on the caller's thread, outside the chain's error
        // handling.
        AuthenticationContext authenticationContext = OptionalUtils.get(currentAuthenticationContextOptional,
                "Authentication context is missing");

        IdentityProvider identityProvider = OptionalUtils.get(authenticationContext.getIdentityProvider(),
                "Identity Provider missing for " +  authenticationContext.getIdentityProviderUuid());

        // The IdpAuthType is needed in both the success and the failure path, because it supplies
        // the SAML AuthN context recorded in either outcome.
        IdpAuthType idpAuthType = OptionalUtils.get(getIdpAuthType(authenticationContext.getAuthType(), identityProvider),
                "IDP Auth type missing " + authenticationContext.getAuthType().getAuthTypeId());

        // Steps run in order: validation on the executor, then resolve, then conversion on the
        // executor. If validation throws, the later stages are skipped and control goes straight
        // to exceptionally.
        return CompletableFuture.runAsync(() ->
                        validateLdapDirectoryAuthenticationResponse(authenticationResponse, loginContext, idpAuthType),
                        executor).thenCompose(v -> resolve(identityProvider, idpAuthType.getSamlAuthNContext(),
                        authenticationContext.getAuthType(),
                        authenticationResponse.getExternalId()))
                .thenApplyAsync(embeddedAuthenticationResponse -> {
                    // Success is counted only once validation and resolve have both passed.
                    metricsPublisherUtil.addEmbeddedAuthenticationSuccess();
                    return asSuccessfulAuthResponse(embeddedAuthenticationResponse);
                    }, executor)
                .exceptionally(exception -> {
                    final Throwable cleansedException = ExceptionUtils.cleanseTop(exception);
                    // Failed validation and a missing embedded profile raise
                    // EmbeddedAuthenticationException, and an empty external id raises
                    // IllegalStateException. These count as ordinary authentication failures;
                    // anything else counts as unexpected.
                    if (cleansedException instanceof EmbeddedAuthenticationException || cleansedException instanceof IllegalStateException) {
                        log.warn("Exception occurred while validate auth response", exception.getCause());
                        metricsPublisherUtil.addEmbeddedAuthenticationFailure();
                        // The failure message comes from the exception and may be absent. This
                        // branch records a failure metric and attaches the identity provider to
                        // the context.
                        return new AuthenticationResponse(new FailedAuthContext(authenticationContext.getAuthType(),
                                idpAuthType.getSamlAuthNContext(),
                                LocalDateTime.now(Clock.systemUTC()), AuthFailureCode.AUTHENTICATION_FAILURE,
                                Optional.ofNullable(cleansedException.getMessage()), Optional.empty(), Optional.empty())
                                .withIdentityProvider(identityProvider));
                    } else {
                        log.error("Unexpected exception occurred while processing auth response",
                                exception.getCause());
                        // This branch neither records a failure metric nor attaches the identity
                        // provider.
                        return new AuthenticationResponse(new FailedAuthContext(authenticationContext.getAuthType(),
                                idpAuthType.getSamlAuthNContext(),
                                LocalDateTime.now(Clock.systemUTC()),
                                AuthFailureCode.UNEXPECTED_FAILURE_DURING_PROCESSING,
                                Optional.ofNullable(cleansedException.getMessage()), Optional.empty(), Optional.empty()));
                    }
                });
    }

    /**
     * Returns the first of the provider's auth types whose UUID equals the context's auth type id.
     * If several match, the first one wins; if none match, the result is empty.
     */
    Optional<IdpAuthType> getIdpAuthType(AuthType authType, IdentityProvider identityProvider) {
        return identityProvider.getIdpAuthTypes().stream()
                .filter(idpAuthType -> idpAuthType.getAuthTypeUuid().equals(authType.getAuthTypeId()))
                .findFirst();
    }

    /**
     * Returns an already completed future, so nothing here runs on the executor. A missing profile
     * throws synchronously, and thenCompose turns that into exceptional completion.
     */
    private CompletableFuture<EmbeddedAuthenticationResponse> resolve(final IdentityProvider identityProvider,
                                                                      final String identityProviderSamlAuthNContext,
                                                                      final AuthType authType,
                                                                      final String externalId) {
        final IdpEmbeddedProfile idpEmbeddedProfile = identityProvider.getIdpEmbeddedProfile();

        if(idpEmbeddedProfile ==  null) {
            throw new  EmbeddedAuthenticationException("Auth response failed because missing embedded profile data");
        }
        // The auth time is set here, when the response is resolved, in UTC. It is not taken from
        // the directory response.
        LocalDateTime authTime = LocalDateTime.now(Clock.systemUTC());
        return CompletableFuture.completedFuture(new EmbeddedAuthenticationResponse(authType,
                identityProvider.getIdpId(),
                identityProvider.getJitDefaultDomain(),
                idpEmbeddedProfile.getInternalUserIdentifierAttribute(),
                externalId, authTime, identityProviderSamlAuthNContext));
    }

    /**
     * Copies the resolved fields into a SuccessAuthContext. The default domain is set on the
     * response, not on the context.
     */
    @VisibleForTesting
    protected AuthenticationResponse asSuccessfulAuthResponse(final EmbeddedAuthenticationResponse embeddedAuthenticationResponse) {
        SuccessAuthContext successAuthContext =
                new SuccessAuthContext(embeddedAuthenticationResponse.getAuthType(),
                        embeddedAuthenticationResponse.getSamlAuthNContext(),
                        embeddedAuthenticationResponse.getAuthTime(),
                        embeddedAuthenticationResponse.getNameIdUserAttributeName(),
                        embeddedAuthenticationResponse.getNameIdUserAttributeValue(),
                        embeddedAuthenticationResponse.getIdpId());
        return new AuthenticationResponse(successAuthContext).withDefaultDomain(
                embeddedAuthenticationResponse.getDefaultDomain());
    }

    /**
     * Checks the success flag before the external id, so an unsuccessful response reports the
     * directory's own error message even when its id is also empty.
     */
    private void validateLdapDirectoryAuthenticationResponse(
            final LdapDirectoryAuthenticationResponseMedia authenticationResponse,
            LoginContext loginContext, IdpAuthType idpAuthType) {

        if (!authenticationResponse.isSuccessfulAuth()) {
            throw new EmbeddedAuthenticationException(authenticationResponse.getErrorMessage());
        }

        // This is true for both null and empty ids. A blank but non-empty id such as a single
        // space passes.
        if (StringUtils.isEmpty(authenticationResponse.getExternalId())) {
            throw new IllegalStateException(
                    String.format("Received an empty externalID for login context (%s). Identity provider details: name=(%s), auth. UUID=(%s)",
                            loginContext.getContextUuid().toString(),
                            idpAuthType.getAuthTypeName(),
                            idpAuthType.getAuthTypeUuid().toString()));
        }
    }

    /**
     * URIBuilder appends to any query the URL already has. For example, a base of /auth?x=1 with
     * tenant t1 and state s gives /auth?x=1&tenant=t1&state=s.
     */
    private URI formAuthUriForTenantAndState(final String authenticationUrl, final String tenantId,
                                             final String state) {
        try {
            URIBuilder builder = new URIBuilder(authenticationUrl)
                    .addParameter("tenant", tenantId)
                    .addParameter("state", state);
            return builder.build();
        } catch (URISyntaxException exception) {
            // A malformed authentication URL surfaces as EmbeddedAuthenticationException, which
            // generateRequest then wraps again.
            throw new EmbeddedAuthenticationException("Error while creating Auth URI", exception);
        }
    }
}
