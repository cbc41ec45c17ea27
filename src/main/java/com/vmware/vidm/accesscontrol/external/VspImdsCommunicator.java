/*
 * Loads, once at startup, the external token issuers that the VSP metadata service lists as
 * trusted. init builds two URIs from the base URL and calls fetchTrustedIssuers. That method gets
 * a session token, uses it to fetch the issuer list, keeps only internal VSP entries and resolves
 * each entry's iss value by downloading its OpenID configuration. Every HTTP reply goes through
 * parseStatusResponseToObject, which accepts status 200 only. A failure anywhere during init is
 * logged and swallowed, leaving getTrustedIssuers returning null.
 */
package com.vmware.vidm.accesscontrol.external;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.exceptions.VspCommunicationException;
import com.vmware.vidm.accesscontrol.helper.HttpClientFacade;
import com.vmware.vidm.accesscontrol.token.validation.ExternalAuthTokenIssuerImpl;
import com.vmware.vidm.accesscontrol.util.Utils;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.ExternalAuthTokenIssuer;
import com.vmware.vidm.common.auth.token.ExternalAuthTokenIssuerType;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.oidc.OidcConfiguration;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * This class provides a way to communicate with a VSP metadata service over HTTP.
 * Right now it is only capable of fetching from the VSP service the trusted issuers.
 * The trusted issuers are stored in memory and can be queried via the {@link #getTrustedIssuers()}
 * function.
 */
@Component
@ConditionalOnProperty(name = "accesscontrol.external.tokenissuers.enabled", havingValue = "true", matchIfMissing = false)
public class VspImdsCommunicator {

    private static final Logger log = LoggerFactory.getLogger(VspImdsCommunicator.class);
    /**
     * One mapper shared by all parses. With unknown-property failures off, extra fields in the
     * service's JSON are ignored rather than failing the parse. A configured ObjectMapper can be
     * shared across threads.
     */
    private static final ObjectMapper mapper;

    static {
        mapper = new ObjectMapper().configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Used only when the accesscontrol.vsp.imds.base.url property is unset, through the SpEL
     * default in the constructor.
     */
    public static final String DEFAULT_IMDS_BASE_URL = "http://169.254.100.200";
    public static final String SESSION_TOKEN_PATH = "api/session-token";
    public static final String TRUSTED_ISSUERS_PATH = "meta-data/identity/issuers";

    public static final String VSP_ISSUER_TYPE_INTERNAL = "internal";
    public static final String VSP_COMPONENT_TYPE_VSP = "vsp";

    private String imdsBaseUrl;
    private HttpClientFacade httpClientFacade;
    private final ContextPassingExecutor executor;
    private URI sessionTokenUri;
    private URI trustedIssuersUri;

    /**
     * Null until init succeeds. After that it holds an unmodifiable list, which is empty when the
     * service returned no issuers. It is set only from init and never refreshed.
     */
    private List<ExternalAuthTokenIssuer> externalAuthTokenIssuers;

    public VspImdsCommunicator(@Value("${accesscontrol.vsp.imds.base.url:#{T(com.vmware.vidm.accesscontrol.external" +
            ".VspImdsCommunicator).DEFAULT_IMDS_BASE_URL}}") String imdsBaseUrl,
          HttpClientFacade httpClientFacade,
          @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor) {
        this.imdsBaseUrl = imdsBaseUrl;
        this.httpClientFacade = httpClientFacade;
        this.executor = executor;
    }

    @PostConstruct
    public void init() {
        try {
            // URI.create throws on a malformed base URL. That error lands in the catch below just
            // like a fetch failure.
            sessionTokenUri = URI.create(Utils.getFullUrl(imdsBaseUrl, SESSION_TOKEN_PATH));
            trustedIssuersUri = URI.create(Utils.getFullUrl(imdsBaseUrl, TRUSTED_ISSUERS_PATH));
            // Runs synchronously: the chain ends in join, so bean startup waits for every HTTP
            // call, including one per kept issuer.
            fetchTrustedIssuers();
        } catch (Exception e) {
            // The error is not rethrown, so startup continues. The issuer field then stays null
            // rather than an empty list.
            log.error("Failed to initialize communication to VSP metadata service at URL {}", imdsBaseUrl, e);
        }
    }

    private void fetchTrustedIssuers() {
        try {
            // The session token must come first because thenCompose passes it into the issuers
            // request. Parsing the token reply runs on the business executor; the later thenApply
            // stages run on whichever thread completes the stage before them.
            externalAuthTokenIssuers = httpClientFacade
                    .getVspImdsSessionToken(sessionTokenUri)
                    .thenApplyAsync(statusResponsePair ->
                            parseStatusResponseToObject(statusResponsePair, VspSessionToken.class, sessionTokenUri),
                            executor)
                    .thenCompose(vspSessionToken ->
                            httpClientFacade.getVspTrustedIssuers(trustedIssuersUri, vspSessionToken.getSessionToken())
                    )
                    .thenApply(statusResponsePair ->
                            parseStatusResponseToObject(statusResponsePair, VspTrustedIssuers.class, trustedIssuersUri)
                    )
                    .thenApply(vspTrustedIssuers -> {
                        // A null parsed body, or a body whose trustedIssuers field is missing,
                        // yields an empty list rather than an error.
                        if (vspTrustedIssuers != null && vspTrustedIssuers.getTrustedIssuers() != null) {
                            // Both type checks ignore case, so issuerType "INTERNAL" with
                            // componentType "Vsp" is kept, while "external" with "vsp" is dropped.
                            // Each kept entry then blocks on its own configuration fetch in turn.
                            // One failing URL fails the whole list.
                            return vspTrustedIssuers.getTrustedIssuers().stream()
                                    // only internal VSP trusted issuers
                                    .filter(vspTrustedIssuer -> vspTrustedIssuer.getIssuerType()
                                            .equalsIgnoreCase(VSP_ISSUER_TYPE_INTERNAL) &&
                                            vspTrustedIssuer.getComponentType()
                                                    .equalsIgnoreCase(VSP_COMPONENT_TYPE_VSP))
                                    // grab the issuer URL from the openIdConfigurationUrl
                                    .<ExternalAuthTokenIssuer>map(vspTrustedIssuer ->
                                            new ExternalAuthTokenIssuerImpl(
                                                    // the iss claim to accept is the issuer url found in the
                                                    // configuration loaded from the openIdConfigurationUrl
                                                    getIssuerFromConfigurationUrl(vspTrustedIssuer
                                                            .getOpenIdConfigurationUrl()),
                                                    vspTrustedIssuer.getOpenIdConfigurationUrl(),
                                                    ExternalAuthTokenIssuerType.VSP_IS)
                                    )
                                    .collect(Collectors.toUnmodifiableList());
                        }
                        return List.<ExternalAuthTokenIssuer>of();
                    })
                    .join();
        } catch (Exception e) {
            // When the cause returned by cleanseTop is already a VspCommunicationException (a bad
            // status or parse error), it is rethrown unchanged so its detail survives. Anything
            // else is wrapped as a trusted-issuer fetch failure naming the base URL.
            Throwable realCause = ExceptionUtils.cleanseTop(e);
            if (realCause instanceof VspCommunicationException) {
                throw (VspCommunicationException)realCause;
            }
            throw VspCommunicationException.failedToFetchTrustedIssuers(imdsBaseUrl, realCause);
        }
    }

    /**
     * Returns null if init failed; otherwise it returns the unmodifiable, possibly empty list
     * built at startup.
     */
    public List<ExternalAuthTokenIssuer> getTrustedIssuers() {
        return externalAuthTokenIssuers;
    }

    /**
     * Only an exact 200 counts as success. A 204 or 301, for example, throws failedToAccessUrl
     * with that status even if a body came back. On 200 the body is mapped to objectClass, and
     * malformed JSON becomes a metadata-parse error naming the URI.
     */
    private <T> T parseStatusResponseToObject(Pair<Integer, String> statusResponsePair,
                                              Class<T> objectClass, URI accessedUri) {
        if (statusResponsePair.getLeft() == 200) {
            try {
                // Logged before parsing, so this success line appears even when the body then
                // fails to parse.
                log.info("VSP communication: Successfully got content from {}", accessedUri);
                return mapper.readValue(statusResponsePair.getRight(), objectClass);
            } catch (JsonProcessingException e) {
                throw VspCommunicationException.withMetadataParseException(accessedUri.toString(), e);
            }
        } else {
            throw VspCommunicationException.failedToAccessUrl(
                    accessedUri == null ? "null" : accessedUri.toString(), statusResponsePair.getLeft()
            );
        }
    }

    /**
     * Blocks the caller until the configuration document is fetched and parsed on the executor,
     * then returns its issuer URL. A malformed configurationUrl makes URI.create throw, which
     * fails the whole issuer list.
     */
    private String getIssuerFromConfigurationUrl(String configurationUrl) {
        URI configUri = URI.create(configurationUrl);
        return httpClientFacade.getUrlContentsAsString(configUri)
                .thenApplyAsync(statusResponsePair ->
                        parseStatusResponseToObject(statusResponsePair, OidcConfiguration.class, configUri),
                        executor)
                .thenApply(OidcConfiguration::getIssuerUrl)
                .join();
    }
}
