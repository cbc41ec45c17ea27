/*
 * Spring beans that map a request path to a fixed use-case label for migration metrics. A table of
 * URI templates and their labels is built, copied and logged by a second bean, then injected into
 * the mapping function by qualifier. The function strips the query string and the first
 * "/t/<segment>/" part, then returns the label of the first template that matches. It returns a
 * fallback label when no template matches and "root" for a null path.
 */
package com.vmware.vidm.migration;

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

@Configuration("springMetricsConfigMigration")
public class SpringMetricsConfig {

    private static final Logger log = LoggerFactory.getLogger(SpringMetricsConfig.class);

    private static final String ROOT = "root";
    private static final String INVOKE = "invoke";

    /**
     * Label returned, after a warning is logged, for any path that no template matches.
     */
    @VisibleForTesting
    static final String NO_USE_CASE_MAPPING_FOUND = "no-use-case-mapping-found";

    @Bean("migrationuseCaseMappingFunction")
    @VisibleForTesting
    public UnaryOperator<String> useCaseMappingFunction(
            @Qualifier("migrationKnownPathPrefixes")
            final Map<UriTemplate, String> knownPathPrefixes) {

        return path -> {
            // A null path short-circuits to ROOT, and the query string is cut off before matching.
            return Optional.ofNullable(path)
                    .map(str -> StringUtils.substringBefore(str,"?"))
                    .map(str -> {
                        // Removes the first "/t/" and the segment after it, so
                        // "/t/acme/migration/invoke" becomes "/migration/invoke". The contains
                        // check is looser than the regex: "/tasks" passes the check but is
                        // returned unchanged.
                        if (str.contains("/t")) {
                            return str.replaceFirst("(\\/t\\/.*?)\\/", "/");
                        } else {
                            return str;
                        }
                    })
                    .map(str -> knownPathPrefixes.entrySet()
                            .stream()
                            .filter(knownEntry -> knownEntry.getKey().matches(str))
                            .findFirst()
                            .map(Map.Entry::getValue)
                            .orElseGet(() -> {
                                log.warn("unmatched url: {}, path : {}", str, path);
                                return NO_USE_CASE_MAPPING_FOUND;
                            })
                    )
                    .orElse(ROOT);
        };
    }

    /**
     * Returns the known service path patterns, logging each mapping.
     *
     */
    @Bean("migrationKnownPathPrefixes")
    public Map<UriTemplate, String> knownPathPrefixes(@Qualifier("migrationServicePaths")
                                                       final Map<UriTemplate, String> migrationServicePaths) {

        // The copy is a HashMap with unspecified iteration order, and the function takes the first
        // matching template, so the label stays stable only while no two templates match the same
        // path.
        final Map<UriTemplate, String> migrationKnownPathPrefixes = new HashMap<>(migrationServicePaths);

        log.info("Mapped known paths");
        log.info("==========================================================================");
        migrationKnownPathPrefixes.forEach((key, value) -> log.info("{} -> {}", key, value));
        log.info("==========================================================================");

        return migrationKnownPathPrefixes;
    }

    /**
     * Returns all project specific service path patterns for matching incoming URL paths for metrics use case
     *
     */
    @Bean("migrationServicePaths")
    public Map<UriTemplate, String> migrationServicePaths() {

        // migration service paths
        final Map<UriTemplate, String> pathToUseCaseMapping = new HashMap<>();
        // ROOT is also the label for a null path, so both cases share one metric label.
        pathToUseCaseMapping.put(new UriTemplate("/migration"), ROOT);
        pathToUseCaseMapping.put(new UriTemplate("/migration/invoke"), INVOKE);
        pathToUseCaseMapping.put(new UriTemplate("/migration/db-action"), "/db-action");
        // Every run id collapses into one label: "/migration/42/meta-data" maps to
        // "/{runId}/meta-data".
        pathToUseCaseMapping.put(new UriTemplate("/migration/{migration_run_id}/meta-data"), "/{runId}/meta-data");

        return pathToUseCaseMapping;
    }
}
