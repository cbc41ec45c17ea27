/*
 * Reduces request paths of the crypto service to a small set of use-case names used as a metrics
 * dimension. cryptoServicePaths maps URI templates of the crypto endpoints to names, and
 * knownPathPrefixes merges that map with an injected remoteServiceCallPaths map.
 * useCaseMappingFunction returns a function that strips the query string and a tenant segment,
 * then returns the name of the first template that matches the path. A null path yields "root",
 * and an unmatched path yields "no-use-case-mapping-found" and a warning.
 */
package com.vmware.vidm.crypto;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.util.UriTemplate;

@Configuration("springMetricsConfigCrypto")
public class SpringMetricsConfig {
    private static final Logger log = LoggerFactory.getLogger(SpringMetricsConfig.class);

    private static final String ROOT = "root";
    private static final String HEALTH = "health";
    private static final String SIGN_BOOTSTRAP_TOKEN = "sign-bootstrap-token";
    private static final String ALGORITHMS = "algorithms";
    private static final String INSTALL_SAML_SIGNING_CERT = "install-saml-signing-cert";
    private static final String ENCRYPT = "encrypt";
    private static final String DECRYPT = "decrypt";
    private static final String ASYMMETRIC_KEYS = "asymmetric-keys";
    private static final String GET_PUBLIC_CERT = "get-public-cert";
    private static final String GET_PUBLIC_CERT_JWKS = "get-public-cert-jwks";
    private static final String SIGN_DATA = "sign-data";
    private static final String UNWRAP_ENCRYPTION_KEYS = "unwrap-encryption-keys";

    /**
     * Returned for any path that no known template matches.
     */
    @VisibleForTesting
    static final String NO_USE_CASE_MAPPING_FOUND = "no-use-case-mapping-found";


    /**
     * Transform request path to use case for monitoring i.e reduce number of dimensions for microservice metrics.
     *
     * @param knownPathPrefixes list known path prefixes
     *
     * @return mapping function for microservice metrics
     */
    @Bean
    @VisibleForTesting
    public UnaryOperator<String> useCaseMappingFunction(
            @Qualifier("cryptoKnownPathPrefixes") final Map<UriTemplate, String> knownPathPrefixes) {
        // Trace: "/t/acme/crypto/encrypter?x=1" drops the query to give
        // "/t/acme/crypto/encrypter", the tenant step turns it into "/crypto/encrypter", and that
        // path matches the encrypter template, so the result is "encrypt". A null path skips every
        // step and returns ROOT.
        return path -> Optional.ofNullable(path)
            .map(str -> StringUtils.substringBefore(str, "?"))
            .map(str -> {
                // The contains check is looser than the pattern: a path holding "/t" but no "/t/"
                // passes it, and replaceFirst then leaves the path unchanged.
                if (str.contains("/t")) { //strip off tenant id
                    // Only the first "/t/<segment>/" is replaced by a single slash.
                    return str.replaceFirst("(\\/t\\/.*?)\\/", "/");
                } else {
                    return str;
                }
            })
            .map(str -> knownPathPrefixes.entrySet().stream()
                .filter(knownEntry -> knownEntry.getKey().matches(str))
                .findFirst()
                .map(Map.Entry::getValue)
                .orElseGet(() -> {
                    // Logs both the stripped path that failed to match and the path as received.
                    log.warn("unmatched url: {}, path : {}", str, path);
                    return NO_USE_CASE_MAPPING_FOUND;
                }))
            .orElse(ROOT);
    }

    @Bean("cryptoKnownPathPrefixes")
    public Map<UriTemplate, String> knownPathPrefixes(
            @Qualifier("cryptoServicePaths") final Map<UriTemplate, String> cryptoServicePaths,
            @Qualifier("remoteServiceCallPaths") final Map<UriTemplate, String> remoteServiceCallPaths) {

        // A new map is built, so putAll adds the remote paths without modifying the injected
        // cryptoServicePaths map.
        Map<UriTemplate, String> cryptoKnownPathPrefixes = new HashMap<>(cryptoServicePaths);
        cryptoKnownPathPrefixes.putAll(remoteServiceCallPaths);
        log.info("Mapped known paths");
        log.info("==========================================================================");
        // Each merged mapping is logged once, when the bean is created.
        cryptoKnownPathPrefixes.forEach((key, value) -> log.info("{} -> {}", key, value));
        log.info("==========================================================================");

        return cryptoKnownPathPrefixes;
    }

    @Bean("cryptoServicePaths")
    public Map<UriTemplate, String> cryptoServicePaths() {
        Map<UriTemplate, String> pathToUseCaseMapping = new HashMap<>();
        // A request for "/crypto" itself is counted under the same name as a null path.
        pathToUseCaseMapping.put(new UriTemplate("/crypto"), ROOT);
        pathToUseCaseMapping.put(new UriTemplate("/crypto/health"), HEALTH);
        // Both health endpoints share one name, keeping the number of metric dimensions down.
        pathToUseCaseMapping.put(new UriTemplate("/crypto/health/ready"), HEALTH);
        pathToUseCaseMapping.put(new UriTemplate("/crypto/jwt/ota/signature"), SIGN_BOOTSTRAP_TOKEN);
        pathToUseCaseMapping.put(new UriTemplate("/crypto/algorithms"), ALGORITHMS);
        pathToUseCaseMapping.put(new UriTemplate("/crypto/csr"), INSTALL_SAML_SIGNING_CERT);
        pathToUseCaseMapping.put(new UriTemplate("/crypto/encrypter"), ENCRYPT);
        pathToUseCaseMapping.put(new UriTemplate("/crypto/decrypter"), DECRYPT);

        // These templates take the key container type as a variable, so each route maps to one
        // name whatever the container type is.
        pathToUseCaseMapping.put(new UriTemplate("/crypto/{keyContainerType}/keys"), ASYMMETRIC_KEYS);
        pathToUseCaseMapping.put(new UriTemplate("/crypto/{keyContainerType}/cert"), GET_PUBLIC_CERT);
        pathToUseCaseMapping.put(new UriTemplate("/crypto/{keyContainerType}/jwks"), GET_PUBLIC_CERT_JWKS);
        pathToUseCaseMapping.put(new UriTemplate("/crypto/{keyContainerType}/signature"), SIGN_DATA);
        pathToUseCaseMapping.put(new UriTemplate("/crypto/{keyContainerType}/unwrapper"), UNWRAP_ENCRYPTION_KEYS);

        return pathToUseCaseMapping;
    }
}
