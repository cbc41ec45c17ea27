package com.vmware.vidm.accesscontrol.token.validation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.SignedJWT;
import com.vmware.vidm.accesscontrol.exceptions.ExternalAuthTokenSignatureValidationException;
import com.vmware.vidm.accesscontrol.external.VspImdsCommunicator;
import com.vmware.vidm.accesscontrol.helper.HttpClientFacade;
import com.vmware.vidm.accesscontrol.util.VerifierUtils;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.ExternalAuthTokenIssuer;
import com.vmware.vidm.common.auth.token.ExternalAuthTokenIssuers;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.oidc.OidcConfiguration;

import java.net.URI;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean exists only when accesscontrol.external.tokenissuers.enabled is exactly "true"; if the
 * property is absent, no bean is created.
 */
@Component
@Qualifier("TrustedExternalAuthTokenIssuers")
@ConditionalOnProperty(name = "accesscontrol.external.tokenissuers.enabled", havingValue = "true", matchIfMissing = false)
public class ExternalAuthTokenIssuersImpl implements ExternalAuthTokenIssuers {

    private static final Logger log = LoggerFactory.getLogger(ExternalAuthTokenIssuersImpl.class);

    private static final ObjectMapper mapper = new ObjectMapper();

    private final ContextPassingExecutor executor;

    private final HttpClientFacade clientFacade;

    /**
     * Maps each issuer URL to its latest key snapshot. Every trusted issuer gets an entry at
     * construction and none is ever removed, so any lookup after the trust check finds a value.
     */
    private ConcurrentHashMap<String, SingleIssuerKeyVerifiers> issuerToKeyVerifiersMap;

    private Map<String, ExternalAuthTokenIssuer> issuers;

    public ExternalAuthTokenIssuersImpl(
            VspImdsCommunicator vspImdsCommunicator,
            @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
            HttpClientFacade clientFacade) {
        this.executor = executor;
        this.clientFacade = clientFacade;

        // The trusted issuer list is read only once, here. Later changes at its source are not
        // seen by this instance.
        this.init(vspImdsCommunicator.getTrustedIssuers());
    }

    /**
     * A null list leaves both maps empty, so every token is rejected as coming from an
     * unregistered issuer. If an issuer URL appears twice, the last entry wins in both maps.
     */
    private void init(List<ExternalAuthTokenIssuer> vspAuthTokenIssuerList) {

        // During deserialization, ignore unknown properties
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        issuerToKeyVerifiersMap = new ConcurrentHashMap<>();
        //copy over the issuers list for public consumption
        //we don't rely directly on the list provided by VSP-IMDS
        HashMap<String, ExternalAuthTokenIssuer> map = new HashMap<>();
        if (!Objects.isNull(vspAuthTokenIssuerList)) {
            for (ExternalAuthTokenIssuer externalIssuer : vspAuthTokenIssuerList) {
                map.put(externalIssuer.getIssuerURL(), new ExternalAuthTokenIssuerImpl(externalIssuer.getIssuerURL(),
                        externalIssuer.getConfigurationURL(), externalIssuer.getIssuerType()));
                // Placeholder with no keys and created time 0. The first token from this issuer
                // always misses the cache and forces a fetch.
                issuerToKeyVerifiersMap.put(externalIssuer.getIssuerURL(),
                        new SingleIssuerKeyVerifiers(externalIssuer.getIssuerURL(), 0, Map.of()));
            }
        }
        issuers = Collections.unmodifiableMap(map);
    }

    public Map<String, ExternalAuthTokenIssuer> getIssuers() {
        return issuers;
    }

    /**
     * A token that cannot be parsed completes the future exceptionally. An unknown or null issuer,
     * an unknown key ID or a failed signature check gives an empty Optional instead. Success
     * returns this class's copy of the issuer.
     */
    public CompletableFuture<Optional<ExternalAuthTokenIssuer>> validateSignature(String token) {
        // parse token to get issuer
        return CompletableFuture.supplyAsync(() -> getJWT(token), executor) // parse out JWT token header parts
                .thenApply(signedJWT -> {
                    String issuer = getIssuer(signedJWT);
                    return Pair.of(issuer, signedJWT);
                })
                .thenApply(signedJWTIssuerPair -> {
                    log.debug("About to verify signature of token");
                    String issuer = signedJWTIssuerPair.getLeft();
                    // Check that the token is issued by a trusted issuer
                    if (Objects.isNull(issuer) || !issuerToKeyVerifiersMap.containsKey(issuer)) {
                        log.debug("External Auth Token validation: Issuer {} is either null or not a registered issuer", issuer);
                        return Optional.empty();
                    }

                    SignedJWT jwt = signedJWTIssuerPair.getRight();

                    // check cache of public keys for issuer
                    Optional<JWSVerifier> optionalJWSVerifier = getVerifier(issuer, jwt);

                    // if still no match present, then fail verification check for this issuer
                    if (optionalJWSVerifier.isPresent()) {
                        JWSVerifier verifier = optionalJWSVerifier.get();
                        // "try" around verify for unexpected failures in the Jose libraries
                        boolean succeeded = false;
                        // Any exception from verify is logged and counted as a failed check. It is
                        // not passed on to the caller.
                        try {
                            succeeded = jwt.verify(verifier);
                            log.debug("Token verification success? {}", succeeded);
                        } catch (Exception e) {
                            log.warn("External auth token validation: Token Signature verification operation unexpectedly failed", e);
                        }
                        if (succeeded) {
                            // if key matches and verifies, then signature is validated by a known trusted issuer

                            return Optional.of(issuers.get(issuer));
                        }
                        return Optional.empty();
                    }

                    log.debug("External auth token validation: Key needed to verify token could not be found");
                    return Optional.empty();
                });
    }

    /**
     * Retrieves verifier from cache.  If no matching verifier present in the cache, then retrieves the
     * most recent list of keys from the source and checks the cache again.  If no match is still
     * found, then the method will return with an Optional.empty
     * @param issuer - URL used to identify the token issuer
     * @param jwt - JWT Token of the signature being verified
     * @return Optional which may contain a JWSVerifier which should successfully verify the provided JWT
     */
    private Optional<JWSVerifier> getVerifier(String issuer, SignedJWT jwt) {
        if (jwt.getHeader().getKeyID() == null) {
            return Optional.empty();
        }
        //first try using the cache
        JWSVerifier verifier = getVerifierFromCache(issuer, jwt);
        if (verifier != null) {
            return Optional.of(verifier);
        }

        // if no match then try to refresh the list of verifiers.

        // The ConcurrentHashMap compute method performs the remapping
        // function atomically for this issuer, so it blocks across all
        // tokens for this issuer while a refresh is in progress.  This way
        // concurrent misses do not each query the source; the keys are
        // obtained once and cached.  Two different KID's will wait for an
        // in-progress compute operation, but once that completes, they may
        // both be present.
        issuerToKeyVerifiersMap.compute(issuer, (key, value) -> {
            // before we begin, we can check to see whether we already
            // have a verifier cached that is matching the KID,
			// this is because while this thread was waiting for the
			// "compute" operation to begin, some other token may also
			// have computed a verifier and placed the results into the
			// cache.
            JWSVerifier checkVerifier = value.getKidToVerifierMap().get(jwt.getHeader().getKeyID());

            // if found, then there is no reason to go get the key from the
			// source, it will be returned from the getVerifierFromCache()
			// below.  We put this if statement here anyways to exit earlier.
            if (checkVerifier != null) {
                return value;
            }

            // This runs while the entry for this issuer is being computed. The blocking fetch
            // below therefore delays other refreshes for the same issuer until it returns.
            Optional<SingleIssuerKeyVerifiers> singleIssuerKeyVerifiersOpt = getCurrentVerifiersForIssuer(key);
            //now map with these new values
            // if those values are returned, then update, otherwise return previous
            //  value
            if (singleIssuerKeyVerifiersOpt.isPresent()) {
                // The new snapshot replaces the old one entirely. Keys the issuer no longer
                // publishes stop verifying tokens.
                return singleIssuerKeyVerifiersOpt.get();
            }
            // On failure the previous keys are kept, so an outage at the source does not drop keys
            // already cached.
            return value;
        });

        //note that another thread may have already updated the mapping before we call getVerifierFromCache again
        verifier = getVerifierFromCache(issuer, jwt);
        if (verifier == null) {
            return Optional.empty();
        }
        return Optional.of(verifier);
    }

    /**
     * This blocks the calling thread until both HTTP requests finish. Any failure is logged and
     * reported as empty, and the caller then keeps the old snapshot.
     */
    private Optional<SingleIssuerKeyVerifiers> getCurrentVerifiersForIssuer(String issuerUrl) {
        // retrieve keyset
        try {
            JWKSet keySet = getKeysForIssuer(issuerUrl).join();
            // convert keys to verifiers
            final Map<String, JWSVerifier> verifierMap = keySet.getKeys().stream().filter(jwk -> jwk.getKeyID() != null).collect(Collectors.toUnmodifiableMap(JWK::getKeyID, jwk -> {
                try {
                    return VerifierUtils.createVerifier(jwk);
                } catch (JOSEException e) {
                    throw ExternalAuthTokenSignatureValidationException.withKeyVerifierCreationError(jwk.getKeyID(), e);
                }
            }));
            // The created time is the fetch moment in epoch seconds, which sets it apart from the
            // startup placeholder value of 0.
            return Optional.of(new SingleIssuerKeyVerifiers(issuerUrl, Instant.now().getEpochSecond(), verifierMap));
        } catch (Exception e) {
            log.error("External auth token signature validation: Failed to refresh keys for issuer {}", issuerUrl, e);
            return Optional.empty();
        }
    }

    private CompletableFuture<JWKSet> getKeysForIssuer(String issuerUrl) {
        // This is reached only for registered issuers, so the lookup finds an entry. A refresh
        // makes two requests: one for the configuration document and one for the key set URL it
        // names.
        return getJwksUrl(issuers.get(issuerUrl).getConfigurationURL()).thenComposeAsync(this::getKeySet, executor);
    }

    private CompletableFuture<String> getJwksUrl(String configUrl) {
        return clientFacade.getUrlContentsAsString(URI.create(configUrl)).thenApply(response -> {
            // Only an exact 200 is accepted. Any other status fails the refresh.
            if (response.getLeft() != 200) {
                log.error("External auth token signature validation: Failure to retrieve JWKS URL from config URL {}, server returned {} status",
                        configUrl, response.getLeft());
                throw ExternalAuthTokenSignatureValidationException.withWkeParseException(configUrl, null);
            }
            String responseString = response.getRight();
            OidcConfiguration oidcConfiguration = null;
            try {
                // Unknown fields in the configuration document are ignored because of the mapper
                // setting made in init.
                oidcConfiguration = mapper.readValue(responseString, OidcConfiguration.class);
            } catch (JsonProcessingException e) {
                throw ExternalAuthTokenSignatureValidationException.withWkeParseException(configUrl, e);
            }
            log.info("External auth token signature validation: successfully retrieved issuer's configuration from url {}", configUrl);
            return oidcConfiguration.getJwksUrl();
        }).exceptionally(e -> {
            // A validation exception raised above is rethrown unchanged. Any other failure, such
            // as a failed request, is reported as a parse failure for this configuration URL.
            Throwable cause = ExceptionUtils.cleanseTop(e);
            if (cause instanceof ExternalAuthTokenSignatureValidationException) {
                throw (ExternalAuthTokenSignatureValidationException) cause;
            }
            throw ExternalAuthTokenSignatureValidationException.withWkeParseException(configUrl, cause);
        });
    }

    private CompletableFuture<JWKSet> getKeySet(String jwksUrl) {
        return clientFacade.getUrlContentsAsString(URI.create(jwksUrl)).thenApply(response -> {
            if (response.getLeft() != 200) {
                log.error("External auth token signature validation: Failure to retrieve JWKS URL {}, server returned {} status",
                        jwksUrl, response.getLeft());
                throw ExternalAuthTokenSignatureValidationException.withJwksParseException(jwksUrl, null);
            }
            log.info("External auth token signature validation: successfully retrieved keys from JWKS URL {}", jwksUrl);
            String responseString = response.getRight();

            try {
                return JWKSet.parse(responseString);
            } catch (Exception e) {
                throw ExternalAuthTokenSignatureValidationException.withJwksParseException(jwksUrl, e);
            }
        }).exceptionally(e -> {
            // As above: a validation exception is kept unchanged, and any other failure is
            // reported as a key set parse failure for this URL.
            Throwable cause = ExceptionUtils.cleanseTop(e);
            if (cause instanceof ExternalAuthTokenSignatureValidationException) {
                throw (ExternalAuthTokenSignatureValidationException) cause;
            }
            throw ExternalAuthTokenSignatureValidationException.withJwksParseException(jwksUrl, cause);
        });
    }

    /**
     * Call this only for a registered issuer. A key ID missing from the snapshot yields null,
     * which sends the caller to a refresh.
     */
    private JWSVerifier getVerifierFromCache(String issuer, SignedJWT jwt) {
        SingleIssuerKeyVerifiers issuerKeyVerifiers = issuerToKeyVerifiersMap.get(issuer);
        return issuerKeyVerifiers.getKidToVerifierMap().get(jwt.getHeader().getKeyID());
    }

    private SignedJWT getJWT(String token) {
        try {
            return SignedJWT.parse(token);
        } catch (Exception e) {
            // A malformed token fails the whole validation future rather than giving an empty
            // result.
            throw ExternalAuthTokenSignatureValidationException.withTokenParseException(e);
        }
    }

    private String getIssuer(SignedJWT signedJWT) {
        try {
            return signedJWT.getJWTClaimsSet().getIssuer();
        } catch (Exception e) {
            throw ExternalAuthTokenSignatureValidationException.withTokenParseException(e);
        }
    }

    @Override
    public String toString() {
        return "ExternalAuthTokenIssuersImpl{" +
                "issuers=" + issuers +
                '}';
    }
}
