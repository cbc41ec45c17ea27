/*
 * Spring beans that reduce a request path to a short label for metrics. The transformer bean first
 * checks the path against a fixed list of known API prefixes and returns the first one that
 * matches. Otherwise it looks up how many leading segments to keep, five under the SAAS jersey API
 * root and one elsewhere, and cuts the path after that many segments. The prefix list and the
 * segment map are beans themselves, injected into the transformer by qualifier.
 */
package com.vmware.vidm.federation;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("springMetricsConfigFederation")
public class SpringMetricsConfig {

    private static final String SAAS_JERSEY_API_PREFIX = "/SAAS/jersey/manager/api";
    /**
     * Segments kept when no key of the segment map prefixes the path.
     */
    private static final int DEFAULT_SEGMENTS = 1;

    /**
     * ImmutableMap keeps insertion order, so if more keys are added, the transformer uses the
     * first matching key that was put in.
     */
    @Bean("pathSegmentMappings")
    Map<String, Integer> segmentMappings() {
        return ImmutableMap.<String, Integer>builder()
                .put(SAAS_JERSEY_API_PREFIX, 5)
                .build();
    }

    /**
     * Keeps the first segments path segments by cutting just before the slash that would open the
     * next one; a path with too few slashes comes back whole. For
     * "/SAAS/jersey/manager/api/users/123" and 5, the sixth slash is at index 30, giving
     * "/SAAS/jersey/manager/api/users".
     */
    static String findPathSegments(String path, int segments) {
        final int slashIndex = StringUtils.ordinalIndexOf(path, "/", segments + 1);
        // Index 0 can only come back when segments is 0, and -1 when there is no such slash; both
        // fall through to returning the full path.
        if (slashIndex > 0) {
            return StringUtils.substring(path, 0, slashIndex);
        }
        return path;
    }

    @Bean
    @VisibleForTesting
    UnaryOperator<String> pathTransformer(@Qualifier("pathSegmentMappings") Map<String, Integer> segmentMappings,
                                          @Qualifier("wellKnownApiPaths") List<String> wellKnownApiPaths) {
        return (path) -> {
            // A null path yields an empty string rather than null.
            return Optional.ofNullable(path).map(thePath -> {
                // Matching is by raw string prefix, not by whole segment, and the list is scanned
                // in order. A longer entry is returned only if it comes before any shorter entry
                // that is its prefix, and "/acs/tokenX" still yields "/acs/token".
                for (String prefix: wellKnownApiPaths) {
                    if (thePath.startsWith(prefix)) {
                        return prefix;
                    }
                }

                // Takes the keep count from the first mapping whose key prefixes the path; for
                // "/other/a/b" no key matches, and keeping one segment gives "/other".
                final int maxSegments = segmentMappings.entrySet()
                        .stream()
                        .filter(entry -> thePath.startsWith(entry.getKey()))
                        .findFirst()
                        .map(Map.Entry::getValue)
                        .orElse(DEFAULT_SEGMENTS);
                return findPathSegments(thePath, maxSegments);
            }).orElse("");
        };
    }

    @Bean("wellKnownApiPaths")
    List<String> wellKnownApiPaths() {
        final List<String> external = Arrays.asList(
                "/acs/services",
                "/acs/rules/user",
                "/acs/rules/resource",
                "/acs/rulesets",
                "/acs/token",

                "/authcontrol/internal/authenticate",

                "/SAAS/jersey/manager/api/amms/authtypes",
                "/SAAS/auth/internal/saml/response",
                "/SAAS/jersey/manager/api/users/jit",
                "/SAAS/jersey/manager/api/scim/Users/.search",
                "/SAAS/jersey/manager/api/scim/Users",
                "/SAAS/jersey/manager/api/messaging/global/destinations/analytics",
                "/SAAS/jersey/manager/api/user/local/authenticate",
                "/SAAS/jersey/manager/api/otatoken/claimota",
                "/SAAS/jersey/manager/api/orgnetworks",
                "/SAAS/jersey/manager/api/tenants/tenantalias",
                "/SAAS/jersey/manager/api/connectormanagement/domain-associations",

                "/launch/cache/encryptedpassword",

                "/crypto/decrypter",
                "/crypto/encrypter",
                "/crypto/saml/cert",
                "/crypto/jwt/cert",
                "/crypto/jwt/signature",
                "/crypto/saml/signature",
                "/crypto/saml/unwrapper",

                "/token/tokens",
                "/token/token",
                "/token/revocations",

                "/cds/services",
                "/cds/items/vidm/config/global",
                "/cds/items/vidm/features/global",
                "/cds/items/vidm/config/tenant",
                "/cds/items/federation/config/global",
                "/cds/items/federation/features/global",
                "/cds/items/federation/metadata/config/tenant",
                "/cds/items/federation/metadata/features/tenant",
                "/cds/items/federation/features/tenant",

                "/usergroup/jit/users",
                "/usergroup/directories",
                "/usergroup/scim/v2/Users/.search",
                "/usergroup/scim/v2/Users"
        );
        // Entries such as "/federation/settings/default" sit before "/federation/settings" so that
        // the longer prefix can be returned.
        final List<String> internal = Arrays.asList(
                "/federation/internal/rulesetresolver",
                "/federation/internal/apprulesetresolver",
                "/federation/internal/failurecontext",
                "/federation/auth/response/oauth2",
                "/federation/customerrors",
                "/federation/auth/login/input/devicetype",
                "/federation/api/login/externalaccesstoken",
                "/federation/settings/default",
                "/federation/settings",
                "/federation/identityproviders",
                "/federation/auth/response/internal",
                "/federation/landing",
                "/federation/api/login",
                "/federation/auth/login/disclaimer",
                "/federation/login/0",
                "/federation/auth/login",
                "/federation/api/logout",
                "/federation/auth/logout",
                "/federation/metadata/saml/sp.xml",
                "/federation/auth/response/saml",
                "/federation/auth/slo/response/saml",
                "/federation/health",
                "/federation/health/ready",
                "/federation/broker/identity-providers",
                "/federation/auth/login/input/clear",
                "/federation/auth/login/fallback-auth-prompt",
                "/federation/internal/oidc/auth",
                "/federation/internal/oidc/tokenexchange"
        );

        // ListUtils.union puts every internal entry ahead of every external one, which fixes the
        // order the transformer scans them in.
        return ListUtils.union(internal, external);
    }
}
