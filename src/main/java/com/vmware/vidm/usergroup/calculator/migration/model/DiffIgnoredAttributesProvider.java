package com.vmware.vidm.usergroup.calculator.migration.model;

import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Component;

@ParametersAreNonnullByDefault
@Component
public class DiffIgnoredAttributesProvider
{
    /**
     * These user attributes are always excluded from the diff, whatever the caller configures.
     * They cannot be switched back on.
     */
    private static final Set<String> defaultIgnoredUserAttributes = Set.of(
            "addresses",
            "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager",
            "name.formatted",
            "hasRuleSet",
            "internalUserId",
            "manager.value"
    );

    /**
     * Only USER has defaults. Every other entity type falls back to an empty set.
     */
    private static final Map<MigrationReportingEntityType, Set<String>> defaultIgnoredAttributesByEntityType = Map.of(
        MigrationReportingEntityType.USER,
        defaultIgnoredUserAttributes
    );

    /**
     * These names are hidden from the report columns only. They are not part of the
     * ignored-attribute set, so they are still compared.
     */
    private static final Map<MigrationReportingEntityType, Set<String>> defaultIgnoredDiffReportHeaders = Map.of(
        MigrationReportingEntityType.USER,
        Set.of(
            "emails"
        )
    );

    /**
     * Helper method to return the set of attributes that should be ignored during diff computation.
     * Always returns a non-null object
     *
     * @param migrationReportingEntityType Entity type to retrieve ignored properties for
     * @param ignoredAttributesByEntityType User defined ignored properties for entity types
     * @return The set of user defined properties and default non-configurable ignored properties
     */
    public Set<String> getIgnoredAttributes(
        final MigrationReportingEntityType migrationReportingEntityType,
        final Map<MigrationReportingEntityType, Set<String>> ignoredAttributesByEntityType
    )
    {
        Set<String> ignoredAttributes = ignoredAttributesByEntityType
            .getOrDefault(migrationReportingEntityType, Collections.emptySet());

        Set<String> defaultIgnoredAttributes = defaultIgnoredAttributesByEntityType
            .getOrDefault(migrationReportingEntityType, Collections.emptySet());

        // The result is a new set holding the union, with duplicates collapsed. Example: USER with
        // caller set {"title", "addresses"} gives the six defaults plus "title", 7 entries.
        return Stream.concat(defaultIgnoredAttributes.stream(), ignoredAttributes.stream()).collect(Collectors.toSet());
    }

    public Set<String> getSuppressedColumnHeaders(final MigrationReportingEntityType migrationReportingEntityType)
    {
        // Returns the shared Set.of instance, which is immutable, so callers cannot add to it.
        return defaultIgnoredDiffReportHeaders.getOrDefault(migrationReportingEntityType, Collections.emptySet());
    }
}
